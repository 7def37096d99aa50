/*
 * Holds one comic page as three layered lists: page images, stickers and overlays, plus a
 * background colour. These are painted in that order, clipped to the frame rectangle. Thumbnails,
 * JPEG export and autosave all render through paintLayers. The dirty flag tracks edits, and
 * autoSaveNeeded decides whether a thumbnail is rewritten. Autosave stores the XML of
 * AppController.comicDoc together with a thumbnail named after this page's pageId.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Document {
	public int offsetX = 0;
	public int offsetY = 0;
        private SelectList pages;
        private SelectList overlays;
	private SelectList items;
	public Image pageImage = null;
	public int backgroundColor = 0xffffff;
	public boolean hasBackgroundColor = false;
	public int bubbleLayout = 0;
	public int pageId;
	/**
	 * getLabel returns "" for any position outside this vector.
	 */
	private Vector labels = null;
	/**
	 * Set by the constructor and markDirty; cleared only by saveDocument.
	 */
	public boolean dirty = false;         
	/**
	 * Set by reset and addPage; it must still be true when autoSave runs, or writeThumbnail skips
	 * the thumbnail.
	 */
	public boolean autoSaveNeeded = false;
	
	public Document(int id) {
		pageId = id;
		pages = new SelectList();
		overlays = new SelectList();
		items = new SelectList();
		labels = new Vector();
		markDirty();
	}

	public void markDirty() {
		dirty = true;
	}

	public void saveDocument(boolean isFinal) {
		// The thumbnail in pageImage is re-rendered on every save, final or not.
		renderImage(AppController.thumbW, AppController.thumbH);
		if (isFinal && !this.isEmpty()) {
			autoSave();
		}
		// The flags are cleared after autoSave because writeThumbnail reads autoSaveNeeded. They
		// are cleared even if the autosave failed.
		dirty = false;
		autoSaveNeeded = false;
		GameScreen.setProgress(-1, "");
	}

	private boolean writeThumbnail(String rmsIdentifier) {
		if (this.getPages().size() > 0) {
			// With no page, or nothing changed, no thumbnail is written and true is returned.
			if (autoSaveNeeded) {
				// write out a thumbnail image
				String fname = rmsIdentifier + "_" + pageId + '.' + "jpg";
				StickerView pg = ((StickerView) this.getPages().elementAt(0));
				// The first page's JPEG bytes are encoded once at quality 85 and cached on the
				// page for later saves.
				if (pg.imageBytes == null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					JpegEncoder encoder = new JpegEncoder(pg.getSourceImage(), 
							85, out, -1, -1, LocaleStrings.getString(136));
					encoder.encode();
					pg.imageBytes = out.toByteArray();
				}
				return AppController.saveSetting(fname, pg.imageBytes);
			}
		}

		return true;
	}


	public boolean autoSave() {
		String rmsIdentifier = "comeks_autosave";
		GameScreen.setProgress(1, LocaleStrings.getString(124));
		// Serializes AppController.comicDoc, not necessarily this instance.
		String xml = AppController.comicDoc.toXml(false);
		GameScreen.setProgress(-1, "");
		// The thumbnail is attempted only after the XML is stored. Either failure shows message
		// 121 and returns false.
		boolean savedOk = AppController.saveSetting("autosave", 
				xml);
		if (!savedOk) {
			GameScreen.showMessage(LocaleStrings.getString(121));
			return false;
		} else {
			if (!writeThumbnail(rmsIdentifier)) {
				GameScreen.showMessage(LocaleStrings.getString(121));
				return false;
			}
		}
		return true;
	}

	public boolean isEmpty() {
		// A background colour alone counts as content, so such a page is not empty.
		if (pages.size() <= 0 && overlays.size() <= 0 && items.size() <= 0 
				&& !hasBackgroundColor) {
			return true;
		} else {
			return false;
		}
	}

	public void resetAndSave() {
		reset(true);
	}
	
	public void reset(boolean saveAfter) {
		autoSaveNeeded = true;
		pages.removeAllElements();
		items.removeAllElements();
		overlays.removeAllElements();
		bubbleLayout = 0;
		// The colour reverts to the app's frame default, but hasBackgroundColor is cleared, so the
		// page counts as empty again.
		backgroundColor = AppController.frameBgColor;
		hasBackgroundColor = false;
		pageImage = null;
		if (saveAfter) {
		 autoSave();
		}
	}

	public BoxWidget addPage(Image img) {
		autoSaveNeeded = true;
		// The image is scaled to the frame size before being wrapped; index is set to 1 on the new
		// page.
		Image p = ImageScaler.scale(img, AppController.frameW, AppController.frameH, 1, false);
		BoxWidget bp = new StickerView(p,AppController.frameW,AppController.frameH);
		bp.index = 1;
		pages.addItem(bp);
		return bp;
	}

	public BoxWidget addSticker() {
		return createSticker(items.size());
	}

	public BoxWidget createSticker(int pos) {
		BoxWidget bp = new StickerView();
		// New stickers start at the frame centre; the inserted one becomes the list's current
		// item.
		bp.move(AppController.frameW/2, AppController.frameH/2);
		items.insertItem(bp, pos);
		items.setCursor(pos);
		return bp;
	}

	public void insertSticker(StickerView sticker, int pos) {
		((StickerView)createSticker(pos)).copyFrom(sticker);
	}

	/**
	 * Builds a new list in paint order: only the first page, then every sticker, then every
	 * overlay.
	 */
	public SelectList collectAll() {
		SelectList vec = new SelectList();
		if (pages.size() > 0) {
			vec.addElement(pages.firstElement());
		}
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				vec.addItem(items.getItem(i));
			}
		}
		if (overlays.size() > 0) {
			for (int i = 0; i < overlays.size(); i++) {
				vec.addItem(overlays.getItem(i));
			}
		}
		return vec;
	}

        public SelectList getOverlays() {
		return overlays;
	}

	public SelectList getItems() {
		return items;
	}

	public void setAllEnabled(boolean b) {
		// Every item is cast to StickerView.
		for (int i = items.size() - 1; i >= 0; i--) {
			((StickerView) items.elementAt(i)).enabled = b;
		}
	}

	public void paintLayers(Graphics g, int translateX, int translateY, 
			boolean paintMain, boolean paintItems, boolean paintOverlays) {
		// draw a frame around the page
		g.setColor(0x0);
		// The 2-pixel black border lies just outside the frame and is drawn before the clip is
		// set, so the clip does not cut it off.
		g.fillRect(translateX - 2, translateY - 2, AppController.frameW + 4, 2);
		g.fillRect(translateX - 2, translateY + AppController.frameH, AppController.frameW + 4, 2);
		g.fillRect(translateX - 2, translateY, 2, AppController.frameH);
		g.fillRect(translateX + AppController.frameW, translateY, 2, AppController.frameH);
		g.setClip(translateX, translateY, AppController.frameW, AppController.frameH);
		if (paintMain) {
			g.setColor(backgroundColor);
			// The fill starts at 0,0 and runs to frame size plus translation, so with the clip it
			// covers exactly the frame.
			g.fillRect(0, 0, AppController.frameW + translateX, AppController.frameH + translateY);
			int sz = pages.size();
			for (int idx = 0; idx < sz; idx++) {
				StickerView page = (StickerView) pages.elementAt(idx);
				if (page != null) {
					page.paint(g, translateX, translateY);
				}
			}
		}

		if (paintItems) {
			StickerView sticker;
			int sz = items.size();
			for (int idx = 0; idx < sz; idx++) {
				sticker = (StickerView) items.elementAt(idx);
				if (sticker != null) {
					sticker.paint(g, translateX, translateY);
				}
			}
		}

		if (paintOverlays) {
			int sz = overlays.size();
			for (int oidx = 0; oidx < sz; oidx++) {
				Sprite overlay = (Sprite) overlays.elementAt(oidx);
				if (overlay != null) {
					overlay.paintAt(g, translateX, translateY);
				}
			}
		}
		// The clip is reset to the full forced screen, not to whatever clip the caller had set.
		g.setClip(0, 0, AppController.forcedWidth, AppController.forcedHeight);
	}

	public void paint(Graphics g, int tx, int ty) {
		paintWithFlags(g, tx, ty, true, true, true);
	}

	public void paintWithFlags(Graphics g, int tx, int ty, boolean paintMain, 
			boolean paintItems, boolean paintOverlays) {
		paintLayers(g,tx,ty, paintMain, paintItems, paintOverlays);
	}
	
	public void renderImage(int maxThumbWidth, int maxThumbHeight) {
		renderImageLayers(maxThumbWidth, maxThumbHeight,
				true,true,true);
	}

	public void renderImageLayers(int maxThumbWidth, int maxThumbHeight,
			boolean paintMain, boolean paintItems, boolean paintOverlays) {
		// The red fill shows only when paintMain is false, since the background fill otherwise
		// covers the whole frame.
		Image canvasImg = Image.createImage(AppController.frameW, AppController.frameH);
		Graphics g = canvasImg.getGraphics();
		g.setColor(255, 0, 0);
		g.fillRect(0, 0, AppController.frameW, AppController.frameH);
		paintWithFlags(g, 0, 0, paintMain, paintItems, paintOverlays);
		// The frame-sized render is scaled to the given thumbnail bounds and replaces pageImage.
		pageImage = ImageScaler.scale(canvasImg, maxThumbWidth, maxThumbHeight, 1, false);
	}

	public SelectList getPages() {
		return pages;
	}

	public String getLabel(int pos) {
		if (pos < 0 || pos >= labels.size()) {
			return "";
		}
		return (String) labels.elementAt(pos);
	}

	public void raiseSelected() {
		// With fewer than two stickers there is nothing to reorder.
		if (items.size() < 2) {
			return;
		}
		items.moveCurrentForward();
	}

	public void lowerSelected() {
		if (items.size() < 2) {
			return;
		}
		items.moveCurrentBackward();
	}

	public byte[] encodeJpeg(int q, boolean resize) {
		int tmpWidth = -1;
		int tmpHeight = -1;
		// resize only passes the frame size to the encoder; otherwise both size arguments are -1.
		if (resize) {
			tmpWidth = AppController.frameW;
			tmpHeight = AppController.frameH;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Image canvasImg = Image.createImage(AppController.frameW, AppController.frameH);
		paintLayers(canvasImg.getGraphics(),0,0,true,true, true);
		new JpegEncoder(canvasImg, q, out, tmpWidth, tmpHeight, null).encode();
		return out.toByteArray();
	}

	public void writeJpeg(int q, OutputStream out) {
		// Renders all layers off-screen and streams the JPEG into the given stream, with no buffer
		// kept.
		Image canvasImg = Image.createImage(AppController.frameW, AppController.frameH);
		paintLayers(canvasImg.getGraphics(),0,0,true,true, true);
		new JpegEncoder(canvasImg, q, out).encode();
	}
}
