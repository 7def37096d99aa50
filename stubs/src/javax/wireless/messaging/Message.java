// Stand-in for the Wireless Messaging API (JSR 120/205): a message, as the program uses it.
package javax.wireless.messaging;

public interface Message {
}
