/**
 * A key queued by EventDispatcher.post for the screen it was pressed on.
 */
public class PendingEvent {
    public GameScreen screen;
    public int key;

    /**
     * Both values are stored as given; nothing here checks screen for null.
     */
    public PendingEvent(GameScreen screen, int key) {
        this.screen = screen;
        this.key = key;
    }
}
