// Stand-in for the Wireless Messaging API (JSR 120/205): the connection that makes and sends messages.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    Message newMessage(String type);

    Message newMessage(String type, String address);

    void send(Message message) throws IOException;
}
