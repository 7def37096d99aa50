/*
 * Checks a bitmap font's measuring and line layout. A string's width equals the sum of its
 * single-character widths. A block laid out narrower than its text wraps at the space. A word with
 * no space breaks where it overflows.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class FontTest {

    @Test
    public void layoutIsTheSumOfGlyphWidthsAndWrapsAtTheSpace() {
        Phone.install();
        BitmapFont font = BitmapFont.load("/medium_145pt.bmf");
        String text = "Hello world";
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += font.stringWidth(text.substring(i, i + 1));
        }
        TextBlock block = font.createLayout(text);
        assertEquals(sum, font.stringWidth(text));
        assertEquals(sum, block.getMaxLineWidth());

        // Both widths are set to the width of "Hello wo", which is narrower than the whole text,
        // so the block must split it into two lines at the space.
        block.layout(font.stringWidth("Hello wo"), font.stringWidth("Hello wo"), -3, Graphics.LEFT);
        assertEquals(2, block.getLineCount());
        assertEquals(Math.max(font.stringWidth("Hello"), font.stringWidth("world")), block.getMaxLineWidth());

        // A word with no space is broken where it overflows: the overflowing letter starts the second line.
        TextBlock word = font.createLayout("MMMMiii");
        word.layout(font.stringWidth("MMMM"), font.stringWidth("MMMM"), 0, Graphics.HCENTER);
        assertEquals(2, word.getLineCount());
        assertEquals(font.stringWidth("MMMM") / 2 - font.stringWidth("iii") / 2, word.getCaretX(4));   // centred second line
    }
}
