import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * Builds one multipart MMS (a text part plus one JPEG per non-empty frame) and returns a
 * user-facing status string, or null when there are no recipients.
 */
public class MmsSender {

	public static String sendMms(final Vector recipients, final ComicDocument doc,
			final int quality) {
		if (recipients.size() < 1)
			return null;

		GameScreen.setProgress(1, LocaleStrings.getString(136) + " 1");

		MessageConnection conn = null;
		MultipartMessage msg = null;
		MessagePart part = null;

		// Open a connection to the first recipient.
		try {
			// The connection is opened to the first recipient only so newMessage has a connection
			// to create the message from; the full address list is set later.
			conn = (MessageConnection) Connector.open("mms://"
					+ (String) recipients.elementAt(0));
			// Create a multipart message
			msg = (MultipartMessage) conn.newMessage("multipart");
		} catch (IOException e) {
			// Open or message-creation failures hide the progress shown above and close the
			// connection if it was opened.
			GameScreen.setProgress(-1, "");
			close(conn);
			return LocaleStrings.getString(80);
		} catch (SecurityException e) {
			GameScreen.setProgress(-1, "");
			close(conn);
			return LocaleStrings.getString(317);
		}

		// Create a message part container to store a text part.
		try {
			// Set subject
			msg.setSubject("Comeks");

			final String mimeType = "text/plain";
			final String charset = "UTF-8";

			final byte[] partData = LocaleStrings.getString(161).getBytes(charset);
			final String textId = "id1";
			final String contentLocation = "contentLocation";

			// Set up the text part
			part = new MessagePart(partData, 0, partData.length, mimeType,
					textId, contentLocation, charset);

			// Add content part to message
			msg.addMessagePart(part);

			int partNum = 0;
			// total counts non-empty frames only, so the progress range advances per encoded image
			// rather than per frame; a document with no non-empty frames makes total zero and the
			// division throws, which lands in the generic error return.
			for (int i = 0, total = doc.getNonEmptyCount(); i < doc
					.getFrameCount(); i++) {
				GameScreen.setProgressMin(partNum * 100 / total);
				GameScreen.setProgressMax((partNum + 1) * 100 / total);
				final Document frame = doc.getFrame(i);
				if (!frame.isEmpty()) {
					partNum++;
					ByteArrayInputStream is = new ByteArrayInputStream(frame.encodeJpeg(quality, false));
					// Add an image part
					part = new MessagePart(is, "image/jpeg", "id" + (partNum + 1),
							"frame_" + partNum + ".jpg", null);

					// Add content part to message
					msg.addMessagePart(part);
				}
			}

			// Set recipients
			msg.removeAddresses();
			// removeAddresses clears whatever address the connection put on the message, then
			// every recipient, including the first, is added as a "to" address.
			for (int j = 0; j < recipients.size(); ++j) {
				msg.addAddress("to", "mms://" + (String) recipients.elementAt(j));
			}

			GameScreen.setProgress(-1, "");

			// Send the message
			conn.send(msg);

			conn.close();

			return LocaleStrings.getString(208);
		} catch (Exception e) {
			GameScreen.setProgress(-1, "");
			close(conn);
			return LocaleStrings.getString(80);
		}
	}

	private static void close(MessageConnection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (IOException e) {
		}
	}

}
