// Stand-in for the Wireless Messaging API (JSR 205): a multipart (MMS) message.
package javax.wireless.messaging;

import java.io.IOException;

public interface MultipartMessage extends Message {
    void setSubject(String subject);

    void addMessagePart(MessagePart part) throws IOException;

    void removeAddresses();

    boolean addAddress(String type, String address);
}
