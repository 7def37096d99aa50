import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The editor's jobs: background colour or photo (file, camera), filters, stickers, bubbles, the strip XML, saving, autosave and restore. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)      // the restart runs last
public class EditorTest {
    /**
     * Shared by all tests; the restart test replaces it, which is why that test sorts last.
     */
    static ImageEditorScreen editor;

    @BeforeClass
    public static void setUp() {
        Phone.install();
        AppController.setDisplay(javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()));
        AppController.saveSetting("deviceinfo", "<devices><default name=\"framecount\" value=\"1\"/></devices>");
        DeviceInfo.load(240, 320);
        AppController.init();
        AppController.buildImages();
        AppController.buildThumbnails();
        AppController.fontPath = "/small_10pt.bmf";
        AppController.comicDoc = new ComicDocument(1);
        editor = new ImageEditorScreen();
        AppController.imageEditor = editor;
        AppController.pushScreen(editor);
    }

    @Before
    public void newFrame() {
        // Every test starts from a fresh one-frame document and a restarted editor.
        AppController.comicDoc = new ComicDocument(1);
        editor.onStart();
    }

    static Document frame() {
        return AppController.comicDoc.getCurrentFrame();
    }

    /** A 400x200 photo: blue, with a 100x100 green square in the middle. */
    static void writePhoto(File file) throws Exception {
        // The square spans x 150..249 and y 50..149: half the photo's height, a quarter of its
        // width.
        BufferedImage bi = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 400; x++)
                bi.setRGB(x, y, x >= 150 && x < 250 && y >= 50 && y < 150 ? 0x00ff00 : 0x0000ff);
        ImageIO.write(bi, "png", file);
    }

    static int greenRun(int[] px, int start, int step, int n) {
        int count = 0;
        for (int i = 0; i < n; i++) {
            int c = px[start + i * step];
            // Green means G above 128 and B below 128, a threshold that tolerates blur from
            // scaling.
            if (((c >> 8) & 0xff) > 128 && (c & 0xff) < 128) count++;
        }
        return count;
    }

    /** A game key pressed on the editor, handled as the key thread handles it. */
    static void key(int gameAction) {
        // The game action is first turned into this canvas's key code, the form a real key press
        // arrives in.
        editor.handleKey(GameScreen.getCanvas().getKeyCode(gameAction));
    }

    @Test
    public void photoFileBecomesBackgroundWithoutDistortion() throws Exception {
        writePhoto(new File(Phone.card("photos"), "p.jpg"));
        AppController.galleryFolders = new String[] { "file:///c/photos/", "file:///e/photos/" };   // the first is missing
        editor.commandAction(AppController.cmdOpenFile, null);        // the photo grid
        key(Canvas.FIRE);                                             // select the only photo
        assertCoverScaledPhoto();
    }

    /** A file that does not decode leaves the frame empty and the editor on its main menu. */
    @Test
    public void undecodablePhotoFileReturnsToTheMainMenu() throws Exception {
        // Five bytes that form no image.
        Files.write(new File(Phone.card("broken"), "b.jpg").toPath(), new byte[] { 1, 2, 3, 4, 5 });
        AppController.galleryFolders = new String[] { "file:///e/broken/" };
        editor.commandAction(AppController.cmdOpenFile, null);
        key(Canvas.FIRE);
        assertEquals(0, frame().getPages().size());
        assertEquals(BubbleList.class, editor.currentView.getClass());  // the main menu, not a filter list
    }

    /** Load image opens the camera; capture makes the snapshot the background, scaled to cover. */
    @Test
    public void cameraSnapshotBecomesBackgroundWithoutDistortion() throws Exception {
        useSnapshot();
        editor.commandAction(AppController.cmdLoadImage, null);       // the camera's viewfinder
        key(Canvas.FIRE);                                             // capture
        assertCoverScaledPhoto();
    }

    /** The background is writePhoto's picture scaled to cover the frame: its height fills it, the square stays square. */
    static void assertCoverScaledPhoto() {
        assertEquals(1, frame().getPages().size());
        Image bg = ((StickerView) frame().getPages().elementAt(0)).getSourceImage();
        int w = bg.getWidth(), h = bg.getHeight();
        // The background has exactly the frame's size.
        assertEquals(AppController.frameW, w);
        assertEquals(AppController.frameH, h);
        int[] px = new int[w * h];
        bg.getRGB(px, 0, w, 0, 0, w, h);
        int across = greenRun(px, (h / 2) * w, 1, w);
        int down = greenRun(px, w / 2, w, h);
        // The square is 100 of the photo's 200 rows, so filling the height makes it h / 2 tall; 3
        // pixels of slack allow for blurred edges.
        assertEquals(h / 2, down, 3);          // the photo's height fills the frame: the square is half of it
        // Equal runs across and down mean the aspect ratio was kept and the sides were cropped.
        assertEquals(down, across, 3);         // and stays a square
    }

    /** Main menu, background colour, a swatch chosen with the keys: the frame is painted in it. */
    @Test
    public void backgroundColourPaintsTheFrame() {
        key(Canvas.UP);                                               // background colour
        key(Canvas.FIRE);
        key(Canvas.RIGHT);
        key(Canvas.DOWN);
        int colour = ((ColorPicker) editor.currentView).selectedColor();
        key(Canvas.FIRE);
        Image img = Image.createImage(AppController.frameW, AppController.frameH);
        frame().paint(img.getGraphics(), 0, 0);
        // Pixel (50, 50) lies inside the frame; the mask drops alpha.
        assertEquals(colour, pixels(img)[img.getWidth() * 50 + 50] & 0xffffff);
    }

    /** A filter chosen in the grid and cycled full screen is kept with the picture and saved with it. */
    @Test
    public void filterCycledFullScreenIsKeptWithThePicture() {
        editor.setImage(Image.createImage(png(40, 30), 0, png(40, 30).length));
        editor.enterMode(1, false);                                   // the filter grid over the photo
        key(Canvas.RIGHT);
        key(Canvas.FIRE);                                             // filter 1, full screen
        // RIGHT then FIRE picked filter 1, so one more RIGHT gives filterDefs[2].
        key(Canvas.RIGHT);                                            // the next one
        String filter = ((StickerView) frame().getPages().elementAt(0)).getFilterString();
        assertEquals(ImageFilters.filterDefs[2], filter);
        key(Canvas.FIRE);                                             // done
        // Greater than 0 because the attribute cannot open the XML.
        assertTrue(AppController.comicDoc.toXml(false).indexOf("filterstring=\"" + filter + "\"") > 0);
    }

    /** The chooser's focus follows the keys; the grid's delete-last and delete-all tiles take stickers off the frame. */
    @Test
    public void deleteTilesTakeStickersOffTheFrame() {
        for (int i = 0; i < 3; i++)
            frame().addSticker();
        editor.enterMode(2, false);                                   // which sticker: the focus frame follows the keys
        key(Canvas.RIGHT);
        // RIGHT moves the focus from the first sticker to the second.
        assertTrue(frame().getItems().getItem(1).focused);
        key(Canvas.FIRE);                                             // the sticker grid
        editor.stickerPanel.setSelectedIndex(2);                                 // delete last
        key(Canvas.FIRE);
        assertEquals(2, frame().getItems().size());
        editor.stickerPanel.setSelectedIndex(1);                                 // delete all
        key(Canvas.FIRE);
        assertEquals(0, frame().getItems().size());
    }

    @Test
    public void stickerAddedMovedAndRotated() {
        StickerView.saveSticker(new byte[0], png(20, 10), 500);
        editor.enterMode(2, false);                                  // the sticker grid
        editor.stickerPanel.selectById(500);
        editor.commandAction(AppController.selectCommand, null);
        StickerView st = (StickerView) frame().getItems().getCurrent();
        assertEquals(500, st.stickerId);
        // The 20-pixel width shows that the saved PNG for id 500 was used.
        assertEquals(20, st.getSourceImage().getWidth());
        int x = st.x, y = st.y;
        editor.handleAction(5, 4);                                    // right by 4
        editor.handleAction(6, 3);                                    // down by 3
        assertEquals(x + 4, st.x);
        assertEquals(y + 3, st.y);
        editor.commandAction(AppController.cmdOk, null);             // the studio
        editor.handleAction(1, 30);                                   // rotate
        st.stopAnimation();
        assertEquals(30, st.rotation);
    }

    @Test
    public void speechBubbleTextResizesIt() {
        editor.enterMode(3, false);                                   // bubble layouts
        editor.layoutPanel.setSelectedIndex(1);                                 // one speech bubble
        editor.commandAction(AppController.cmdOk, null);              // opens its text box
        Sprite bubble = (Sprite) frame().getOverlays().elementAt(0);
        int w0 = bubble.width;
        TextBox box = (TextBox) AppController.currentScreen().getDisplayable();
        // Long enough to wrap, so both the width and the height of the bubble change.
        String text = "A rather long text for one speech bubble, long enough to wrap over several lines "
                + "so that the bubble grows down past the place where its tail pointed before it grew.";
        box.setString(text);
        bubble.commandAction(AppController.selectCommand, box);
        assertEquals(text, bubble.getText());
        assertTrue(bubble.width > w0);
        // The bubble is the text view plus padding on each side.
        assertEquals(bubble.getTextView().getWidth() + 2 * Sprite.padding, bubble.width);
        assertEquals(bubble.getTextView().getHeight() + 2 * Sprite.padding, bubble.height);
        // pointY is checked against the grown bottom edge.
        assertTrue(bubble.pointY > bubble.y + bubble.height);         // the tail still shows below it
    }

    /** A thought bubble's trail reaches as far to its target on the left as on the right, above as below. */
    @Test
    public void thoughtBubbleTrailIsAlikeOnEverySide() {
        BubbleSprite b = new BubbleSprite();
        b.setPosition(200, 150);
        int cx = b.x + b.width / 2, cy = b.y + b.height / 2;
        // Pairs of targets at equal distances on opposite sides, horizontally and vertically.
        int[][] targets = { { 150, 0 }, { -150, 0 }, { 0, 120 }, { 0, -120 } };
        int[] reach = new int[4];
        for (int i = 0; i < 4; i++) {
            b.setPoint(cx + targets[i][0], cy + targets[i][1]);
            // 600 by 450 leaves room for the trail on every side of the bubble at (200, 150).
            Image img = Image.createImage(600, 450);
            b.paintAt(img.getGraphics(), 0, 0);
            int[] px = pixels(img);
            for (int p = 0; p < px.length; p++)
                if ((px[p] & 0xffffff) != 0xffffff)
                    reach[i] = Math.max(reach[i], ((p % 600) - cx) * Integer.signum(targets[i][0]) + (p / 600 - cy) * Integer.signum(targets[i][1]));
        }
        // 1 pixel of slack for rounding.
        assertEquals(reach[0], reach[1], 1);
        assertEquals(reach[2], reach[3], 1);
    }

    @Test
    public void stripXmlReadsBackTheSame() throws Exception {
        Document f = frame();
        f.backgroundColor = 0x123456;
        f.hasBackgroundColor = true;
        f.bubbleLayout = 6;
        StickerView.saveSticker(new byte[0], png(8, 8), 501);
        StickerView st = (StickerView) f.addSticker();
        st.stickerId = 501;
        st.x = 11;
        st.y = 12;
        st.rotation = 90;
        st.zoom = 150;
        Sprite speech = new Sprite();
        // Quotes, '&' and angle brackets must survive escaping on write and entity decoding on
        // read.
        speech.setText("Say \"hi\" & <bye>");
        speech.setPosition(10, 20);
        speech.setPoint(5, 90);
        BubbleSprite thought = new BubbleSprite();
        thought.setText("hmm");
        thought.setPosition(100, 40);
        thought.setPoint(160, 120);
        BorderedBox title = new BorderedBox();
        title.setText("Title");
        f.getOverlays().addElement(speech);
        f.getOverlays().addElement(thought);
        f.getOverlays().addElement(title);
        String xml = AppController.comicDoc.toXml(true);

        assertTrue(AppController.storyHandler.loadStory(xml));
        // The read-back frames are taken from AppController.comicDoc.
        Document g = AppController.comicDoc.getFrame(0);
        assertEquals(0x123456, g.backgroundColor);
        assertTrue(g.hasBackgroundColor);
        assertEquals(6, g.bubbleLayout);
        StickerView st2 = (StickerView) g.getItems().elementAt(0);
        assertEquals(501, st2.stickerId);
        assertEquals(11, st2.x);
        assertEquals(90, st2.rotation);
        assertEquals(150, st2.zoom);
        // The order and classes of the overlays are kept.
        assertEquals(3, g.getOverlays().size());
        Sprite s2 = (Sprite) g.getOverlays().elementAt(0);
        assertEquals(Sprite.class, s2.getClass());
        assertEquals("Say \"hi\" & <bye>", s2.getText());
        assertEquals(5, s2.pointX);
        assertEquals(90, s2.pointY);
        BubbleSprite t2 = (BubbleSprite) g.getOverlays().elementAt(1);
        assertEquals("hmm", t2.getText());
        assertEquals(160, t2.pointX);
        assertEquals(120, t2.pointY);
        assertEquals("Title", ((BorderedBox) g.getOverlays().elementAt(2)).getText());
        // Writing the read-back strip again gives the same XML, so nothing was lost or reordered.
        assertEquals(xml, AppController.comicDoc.toXml(true));
    }

    /** The save-project and export entries ask the title, then write the XML and one JPEG a frame to the card. */
    @Test
    public void projectAndJpegsWrittenToTheCard() throws Exception {
        File dir = Phone.card("saved");
        AppController.saveFolder = "file:///e/saved/";
        frame().backgroundColor = 0xff0000;
        frame().hasBackgroundColor = true;
        Sprite bubble = new Sprite();
        bubble.setText("hi");
        frame().getOverlays().addElement(bubble);
        File xml = new File(dir, "strip.xml"), jpg = new File(dir, "strip_1.jpg"), untitled = new File(dir, "Untitled.xml");
        Callback[] entries = { AppController.saveProjectCommand, AppController.exportJpegsCommand, AppController.saveProjectCommand };
        String[] titles = { "strip", "strip", "" };                // the last: OK with no title typed
        // An empty title is saved as Untitled.xml.
        File[] written = { xml, jpg, untitled };
        for (int i = 0; i < 3; i++) {
            editor.handleCommand(entries[i]);
            ConnectionTask form = (ConnectionTask) AppController.currentScreen();
            ((TextField) form.get(0)).setString(titles[i]);
            form.commandAction(AppController.cmdOk, form);
            File file = written[i];
            // Saving runs on other threads; waits up to 10 s for them to end and for the file to
            // appear.
            assertTrue(file.getName(), Phone.waitFor(10000, () -> AppController.activeThreads == 0 && file.exists()));
        }
        assertTrue(AppController.storyHandler.loadStory(new String(Files.readAllBytes(xml.toPath()))));
        assertEquals("hi", ((Sprite) frame().getOverlays().elementAt(0)).getText());
        BufferedImage img = ImageIO.read(jpg);
        assertEquals(AppController.frameW, img.getWidth());
        // JPEG is lossy, so only a strong red channel is asserted; the hex colour is the failure
        // message.
        assertTrue(Integer.toHexString(img.getRGB(5, 5)), (img.getRGB(5, 5) >> 16 & 255) > 200);
    }

    /** Leaving the editor stores the strip (XML and background JPEG records); the next start restores it. */
    @Test
    public void theNextStartRestoresTheStripLeftInTheEditor() throws Exception {
        useSnapshot();
        stubs.StubServer server = Phone.server();
        try {
            startProgram();
            editor = AppController.imageEditor;
            key(Canvas.FIRE);                                         // load image: the camera
            key(Canvas.FIRE);                                         // capture
            editor.handleKey(-7);                                     // back to the main menu
            editor.handleKey(-7);                                     // and out of the editor
            // Two steps back from the editor reach the menu screen.
            assertTrue(AppController.currentScreen() instanceof MenuScreen);
            MIDlet first = MIDletBridge.getCurrentMIDlet();
            ((GameScreen) AppController.currentScreen()).handleCommand(AppController.exitCommand);   // exit
            // Waits until the current MIDlet is no longer the first one.
            assertTrue(Phone.waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != first));
            startProgram();
            // A new editor object, so the photo checked below came back from storage, not from
            // memory.
            assertNotSame(editor, AppController.imageEditor);
            assertCoverScaledPhoto();
        } finally {
            server.stop();
        }
    }

    /** Points the camera stand-in at a fresh test photo. */
    static void useSnapshot() throws Exception {
        File shot = File.createTempFile("snapshot", ".png");
        shot.deleteOnExit();
        writePhoto(shot);
        System.setProperty("camera.snapshot", shot.getPath());
    }

    /** Starts the program and waits for its editor (choosing the language at a first start). */
    static void startProgram() {
        ImageEditorScreen before = AppController.imageEditor;
        Phone.start("ComeksMIDlet");
        assertTrue(Phone.waitFor(20000, () -> {
            if (AppController.currentScreen() instanceof SettingsScreen)
                ((GameScreen) AppController.currentScreen()).handleKey(-5);
            // Started means a new editor is current and shows the options menu as its left
            // command.
            return AppController.imageEditor != before && AppController.currentScreen() == AppController.imageEditor
                    && AppController.imageEditor.leftCommand == AppController.optionsMenu;
        }));
    }

    static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    /** PNG bytes of a w x h image, red on the left half and yellow on the right. */
    static byte[] png(int w, int h) {
        try {
            BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    bi.setRGB(x, y, x < w / 2 ? 0xff0000 : 0xffff00);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            ImageIO.write(bi, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
