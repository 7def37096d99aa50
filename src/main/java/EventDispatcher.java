public class EventDispatcher extends Thread {
    public boolean running = true;
    
    public synchronized void run() {
        App.eventThreadCount++;
        while(running)
        {
            while(App.eventQueue.size() > 0)
            {
                // While input is locked this loop spins without waiting until the lock clears.
                if(!App.inputLocked)
                {
                    PendingEvent pe = (PendingEvent)App.eventQueue.elementAt(0);
                    App.eventQueue.removeElementAt(0);
                    pe.screen.handleKey(pe.key);
                    pe = null;
                    // The lock is cleared after each key, so a handler cannot hold it past its own
                    // event.
                    App.inputLocked = false;
                }
            }

            synchronized(App.eventQueue) {
                try {
                    // Woken by post() or after 3 seconds so a cleared running flag is seen.
                    App.eventQueue.wait(3000);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        App.eventThreadCount--;
     }
    
    public static void post(GameScreen screen, int key)
    {
        //allow at most four queued input keys
        if(App.eventQueue.size() <= 3)
        {
            // Key code -7 during a load cancels it instead of being queued.
            if(key == -7 && FileNet.isLoading()) {
                FileNet.cancelLoad();
                try {
                    ((GameScreen)App.getCurrent()).requestRepaint();
                }
                catch(Exception e) { }
            } else {
                synchronized(App.eventQueue) {
                    App.eventQueue.addElement(new PendingEvent(screen, key));
                    App.eventQueue.notify();
                }
            }                
        }
    }
}
