/**
 * Callbacks for progress and status text.
 */
public interface StatusListener {
   void onStart();

   void onMessage(String message);
}
