// Stand-in for the PIM API (JSR 75): its checked exception.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
