import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The editor's jobs: photo background, stickers, bubbles, the strip XML, autosave and restore. */
public class EditorTest {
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
        AppController.comicDoc = new ComicDocument(1);
        editor.onStart();
    }

    static Document frame() {
        return AppController.comicDoc.getCurrentFrame();
    }

    /** A 400x200 photo: blue, with a 100x100 green square in the middle. */
    static void writePhoto(File file) throws Exception {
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
            if (((c >> 8) & 0xff) > 128 && (c & 0xff) < 128) count++;
        }
        return count;
    }

    @Test
    public void photoFileBecomesBackgroundWithoutDistortion() throws Exception {
        writePhoto(new File(Phone.card("photos"), "p.jpg"));
        AppController.galleryFolders = new String[] { "file:///e/photos/" };
        editor.commandAction(AppController.cmdOpenFile, null);        // the photo grid
        editor.commandAction(AppController.saveMenu, null);           // select the only photo
        assertEquals(1, frame().getPages().size());
        Image bg = ((StickerView) frame().getPages().elementAt(0)).getSourceImage();
        int w = bg.getWidth(), h = bg.getHeight();
        assertEquals(AppController.stickerW, w);
        assertEquals(AppController.stickerH, h);
        int[] px = new int[w * h];
        bg.getRGB(px, 0, w, 0, 0, w, h);
        int across = greenRun(px, (h / 2) * w, 1, w);
        int down = greenRun(px, w / 2, w, h);
        assertEquals(h / 2, down, 3);          // the photo's height fills the frame: the square is half of it
        assertEquals(down, across, 3);         // and stays a square
    }

    @Test
    public void stickerAddedMovedAndRotated() {
        StickerView.saveSticker(new byte[0], png(20, 10), 500);
        editor.enterMode(2, false);                                  // the sticker grid
        editor.listPanel.selectById(500);
        editor.commandAction(AppController.saveMenu, null);
        StickerView st = (StickerView) frame().getItems().getCurrent();
        assertEquals(500, st.stickerId);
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
        editor.zoomPanel.removeAt(1);                                 // one speech bubble
        editor.commandAction(AppController.cmdOk, null);              // opens its text box
        Sprite bubble = (Sprite) frame().getOverlays().elementAt(0);
        int w0 = bubble.width;
        TextBox box = (TextBox) AppController.currentScreen().getDisplayable();
        String text = "A rather long text for one speech bubble, long enough to wrap over several lines "
                + "so that the bubble grows down past the place where its tail pointed before it grew.";
        box.setString(text);
        bubble.commandAction(AppController.saveMenu, box);
        assertEquals(text, bubble.getText());
        assertTrue(bubble.width > w0);
        assertEquals(bubble.getTextView().getWidth() + 2 * Sprite.padding, bubble.width);
        assertEquals(bubble.getTextView().getHeight() + 2 * Sprite.padding, bubble.height);
        assertTrue(bubble.pointY > bubble.y + bubble.height);         // the tail still shows below it
    }

    @Test
    public void stripXmlReadsBackTheSame() throws Exception {
        Document f = frame();
        f.backgroundColor = 0x123456;
        f.hasPendingEdits = true;
        f.selectedIndex = 6;
        StickerView.saveSticker(new byte[0], png(8, 8), 501);
        StickerView st = (StickerView) f.addNewPage();
        st.stickerId = 501;
        st.x = 11;
        st.y = 12;
        st.rotation = 90;
        st.zoom = 150;
        Sprite speech = new Sprite();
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
        Document g = AppController.comicDoc.getFrame(0);
        assertEquals(0x123456, g.backgroundColor);
        assertTrue(g.hasPendingEdits);
        assertEquals(6, g.selectedIndex);
        StickerView st2 = (StickerView) g.getItems().elementAt(0);
        assertEquals(501, st2.stickerId);
        assertEquals(11, st2.x);
        assertEquals(90, st2.rotation);
        assertEquals(150, st2.zoom);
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
        assertEquals(xml, AppController.comicDoc.toXml(true));
    }

    @Test
    public void autosaveRestoresTheBackgroundPhoto() {
        Image photo = Image.createImage(png(40, 30), 0, png(40, 30).length);
        editor.setImage(photo);
        StickerView bg = (StickerView) frame().getPages().elementAt(0);
        int[] before = pixels(bg.getSourceImage());
        frame().saveDocument(true);                                   // leaving the editor autosaves

        AppController.comicDoc = new ComicDocument(1);
        ComicDocument.openProject(AppController.getStringSetting("autosave"));
        StickerView restored = (StickerView) AppController.comicDoc.getFrame(0).getPages().elementAt(0);
        int[] after = pixels(restored.getSourceImage());
        assertEquals(before.length, after.length);
        int w = bg.getSourceImage().getWidth(), mid = w * (bg.getSourceImage().getHeight() / 2);  // the middle row
        for (int i = mid + w / 4; i <= mid + 3 * w / 4; i += w / 2)
            for (int shift = 0; shift < 24; shift += 8)
                assertEquals(before[i] >> shift & 0xff, after[i] >> shift & 0xff, 24);   // JPEG-close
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
