/*
 * Draws a sprite as a white box with a one-pixel black border on every side, then paints its text
 * on top.
 */
import javax.microedition.lcdui.Graphics;

public class BorderedBox extends Sprite {

	public BorderedBox() {
		index = 4;
	}
	
	public void paintAt(Graphics g, int translateX, int translateY) {
		// add a border
		g.setColor(0,0,0);
		g.fillRect(x + translateX, y + translateY, width + 1, height + 1);
		g.setColor(255,255,255);
		g.fillRect(x+1 + translateX, y+1 + translateY, width - 1, height - 1);
		// paint contents
		paintText(g, translateX, translateY);
	}
}
