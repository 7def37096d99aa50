import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The strip: a fixed number of frame slots, each a Document whose pageId is its slot, and the
 * index of the frame being edited.
 */
public class ComicDocument {
	private Document[] frames;
	private int currentIndex = 0;
	public boolean saved = false;

	public ComicDocument() {
		// frameCount is read once; a later change does not resize this strip.
		this(AppController.frameCount);
	}

	public ComicDocument(int n) {
		frames = new Document[n];
		for (int i = 0; i < n; i++) {
			// Each frame's pageId starts as its slot index.
			frames[i] = new Document(i);
		}
	}

	public Document getFrame(int i) {
		return frames[i];
	}

	public int getFrameCount() {
		return frames.length;
	}

	/** The frames up to the last non-empty one. */
	public int getUsedFrameCount() {
		// Empty frames between used ones count: with frames 0 and 2 used, this gives 3
		// (getNonEmptyCount gives 2).
		for (int i = frames.length - 1; i >= 0; i--) {
			if (!frames[i].isEmpty()) {
				return i + 1;
			}
		}
		return 0;
	}

	public int getNonEmptyCount() {
		int n = 0;
		for (int i = 0; i < frames.length; i++) {
			if (!frames[i].isEmpty()) {
				n++;
			}
		}
		return n;
	}

	public Document getCurrentFrame() {
		return frames[currentIndex];
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		// Not checked: getCurrentFrame throws ArrayIndexOutOfBoundsException for an index outside
		// 0..getFrameCount()-1, and nextFrame and previousFrame do not check either.
		currentIndex = i;
	}

	public void nextFrame() {
		currentIndex++;
	}

	public void previousFrame() {
		currentIndex--;
	}

	/**
	 * Moves the non-empty frames to the front in their order, so the used frames have no gaps;
	 * the current frame keeps its place in that order. False when no frame is used.
	 */
	public boolean removeEmptyFrame() {
		// The current frame is tracked by identity, since its slot changes in the reordering.
		Document current = frames[currentIndex];
		Document[] packed = new Document[frames.length];
		int n = 0;
		for (int i = 0; i < frames.length; i++) {
			if (!frames[i].isEmpty()) {
				packed[n++] = frames[i];
			}
		}
		// The empty frames follow in their old order, so every slot is filled again.
		for (int i = 0; i < frames.length; i++) {
			if (frames[i].isEmpty()) {
				packed[n++] = frames[i];
			}
		}
		for (int i = 0; i < frames.length; i++) {
			frames[i] = packed[i];
			// pageIds are renumbered to the new slots, so XML ids and autosave record names follow
			// the new order.
			frames[i].pageId = i;
			if (frames[i] == current) {
				currentIndex = i;
			}
		}
		// Example: 4 frames with 1 and 3 used and current 3 give the order 1, 3, 0, 2 and current
		// index 1.
		return getUsedFrameCount() > 0;
	}

	public void replaceFrame(Document frame, int pos) {
		// The frame's pageId is not changed to pos.
		frames[pos] = frame;
	}

	/** The frames from pos on move one slot up; the last one drops out. */
	public void insertFrame(Document frame, int pos) {
		// pageIds are not renumbered, so the moved frames keep their old ids.
		for (int i = frames.length - 1; i > pos; i--) {
			frames[i] = frames[i - 1];
		}
		frames[pos] = frame;
	}

	public void clearFrames() {
		for (int i = 0; i < frames.length; i++) {
			frames[i].reset(false);
		}
	}

