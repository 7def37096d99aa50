import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The project list, then the frames preview of the full version and its settings toggle. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FramesTest {
    static stubs.StubServer server;

    @BeforeClass
    public static void startProgram() throws Exception {
        server = Phone.server();
        Phone.start("ComeksMIDlet");
        assertTrue(Phone.waitFor(30000, () -> {
            if (AppController.currentScreen() instanceof SettingsScreen)
                ((SettingsScreen) AppController.currentScreen()).commandAction(AppController.selectCommand, null);
            return AppController.imageEditor != null && AppController.currentScreen() == AppController.imageEditor;
        }));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static GameScreen current() {
        return (GameScreen) AppController.currentScreen();
    }

    static void key(int gameAction) {
        current().handleKey(GameScreen.getCanvas().getKeyCode(gameAction));
    }

    /** Left soft key, down to the submenu, right into it, down to the entry, FIRE. */
    static void menu(Callback submenu, Callback entry) {
        current().handleKey(-6);
        for (int i = 0; i < 12 && AppController.optionsMenu.getSelectedChild() != submenu; i++) key(Canvas.DOWN);
        if (entry != null) {
            key(Canvas.RIGHT);
            for (int i = 0; i < 12 && submenu.getSelectedChild() != entry; i++) key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    static void paint(int colour) {
        AppController.comicDoc.getCurrentFrame().backgroundColor = colour;
        AppController.comicDoc.getCurrentFrame().hasBackgroundColor = true;
    }

    /** Options > frameSaveMenu > project list; -8 deletes the selected file, FIRE opens one. */
    @Test
    public void a_projectListDeletesAndOpensSavedStrips() {
        paint(0x00ff00);
        AppController.comicDoc.saveProject("one");
        AppController.comicDoc.saveProject("two");
        AppController.comicDoc = new ComicDocument();
        AppController.imageEditor.enterMode(0, false);
        menu(AppController.frameSaveMenu, AppController.openProjectCommand);
        GameScreen list = current();
        assertTrue(list instanceof XmlListScreen);
        if (!"two".equals(list.currentView.getSelected().label)) key(Canvas.DOWN);
        list.handleKey(-8);
        assertFalse(new File(Phone.card(""), "two.xml").exists());
        assertTrue(new File(Phone.card(""), "one.xml").exists());
        key(Canvas.FIRE);
        assertSame(AppController.imageEditor, current());
        assertEquals(0x00ff00, AppController.comicDoc.getFrame(0).backgroundColor);
        assertEquals("the list closed", 2, AppController.screenStack.size());

        menu(AppController.frameSaveMenu, AppController.openProjectCommand);
        list = current();
        list.handleKey(-8);                                           // the last file
        list.handleKey(-8);                                           // an empty list: nothing to delete
        assertFalse(new File(Phone.card(""), "one.xml").exists());
        assertNull(list.currentView);
        AppController.popScreen();
    }

    static int centre(javax.microedition.lcdui.Image img) {
        return ImageTest.at(img, img.getWidth() / 2, img.getHeight() / 2) & 0xffffff;
    }

    /** Paid through the server, the frames entry shows the preview; select edits a frame, play scrolls. */
    @Test
    public void b_previewSelectsAndPlaysTheFrames() throws Exception {
        AppController.phoneNumber = "tester";
        AppController.password = "secret1";
        java.net.HttpURLConnection pay = (java.net.HttpURLConnection) new java.net.URL(
                "http://localhost:" + server.getPort() + "/admin/credits").openConnection();
        pay.setDoOutput(true);
        pay.getOutputStream().write("10".getBytes());
        assertEquals(200, pay.getResponseCode());
        menu(AppController.hintMenu, null);                      // buy: the price, then OK pays
        key(Canvas.FIRE);
        assertTrue(AppController.tvEnabled);
        menu(AppController.frameOptionMenu, AppController.deleteFrameMenu);
        assertTrue(current() instanceof PreviewCanvas);          // frame 1 holds the opened strip
        key(Canvas.RIGHT);
        key(Canvas.FIRE);                                        // select the empty frame 2: edit it
        assertSame(AppController.imageEditor, current());
        assertEquals(1, AppController.comicDoc.getCurrentIndex());
        paint(0x0000ff);
        menu(AppController.frameOptionMenu, AppController.deleteFrameMenu);
        PreviewCanvas preview = (PreviewCanvas) current();
        assertEquals("frame 1's thumbnail", 0x00ff00, centre(preview.currentView.getItem(0).picture));
        assertEquals("frame 2's thumbnail", 0x0000ff, centre(preview.currentView.getItem(1).picture));
        key(Canvas.FIRE);                                        // a used frame: play
        key(Canvas.RIGHT);                                       // scrolls to the next used frame (wraps)
        assertTrue(Phone.waitFor(5000, () -> AppController.comicDoc.getCurrentIndex() == 0 && !preview.animating));
        key(Canvas.FIRE);
        assertSame(AppController.imageEditor, current());
        assertEquals(0, AppController.comicDoc.getCurrentIndex());
    }

    /** The bought full version can be switched off in the settings; the editor's menus still work. */
    @Test
    public void c_fullVersionToggleKeepsTheMenus() {
        menu(AppController.frameEditMenu, AppController.settingsCommand);
        SettingsScreen settings = (SettingsScreen) current();
        for (int i = 0; i < settings.currentView.size(); i++)
            if (settings.currentView.getItem(i).groupId == 5) settings.currentView.setSelectedIndex(i);   // the last: off
        key(Canvas.FIRE);
        current().handleKey(-6);                                 // Back: apply and store
        assertFalse(AppController.tvEnabled);
        assertEquals(100, ((Integer) AppController.getSetting("tv")).intValue());
        menu(AppController.frameEditMenu, AppController.helpCommand);   // help, through the rebuilt menu
        assertTrue(current() instanceof MessageScreen);
        key(Canvas.FIRE);
        current().handleKey(-7);                                 // the editor's Back, then home's exit
        assertTrue(current() instanceof MenuScreen);
        current().handleKey(-7);
        assertTrue(Phone.waitFor(5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != ComeksMIDlet.instance));
    }
}
