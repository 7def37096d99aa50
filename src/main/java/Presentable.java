import javax.microedition.lcdui.Displayable;

/**
 * Anything the screen stack can show: a GameScreen (the shared canvas) or a TextInputBox (itself).
 */
public interface Presentable {
    /**
     * Every GameScreen returns the same canvas, so the result alone does not tell screens apart.
     */
    Displayable getDisplayable();
}