	/**
	 * The strip as the XML that StoryTagHandler reads. With withImages false (the autosave) the
	 * background pictures are written without their data: their JPEG is kept in the record
	 * comeks_autosave_<pageId>.jpg, which openProject puts back.
	 */
	public String toXml(boolean withImages) {
		StringBuffer sb = new StringBuffer();
		// framecount is the slot count, not the number of used frames.
		sb.append("<comeks framecount=\"").append(frames.length).append("\">\n");
		for (int i = 0; i < frames.length; i++) {
			Document frame = frames[i];
			// Empty frames are left out; the id attribute keeps the slot, so gaps survive a save.
			if (frame.isEmpty()) {
				continue;
			}
			sb.append("<frame id=\"").append(frame.pageId).append("\" bubbleindex=\"").append(frame.bubbleLayout).append('"');
			if (frame.hasBackgroundColor) {
				sb.append(" backgroundcolor=\"").append(frame.backgroundColor).append('"');
			}
			sb.append(">\n");
			// Only the first page is written.
			if (frame.getPages().size() > 0) {
				StickerView pg = (StickerView) frame.getPages().elementAt(0);
				sb.append("<image");
				if (pg.getFilterString() != null) {
					sb.append(" filterstring=\"").append(escape(pg.getFilterString())).append('"');
				}
				sb.append('>');
				// The JPEG (quality 85) is made once and kept in imageBytes, so later saves reuse
				// the same bytes.
				if (withImages && pg.imageBytes == null && StickerView.getSourceHolder(pg) != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					new JpegEncoder(pg.getSourceImage(), 85, out, -1, -1, null).encode();
					pg.imageBytes = out.toByteArray();
				}
				if (withImages && pg.imageBytes != null) {
					sb.append(Base64.encode(pg.imageBytes));
				}
				sb.append("</image>\n");
			}
			for (int j = 0; j < frame.getItems().size(); j++) {
				StickerView st = (StickerView) frame.getItems().elementAt(j);
				sb.append("<sticker id=\"").append(st.stickerId).append("\" x=\"").append(st.x).append("\" y=\"").append(st.y)
						.append("\" rot=\"").append(st.rotation).append("\" scale=\"").append(st.zoom).append("\"/>\n");
			}
			for (int j = 0; j < frame.getOverlays().size(); j++) {
				Sprite sp = (Sprite) frame.getOverlays().elementAt(j);
				// The index picks the tag: 4 a title bubble, written without size and pointer, 3 a
				// thought bubble, any other a bubble.
				if (sp.index == 4) {
					sb.append("<titlebubble");
				} else {
					sb.append(sp.index == 3 ? "<thoughtbubble" : "<bubble");
					// The padding is taken off both sides: a width of 100 with padding 5 is
					// written as 90.
					sb.append(" w=\"").append(sp.width - 2 * Sprite.padding).append("\" h=\"").append(sp.height - 2 * Sprite.padding)
							.append("\" pointerX=\"").append(sp.pointX).append("\" pointerY=\"").append(sp.pointY).append('"');
				}
				sb.append(" x=\"").append(sp.x).append("\" y=\"").append(sp.y).append("\" text=\"").append(escape(sp.getText()))
						.append("\" textx=\"").append(sp.getTextView().x).append("\" texty=\"").append(sp.getTextView().y).append("\"/>\n");
			}
			sb.append("</frame>\n");
		}
		sb.append("</comeks>\n");
		return sb.toString();
	}

	private static String escape(String s) {
		if (s == null) {
			// A null text is written as an empty attribute.
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c < ' ') {
				// Chars below space become numeric references: a tab is written as &#9; and a line
				// break as &#10;.
				sb.append("&#").append((int) c).append(';');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Writes the strip with its images to projectDir/title.xml (default charset, as loadStory reads it). */
	public void saveProject(String title) {
		if (title == null || title.length() == 0) title = AppController.untitledName;
		writeFile(AppController.saveFolder + title + ".xml", toXml(true).getBytes());
	}

	/** One JPEG (quality 85) per used frame into the save folder: title_1.jpg, title_2.jpg... */
	public void exportJpegs(String title) {
		if (title == null || title.length() == 0) title = AppController.untitledName;
		// Empty frames before the last used one are exported too; file numbers start at 1.
		for (int i = 0; i < getUsedFrameCount(); i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			frames[i].writeJpeg(85, out);
			writeFile(AppController.saveFolder + title + "_" + (i + 1) + ".jpg", out.toByteArray());
		}
	}

	private static void writeFile(String url, byte[] data) {
		try {
			FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
			if (fc.exists()) {
				// An existing file is truncated, so a shorter write leaves no old bytes at its
				// end.
				fc.truncate(0);
			} else {
				fc.create();
			}
			OutputStream os = fc.openOutputStream();
			os.write(data);
			os.close();
			fc.close();
		} catch (Exception e) {
			// Each failed file shows this message; exportJpegs goes on with the next frame.
			GameScreen.showMessage(LocaleStrings.getString(121));
		}
	}

	/**
	 * Loads strip XML into AppController.comicDoc, then gives each background picture written
	 * without data its autosaved JPEG record back.
	 */
	public static void openProject(String xml) {
		AppController.storyHandler.loadStory(xml);
		ComicDocument doc = AppController.comicDoc;
		for (int i = 0; i < doc.getFrameCount(); i++) {
			Document frame = doc.getFrame(i);
			if (frame.getPages().size() > 0) {
				StickerView pg = (StickerView) frame.getPages().elementAt(0);
				if (pg.imageBytes == null) {
					// The record name uses the pageId the frame has after loading.
					Object bytes = AppController.getSetting("comeks_autosave_" + frame.pageId + ".jpg");
					// A missing record, or one that is not a byte array, leaves the picture
					// without data.
					if (bytes instanceof byte[]) {
						pg.setImageBytes((byte[]) bytes);
					}
				}
			}
		}
	}

	/** Reads a strip file (a file:/// URL) and loads it; false when it cannot be read or holds no frame. */
	public static boolean loadProject(String path) {
		try {
			FileConnection fc = (FileConnection) Connector.open(path, Connector.READ);
			InputStream in = fc.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			fc.close();
			// Decoded with the default charset, as saveProject wrote it.
			return AppController.storyHandler.loadStory(new String(out.toByteArray()));
		} catch (Exception e) {
			// Any failure, including a missing file, gives false.
			return false;
		}
	}
}
