public class EventDispatcher extends Thread {
    public boolean running = true;
    
    public synchronized void run() {
        AppController.tvCounter++;
        while(running)
        {
            while(AppController.pickedItems.size() > 0)
            {
                // While input is locked this loop spins without waiting until the lock clears.
                if(!AppController.flagE)
                {
                    PendingEvent event = (PendingEvent)AppController.pickedItems.elementAt(0);
                    AppController.pickedItems.removeElementAt(0);
                    event.screen.handleKey(event.key);
                    event = null;
                    // The lock is cleared after each key, so a handler cannot hold it past its own
                    // event.
                    AppController.flagE = false;
                }
            }

            synchronized(AppController.pickedItems) {
                try {
                    // Woken by post() or after 3 seconds so a cleared running flag is seen; a key
                    // posted since the loop above emptied the queue is handled without waiting.
                    if (AppController.pickedItems.size() == 0) AppController.pickedItems.wait(3000);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        AppController.tvCounter--;
     }
    
    public static void post(GameScreen screen, int key)
    {
        //allow at most four queued input keys
        if(AppController.pickedItems.size() <= 3)
        {
            // Key code -7 during a load cancels it instead of being queued.
            if(key == -7 && FileNet.isLoading()) {
                FileNet.cancelLoad();
                try {
                    ((GameScreen)AppController.currentScreen()).requestRepaint();
                }
                catch(Exception e) { }
            } else {
                synchronized(AppController.pickedItems) {
                    AppController.pickedItems.addElement(new PendingEvent(screen, key));
                    AppController.pickedItems.notify();
                }
            }                
        }
    }
}
