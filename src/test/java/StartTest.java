import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, exit, safe start and reset: one phone, the MIDlet started again after each end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * The methods run in name order, a_ to e_, and each starts from what the one before left: the
     * editor shown, the autosave, the stored settings.
     */
    static stubs.StubServer server;
    static MIDlet midlet;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server must exist before the first start, so that Phone.start writes its port into
        // the jad, as a_ checks through priceUrl.
        server = Phone.server();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The current screen must be a GameScreen, or this throws ClassCastException.
     */
    static void key(int keyCode) {
        ((GameScreen) AppController.currentScreen()).handleKey(keyCode);
    }

    /** A key on the splash, through the shared canvas. */
    static void splashKey(int keyCode) {
        ((ScreenCanvas) GameScreen.getCanvas()).keyPressed(keyCode);
    }

    /** Starts the MIDlet again and waits for its splash. */
    static void restart() {
        // The wait must see a splash made by this start, not one left over from the last.
        LoadingScreen before = StartupLoader.splashScreen;
        midlet = Phone.start("ComeksMIDlet");
        assertTrue(Phone.waitFor(10000, () -> StartupLoader.splashScreen != null && StartupLoader.splashScreen != before));
    }

    /** Starts the MIDlet again with key 0 on the splash: the class lock holds the start at buildImages (synchronized) meanwhile. */
    static void restartInSafeMode() {
        ImageEditorScreen before = AppController.imageEditor;
        // restart waits for the splash while holding this lock. The splash must therefore appear
        // before the start reaches buildImages, or the wait times out.
        synchronized (AppController.class) {
            restart();
            splashKey(Canvas.KEY_NUM0);
        }
        // Stage 2 made a new editor and skipped the autosave; the splash waits for a key.
        assertTrue(Phone.waitFor(10000, () -> AppController.imageEditor != before));
    }

    static boolean ended() {
        // Ended means the bridge no longer holds the MIDlet started last.
        return Phone.waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * The MIDlet starts as the phone starts it (splash, device info fetched from the server and
     * stored, first-start language list) and ends on the editor's main menu, the home screen beneath it.
     */
    @Test
    public void a_firstStartEndsOnTheEditorsMainMenu() throws Exception {
        midlet = Phone.start("ComeksMIDlet");
        assertSame(midlet, ComeksMIDlet.instance);
        assertTrue("first-start settings shown",
                Phone.waitFor(20000, () -> AppController.currentScreen() instanceof SettingsScreen));
        assertEquals("http://localhost:" + server.getPort() + "/price", AppController.priceUrl);
        assertTrue("device info stored", AppController.getStringSetting("deviceinfo").length() > 0);
        assertFalse("not the full version", AppController.tvEnabled);
        // Select the (only) language: FIRE on the language list.
        Phone.settle(midlet);
        ((ScreenCanvas) Phone.current(midlet)).keyPressed(-5);
        // The editor is pushed first, then its onStart sets the main menu's commands.
        assertTrue("editor's main menu shown", Phone.waitFor(20000, () -> AppController.currentScreen() == AppController.imageEditor
                && AppController.imageEditor.leftCommand == AppController.optionsMenu));
        assertEquals("en", AppController.getStringSetting("locale_str"));
        assertSame(AppController.backMenu, AppController.imageEditor.rightCommand);
        assertNull(StartupLoader.splashScreen);
        // The home menu lies beneath the editor.
        assertEquals(2, AppController.screenStack.size());
        key(-7);                                                // Back leaves the editor for the home screen
        assertTrue(AppController.currentScreen() instanceof MenuScreen);
        // b_ starts from the editor this puts back.
        AppController.showImageEditor();
    }

    /** The exit entry (last of the options menu) stores the editor and ends the MIDlet. */
    @Test
    public void b_exitEntryStoresTheEditorAndEnds() {
        // 0x123456 is 1193046, the number the autosave XML must hold.
        AppController.comicDoc.getCurrentFrame().backgroundColor = 0x123456;
        AppController.comicDoc.getCurrentFrame().hasBackgroundColor = true;
        key(-6);
        // From the first entry, UP wraps around to the last one.
        key(GameScreen.getCanvas().getKeyCode(Canvas.UP));     // wraps to the last entry: exit
        assertSame(AppController.exitCommand, AppController.optionsMenu.getSelectedChild());
        key(GameScreen.getCanvas().getKeyCode(Canvas.FIRE));
        assertTrue(ended());
        assertTrue(AppController.getStringSetting("autosave").indexOf("backgroundcolor=\"1193046\"") > 0);
    }

    /** Key 0 on the splash skips the autosave; the right key then restores it. */
    @Test
    public void c_safeStartRestoresTheAutosaveOnTheRightKey() {
        restartInSafeMode();
        assertTrue(AppController.currentScreen() instanceof LoadingScreen);
        assertEquals(0, AppController.comicDoc.getNonEmptyCount());
        splashKey(-7);
        // The start ends with the editor's main menu: the next restart must not race its last steps.
        assertTrue(Phone.waitFor(5000, () -> AppController.currentScreen() == AppController.imageEditor
                && AppController.imageEditor.leftCommand == AppController.optionsMenu));
        assertEquals(0x123456, AppController.comicDoc.getFrame(0).backgroundColor);
        assertEquals(0, GameScreen.progress);                                  // keys reach the editor again
    }

    /** Key 0 on the splash, then the left key deletes every stored record and exits. */
    @Test
    public void d_safeStartLeftKeyDeletesEverythingAndExits() {
        restartInSafeMode();
        splashKey(-6);
        assertTrue(ended());
        // The records are read from the same home after the MIDlet ended, so they are truly gone.
        assertNull(AppController.getSetting("autosave"));
        assertNull(AppController.getSetting("locale_str"));
        assertNull(AppController.getSetting("deviceinfo"));
    }

    /** The right soft key on the splash exits. */
    @Test
    public void e_rightKeyOnTheSplashExits() {
        // The lock is held even through ended(), so ending from the splash must not need
        // AppController's class lock.
        synchronized (AppController.class) {
            restart();
            splashKey(-7);
            assertTrue(ended());
        }
    }
}
