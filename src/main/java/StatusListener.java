/**
 * Receives notice of updated input and of new message text.
 */
public interface StatusListener {
   void onInputUpdated();

   void onTextChanged(String message);
}
