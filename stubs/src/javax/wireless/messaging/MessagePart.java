// Stand-in for the Wireless Messaging API (JSR 205): one part of a multipart message.
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessagePart {
    private byte[] content;
    private String mimeType;
    private String contentId;
    private String contentLocation;
    private String encoding;

    /**
     * Makes no checks, while JSR 205 throws IllegalArgumentException for a null MIME type or
     * content ID and SizeExceededException for oversized content.
     */
    public MessagePart(byte[] data, int offset, int length, String mimeType, String contentId,
            String contentLocation, String encoding) throws IOException {
        content = new byte[length];
        System.arraycopy(data, offset, content, 0, length);
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public MessagePart(InputStream in, String mimeType, String contentId, String contentLocation,
            String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
        content = out.toByteArray();
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
