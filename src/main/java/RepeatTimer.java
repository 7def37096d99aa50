/**
 * Drives periodic repaints of the GameScreen that was current when the timer was built. After a
 * 2-second start delay, each pass bumps elapsed, requests a repaint and sleeps 50 ms. When elapsed
 * passes limit, it repaints around two 2-second pauses and sets elapsed back to start. Once the
 * current screen is not the captured one, it stops and sets elapsed to 0. Setting running false
 * also ends the loop at its next check.
 */
class RepeatTimer extends Thread {
	
	int start = 0;
	int limit = 0;
	int elapsed = 0;
	boolean running = false;
	GameScreen screen;

	public RepeatTimer(int start, int limit) {
		this.start = start;
		this.limit = limit;
		elapsed = start;
		if (AppController.currentScreen() instanceof GameScreen) {
			screen = (GameScreen) AppController.currentScreen();
		}
	}

	public void run() {
	running = true;
	try {
		Thread.sleep(2000);
	} catch (InterruptedException ex) {
	 }
	while (running) {
		elapsed++;
		if (elapsed > limit) {

			if (AppController.currentScreen() == screen) {
				screen.requestRepaint();
			} else {
				running = false;
				elapsed = 0;
				break;
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
			 }
			elapsed = start;

			if (AppController.currentScreen() == screen) {
				screen.requestRepaint();
			} else {
				running = false;
				elapsed = 0;
				break;
			}

			try {
				Thread.sleep(2000);
				elapsed = start;
			} catch (InterruptedException ex) {
			 }

		}
		
		if (AppController.currentScreen() == screen) {
			screen.requestRepaint();
		} else {
			running = false;
			elapsed = 0;
			break;
		}
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException ex) {
		}
	}
	elapsed = 0;
	}
}
