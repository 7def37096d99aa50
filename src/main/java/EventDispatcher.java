/**
 * Background thread that hands queued key presses to their screens one at a time. post appends a
 * PendingEvent to the shared AppController.eventQueue and notifies it. run drains the queue from
 * the front and calls each screen's handleKey. It then waits on the queue until notified or for up
 * to 3 seconds, so a cleared running flag ends the loop after the current wait.
 */
public class EventDispatcher extends Thread {
    public boolean running = true;
    
    public synchronized void run() {
        // The shared tvCounter is raised while this loop lives and lowered when it exits.
        AppController.tvCounter++;
        while(running)
        {
            while(AppController.eventQueue.size() > 0)
            {
                // While inputLocked is set, events stay queued and this inner loop keeps
                // re-checking without waiting.
                if(!AppController.inputLocked)
                {
                    PendingEvent event = (PendingEvent)AppController.eventQueue.elementAt(0);
                    // The event is removed before handling, so keys posted from inside handleKey
                    // queue behind the remaining ones.
                    AppController.eventQueue.removeElementAt(0);
                    event.screen.handleKey(event.key);
                    event = null;
                    // Clearing the lock after each key means a lock set inside handleKey lasts
                    // only until that call returns.
                    AppController.inputLocked = false;
                }
            }

            synchronized(AppController.eventQueue) {
                try {
                    // Woken by post() or after 3 seconds so a cleared running flag is seen; a key
                    // posted since the loop above emptied the queue is handled without waiting.
                    if (AppController.eventQueue.size() == 0) AppController.eventQueue.wait(3000);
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
        if(AppController.eventQueue.size() <= 3)
        {
            // Key -7 during a load cancels the load instead of being queued. Any failure while
            // repainting, such as a current screen that is not a GameScreen, is ignored.
            if(key == -7 && FileNet.isLoading()) {
                FileNet.cancelLoad();
                try {
                    ((GameScreen)AppController.currentScreen()).requestRepaint();
                }
                catch(Exception e) { }
            } else {
                synchronized(AppController.eventQueue) {
                    AppController.eventQueue.addElement(new PendingEvent(screen, key));
                    // Notifying under the queue's lock wakes run from its wait.
                    AppController.eventQueue.notify();
                }
            }                
        }
    }
}
