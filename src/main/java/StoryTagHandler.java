/*
 * Rebuilds AppController.comicDoc from story XML: loadStory replaces the document and runs
 * XmlParser, which calls back onStartElement, onText and onEndElement. Each frame element opens a
 * Document that later image, sticker and bubble elements add to, and its end tag stores it with
 * replaceFrame under its pageId. Progress is reported per element, banded by the frame count from
 * the root element. A parse exception, or a result with no used frames, makes loadStory return
 * false.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Parser callbacks that rebuild AppController.comicDoc from story XML. One Document is built per frame element
 * and stored when that frame closes.
 */
public class StoryTagHandler implements ParserListener {
	/**
	 * Frame being filled between a frame's start and end tags.
	 */
	private Document currentFrame;
	private int currentId;
	/**
	 * Most recent image element; non-blank text is decoded into it.
	 */
	private BoxWidget currentImage;
	/**
	 * Taken from AppController and replaced by the root's framecount attribute; it divides the
	 * progress bar into frame bands.
	 */
	private int frameCount;
	private int framesParsed;

	public StoryTagHandler() {
		this.currentId = -1;
		this.frameCount = AppController.frameCount;
		this.framesParsed = 0;
	}

	public boolean loadStory(final String xml) {
		// The old document's frames are cleared before it is replaced.
		AppController.comicDoc.clearFrames();
		AppController.comicDoc = new ComicDocument(AppController.frameCount);
		final XmlParser xmlParser = new XmlParser(this);
		// getBytes and InputStreamReader both use the platform default encoding.
		final InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(xml.getBytes()));
		this.framesParsed = 0;
		try {
			xmlParser.parse(inputStreamReader);
		}
		catch (Exception ex) {
			GameScreen.setProgressMax(100);
			GameScreen.setProgress(-1, "");
			AppController.comicDoc.clearFrames();
			AppController.comicDoc = new ComicDocument(AppController.frameCount);
			return false;
		}
		GameScreen.setProgressMax(100);
		GameScreen.setProgress(-1, "");
		if (AppController.comicDoc.getUsedFrameCount() < 1) {
			return false;
		}
		// A loaded story starts as unsaved, showing its first frame.
		AppController.comicDoc.saved = false;
		AppController.comicDoc.setCurrentIndex(0);
		return true;
	}

	public void onText(final String text) {
		if (text == null || this.currentImage == null) {
			return;
		}
		final String data = text.trim();
		// Text that is only whitespace is ignored.
		if (data.length() > 0) {
			// character data of an image element carries the encoded image bytes
			((StickerView)this.currentImage).setImageBytes(Base64.decode(data));
			this.currentImage.index = 1;
		}
	}

	public void onStartElement(final String name, final Hashtable attributes) {
		if (name.equals("comeks")) {
			GameScreen.setProgress(1, LocaleStrings.getString(122));
			try {
				if (attributes != null) {
					// A missing or non-numeric framecount throws NumberFormatException, which
					// keeps the earlier count.
					this.frameCount = Integer.parseInt((String)attributes.get("framecount"));
				}
			}
			catch (NumberFormatException ex) {}
		}
		else if (name.equals("frame")) {
			// Each frame gets an equal share of 0..100: with 4 frames, the second covers 25 to 50.
			GameScreen.setProgressMin(100 * this.framesParsed / this.frameCount);
			GameScreen.setProgressMax(100 * (this.framesParsed + 1) / this.frameCount);
			++this.framesParsed;
			GameScreen.setProgress(10, LocaleStrings.getString(122));
			// currentId is reset to -1 only in onEndElement. Until a frame element closes, every frame
			// reuses the same id.
			if (this.currentId > -1) {
				this.currentFrame = new Document(this.currentId);
			}
			else {
				try {
					final int id = Integer.parseInt((String)attributes.get("id"));
					this.currentFrame = new Document(id);
					this.currentId = id;
				}
				catch (NumberFormatException ex) {}
			}
			try {
				// bubbleindex and backgroundcolor are optional; a missing value leaves the
				// Document's default.
				this.currentFrame.bubbleLayout = Integer.parseInt((String)attributes.get("bubbleindex"));
			}
			catch (NumberFormatException ex) {}
			try {
				this.currentFrame.backgroundColor = Integer.parseInt((String)attributes.get("backgroundcolor"));
				// The flag is set only when the colour parsed.
				this.currentFrame.hasBackgroundColor = true;
			}
			catch (NumberFormatException ex) {}
		}
		else if (!name.equals("data")) {
			if (name.equals("image")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				(this.currentImage = new StickerView()).x = 0;
				this.currentImage.y = 0;
				this.currentImage.index = 1;
				((StickerView)this.currentImage).setFilterString((String)attributes.get("filterstring"));
				this.currentFrame.getPages().addElement(this.currentImage);
			}
			else if (name.equals("sticker")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				// addSticker may return null. Sticker attributes are then ignored.
				final StickerView sticker = (StickerView)this.currentFrame.addSticker();
				if (sticker != null) {
					try {
						// An id attribute is preferred; otherwise templateid is used.
						if (attributes.containsKey("id")) {
							sticker.stickerId = Integer.parseInt((String)attributes.get("id"));
						}
						else {
							sticker.stickerId = Integer.parseInt((String)attributes.get("templateid"));
						}
					}
					catch (NumberFormatException ex) {}
					final String fileName = "sticker_" + sticker.stickerId + ".png";
					Image image = null;
					try {
						// A bundled resource is tried first. AppController.getSetting is the fallback when
						// that resource is missing.
						image = Image.createImage("/" + fileName);
					}
					catch (IOException ex) {}
					// If neither source yields an image the sticker keeps none.
					if (image != null) {
						sticker.setImage(image);
					}
					else {
						final byte[] bytes = (byte[])AppController.getSetting(fileName);
						if (bytes != null) {
							sticker.setImageBytes(bytes);
						}
					}
					// These four values are parsed without a guard, so a missing or non-numeric
					// one throws NumberFormatException from this callback.
					sticker.x = Integer.parseInt((String)attributes.get("x"));
					sticker.y = Integer.parseInt((String)attributes.get("y"));
					sticker.rotation = Integer.parseInt((String)attributes.get("rot"));
					sticker.zoom = Integer.parseInt((String)attributes.get("scale"));
					sticker.index = 5;
					try {
						// Running out of memory here is ignored and the sticker stays in the
						// frame.
						sticker.animateNow();
					}
					catch (OutOfMemoryError outOfMemoryError) {}
				}
			}
			else if (name.equals("bubble")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				// Width and height each gain 2 * Sprite.padding, so w 100 becomes 100 + 2 *
				// padding.
				final Sprite bubble = new Sprite(Integer.parseInt((String)attributes.get("x")), Integer.parseInt((String)attributes.get("y")), Integer.parseInt((String)attributes.get("w")) + 2 * Sprite.padding, Integer.parseInt((String)attributes.get("h")) + 2 * Sprite.padding, Integer.parseInt((String)attributes.get("pointerX")), Integer.parseInt((String)attributes.get("pointerY")));
				bubble.setText((String)attributes.get("text"));
				bubble.getTextView().x = Integer.parseInt((String)attributes.get("textx"));
				bubble.getTextView().y = Integer.parseInt((String)attributes.get("texty"));
				this.currentFrame.getOverlays().addElement(bubble);
			}
			else if (name.equals("thoughtbubble")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				// Same layout as a bubble, built as a BubbleSprite.
				final BubbleSprite thought = new BubbleSprite(Integer.parseInt((String)attributes.get("x")), Integer.parseInt((String)attributes.get("y")), Integer.parseInt((String)attributes.get("w")) + 2 * Sprite.padding, Integer.parseInt((String)attributes.get("h")) + 2 * Sprite.padding, Integer.parseInt((String)attributes.get("pointerX")), Integer.parseInt((String)attributes.get("pointerY")));
				thought.setText((String)attributes.get("text"));
				thought.getTextView().x = Integer.parseInt((String)attributes.get("textx"));
				thought.getTextView().y = Integer.parseInt((String)attributes.get("texty"));
				this.currentFrame.getOverlays().addElement(thought);
			}
			else if (name.equals("titlebubble")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				// Title boxes take only position, text position and text; no size attribute is
				// read.
				final BorderedBox title = new BorderedBox();
				title.x = Integer.parseInt((String)attributes.get("x"));
				title.y = Integer.parseInt((String)attributes.get("y"));
				title.getTextView().x = Integer.parseInt((String)attributes.get("textx"));
				title.getTextView().y = Integer.parseInt((String)attributes.get("texty"));
				title.setText((String)attributes.get("text"));
				this.currentFrame.getOverlays().addElement(title);
			}
		}
	}

	public void onEndElement(final String name) {
		if (name.equals("frame")) {
			// Cleared so the next frame takes its id from its own attribute.
			this.currentId = -1;
			try {
				// The frame is stored under its pageId; if that throws, the frame is dropped and
				// parsing goes on.
				AppController.comicDoc.replaceFrame(this.currentFrame, this.currentFrame.pageId);
			}
			catch (Exception ex) {}
		}
	}
}
