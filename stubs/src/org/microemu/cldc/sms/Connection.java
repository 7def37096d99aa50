// Stand-in for the phone's messaging centre: MicroEmulator opens sms:// through this class. Each sent
// message goes into the folder named by the system property "stubs.outbox" as a numbered folder
// holding message.txt (type, addresses, subject, text, parts) and one file per message part.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

public class Connection implements org.microemu.cldc.ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * Takes any type string, while JSR 120 throws IllegalArgumentException for a type other than
     * text, binary or multipart.
     */
    public Message newMessage(String type, String to) {
        OutboxMessage m = new OutboxMessage();
        m.type = type;
        m.addAddress("to", to);
        return m;
    }

    public void send(Message message) throws IOException {
        String dir = System.getProperty("stubs.outbox");
        if (dir == null) throw new IOException("no outbox");
        OutboxMessage m = (OutboxMessage) message;
        StringBuffer text = new StringBuffer("type=" + m.type + "\n");
        for (int i = 0; i < m.addresses.size(); i++) text.append("to=" + m.addresses.elementAt(i) + "\n");
        if (m.subject != null) text.append("subject=" + m.subject + "\n");
        if (m.text != null) text.append("text=" + m.text + "\n");
        synchronized (Connection.class) {
            File folder = new File(dir, String.valueOf(new File(dir).list() == null ? 1 : new File(dir).list().length + 1));
            folder.mkdirs();
            for (int i = 0; i < m.parts.size(); i++) {
                MessagePart p = (MessagePart) m.parts.elementAt(i);
                String file = (i + 1) + "-" + p.getContentLocation();
                text.append("part=" + file + " " + p.getMIMEType() + " " + p.getContentID() + "\n");
                write(new File(folder, file), p.getContent());
            }
            write(new File(folder, "message.txt"), text.toString().getBytes("UTF-8"));
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    public void close() {
    }

    static class OutboxMessage implements TextMessage, MultipartMessage {
        String type;
        String subject;
        String text;
        Vector addresses = new Vector();
        Vector parts = new Vector();

        public void setPayloadText(String s) {
            text = s;
        }

        public void setSubject(String s) {
            subject = s;
        }

        public void addMessagePart(MessagePart p) {
            parts.addElement(p);
        }

        public void removeAddresses() {
            addresses.removeAllElements();
        }

        /**
         * Ignores the address type, silently skips a null address and always answers true, while
         * JSR 205 throws IllegalArgumentException for a type other than "to", "cc" or "bcc" or for
         * an invalid address.
         */
        public boolean addAddress(String type, String to) {
            if (to != null) addresses.addElement(to);
            return true;
        }
    }
}
