/*
 * A text widget whose size comes from its text. It draws either with a bitmap font through a
 * TextBlock layout, or with the system title font over a white box with a black border. setText
 * measures the widest word, clamps it to the screen width, lays the text out and sets width,
 * height, right and bottom. setSize, setAlignment and setVerticalAlignment rerun setText, so their
 * changes only take effect through it. Caret positions come from the layout for bitmap fonts, and
 * are computed from the system font otherwise.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends BoxWidget
{
    private String text;
    private int spacing = -3;
    private BitmapFont bitmapFont;
    private TextBlock textLayout;
    private Font font;
    private int alignment = Graphics.LEFT;
    private int verticalAlignment = Graphics.TOP;
    /**
     * minWidth scales with the screen, while minHeight is a fixed pixel count.
     */
    public int minWidth = AppController.scaleX(120);
    public int minHeight = 30;

    /**
     * A non-null argument selects a bitmap font and the text itself starts empty; a null argument
     * selects the system font, so bitmapFont stays null and setText never sizes the item.
     */
    public TextItem(String fontPath) {
        if (fontPath != null) {
            bitmapFont = BitmapFont.load(fontPath);
            this.font = null;
        } else {
            bitmapFont = null;
            font = AppController.getTitleFont();
        }
        this.setText("");
    }

    public void setText(String text) {
        this.text = text;
        if (bitmapFont == null) { return; }
        int w = getMaxWordWidth();
        // The starting wrap width is the widest word, so no single word is broken across lines.
        if (w > minWidth) {
            this.width = w;
        } else {
            this.width = minWidth;
        }
        // Keeps a scaled 20-pixel margin inside the forced screen width.
        if (width >= AppController.forcedWidth - AppController.scaleX(20)) { width = AppController.forcedWidth - AppController.scaleX(20); }
        textLayout = bitmapFont.createLayout(this.text);
        textLayout.layout(this.width, this.width, spacing, alignment);
        // After wrapping, the width shrinks to the longest laid-out line.
        width = textLayout.getMaxLineWidth();
        height = textLayout.getTotalHeight();
        if (height <= minHeight) { height = minHeight; }
        // Short single-line text is widened to 7/3 of its height: with height 30 and a measured
        // width of 50, width becomes 70. Text of several lines gets minWidth instead.
        if (width <= minWidth) {
            if(textLayout.getLineCount() > 1) {
                width = minWidth;
            } else if (width < 7 * height / 3) {
                width = 7 * height / 3;
            }
        }
        this.right = x + width;
        this.bottom = y + height;
    }

    public String getText() {
        return text;
    }

    /** Width of the widest single word, but at least minWidth. */
    public int getMaxWordWidth() {
        // With the system font there is nothing to measure, so -1 is returned.
        if (bitmapFont == null) { return -1; }
        String part = "";
        int i = 0;
        int w = 0;
        int end;
        // Splits on single spaces: for "ab cd" the parts are "ab" (0 to 2) and then "cd" (3 to 5).
        // The loop stops once end reaches the text length, and empty text gives a single empty
        // part.
        do {
            end = text.indexOf(' ', i);
            if (end == -1) { end = text.length(); }
            try {
                part = text.substring(i, end);
            } catch (IndexOutOfBoundsException e) {
            }
            int pW = bitmapFont.stringWidth(part);
            if (pW > w) {
                w = pW;
            }
            i = end + 1;
        } while (end < text.length() && end >= 0);
        if (this.minWidth > w) {
            w = this.minWidth;
        }
        return w;
    }

    public int getLength() {
        return text.length();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFontHeight() {
        if (bitmapFont != null) {
            return textLayout.getLineHeight();
        } else {
            return font.getHeight();
        }
    }

    public void paint(Graphics g) {
        paintAt(g, 0, 0);
    }

    public void paintAt(Graphics g, int scrollX, int scrollY) {
        int tempX = x;
        int tempY = y;
        if (this.verticalAlignment == Graphics.VCENTER) {
            tempY += (height / 2) - getHeight() / 2;
        }
        // HCENTER moves the draw origin to the horizontal middle of the box.
        if (this.alignment == Graphics.HCENTER) {
            tempX += width / 2;
        }
        if (bitmapFont != null) {
            textLayout.draw(tempX + scrollX, tempY + scrollY, g);
        } else {
            g.setFont(font);
            g.setColor(0xffffff);
            g.fillRect(x, y, width, height);
            g.setColor(0x000000);
            g.drawRect(x, y, width, height);
            AppController.drawText(g, text, tempX + 2 + scrollX, y + height / 2 - getFontHeight() / 2 + scrollY, 0);
        }
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
        setText(this.text);
    }

    public void setAlignment(int align) {
        alignment = align;
        setText(this.text);
    }

    public void setVerticalAlignment(int align) {
        verticalAlignment = align;
        setText(this.text);
    }

    public int getAlignment() {
        return alignment;
    }

    public int getCaretY(int charIndex) {
        if (bitmapFont != null) {
            return textLayout.getCaretY(charIndex);
        } else {
            // With the system font the text is a single line, so the caret y is a fixed 2-pixel
            // inset.
            return 2;
        }
    }

    public int getCharOffset(int index) {
        if (bitmapFont != null) {
            return textLayout.getCaretX(index);
        } else {
            // The prefix width plus the same 2-pixel inset used by paintAt; index must lie between
            // 0 and the text length.
            return font.stringWidth(text.substring(0, index)) + 2;
        }
    }
}
