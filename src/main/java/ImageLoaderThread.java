import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Fills the pictures of a Panel's cells (MenuItem.picture) one at a time in the background:
 * the filter previews of a cropped photo, the sticker previews, or the photo thumbnails. Each
 * picture repaints the panel's screen; clearing running stops the loop.
 */
public class ImageLoaderThread extends Thread {
	/**
	 * Set true when run starts. Setting it false ends the loop after the current cell.
	 */
	public boolean running;
	private Panel panel;
	private Image source;
	private Vector stickers;

	/** Filter grid: every cell's tag is a filter definition applied to src. */
	public ImageLoaderThread(Panel p, Image src) {
		panel = p;
		source = src;
	}

	/** Sticker grid: cells tagged with one of the StickerViews get its preview. */
	public ImageLoaderThread(Panel p, Vector stickers) {
		panel = p;
		this.stickers = stickers;
	}

	/** Photo grid: every cell's tag is the path of a .jpg file. */
	public ImageLoaderThread(Panel p) {
		panel = p;
	}

	public void run() {
		running = true;
		// panel.size() is read again on each pass, so a shrinking panel ends the loop early.
		for (int i = 0; running && i < panel.size(); i++) {
			MenuItem item = panel.getItem(i);
			if (item == null || item.tag == null) {
				continue;
			}
			try {
				if (source != null) {
					item.picture = ImageFilters.applyFilterChain((String) item.tag, source, false, false);
				} else if (stickers != null) {
					// Tags not in the list are skipped, and those cells keep their picture.
					if (stickers.contains(item.tag)) {
						StickerView sticker = (StickerView) item.tag;
						sticker.loadPreview();
						item.picture = sticker.previewImage;
					}
				} else {
					Image img = ThumbExtractor.loadThumb((String) item.tag);
					if (img == null) {
						// Falls back to decoding and scaling the whole file when loadThumb gives
						// no image.
						img = FileNet.loadImageScaled((String) item.tag, AppController.thumbW, AppController.thumbH, null);
					}
					// Scaled to cover the cell, keeping its aspect, and cut to the cell's size.
					int w = img.getWidth(), h = img.getHeight(), tw = AppController.thumbW, th = AppController.thumbH;
					// Example: 640x480 into 60x60 scales to 80x60, then the crop starts at x =
					// (80-60)/2 = 10.
					img = w * th >= h * tw ? ImageScaler.scale(img, w * th / h, th, 0, true) : ImageScaler.scale(img, tw, h * tw / w, 0, true);
					item.picture = Image.createImage(img, (img.getWidth() - tw) / 2, (img.getHeight() - th) / 2, tw, th, 0);
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
			// Repaints after every cell, even one that failed. Errors, including running out of
			// memory, only leave that cell without a picture.
			if (panel.listener != null) {
				panel.listener.requestRepaint();
			}
		}
		running = false;
	}
}
