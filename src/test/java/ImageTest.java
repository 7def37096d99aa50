import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ImageTest {

    private static Image picture(int w, int h) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = 0xFF000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | (x < w / 2 ? 200 : 40);
            }
        }
        return Image.createRGBImage(px, w, h, false);
    }

    static int at(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    private static int channelError(int a, int b) {
        int e = 0;
        for (int s = 0; s < 24; s += 8) {
            e = Math.max(e, Math.abs(((a >> s) & 255) - ((b >> s) & 255)));
        }
        return e;
    }

    // Export, MMS, upload and autosave: each frame is one baseline JPEG, written back to back.
    @Test
    public void frameJpegDecodesToTheSameSizeAndCloseColours() throws Exception {
        Phone.install();
        Image img = picture(101, 67);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JpegEncoder(img, 85, out).encode();
        int first = out.size();
        new JpegEncoder(img, 85, out, 40, 30, null).encode();
        byte[] data = out.toByteArray();

        BufferedImage full = ImageIO.read(new ByteArrayInputStream(data, 0, first));
        assertEquals(101, full.getWidth());
        assertEquals(67, full.getHeight());
        long sum = 0;
        for (int y = 0; y < 67; y++) {
            for (int x = 0; x < 101; x++) {
                sum += channelError(full.getRGB(x, y), at(img, x, y));
            }
        }
        assertTrue("mean error " + sum / (101 * 67), sum / (101 * 67) <= 6);

        BufferedImage small = ImageIO.read(new ByteArrayInputStream(data, first, data.length - first));
        assertEquals(40, small.getWidth());
        assertEquals(30, small.getHeight());
        assertTrue(channelError(small.getRGB(5, 15), at(img, 12, 33)) <= 16);

        // A frame written as for an upload: its page size and background colour.
        AppController.layoutScreen();
        Document frame = new Document(1);
        frame.backgroundColor = 0x3366CC;
        out.reset();
        frame.writeJpeg(85, out);
        BufferedImage page = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(AppController.frameW, page.getWidth());
        assertEquals(AppController.frameH, page.getHeight());
        assertTrue(channelError(page.getRGB(85, 85), 0x3366CC) <= 4);

        // The highest quality, where every quantizer is 1.
        out.reset();
        new JpegEncoder(img, 100, out).encode();
        assertTrue(channelError(ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getRGB(20, 30), at(img, 20, 30)) <= 3);
    }

    // Filter strings (kept with a picture and read back from a project): a broken one fails alone and
    // leaves the next filter free to run; an edge kernel and a bright region are filtered, not broken or blackened.
    @Test(timeout = 20000)
    public void filterChainsFailAloneAndKeepEdgeKernelsAndBrightPixels() {
        Phone.install();
        Image img = picture(24, 24);
        try {
            ImageFilters.applyFilterChain("broken;1:127:x:127:127:127;", img, false, false);
            fail();
        } catch (NumberFormatException e) {
        }
        Image edges = ImageFilters.applyFilterChain("edges;9:0:0:0:0:0:0:-1:-1:-1:0:0:-1:8:-1:0:0:-1:-1:-1:0:0:0:0:0:0;", img, false, false);
        assertEquals(24, edges.getWidth());

        int[] grey = new int[24 * 24];
        java.util.Arrays.fill(grey, 0xFFF0F0F0);
        grey[12 * 24 + 12] = 0xFFBEBEBE;                          // one pixel a little darker than the bright area
        Image out = ImageFilters.applyFilterChain("contrast;2:6:2:9500:6000;", Image.createRGBImage(grey, 24, 24, false), false, false);
        assertEquals(0xBE, at(out, 12, 12) & 0xFF);
    }

    // Photo effects: every filter runs; the hue filters shift pure blue instead of turning it near-black.
    @Test
    public void everyFilterRunsAndHueFiltersShiftBlue() {
        Phone.install();
        AppController.layoutScreen();
        ImageFilters.initFilterDefs();
        Image img = picture(24, 24);
        for (int i = 0; i < ImageFilters.filterDefs.length; i++) {
            Image out = ImageFilters.applyFilterAt(i, img, false, false);
            assertEquals(24, out.getWidth());
            assertEquals(24, out.getHeight());
        }
        int[] blue = new int[16 * 16];
        java.util.Arrays.fill(blue, 0xFF0000FF);
        Image blueImg = Image.createRGBImage(blue, 16, 16, false);
        // Filter 4 turns hue 240 by about 106 degrees to 346 (pink-red), filter 5 by 59 to 299 (magenta).
        int shifted = at(ImageFilters.applyFilterAt(4, blueImg, false, false), 8, 8);
        assertTrue(Integer.toHexString(shifted), ((shifted >> 16) & 255) > 200 && (shifted & 255) > ((shifted >> 8) & 255) + 40);
        int slight = at(ImageFilters.applyFilterAt(5, blueImg, false, false), 8, 8);
        assertTrue(Integer.toHexString(slight), ((slight >> 16) & 255) > 200 && (slight & 255) > 200 && ((slight >> 8) & 255) < 64);
    }

    // Skin and bubbles: rounded boxes with top-to-bottom gloss; stickers scaled and rotated.
    @Test
    public void roundBoxAndScaledRotatedImagesHaveTheirSizesAndColours() {
        Phone.install();
        Image box = ImageComposer.createRoundRect(40, 20, 100, new GradientShader(0xFFFF0000),
                new GradientShader(0xFF000000), new GradientShader(0xFF00FF00));
        assertEquals(40, box.getWidth());
        assertEquals(20, box.getHeight());
        assertEquals(0xFFFF0000, at(box, 20, 10));
        assertEquals(0xFF00FF00, at(box, 0, 0));
        assertEquals(0xFF000000, at(box, 20, 0));
        // A cell ring: the inner box cut out of the outer one shows the picture drawn beneath it.
        Image ring = ImageComposer.overlay(box, ImageComposer.createRoundRect(30, 10, 100, new GradientShader(0xFF000000),
                new GradientShader(0xFF000000), new GradientShader(0)), 5, 5);
        assertEquals(0, at(ring, 20, 10) >>> 24);
        assertEquals(0xFFFF0000, at(ring, 20, 2));

        ImageComposer.begin(60, 12);
        ImageComposer.setColors(new GradientShader(0xFF000000, 0xFFFFFFFF, 0, 12, 90),
                new GradientShader(0xFF000000), new GradientShader(0));
        ImageComposer.drawRoundRect(60, 12, 0, 0, 0);
        Image plate = ImageComposer.finish();
        assertTrue((at(plate, 30, 9) & 255) > (at(plate, 30, 2) & 255) + 100);
        assertEquals(at(plate, 5, 6), at(plate, 50, 6));

        Image scaled = ImageScaler.scale(box, 80, 30, 1, false);
        assertEquals(80, scaled.getWidth());
        assertEquals(30, scaled.getHeight());
        assertEquals(0xFFFF0000, at(scaled, 40, 15));

        Image turned = ImageScaler.transform(box, new ImageScaler(), 40, 10, 90, false, true);
        assertEquals(10, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertEquals(0xFFFF0000, at(turned, 5, 20));
        Image diagonal = ImageScaler.transform(box, new ImageScaler(), 40, 10, 45, false, true);
        assertEquals(36, diagonal.getWidth());
        assertEquals(0xFFFF0000, at(diagonal, 18, 18));
        assertEquals(0, at(diagonal, 0, 0) >>> 24);
    }
}
