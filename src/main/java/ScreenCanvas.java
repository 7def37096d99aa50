import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class ScreenCanvas extends Canvas {

	private GameScreen host;

	protected void paint(Graphics g) {
		host.drawScreen(g);
	}

	/**
	 * Bind a screen to this canvas
	 * @param host Screen to draw and to receive key events
	 */
	public void attach(GameScreen host) {
		// set full screen mode to get the very bottom
		setFullScreenMode(true);

		this.host = host;
	}

	/**
	 * Set the command listener for left and right commands
	 * @param listener Listener to receive command events
	 */
	public void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
	}

	/**
	 * Notification of key events. Overrides Canvas.
	 */
	protected void keyPressed(int keyCode) {
		host.notifyKey(keyCode);
	}

	/**
	 * Notification of key releases. Overrides Canvas.
	 */
	protected void keyReleased(int keyCode) {
		host.onKeyReleased(keyCode);
	}

	/**
	 * Notification of key repeats. Overrides Canvas.
	 */
	protected void keyRepeated(int keyCode) {
		host.handleKeyRepeat(keyCode);
	}

}
