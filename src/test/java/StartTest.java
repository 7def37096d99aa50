import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {

    /**
     * Job 1: the MIDlet starts as the phone starts it (splash, device info fetched from the server and
     * stored, first-start language list) and ends on the editor's main menu.
     */
    @Test
    public void firstStartEndsOnTheEditorsMainMenu() throws Exception {
        stubs.StubServer server = stubs.StubServer.start(8765, "stubs/server-data", null);
        try {
            MIDlet midlet = Phone.start("ComeksMIDlet");
            assertSame(midlet, ComeksMIDlet.instance);
            assertTrue("first-start settings shown",
                    Phone.waitFor(20000, () -> AppController.currentScreen() instanceof SettingsScreen));
            assertEquals("http://localhost:8765/price", AppController.priceUrl);
            assertTrue("device info stored", AppController.getStringSetting("deviceinfo").length() > 0);
            assertFalse("not the full version", AppController.tvEnabled);
            // Select the (only) language: FIRE on the language list.
            ((ScreenCanvas) Phone.current(midlet)).keyPressed(-5);
            // The editor is pushed first, then its onStart sets the main menu's commands.
            assertTrue("editor's main menu shown", Phone.waitFor(20000, () -> AppController.currentScreen() == AppController.imageEditor
                    && AppController.imageEditor.leftCommand == AppController.pageMenu));
            assertEquals("en", AppController.getStringSetting("locale_str"));
            assertSame(AppController.backMenu, AppController.imageEditor.rightCommand);
        } finally {
            server.stop();
        }
    }
}
