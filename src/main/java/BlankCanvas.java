/*
 * Paints the whole forced screen area black, giving an empty screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BlankCanvas extends Canvas {
	
	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0,0,AppController.forcedWidth,AppController.forcedHeight);
		return;
	}
}
