import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp runs the start-up on its own thread: the splash (StartupLoader stage 1), the
 * device info, the stored language (or the first-start settings), the menus and images, then stage
 * 2 (the strip, the editor, the autosave), and ends on the editor's first screen.
 */
public class ComeksMIDlet extends MIDlet implements Runnable {
    public static ComeksMIDlet midlet;
    /**
     * Both fields are set to the same object in startApp.
     */
    public static ComeksMIDlet instance;
    private boolean started = false;

    protected void startApp() {
        // A resume after pauseApp keeps the running program.
        if (started) {
            return;
        }
        started = true;
        midlet = instance = this;
        AppController.setDisplay(Display.getDisplay(this));
        // The server addresses come only from the application properties (JAD).
        AppController.deviceInfoUrl = getAppProperty("Device-Info-URL");
        AppController.baseUrl = getAppProperty("Base-URL");
        AppController.uploadUrl = getAppProperty("Upload-URL");
        AppController.postUrl = getAppProperty("Post-URL");
        AppController.priceUrl = getAppProperty("Price-URL");
        AppController.creditsUrl = getAppProperty("Credits-URL");
        AppController.balanceUrl = getAppProperty("Balance-URL");
        AppController.smsServiceUrl = getAppProperty("SMS-Service-URL");
        AppController.helpUrl = getAppProperty("Help-URL");
        AppController.updateUrl = getAppProperty("Update-URL");
        // The long start-up runs on its own thread, so startApp returns to the platform at once.
        new Thread(this).start();
    }

    public void run() {
        StartupLoader loader = new StartupLoader();
        loader.stage = 1;
        loader.run();
        // Waits at most 100 × 50 ms = 5 s for the splash; the start goes on even if it was never
        // painted.
        waitUntil(loader, 0);
        String code = AppController.getStringSetting("locale_str");
        // An empty stored code counts as the first start.
        if (code.length() == 0) {
            // The built-in language is the default choice.
            AppController.localeCode = LocaleStrings.languageCode;
            // First start: the settings screen loads the device info, preferences and resources
            // itself and offers the language list; the start goes on once it is left.
            AppController.showSettings(true);
            // Polls every 50 ms until another screen replaces the settings screen.
            while (AppController.currentScreen() instanceof SettingsScreen) {
                pause();
            }
        } else {
            DeviceInfo.load(AppController.forcedWidth, AppController.forcedHeight);
            try {
                LocaleStrings.loadFromResource("/" + code + ".loc");
            } catch (Exception e) {
                // No language file: the built-in texts stay.
            }
            AppController.localeCode = code;
            AppController.init();
            AppController.buildImages();
            AppController.buildThumbnails();
        }
        loader.stage = 2;
        loader.run();
        waitUntil(loader, 1);
        loader.clearSplash();
        // The splash's progress (99) would make every screen drop its keys.
        GameScreen.setProgress(-1, "");
        // The splash and the settings screen are dropped, so back can never return to them.
        AppController.screenStack.removeAllElements();
        // The home screen (the share list) lies beneath the editor: leaving the editor shows it.
        AppController.showHome();
        if (loader.autosaveRestored) {
            // The restored strip is shown as it is (openImageEditor's onStart clears the frame).
            AppController.showImageEditor();
            AppController.imageEditor.enterMode(0, false);
        } else {
            AppController.openImageEditor();
        }
    }

    // what 0: the splash has been painted; 1: the strip is ready (stage 2, or the safe-mode restore)
    private static void waitUntil(StartupLoader loader, int what) {
        for (int i = 0; i < 100 && what == 0 && !loader.splashPainted; i++) {
            pause();
        }
        // In safe mode the loader stops before the autosave: wait for the restore key (or exit).
        while (what == 1 && !loader.ready) {
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Does nothing; the start-up thread and the dispatcher keep running while paused.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        stop();
    }

    /** Exit from the editor (exit command): waits briefly for running saves, then ends. */
    public static void quit() {
        // Waits at most 60 × 50 ms = 3 s; after that the program ends even with threads still
        // running.
        for (int i = 0; i < 60 && AppController.activeThreads > 0; i++) {
            pause();
        }
        exit();
    }

    /** Exit from the splash or the first-start settings. */
    public static void exit() {
        stop();
        // The platform does not call destroyApp after notifyDestroyed, so stop runs first here.
        midlet.notifyDestroyed();
    }

    /** Exit after a failed start or after every record was deleted (safe mode). */
    public static void cleanup() {
        exit();
    }

    private static void stop() {
        // The check covers an exit that comes before a dispatcher is set.
        if (AppController.eventDispatcher != null) {
            AppController.eventDispatcher.running = false;
        }
    }
}
