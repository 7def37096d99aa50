/*
 * Runs the program's network jobs against the stub server on a loopback port and checks the
 * results. The results are the outbox folders the stubs write, the upload files, the screen's
 * message text and the stored stickers. The program is started once, with a temporary contacts
 * file and outbox, and a string table of numbered texts is loaded so each test can tell which
 * message was shown. The tests share the program's static state, including the login fields and
 * the server's credit count. The paid test resets the credit count to zero when it finishes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's network jobs against the stand-in server (stubs.StubServer) on a loopback port. */
public class NetTest {
    /**
     * Started once before all tests and stopped after them; its port is used for the admin credit
     * calls.
     */
    static stubs.StubServer server;
    /**
     * Temporary folder holding the contacts file and the outbox that the stub properties point at.
     */
    static File dir;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The stub properties are set before the server and the program are started.
        dir = Files.createTempDirectory("net").toFile();
        // There are two contacts, one number with a plus sign and spaces and one with digits only;
        // the MMS test expects both numbers unchanged.
        Files.write(new File(dir, "contacts.txt").toPath(), "Anna;+44 555 0101\nBen;5550202\n".getBytes());
        System.setProperty("stubs.contacts", dir + "/contacts.txt");
        System.setProperty("stubs.outbox", dir + "/outbox");
        System.setProperty("microedition.pim.version", "1.0");
        server = Phone.server();
        Phone.start("ComeksMIDlet");
        // Waits up to 30 s for the editor. If a SettingsScreen comes up first, it is dismissed
        // with backMenu.
        assertTrue(Phone.waitFor(30000, () -> {
            if (AppController.currentScreen() instanceof SettingsScreen)
                ((SettingsScreen) AppController.currentScreen()).commandAction(AppController.backMenu, null);
            return AppController.imageEditor != null && AppController.currentScreen() == AppController.imageEditor;
        }));
        // Numbered texts ("#n"), so the messages shown can be told apart.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // There are 400 plain texts, each reading "#" and its own index, so an expected value such
        // as "#161" names the text that was shown.
        out.writeInt(400);
        for (int i = 0; i < 400; i++) out.writeUTF("#" + i);
        // There are ten two-part texts, a "#i(" prefix and a ")" suffix. The paid test expects
        // "#0(2)": text 0 around the value 2.
        out.writeInt(10);
        for (int i = 0; i < 10; i++) {
            out.writeUTF("#" + i + "(");
            out.writeUTF(")");
        }
        out.writeInt(0);
        out.writeUTF("en");
        out.writeUTF("English");
        // writeChars writes the seven chars as raw two-byte values with no length prefix, unlike
        // the writeUTF calls around it.
        out.writeChars("-0..,%%");
        out.writeUTF("?");
        out.writeUTF("");
        // Replaces the program's texts after startup, so every later message reads as its index.
        LocaleStrings.readFrom(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** A strip whose first two frames hold a photo. */
    static void twoFrameStrip() {
        // Two frames, each given a 60x40 mutable image with its left half filled.
        AppController.comicDoc = new ComicDocument(2);
        for (int i = 0; i < 2; i++) {
            javax.microedition.lcdui.Image photo = javax.microedition.lcdui.Image.createImage(60, 40);
            photo.getGraphics().fillRect(0, 0, 30, 40);
            AppController.comicDoc.getFrame(i).addPage(photo);
        }
    }

    /**
     * Searches the menu model's entries for this shareId and fails at once with an AssertionError
     * when none matches.
     */
    static ContactRecord share(int shareId) {
        for (int i = 0; i < AppController.menuModel.getCount(); i++)
            if (AppController.menuModel.getItem(i).shareId == shareId) return AppController.menuModel.getItem(i);
        throw new AssertionError("no share " + shareId);
    }

    /** The first line of the message on screen, or null. */
    static String messageOrNull() {
        try {
            // itemList is private and static, hence f.get(null). A null list means no message is
            // shown.
            Field f = GameScreen.class.getDeclaredField("itemList");
            f.setAccessible(true);
            Vector lines = (Vector) f.get(null);
            return lines == null ? null : lines.elementAt(0).toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void mmsOfTheStripGoesToEachPickedContact() throws Exception {
        // Resetting share entry 3 leaves a ContactPicker as the current screen.
        twoFrameStrip();
        share(3).reset();
        ContactPicker picker = (ContactPicker) AppController.currentScreen();
        // Marks row 0, moves to row 1 and marks it too, so both contacts receive the message.
        picker.commandAction(AppController.markCommand, null);
        picker.currentView.setSelectedIndex(1);                  // selects the second row
        picker.commandAction(AppController.markCommand, null);
        picker.commandAction(AppController.sendCommand, null);
        // Sending runs in the background, so the outbox is polled for up to 20 s.
        assertTrue(Phone.waitFor(20000, () -> sent("multipart") != null));
        File mms = sent("multipart");
        String message = read(new File(mms, "message.txt"));
        assertTrue(message, message.contains("to=mms://+44 555 0101\n") && message.contains("to=mms://5550202\n"));
        assertTrue(message.contains("part=1-contentLocation text/plain id1"));
        // The text part holds text 161.
        assertEquals("#161", read(new File(mms, "1-contentLocation")));
        for (int i = 1; i <= 2; i++) {
            // The frame parts are numbered after the text part: part 2 is frame_1.jpg, part 3 is
            // frame_2.jpg. 0xFFD8 is the JPEG start-of-image marker.
            byte[] jpeg = Files.readAllBytes(new File(mms, (i + 1) + "-frame_" + i + ".jpg").toPath());
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        }
    }

    /** The picker's search field takes multi-tap letters: another key commits the pending one, so does a pause. */
    @Test
    public void pickerSearchTypesByMultiTap() throws Exception {
        share(3).reset();
        ContactPicker picker = (ContactPicker) AppController.currentScreen();
        Field f = ContactPicker.class.getDeclaredField("inputController");
        f.setAccessible(true);
        TextInput input = (TextInput) f.get(picker);
        picker.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM2);   // a
        // A different key commits the pending 'a' and starts 'd'.
        picker.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM3);   // d
        assertTrue(Phone.waitFor(5000, () -> !input.commitPending));  // the pause commits it
        // The same key after the pause starts a new letter instead of cycling 'd' to 'e'.
        picker.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM3);   // a new d
        assertEquals("add", input.getText());
        // Seventeen presses for i = 3..19, each key differing from the one before, so each adds a
        // letter: 3 + 17 = 20. The last one, at i = 19, is KEY_NUM2, an 'a'.
        for (int i = 3; i < 20; i++)
            picker.handleKey(i % 2 == 1 ? javax.microedition.lcdui.Canvas.KEY_NUM2 : javax.microedition.lcdui.Canvas.KEY_NUM3);
        picker.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM2);   // at the 20 letter limit: cycles the last a to b
        assertEquals(20, input.getText().length());
        assertEquals('b', input.getText().charAt(19));
        // Pops the picker so the later tests start from the screen beneath.
        AppController.popScreen();
    }

    /** The outbox folder of the first sent message of the type, or null. */
    static File sent(String type) {
        // listFiles returns null while the outbox folder does not exist yet.
        File[] all = new File(dir, "outbox").listFiles();
        for (int i = 0; all != null && i < all.length; i++) {
            try {
                // A folder whose message.txt cannot be read yet is skipped rather than failing the
                // scan.
                if (read(new File(all[i], "message.txt")).startsWith("type=" + type + "\n")) return all[i];
            } catch (IOException e) {
                // not written yet
            }
        }
        return null;
    }

    @Test
    public void uploadArrivesWithItsHeadersAndA401AsksToLogIn() throws Exception {
        twoFrameStrip();
        AppController.phoneNumber = "tester";
        AppController.password = "secret1";
        // Resetting share entry 12 starts the upload. The test then waits for text 162 and the
        // headers file.
        share(12).reset();
        File headers = new File(Phone.uploads, "upload-1.txt");
        assertTrue(Phone.waitFor(20000, () -> "#162".equals(messageOrNull())));
        String text = read(headers);
        // frame_count 2 matches the two frames set up by twoFrameStrip.
        assertTrue(text, text.contains("share_id: 12\n") && text.contains("frame_count: 2\n") && text.contains("content-type: comeks/jpeg\n"));
        byte[] body = Files.readAllBytes(new File(Phone.uploads, "upload-1.jpg").toPath());
        assertEquals(0xFFD8, (body[0] & 0xFF) << 8 | (body[1] & 0xFF));

        // With a wrong password the test expects text 163 and no second upload file.
        AppController.password = "wrongpw";
        share(12).reset();
        assertTrue(Phone.waitFor(20000, () -> "#163".equals(messageOrNull())));
        assertFalse(new File(Phone.uploads, "upload-2.txt").exists());
    }

    /** The friend status page opens in the phone's browser, whose own login keeps the account out of the address. */
    @Test
    public void friendStatusOpensWithoutTheLoginInItsAddress() throws Exception {
        AppController.phoneNumber = "tester";
        AppController.password = "secret1";
        org.microemu.MicroEmulator phone = org.microemu.MIDletBridge.getMicroEmulator();
        java.util.List<String> opened = new java.util.Vector<String>();
        // A proxy records platformRequest addresses instead of opening them and forwards every
        // other call to the real emulator.
        org.microemu.MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { org.microemu.MicroEmulator.class }, (proxy, m, args) -> {
                    if (m.getName().equals("platformRequest")) return opened.add((String) args[0]);
                    return m.invoke(phone, args);
                }));
        try {
            AppController.friendStatusContact.reset();
            assertTrue(Phone.waitFor(10000, () -> opened.size() == 1));
        } finally {
            // Restored in finally, so later tests get the real emulator even if the wait fails.
            org.microemu.MIDletBridge.setMicroEmulator(phone);
        }
        // The address is the base URL and the page path alone, with no phone number or password in
        // it.
        assertEquals(AppController.baseUrl + "/mobile/community/friendstatus/", opened.get(0));
    }

    @Test
    public void freeStickerPackIsStoredAndListed() throws Exception {
        BrowseScreen store = new BrowseScreen();
        AppController.pushScreen(store);
        assertTrue(store.showMainMenu());
        // Store items carry their ids in posX, which is what item() matches on.
        assertTrue(store.openPage(item(store, 10)));   // folder "Nature"
        assertTrue(store.openPage(item(store, 21)));   // pack "Tree", price 0
        store.commandAction(AppController.freeCommand, null);
        assertTrue(AppController.stickers.contains(new Integer(211)));
        assertNotNull(AppController.getSetting("sticker_211.png"));
        // A fresh Panel(1) built by applyMode must list a StickerView for sticker 211.
        Panel grid = new Panel(1);
        grid.applyMode();
        boolean listed = false;
        for (int i = 0; i < grid.size(); i++)
            listed |= grid.getItem(i).tag instanceof StickerView && ((StickerView) grid.getItem(i).tag).stickerId == 211;
        assertTrue(listed);

        // A store page whose first sticker came without its picture still lists it.
        StickerList bare = new StickerList();
        // Pack 3 has two sticker elements and no pictures; the panel must still hold both, so size
        // 2.
        bare.parseStream(new java.io.ByteArrayInputStream("<folderlist><stickerpack id=\"3\" count=\"1\"><sticker id=\"8\" x=\"0\" y=\"0\" name=\"s\"/><sticker id=\"9\" x=\"0\" y=\"0\" name=\"t\"/></stickerpack></folderlist>".getBytes()));
        Panel page = new Panel(bare);
        page.applyMode();
        assertEquals(2, page.size());
    }

    /** A download cut off before its end is a failure, not a shorter answer. */
    @Test
    public void cutOffDownloadIsNoAnswer() throws Exception {
        // Port 0 picks a free port, with a backlog of 1, on loopback only.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (java.net.Socket s = socket.accept()) {
                s.getInputStream().read(new byte[4096]);
                // The chunk size "E" is hex 14, the length of "Credits_Left:5". No terminating
                // zero-size chunk follows, and closing the socket cuts the body off.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nE\r\nCredits_Left:5\r\n".getBytes());
            } catch (IOException e) {
            }
        }).start();
        try {
            // The cut-off body must give null, not the partial text.
            assertNull(FileNet.fetchText("http://localhost:" + socket.getLocalPort() + "/balance"));
        } finally {
            // Closed in finally so the port is freed even if the assertion fails.
            socket.close();
        }
    }

    @Test
    public void paidPackIsChargedThroughTheCredits() throws Exception {
        AppController.phoneNumber = "tester";
        AppController.password = "secret1";
        // Seven credits against a price of 5 leaves 2, the value in "#0(2)".
        setCredits(7);
        BrowseScreen store = new BrowseScreen();
        AppController.pushScreen(store);
        assertTrue(store.showMainMenu());
        assertTrue(store.openPage(item(store, 20)));   // pack "Sun", price 5
        // This first command only asks to confirm, so sticker 201 is not stored yet.
        store.handleCommand(AppController.paidCommand);  // asks to confirm the cost
        assertFalse(AppController.stickers.contains(new Integer(201)));
        // rotateMenu acts as the confirming OK here.
        store.handleCommand(AppController.rotateMenu);   // OK: pays 5 of the 7 credits
        assertTrue(AppController.stickers.contains(new Integer(201)));
        assertEquals("#0(2)", messageOrNull());
        // Clears the credits so no other test starts with them.
        setCredits(0);
    }

    /** The test's own payment: the stand-in server's admin call. */
    static void setCredits(int n) throws IOException {
        // Writing a body makes HttpURLConnection send a POST. The count is the plain decimal body,
        // and the call must answer 200.
        java.net.HttpURLConnection pay = (java.net.HttpURLConnection) new java.net.URL(
                "http://localhost:" + server.getPort() + "/admin/credits").openConnection();
        pay.setDoOutput(true);
        pay.getOutputStream().write(String.valueOf(n).getBytes());
        assertEquals(200, pay.getResponseCode());
    }

    static StickerItem item(BrowseScreen store, int id) {
        StickerList list = store.currentPageList();
        for (int i = 0; i < list.size(); i++)
            if (((StickerItem) list.elementAt(i)).posX == id) return (StickerItem) list.elementAt(i);
        throw new AssertionError("no item " + id);
    }

    @Test
    public void buyingUnpaidKeepsOneFrameAndOffersTheSmsServices() throws Exception {
        AppController.phoneNumber = "tester";
        AppController.password = "secret1";
        GameScreen editor = AppController.imageEditor;
        editor.handleCommand(AppController.hintMenu);      // buy: price 5, then confirm
        // The buy command sets tipMenu.cost to 5 before the confirmation.
        assertEquals(5, AppController.tipMenu.cost);
        editor.handleCommand(AppController.rotateMenu);     // OK: pay from the credits
        // After confirming, the test expects the full version to stay off, one frame, and the SMS
        // service list on screen.
        assertFalse(AppController.tvEnabled);
        assertEquals(1, AppController.frameCount);
        SmsServiceListScreen services = (SmsServiceListScreen) AppController.currentScreen();
        services.commandAction(AppController.clickCommand, null);   // the first service
        // Choosing the first service sends a text whose recipient and body the outbox records.
        String sms = read(new File(sent("text"), "message.txt"));
        assertTrue(sms, sms.contains("to=sms://5550100\n") && sms.contains("text=CREDITS5\n"));
    }
}
