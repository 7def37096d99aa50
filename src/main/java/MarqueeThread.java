/**
 * Runs an endless progress bar with text until halt() is called or the current screen is no longer
 * a GameScreen.
 */
class MarqueeThread extends Thread {
    /**
     * Cleared by halt() or when the current screen is not a GameScreen; a halt during the sleep
     * takes effect on the next tick.
     */
    boolean running=true;
    String text;
    public MarqueeThread(String text) {
		super();
		this.setPriority(Thread.MIN_PRIORITY);
		this.text = text;
    }
	
    public void halt() {
		running=false;
	}
	
    public void run() {
		// activeThreads is decremented again only after the loop, once the progress is reset.
		AppController.activeThreads++;
		GameScreen screen=null;
		if(AppController.currentScreen() instanceof GameScreen) {
	    	screen=(GameScreen)AppController.currentScreen();
		} else {
	    	running=false;
		}
		if ((screen!=null)&&(screen.leftCommand!=null)) {
		    screen.leftCommand.reset();
		    screen.requestRepaint();
		    screen.flushRepaints();
		}
		
		
		
		while(running) {
	    	if (!(AppController.currentScreen() instanceof GameScreen)) {
			running=false;
			break;
	    	}
	    	screen=(GameScreen)AppController.currentScreen();
			GameScreen.progressMode=1;
			// From 1 the bar steps 4, 7, ..., 97, then wraps to 1, so one sweep takes 33 ticks,
			// about 16.5 seconds.
			if(GameScreen.progress<0)GameScreen.progress=1;
			else	if(GameScreen.progress>96)GameScreen.progress=1;
			else GameScreen.progress+=3;
			GameScreen.setProgressText(text);
				
	    	if (!running)
				break;
	    	
	    	// Only the area below the header is repainted on each tick.
	    	screen.repaintRegion(0,AppController.headerY,AppController.forcedWidth,AppController.forcedHeight-AppController.headerY);
	    	screen.flushRepaints();
	    
	    	try {
				this.sleep(500);
	    	} catch (InterruptedException e) {
	 		}
		}
		
		GameScreen.setProgress(-1,"");
		
		AppController.activeThreads--;
    }
	
}
