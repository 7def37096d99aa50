import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that only records the screen size into AppController.
 */
public class Preloader extends Canvas {

    int w, h;

    public Preloader() {
        setFullScreenMode(true);

        w = getWidth();
        h = getHeight();

        // Height is clamped to at least 208.
        if (h < 208) {
            h = 208;
        }
        AppController.forcedHeight = h;
        AppController.forcedWidth = w;
    }

    protected void paint(Graphics g) {
    }
}
