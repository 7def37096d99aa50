/*
 * A read-only, scrollable text screen. setText wraps the text into lines stored in items,
 * setContentSize works out how many title-font lines fit, handleKey moves scrollIndex, and paint
 * draws that window of lines plus a proportional scrollbar when the text is taller than the
 * content area. Keys other than up and down go to the listener as the back command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextListScreen extends BubbleList {
   private Vector items;
   private int scrollIndex;
   private int visibleRows;
   private Font font;
   private int textX;
   private CommandListener commandListener;

   /**
    * Leaves font, items and the listener unset, so paint and handleKey need them supplied before
    * use.
    */
   public TextListScreen() {
      super(true);
      this.scrollIndex = 0;
      this.visibleRows = 0;
      this.textX = AppController.scaleX(15);
      this.commandListener = null;
      this.visible = false;
   }

   public TextListScreen(String text, CommandListener listener) {
      super(true);
      this.scrollIndex = 0;
      this.visibleRows = 0;
      this.textX = AppController.scaleX(15);
      this.commandListener = null;
      this.font = AppController.getTitleFont();
      this.commandListener = listener;
      this.visible = false;
      this.listTop = AppController.contentTop;
      this.setContentSize(AppController.contentHeight, AppController.contentTop);
      this.setText(text);
   }

   /**
    * UP scrolls up and DOWN scrolls down; any other key sends the back command to the
    * listener, which must not be null.
    */
   public void handleKey(int key) {
      switch(key) {
         case Canvas.UP:
            --this.scrollIndex;
            if (this.scrollIndex < 0) {
               this.scrollIndex = 0;
            }
            break;
         case Canvas.DOWN:
            // Scrolls only when the wrapped text is taller than the content area. Example: 30
            // lines with 10 visible cap scrollIndex at 20.
            if (this.font.getHeight() * this.items.size() > AppController.contentHeight) {
               ++this.scrollIndex;
               if (this.scrollIndex > this.items.size() - this.visibleRows) {
                  this.scrollIndex = this.items.size() - this.visibleRows;
               }
            }
            break;
         default:
            this.commandListener.commandAction(AppController.backMenu, null);
      }
   }

   public void paint(Graphics graphics) {
      super.paint(graphics);
      graphics.setFont(this.font);
      graphics.setColor(-15527149);
      graphics.fillRect(0, AppController.contentTop, AppController.forcedWidth - this.scrollbarWidth, AppController.contentHeight);
      graphics.setColor(16777215);
      int y = this.listTop;

      // y moves down one font height in the update clause while row is advanced in the body, so a
      // null line still takes up its slot.
      for(int row = this.scrollIndex; row < this.items.size() && row < this.scrollIndex + this.visibleRows; y += this.font.getHeight()) {
         if (this.items.elementAt(row) != null) {
            AppController.drawText(graphics, (String)this.items.elementAt(row), this.textX, y, Graphics.TOP | Graphics.LEFT);
         }

         ++row;
      }

      if (this.font.getHeight() * this.items.size() > AppController.contentHeight) {
         graphics.setColor(16777215);
         // Example: 30 lines, viewHeight 300, scrollIndex 20 and 10 visible rows give a thumb
         // offset of 200 and a height of 100 + 1 = 101.
         graphics.fillRect(this.scrollbarX, this.scrollbarY + this.scrollIndex * this.viewHeight / this.items.size(), this.scrollbarWidth, this.viewHeight * this.visibleRows / this.items.size() + 1);
         graphics.drawRect(this.scrollbarX, this.scrollbarY, this.scrollbarWidth, this.viewHeight);
      }
   }

   public void setText(String text) {
      // Wraps at forcedWidth - 35 with the title font, which paint also sets, so the wrapped lines
      // fit the width they are drawn in.
      this.items = AppController.wrapText(text, AppController.getTitleFont(), AppController.forcedWidth - 35);
   }

   public void setContentSize(int height, int top) {
      super.setContentSize(height, top);
      // Derived from AppController.contentHeight rather than the height argument, so callers must
      // set that shared value first.
      this.visibleRows = AppController.contentHeight / AppController.getTitleFont().getHeight();
   }
}
