/*
 * Runs application startup in two stages chosen by the stage field. Stage 1 creates the splash
 * LoadingScreen and pushes it. Stage 2 pushes that same static splash, initialises the app, builds
 * thumbnails, installs an empty comic document and the image editor, and then restores the
 * autosave unless safeMode is set. Stage 1 must therefore run before stage 2. ready becomes true
 * only at the end of restoreAutosave. deleteStoredData erases the stored records and stickers and
 * then calls cleanup.
 */
import java.io.IOException;
import java.util.Vector;

public class StartupLoader implements Runnable {
	public static LoadingScreen splashScreen;
	public boolean splashPainted = false;
	public boolean autosaveRestored;
	public boolean ready = false;
	public boolean splashShown = false;
	public int stage = 0;
	boolean safeMode = false;
	public static Vector pendingImages = null;
	public void run() {
		AppController.activeThreads++;
		if (stage == 1) {	
			boolean fileRestore = false;
			new Preloader();
			splashScreen = new LoadingScreen(this,
					AppController.loadImageResource("/splash.png"));
			splashScreen.showDisplay();
			
			if (!fileRestore) {
				AppController.pushScreen(splashScreen);
			}

			splashScreen.showProgress(10);
			splashShown = true;
		} else if (stage == 2) {
			AppController.pushScreen(splashScreen);
			// If initialisation throws, cleanup is called and the remaining startup steps still
			// run.
			try {
				AppController.init();
			} catch (Exception e) {
				ComeksMIDlet.cleanup();
			}
			splashScreen.showProgress(20);
			AppController.buildThumbnails();
			splashScreen.showProgress(30);

			// An empty document is installed first, so comicDoc is set even when the restore is
			// skipped or fails.
			AppController.comicDoc = new ComicDocument();
			AppController.comicDoc.setCurrentIndex(0);
			// A failure here is only printed, leaving imageEditor unchanged.
			try {
				AppController.imageEditor = new ImageEditorScreen();
			} catch (Exception e1) {
				System.out.println("E1: " + e1.getClass().getName());
				System.out.println("E1: " + e1.getMessage());
			}
			
			if (!safeMode) {
				try {
					restoreAutosave();
				} catch (Exception e) {

				}
			}
			
		}
		AppController.activeThreads--;
	}

	private void restoreAutosave() {
		autosaveRestored = false;
		String autosaveValue = AppController.getStringSetting("autosave");
		// A stored value of five characters or fewer is treated as no autosave.
		if (autosaveValue.length() > 5) {
			splashScreen.showProgress(30);
			// This new document replaces the empty one even if the project then fails to open.
			// Open errors are ignored.
			AppController.comicDoc = new ComicDocument(AppController.frameCount);
			try {
				ComicDocument.openProject(autosaveValue);
			} catch (Exception e) {
			}
			// Restore counts as successful only if at least one frame is non-empty; the document
			// is then marked saved and moved to its first frame.
			if (AppController.comicDoc.getNonEmptyCount() > 0) {
				AppController.comicDoc.setCurrentIndex(0);
				AppController.comicDoc.saved = true;
				autosaveRestored = true;
			}
		}
		// Progress reaches 99 and ready is set whether or not anything was restored.
		splashScreen.showProgress(99);
		ready = true;
	}

	public void deleteStoredData() {
		AutoSaveStore r = new AutoSaveStore();

		// Each record is deleted in its own try, so a missing record does not stop the rest being
		// removed.
		try {
			r.deleteRecord("tv");
		} catch (IOException e) {}

		try {
			r.deleteRecord("deviceinfo");
		} catch (IOException e) {}

		try {
			r.deleteRecord("helpindex");
		} catch (IOException e) {}
		
		try {
			r.deleteRecord("cs");
		} catch (IOException e) {}
		
		try {
			r.deleteRecord("autosave");
		} catch (IOException e) {}
		
		try {
			r.deleteRecord("locale_str");
		} catch (IOException e) {}
		
		try {
			r.deleteRecord("showhelpscreens");
		} catch (IOException e) {}
		
		try {
			r.deleteRecord("prefer_mem_card");
		} catch (IOException e) {}

		try {
			r.deleteRecord("font");
		} catch (IOException e) {}
		
		try {
			r.deleteRecord("frame_bg");
		} catch (IOException e) {}

		try {
			r.deleteRecord("username");
		} catch (IOException e) {}

		try {
			r.deleteRecord("phonenumber");
		} catch (IOException e) {}

		try {
			r.deleteRecord("password");
		} catch (IOException e) {}

		try {
			r.deleteRecord("sender_email");
		} catch (IOException e) {}


		if (AppController.stickers != null) {
			int startSz = AppController.stickers.size();
			// Stickers are removed at index 0 each time. The loop stops when the list is empty or
			// after the starting count of removals.
			for (int sidIdx = 0; AppController.stickers.size() > 0 && 
					sidIdx < startSz ; sidIdx++) {
						StickerView.removeSticker(0);
			}
		}

		try {
			r.deleteRecord("comeks_stickers");
		} catch (IOException e) {}

		// These names match the thumbnails autosave writes as comeks_autosave_<pageId>.jpg, for
		// ids 0 to frameCount - 1.
		for (int i = 0; i < AppController.frameCount; i++) {
			try {
				r.deleteRecord("comeks_autosave_" + i + "." + "jpg");
			} catch (IOException e) {}
		}
		ComeksMIDlet.cleanup();
	}

	public void clearSplash() {
		splashScreen = null;
	}
	
	/**
	 * Lets other code in the package run the private restore step on a given loader.
	 */
	static void restoreFrom(StartupLoader l) {
		l.restoreAutosave();
		}

}
