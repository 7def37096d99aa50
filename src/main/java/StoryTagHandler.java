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
	private Document story;
	private int currentId;
	private BoxWidget currentImage;
	private int frameCount;
	private int framesParsed;

	public StoryTagHandler() {
		this.currentId = -1;
		this.frameCount = AppController.frameCount;
		this.framesParsed = 0;
	}

	/**
	 * Any parse exception discards the partial comic and returns false. A parse that yields no
	 * used frames also returns false.
	 */
	public boolean loadStory(final String s) {
		AppController.comicDoc.clearFrames();
		AppController.comicDoc = new ComicDocument(AppController.frameCount);
		final XmlParser xmlParser = new XmlParser(this);
		// getBytes and InputStreamReader both use the platform default encoding, so text
		// round-trips only when that encoding is the same for both.
		final InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(s.getBytes()));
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
		AppController.comicDoc.saved = false;
		AppController.comicDoc.setCurrentIndex(0);
		return true;
	}

	public void onText(final String s) {
		if (s == null || this.currentImage == null) {
			return;
		}
		final String trim = s.trim();
		if (trim.length() > 0) {
			// character data of an image element carries the encoded image bytes
			((StickerView)this.currentImage).setImageBytes(Base64.decode(trim));
			this.currentImage.index = 1;
		}
	}

	public void onStartElement(final String s, final Hashtable hashtable) {
		if (s.equals("comeks")) {
			GameScreen.setProgress(1, LocaleStrings.getString(122));
			try {
				if (hashtable != null) {
					// A framecount attribute that is missing or not a number leaves the earlier
					// count in place. A value of zero would make the division at the next frame
					// throw.
					this.frameCount = Integer.parseInt((String)hashtable.get("framecount"));
				}
			}
			catch (NumberFormatException ex) {}
		}
		else if (s.equals("frame")) {
			// Each frame gets an equal slice of 0..100. With 4 frames, the second frame spans 25
			// to 50.
			GameScreen.setProgressMin(100 * this.framesParsed / this.frameCount);
			GameScreen.setProgressMax(100 * (this.framesParsed + 1) / this.frameCount);
			++this.framesParsed;
			GameScreen.setProgress(10, LocaleStrings.getString(122));
			// currentId is reset to -1 only in onEndElement. Until a frame element closes, every frame
			// reuses the same id.
			if (this.currentId > -1) {
				this.story = new Document(this.currentId);
			}
			else {
				try {
					final int int1 = Integer.parseInt((String)hashtable.get("id"));
					this.story = new Document(int1);
					this.currentId = int1;
				}
				catch (NumberFormatException ex2) {}
			}
			try {
				this.story.selectedIndex = Integer.parseInt((String)hashtable.get("bubbleindex"));
			}
			catch (NumberFormatException ex3) {}
			try {
				this.story.backgroundColor = Integer.parseInt((String)hashtable.get("backgroundcolor"));
				this.story.hasPendingEdits = true;
			}
			catch (NumberFormatException ex4) {}
		}
		else if (!s.equals("data")) {
			if (s.equals("image")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				(this.currentImage = new StickerView()).x = 0;
				this.currentImage.y = 0;
				this.currentImage.index = 1;
				((StickerView)this.currentImage).setSourcePath((String)hashtable.get("filterstring"));
				this.story.getPages().addElement((StickerView)this.currentImage);
			}
			else if (s.equals("sticker")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				// addNewPage may return null. Sticker attributes are then ignored.
				final StickerView obj = (StickerView)this.story.addNewPage();
				if (obj != null) {
					try {
						if (hashtable.containsKey("id")) {
							obj.stickerId = Integer.parseInt((String)hashtable.get("id"));
						}
						else {
							obj.stickerId = Integer.parseInt((String)hashtable.get("templateid"));
						}
					}
					catch (NumberFormatException ex5) {}
					final String string = "sticker_" + obj.stickerId + ".png";
					Image image = null;
					try {
						// A bundled resource is tried first. AppController.getSetting is the fallback when
						// that resource is missing.
						image = Image.createImage("/" + string);
					}
					catch (IOException ex6) {}
					if (image != null) {
						obj.setImage(image);
					}
					else {
						final byte[] array = (byte[])AppController.getSetting(string);
						if (array != null) {
							obj.setImageBytes(array);
						}
					}
					// Unlike id and templateid, these parses are not guarded. A bad coordinate
					// aborts the whole load through loadStory's catch.
					obj.x = Integer.parseInt((String)hashtable.get("x"));
					obj.y = Integer.parseInt((String)hashtable.get("y"));
					obj.rotation = Integer.parseInt((String)hashtable.get("rot"));
					obj.zoom = Integer.parseInt((String)hashtable.get("scale"));
					obj.index = 5;
					try {
						// An OutOfMemoryError while animating is swallowed, so the sticker stays
						// without its animation.
						obj.animateNow();
					}
					catch (OutOfMemoryError outOfMemoryError) {}
				}
			}
			else if (s.equals("bubble")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				// The stored w and h exclude padding, so padding is added back on both sides.
				final Sprite obj2 = new Sprite(Integer.parseInt((String)hashtable.get("x")), Integer.parseInt((String)hashtable.get("y")), Integer.parseInt((String)hashtable.get("w")) + 2 * Sprite.padding, Integer.parseInt((String)hashtable.get("h")) + 2 * Sprite.padding, Integer.parseInt((String)hashtable.get("pointerX")), Integer.parseInt((String)hashtable.get("pointerY")));
				obj2.setText((String)hashtable.get("text"));
				obj2.getTextView().x = Integer.parseInt((String)hashtable.get("textx"));
				obj2.getTextView().y = Integer.parseInt((String)hashtable.get("texty"));
				this.story.getOverlays().addElement(obj2);
			}
			else if (s.equals("thoughtbubble")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				final BubbleSprite obj3 = new BubbleSprite(Integer.parseInt((String)hashtable.get("x")), Integer.parseInt((String)hashtable.get("y")), Integer.parseInt((String)hashtable.get("w")) + 2 * Sprite.padding, Integer.parseInt((String)hashtable.get("h")) + 2 * Sprite.padding, Integer.parseInt((String)hashtable.get("pointerX")), Integer.parseInt((String)hashtable.get("pointerY")));
				obj3.setText((String)hashtable.get("text"));
				obj3.getTextView().x = Integer.parseInt((String)hashtable.get("textx"));
				obj3.getTextView().y = Integer.parseInt((String)hashtable.get("texty"));
				this.story.getOverlays().addElement(obj3);
			}
			else if (s.equals("titlebubble")) {
				GameScreen.setProgress(GameScreen.getProgress() + 10, LocaleStrings.getString(122));
				final BorderedBox obj4 = new BorderedBox();
				obj4.x = Integer.parseInt((String)hashtable.get("x"));
				obj4.y = Integer.parseInt((String)hashtable.get("y"));
				obj4.getTextView().x = Integer.parseInt((String)hashtable.get("textx"));
				obj4.getTextView().y = Integer.parseInt((String)hashtable.get("texty"));
				obj4.setText((String)hashtable.get("text"));
				this.story.getOverlays().addElement(obj4);
			}
		}
	}

	public void onEndElement(final String anObject) {
		if (anObject.equals("frame")) {
			this.currentId = -1;
			try {
				// Errors while storing the frame are swallowed, and the frame is lost.
				AppController.comicDoc.replaceFrame(this.story, this.story.pageId);
			}
			catch (Exception ex) {}
		}
	}
}
