import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest {

    @Test
    public void layoutIsTheSumOfGlyphWidthsAndWrapsAtTheSpace() {
        Phone.install();
        BitmapFont font = BitmapFont.load("/medium_145pt.bmf");
        String text = "Hello world";
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += font.stringWidth(text.substring(i, i + 1));
        }
        TextBlock block = font.createLayout(text);
        assertEquals(sum, font.stringWidth(text));
        assertEquals(sum, block.getMaxLineWidth());

        block.layout(font.stringWidth("Hello wo"), font.stringWidth("Hello wo"), -3, Graphics.LEFT);
        assertEquals(2, block.getLineCount());
        assertEquals(Math.max(font.stringWidth("Hello"), font.stringWidth("world")), block.getMaxLineWidth());
    }

    // Job 5 (photo from the camera), on the camera stand-in: the snapshot is the configured image file.
    @Test
    public void cameraGivesTheSnapshotFile() throws Exception {
        Phone.install();
        File shot = File.createTempFile("snapshot", ".png");
        shot.deleteOnExit();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", shot);
        System.setProperty("camera.snapshot", shot.getPath());
        CameraCapture camera = new CameraCapture(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        assertTrue(camera.open());
        Image image = camera.getImage();
        camera.close();
        assertEquals(7, image.getWidth());
        assertEquals(5, image.getHeight());
    }
}
