/*
 * Shows a scrollable grid of bubble items whose contents depend on panelMode: one item per image
 * filter for a thumbnail cut from a background image, saved stickers after three action tiles,
 * bundled bubble templates, JPEG files from gallery folders, or the elements of a StickerList.
 * Each builder clears the grid and refills it, mostly through addBubble, which places the next
 * item by its index in a grid of columns cells; the filter, sticker and gallery builders then
 * start an ImageLoaderThread on the result. Callers reach the builders through applyMode,
 * setBackground or onKeyAction, and stopLoader and releaseImages free work and memory afterwards.
 * paint adds a bottom caption chosen by the same mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid of bubbles whose contents depend on panelMode; applyMode, setBackground and onKeyAction each
 * rebuild only for the modes they handle.
 */
public class Panel extends BubbleList {
	/**
	 * Source for mode 5 items; only the StickerList constructor sets it, so buildFromList needs a
	 * panel built that way.
	 */
	private StickerList stickerList;
	/**
	 * Background thread filling in item images; each builder that uses one replaces it, and
	 * stopLoader and buildFromPaths stop a running one by clearing running and joining.
	 */
	private ImageLoaderThread loaderThread;
	/**
	 * Read only through getGridSize; nothing in this class changes it from 16.
	 */
	private int gridSize = 16;

	/** 0: filters, 1: stickers, 2: bubble templates, 3: pictures, 5: sticker list. */
	public int panelMode;

	/**
	 * StickerView objects built by buildEntries in the order of AppController.stickers and handed
	 * to the loader thread.
	 */
	private Vector entries;
	/**
	 * Cells per grid row, copied from AppController.colCount; drives both item placement in
	 * addBubble and the row jump in handleKey.
	 */
	private int columns;

	/**
	 * Sticker-list panel: runs the mode 5 setup, then keeps the list that buildFromList reads.
	 */
	public Panel(StickerList sl) {
		this(5);
		stickerList = sl;
	}
	
	/**
	 * Drops the icons that buildTemplates stores in picture, then requests a collection.
	 */
	public void releaseImages() {
		for(int i = 0; i < items.size(); i++) {
			((MenuItem) items.elementAt(i)).picture = null;
		}
		System.gc();
	}

	/**
	 * Sets the grid geometry from AppController's screen values; the grid stays hidden and empty
	 * until a builder runs.
	 */
	public Panel(int mode) {
		super(false);
		setImages(AppController.greyTabImage, AppController.tabImage, null);

		// Shifts the label left by half of the tab width minus scaleX(10), e.g. a 60-px tab with
		// scaleX(10) = 10 gives -25.
		labelOffsetX = -(AppController.greyTabImage.getWidth()-AppController.scaleX(10))/2;
		labelOffsetY = AppController.greyTabImage.getHeight()/2 - AppController.getTitleFont().getBaselinePosition();
		columns = AppController.colCount;
		panelMode = mode;
		rowPitch = AppController.thumbH+2;
		listTop = AppController.headerY+AppController.gap;
		contentHeight = AppController.gridAreaH;
		setContentSize(AppController.gridAreaH-AppController.gap*2, listTop+AppController.gap);
		visible = false;

		viewTop = listTop;
		viewBottom = viewTop + contentHeight;

		pictureOffsetY = 0;
		pictureOffsetX = 0;
		// Sticker panels highlight in white.
		if (mode == 1 || mode == 5)
			highlightColor = 0xffffff;
	}

	public void paint(Graphics g) {
		super.paint(g);
		g.setColor(0xffffff);

		// Mode 0 names the filter at the cursor, modes 1 and 2 show the selected label, mode 3 the
		// selected file's base name; other modes draw no caption.
		if (panelMode == 0) {
			GameScreen.drawBottomLine(g, ImageFilters.getFilterName(items.getCursor()));
		} else if (panelMode == 1 || panelMode == 2) {
			if (getSelected()!=null && getSelected().label != null) {
				GameScreen.drawBottomLine(g, getSelected().label);
			}
		} else if ((panelMode == 3)) {
			if (getSelected()!=null && getSelected().label != null) {
				String str = FileNet.fileBaseName((String)getSelected().tag);
				Font fnt = g.getFont();
				// A name that fits forcedWidth is shown whole; otherwise characters are dropped
				// one at a time until the name plus "..." fits.
				if ((fnt.stringWidth(str)>AppController.forcedWidth)) {
					while (fnt.stringWidth(str + "...")>AppController.forcedWidth) {
						str = str.substring(0, str.length()-1);
					}
					str += "...";
				}
				GameScreen.drawBottomLine(g, str);
			}
		}
	}

