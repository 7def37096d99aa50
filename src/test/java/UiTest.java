/*
 * Drives screens directly through handleKey and handleCommand, not through the emulator's event
 * queue. The tests cover the options menu, commands that need a confirmation or the full version,
 * and the settings screen's storage. setUp builds the controller state once: phone, MIDlet
 * instance, display, a small device database, then init and buildImages. The tests share
 * AppController's static screen stack and settings, and those that push a screen remove it again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The options menu, confirmations, the licence check and the settings. */
public class UiTest {

    /** A screen whose listener records the command that reached it. */
    static class Probe extends GameScreen implements CommandListener {
        /**
         * The last command delivered to this screen; it stays null when a command is refused or
         * held back.
         */
        Command ran;

        Probe() {
            setCommandListener(this);
            // Puts the options menu on the left soft key (-6) and back on the right (-7), which
            // are the codes the tests press.
            setLeftRightCommands(AppController.optionsMenu, AppController.backMenu);
        }

        public void commandAction(Command c, Displayable d) {
            ran = c;
        }

        public void updateContent() {
        }
    }

    @BeforeClass
    public static void setUp() {
        Phone.install();
        // Reuses an instance from an earlier start in the same JVM; otherwise it makes one,
        // because the phone installed here runs only the Idle MIDlet.
        if (ComeksMIDlet.instance == null) {
            ComeksMIDlet.instance = ComeksMIDlet.midlet = new ComeksMIDlet();
        }
        AppController.setDisplay(Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
        // A minimal device database with one frame and two gallery folders; the settings test
        // chooses between the folders.
        AppController.saveSetting("deviceinfo", "<devices><default name=\"framecount\" value=\"1\"/>"
                + "<default name=\"galleryfolders\" value=\"file:///e/a/ file:///e/b/\"/></devices>");
        DeviceInfo.load(240, 320);
        AppController.init();
        AppController.buildImages();
        AppController.comicDoc = new ComicDocument(1);
    }

    static void key(GameScreen s, int gameAction) {
        // handleKey takes raw key codes, so the game action is first mapped to this device's code.
        s.handleKey(GameScreen.getCanvas().getKeyCode(gameAction));
    }

    /** Left soft key opens the options menu, RIGHT opens a submenu, FIRE runs its help entry. */
    @Test
    public void optionsMenuRunsALeafOfASubmenu() {
        Probe p = new Probe();
        AppController.pushScreen(p);
        p.handleKey(-6);
        assertTrue(AppController.optionsMenu.menuOpen);
        key(p, Canvas.RIGHT);                                   // into the first submenu
        assertTrue(AppController.frameEditMenu.menuOpen);
        // Starting from the first entry, five DOWN presses reach the sixth entry, which must be
        // help.
        for (int i = 0; i < 5; i++) {
            key(p, Canvas.DOWN);
        }
        assertSame(AppController.helpCommand, AppController.frameEditMenu.getSelectedChild());
        key(p, Canvas.FIRE);                                    // help
        assertTrue(AppController.currentScreen() instanceof MessageScreen);
        assertFalse(AppController.optionsMenu.menuOpen);
        assertFalse(AppController.frameEditMenu.menuOpen);
        GameScreen help = (GameScreen) AppController.currentScreen();
        key(help, Canvas.FIRE);                                 // any key closes the help text
        assertSame(p, AppController.currentScreen());
        AppController.popScreen();
    }

    @Test
    public void confirmedCommandRunsOnlyAfterTheMessageCloses() {
        Probe p = new Probe();
        // The message text makes this a confirmed command: handleCommand shows the message and
        // delivers the command only when the message closes.
        Callback c = new Callback("c", Command.ITEM, 0, "sure?");
        p.handleCommand(c);
        assertNull(p.ran);
        p.handleKey(-7);                                        // any key closes the message
        assertSame(c, p.ran);
    }

    @Test
    public void licensedCommandDoesNotRunInTheFreeVersion() {
        assertFalse(AppController.tvEnabled);
        Probe p = new Probe();
        // deleteFrameMenu needs the full version; with tvEnabled false the probe never receives
        // it, and the refusal must not switch the flag on.
        p.handleCommand(AppController.deleteFrameMenu);
        assertNull(p.ran);
        assertFalse(AppController.tvEnabled);
    }

    /** Selects the n-th entry of a settings group and presses FIRE on it. */
    static void choose(SettingsScreen s, int group, int n) {
        // n counts down over the entries of the group, so n-- == 0 holds only at the n-th match; n
        // is then negative and no later entry matches. If the group has fewer entries, the
        // selection is left where it was.
        for (int i = 0; i < s.currentView.size(); i++) {
            MenuItem item = s.currentView.getItem(i);
            if (item.groupId == group && n-- == 0) {
                s.currentView.setSelectedIndex(i);
            }
        }
        key(s, Canvas.FIRE);
    }

    /** The choices are stored by the settings screen and read back by the start-up. */
    @Test
    public void settingsSurviveARestart() {
        AppController.showHelpScreens = true;
        AppController.localeCode = "en";
        SettingsScreen s = new SettingsScreen(false);
        AppController.pushScreen(s);
        choose(s, 3, 0);                                        // small font
        choose(s, 4, 1);                                        // second folder
        choose(s, 5, 0);                                        // full version: refused, never bought
        s.handleCommand(AppController.backMenu);                // apply and store
        assertNotSame(s, AppController.currentScreen());

        // Cleared so that init must restore these values from storage rather than keep the ones
        // set above.
        AppController.fontPath = null;
        AppController.preferMemCard = null;
        AppController.showHelpScreens = false;
        AppController.init();
        assertEquals("/small_10pt.bmf", AppController.fontPath);
        // The second folder is stored as index 1.
        assertEquals(1, AppController.preferMemCard.intValue());
        assertTrue(AppController.showHelpScreens);
        assertEquals("en", AppController.getStringSetting("locale_str"));
        assertFalse(AppController.tvEnabled);
        // The refused purchase must store no tv setting.
        assertNull(AppController.getSetting("tv"));
    }
}
