/*
 * Wraps a TextBox as a Presentable that returns itself as its Displayable.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

	public class TextInputBox extends TextBox implements Presentable {
		public TextInputBox(String title, String text, int maxSize, int constraints) {
			super(title,text,maxSize,constraints);
		}
		
		public Displayable getDisplayable() {
			return this;
		}
	}