	public void handleKey(int keyCode) {
		// Grid navigation: up/down jump a whole row, left/right step one item.
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM5:
			// Moves columns-1 items back here; together with the base class's one step for UP the
			// cursor moves a full row, e.g. 3 + 1 = 4 with 4 columns.
			items.previous(columns-1);
			break;
		// LEFT reaches the base class as UP without the extra jump, and RIGHT as DOWN.
		case Canvas.LEFT:
			keyCode = Canvas.UP;
			break;
		case Canvas.RIGHT:
			keyCode = Canvas.DOWN;
			break;
		case Canvas.DOWN:
			items.next(columns-1);
			break;
		default:
			break;
		}
		// Passes the possibly remapped code on, so every key still gets the base class's handling.
		super.handleKey(keyCode);
		if (panelMode == 5) {
		}
	}

	/**
	 * Mode 0 builder: clears the grid, adds one item per filter definition, and starts the loader
	 * on a thumbW x thumbH crop from the centre of image, which must be at least that large for
	 * the crop to succeed.
	 */
	private void loadImages(Image image) {
		super.clear();

		ImageFilters.initFilterDefs();
		// E.g. a 240x320 image with 60x80 thumbnails is cropped from (90, 120).
		Image src = Image.createImage(image,
				(image.getWidth()-AppController.thumbW)/2,
				(image.getHeight()-AppController.thumbH)/2,
				AppController.thumbW, AppController.thumbH, 0);

		for (int i=0; i<ImageFilters.filterDefs.length; ++i) {
			// Entry 0 gets a localized name followed by ';' as its tag; the rest use their filter
			// definition string as tag, all with an empty label.
			if (i==0) {
				addBubble(AppController.selectCommand, null, "", new StringBuffer().append(LocaleStrings.getString(132)).append(";").toString(), false);
			} else {
				addBubble(AppController.selectCommand, null, "", ImageFilters.filterDefs[i], false);
			}
		}

		loaderThread = new ImageLoaderThread(this, src);
		loaderThread.start();
	}

	/**
	 * Mode 1 builder: wraps each saved sticker id in a StickerView, then lists three action tiles
	 * followed by the stickers, last saved first.
	 */
	private void buildEntries() {
		entries = new Vector();
		for (int i = 0; i < AppController.stickers.size(); ++i) {
			int id = ((Integer)AppController.stickers.elementAt(i)).intValue();
			StickerView sticker = new StickerView();
			sticker.stickerId = id;
			entries.addElement(sticker);

			// Reports percent done per sticker, e.g. 4 stickers give 25, 50, 75, 100.
			GameScreen.setProgress(100*(i+1)/AppController.stickers.size(), LocaleStrings.getString(143));
		}

		clear();
		setSelectedIndex(-1);

		// Action tiles go first, so indices 0 to 2 hold add, delete all and delete last, each with
		// a null tag.
		addEntry(-1, null);
		addEntry(-2, null);
		addEntry(-3, null);

		// Reverse order puts the last element of AppController.stickers right after the tiles.
		for (int i = entries.size()-1; i>=0; --i) {
			addEntry(i, (StickerView)entries.elementAt(i));
		}

		// With no stickers no loader is started and loaderThread stays null, which stopLoader
		// checks for.
		loaderThread = null;
		if (entries.size()>0) {
			loaderThread = new ImageLoaderThread(this, entries);
			loaderThread.start();
		}

		GameScreen.setProgress(-1, "");
	}

	/**
	 * Negative i picks an action tile: -1 add, -2 delete all, -3 delete last; any other value adds
	 * s with s as tag.
	 */
	private void addEntry(int i, StickerView s) {
		if (i == -1) {
			addImageItem(AppController.selectCommand, AppController.addTileImage, LocaleStrings.getString(156));
		} else if (i == -2){
			// Draws a black thumbnail with two lines of text meeting at its vertical centre: the
			// first ends at the middle, the second starts there.
			Image img = Image.createImage(AppController.thumbW, AppController.thumbH);
			Graphics g = img.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, AppController.thumbW, AppController.thumbH);

			g.setColor(0xffffff);
			g.setFont(AppController.getTitleFont());
			AppController.drawText(g, LocaleStrings.getString(200),
					AppController.thumbW/2, AppController.thumbH/2,
					Graphics.BOTTOM | Graphics.HCENTER);
			AppController.drawText(g, LocaleStrings.getString(201),
					AppController.thumbW/2, AppController.thumbH/2,
					Graphics.TOP | Graphics.HCENTER);

			addImageItem(AppController.deleteAllCommand, img, null);
		} else if (i == -3){
			Image img = Image.createImage(AppController.thumbW, AppController.thumbH);
			Graphics g = img.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, AppController.thumbW, AppController.thumbH);

			g.setColor(0xffffff);
			g.setFont(AppController.getTitleFont());
			AppController.drawText(g, LocaleStrings.getString(267),
					AppController.thumbW/2, AppController.thumbH/2,
					Graphics.BOTTOM | Graphics.HCENTER);
			AppController.drawText(g, LocaleStrings.getString(268),
					AppController.thumbW/2, AppController.thumbH/2,
					Graphics.TOP | Graphics.HCENTER);

			addImageItem(AppController.deleteLastCommand, img, null);
		} else {
			addBubble(AppController.selectCommand, null, s.label, s, false);
		}
	}

	/**
	 * Clears the running flag and waits for the picture in hand: the filter previews share
	 * ImageFilters' buffers with the editor's full-size filter.
	 */
	public void stopLoader() {
		if (loaderThread!=null && loaderThread.running) {
			loaderThread.running = false;
			try {
				loaderThread.join();
			} catch (InterruptedException e) {}
			return;
		}
	}

	/**
	 * Starts at 1 and skips items with a null tag, so action tiles never match; mode 1 compares
	 * StickerView ids, other modes parse the tag as a decimal integer. There is no break, so with
	 * duplicate ids the last match stays selected, and no match leaves the selection unchanged.
	 */
	public void selectById(int stickerId) {
		for (int i=1; i < size(); ++i) {
			MenuItem mi = getItem(i);
			if (mi.tag == null) {
				continue;
			}

			int id = -1;
			if (panelMode == 1) {
				id = ((StickerView)mi.tag).stickerId;
			} else {
				id = Integer.parseInt((String)mi.tag);
			}

			if (id == stickerId) {
				setSelectedIndex(i);
			}
		}
	}

	private void addImageItem(Callback callback, Image image, String label) {
		addBubble(callback, image, label, null, false);
	}

	private void addBubble(Callback callback, Image image, String label, Object tag, boolean usePicture) {
		// Places the new item in the cell after the current last one: with 3 columns, thumbW 50
		// and 4 items already present it lands in column 1, row 1, at x = 2 + 52 + half the ring
		// width.
		int x = 2 + size()%columns*(AppController.thumbW+2) + AppController.greyRingImage.getWidth()/2;
		int y = 2 + size()/columns*(AppController.thumbH+2) + AppController.greyRingImage.getHeight()/2;
		MenuItem item;
		// StickerView items have no bubble frame; their label is cut to fit cellWidth-2.
		if (usePicture) {
			item = new MenuItem(this, null, null, image, x, y, callback, label);

			if (label!=null) {
				scrollEnabled = true;
				item.fontIndex = 2;
				Font fnt = AppController.getTitleFont();
				// The label is first cut by three characters to make room for "..."; each further
				// pass drops one more character while keeping the ellipsis, until it fits
				// thumbW-2.
				if (fnt.stringWidth(label)>AppController.thumbW-2) {
					label = label.substring(0, label.length()-3) + "...";
				}
				while (fnt.stringWidth(label)>AppController.thumbW-2) {
					label = label.substring(0, label.length()-4) + "...";
				}
				item.label = label;
				item.centered = true;
			}
		} else {
			// Framed items use greyRingImage and orangeRingImage as their two ring images, with
			// font 0.
			item = new MenuItem(this, AppController.greyRingImage, AppController.orangeRingImage, image, x, y, callback, label);
			item.fontIndex = 0;
		}
		// A null tag leaves the tag as the MenuItem constructor set it.
		if (tag != null) {
			item.tag = tag;
		}

		addItem(item);
	}

	public void clearSelection() {
		// Only in mode 1, and only when the selected item carries a StickerView; action tiles have
		// no tag and delete nothing.
		if (panelMode == 1) {
			StickerView stickerView = (StickerView) getSelected().tag;
			if (stickerView != null) {
				StickerView.deleteSticker(stickerView);
			}
		}
	}

	/**
	 * Mode 2 builder: tile 0 is an add tile, tiles 1 to 8 load /bubble_template_1.png to _8.png
	 * and scale any whose size differs from the ring image so each fills a cell. The images stay
	 * in picture until releaseImages drops them.
	 */
	public void buildTemplates(int selectedIndex) {
		clear();
		for (int i = 0; i < 9; ++i) {
			int x = 2 + size()%columns*(AppController.thumbW+2) + AppController.greyRingImage.getWidth()/2;
			int y = 2 + size()/columns*(AppController.thumbH+2) + AppController.greyRingImage.getHeight()/2;

			MenuItem item;
			if (i == 0) {
				item = new MenuItem(this, AppController.greyRingImage, AppController.orangeRingImage, AppController.addTileImage, x, y, AppController.selectCommand, LocaleStrings.getString(1));
				addItem(item);
			} else {
				item = new MenuItem(this, AppController.greyRingImage, AppController.orangeRingImage, null, x, y, AppController.selectCommand, "");
				item.picture = AppController.loadImageResource("/bubble_template_"+i+".png");
				if (item.picture.getWidth()!=AppController.greyRingImage.getWidth() ||
						item.picture.getHeight()!=AppController.greyRingImage.getHeight()) {
					item.picture = ImageScaler.scale(
							item.picture,
							AppController.greyRingImage.getWidth(),
							AppController.greyRingImage.getHeight(),
							1, false);
				}
				addItem(item);

			}
		}

		setSelectedIndex(selectedIndex);
	}

	/**
	 * Mode 3 builder: for each gallery folder adds its jpg files and those of each direct
	 * subfolder, labelled by file name with the full path as tag; deeper folders are not searched.
	 */
	private void buildFromPaths() {
		clear();
		for (int i = 0; i < AppController.galleryFolders.length; ++i) {
			String prefix = AppController.galleryFolders[i];
			addPathImages(prefix);
			String[] subdirs = FileNet.listDirectories(prefix);
			for (int j=0; j<subdirs.length; ++j) {
				addPathImages(prefix + subdirs[j]);
			}
		}

		setSelectedIndex(0);
		// Stops the previous loader the same way stopLoader does, so the old thread has finished
		// before the new one starts.
		if (loaderThread!=null && loaderThread.running) {
			loaderThread.running = false;
			try {
				loaderThread.join();
			} catch (InterruptedException e) {}
		}

		loaderThread = new ImageLoaderThread(this);
		loaderThread.start();
	}

	public void addPathImages(String prefix) {
		// Paths are built by plain concatenation of prefix and file name; a null listing adds
		// nothing.
		String[] files = FileNet.listFiles(prefix, "jpg");
		if (files!=null) {
			for (int i=0; i<files.length; ++i) {
				StringBuffer label = new StringBuffer(files[i]);
				addBubble(AppController.clickCommand, null,
						label.toString(),
						prefix + files[i], false);
			}
		}
	}

	/**
	 * Returns the current item's tag, which is a String in modes 0 and 3 (filter definition or
	 * file path).
	 */
	public String getSelectedText() {
		MenuItem item = (MenuItem) items.getCurrent();
		return (String) item.tag;
	}
	
	/**
	 * Mode 5 builder: one item per StickerList element with the element as tag; items whose
	 * cropWidth is 1 use the unframed style of addBubble.
	 */
	private void buildFromList() {
		clear();			
		for (int i=0; i<stickerList.size(); ++i) {
			StickerItem si = (StickerItem)stickerList.elementAt(i);
			StringBuffer caption = new StringBuffer(si.name);
			
			Font font = AppController.getTitleFont();
			// Captions are cut from the end, without an ellipsis, until they fit scaleX(136).
			while (font.stringWidth(caption.toString()) > AppController.scaleX(136)) {
				caption.deleteCharAt(caption.length()-1);
			}				
			
			// Oversized images are cropped to their centre, e.g. a 200x100 image with 80x80
			// thumbnails becomes the 80x80 region at (60, 10).
			if (si.image!=null && (si.image.getWidth() > AppController.thumbW || si.image.getHeight() > AppController.thumbH)) {
				int w = si.image.getWidth(), h = si.image.getHeight();
				int dx=0, dy=0;
				// crop the centre of oversized images
				if (w > AppController.thumbW) { dx = (w-AppController.thumbW)/2; w = AppController.thumbW; }
				if (h > AppController.thumbH) { dy = (h-AppController.thumbH)/2; h = AppController.thumbH; }
				
				addBubble(AppController.clickCommand,
						Image.createImage(si.image, dx, dy, w, h, 0),
						caption.toString(), si, si.cropWidth==1);	
			} else {
				addBubble(AppController.clickCommand,
						si.image,
						caption.toString(), si, si.cropWidth==1);
			}
		}
				
		// Resets both this grid and the list's own cursor to the first element.
		setSelectedIndex(0);
		stickerList.setCursor(0);
	}

    public void onKeyAction(int selectedIndex) {
        // Only mode 2 rebuilds here, reselecting selectedIndex; other modes ignore the call.
        switch (panelMode) {
            case 2:
                buildTemplates(selectedIndex);
                break;
            default:
                break;
        }
    }

	public void setBackground(Image image) {
		// Only mode 0 uses the image.
		switch (panelMode) {
			case 0:
				loadImages(image);
				break;
			default:
				break;
		}
	}

	public void applyMode() {
		// Builds modes 1, 3 and 5; modes 0 and 2 are built by setBackground and onKeyAction
		// instead.
		switch (panelMode) {
			case 1:
				buildEntries();
				break;
			case 3:
				buildFromPaths();
				break;
			case 5:
				buildFromList();
				break;
			default:
				break;
		}
	}

	/**
	 * Static accessor for the private gridSize.
	 */
	static int getGridSize(Panel panel) {
		return panel.gridSize;
	}

}
