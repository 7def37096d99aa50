/*
 * Loads a sticker folder or pack listing over HTTP and turns its XML into StickerItem entries,
 * acting as the parser's listener. loadStickerPack builds the query from the given item, checks
 * the response code and passes the stream to parseStream, which empties the list, parses, and adds
 * a placeholder if nothing was added. onStartElement creates items from folder, stickerpack and
 * sticker tags, onText decodes Base64 image data into the item being built, and onEndElement fills
 * in default icons and names. Most failures leave a message in errorMessage and hide the progress
 * display.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class StickerList extends CircularVector implements ParserListener {
	public StickerList() {
		super(false);
	}

	public StickerItem currentItem() {
		return (StickerItem) getCurrent();
	}

	public boolean loadStickerPack(StickerItem item) {
		// These defaults are sent when no item is given.
		int id = 1;
		int topLevel = 1;
		int userFolder = 0;
		
		if (item != null) {
			// Item fields are reused as request parameters: posX is the id, cropWidth the type (2
			// is sent as 0) and userFolder the user folder.
			id = item.posX;
			topLevel = item.cropWidth;
			if (topLevel == 2)
				topLevel = 0;
			userFolder = item.userFolder;
			// User folders need a phone number of at least 3 characters and a password of at least
			// 5; otherwise the contact screen starts and nothing is fetched.
			if (userFolder > 0 && (AppController.phoneNumber == null || AppController.phoneNumber.length() < 3 ||
					AppController.password == null || AppController.password.length() < 5)) {
				AppController.friendContact.start(true, AppController.backMenu);
				return false;
			}
		}
		HttpProgressInputStream is = FileNet.fetch(AppController.baseUrl + "?id=" + id + 
			"&type=" + topLevel + 
			"&userFolder=" + userFolder + AppController.stickerQuery);

		final int result = is.getResponseCode();
		if (result == HttpConnection.HTTP_UNAUTHORIZED) {
			errorCode = HttpConnection.HTTP_UNAUTHORIZED;
			errorMessage = LocaleStrings.getString(163);
			GameScreen.setProgress(-1, "");
			return false;
		} else if (result != HttpConnection.HTTP_OK) {
			// Code -2 maps to string 317, and any other non-OK code except -3 maps to string 77.
			if (result == -3)
				;
			else if (result == -2) {
				errorMessage = LocaleStrings.getString(317);
			} else
				errorMessage = LocaleStrings.getString(77);
			GameScreen.setProgress(-1, "");
			return false;
		}

		try {
			parseStream(is);
		} catch (OutOfMemoryError e) {
			errorMessage = LocaleStrings.getString(78);
			GameScreen.setProgress(-1, "");
			return false;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		
		GameScreen.setProgress(-1, "");
		setCursor(0);
		return true;
	}

	public boolean hasImages() {
		for (int i = size() - 1; i >= 0; i--) {
			if (((StickerItem) elementAt(i)).scaledImage != null)
				return true;
		}
		return false;
	}

	public boolean parseStream(final InputStream is) {
		removeAllElements();
		try {
			new XmlParser(this).parse(is);
		} catch (IOException e) {
			return false;
		}
		// Add a placeholder item for an empty folder
		if (size() == 0) {
			current = new StickerItem();
			current.image = AppController.packIcon;
			current.posX = -1;
			current.name = LocaleStrings.getString(338);
			addElement(current);
		}
		return true;
	}

	public String errorMessage = null;
	public int errorCode = 0;

	StickerItem current;
	private String currentTag = null;

	public void onStartElement(final String tag, final Hashtable attributes) {
		currentTag = tag;
		if (tag.equals("folderlist")) {
		} else if (tag.equals("stickerpack") || tag.equals("folder")) {
			if (attributes == null)
				return;
			current = new StickerItem();
			try {
				current.name = (String) attributes.get("name");
			} catch (Exception e) {
			}
			try {
				// The folder id is remembered for the sticker elements that follow; a bad id keeps
				// the earlier value.
				current.posX = Integer.parseInt((String) attributes
						.get("id"));
				lastFolderId = current.posX;
			} catch (Exception e) {
			}
			try {
				// Packs get 0, or 2 when onlyPreview is "true", and folders get 1; a missing
				// onlyPreview throws and leaves 0.
				if (!tag.equals("folder")) {
					current.cropWidth = 0;
					if (((String) attributes.get("onlyPreview")).equals("true"))
						current.cropWidth = 2;
				} else
					current.cropWidth = 1;
			} catch (Exception e) {
			}
			try {
				current.width = Integer.parseInt((String) attributes
						.get("count"));
			} catch (Exception e) {
				current.width = 0;
			}
			try {
				current.alpha = Integer.parseInt((String) attributes
						.get("price"));
				lastPrice = current.alpha;
			} catch (Exception e) {
				current.alpha = 0;
			}
			// Folders are always listed, preview-only packs only with a positive count, and full
			// packs are not listed themselves.
			if (current.cropWidth == 1 || 
					current.width > 0 && current.cropWidth != 0)
				addElement(current);
		} else if (tag.equals("sticker")) {
			if (current.cropWidth != 0)
				return;
			try {
				current = new StickerItem();
				current.posX = Integer.parseInt((String) attributes
						.get("id"));
				// The item is added before x and y are parsed, so a sticker with bad coordinates
				// is still listed.
				addElement(current);
				current.cropX = Integer.parseInt((String) attributes
						.get("x"));
				current.cropY = Integer.parseInt((String) attributes
						.get("y"));
				current.name = (String) attributes
						.get("name");
				// Each sticker takes the last pack's price in alpha and its folder id in height.
				current.alpha = lastPrice;
				current.height = lastFolderId;
			} catch (Exception e) {
			}
		} else if (tag.equals("error")) {
			errorMessage = (String) attributes.get("message");
			try {
				errorCode = Integer.parseInt((String) attributes
						.get("code"));
			} catch (Exception e) {}
		}
	}

	private int lastPrice = 0;
	private int lastFolderId;

	public void onText(final String text) {
		// Only text inside preview or image tags is used; preview data fills image, while image
		// data fills scaledImage, which hasImages checks.
		if (currentTag != null
				&& (currentTag.equals("preview") || currentTag
						.equals("image"))) {
			if (text == null || current == null)
				return;
			final String data = text.trim();
			if (data.length() <= 0)
				return;
			byte[] imageData = Base64.decode(data);
			if (currentTag.equals("preview")) {
				current.imageBytes = imageData;
				current.image = Image.createImage(imageData, 0,
						imageData.length);
			} else {
				current.scaledBytes = imageData;
				current.scaledImage = Image.createImage(imageData, 0,
						imageData.length);
			}
		}
	}

	public void onEndElement(final String tag) {
		if (tag.equals("folder")) {
			// A folder with no image or name gets the folder icon and string 102.
			if (current.image == null)
				current.image = AppController.folderIcon;
			if (current.name == null || current.name.length() == 0)
				current.name = LocaleStrings.getString(102);
		} else if (tag.equals("stickerpack")) {
			if (current.image == null)
				current.image = AppController.packIcon;
			if (current.name == null || current.name.length() == 0)
				current.name = LocaleStrings.getString(102);
		}
	}
}
