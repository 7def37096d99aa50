import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws a multi-line text block: each character is cut from `image` using per-character offsets + types
public class TextBlock {

    /**
     * Per-character x offset into the image. draw shifts the image left by this amount and clips
     * to the glyph width.
     */
    private final short[] charOffsets;
    // One entry per character: 0 = non-printable, positive = glyph advance,
    // negative magnitude = line-break (-3 = soft break for word wrap,
    // -2 = explicit break, other negatives = synthetic break).
    private final byte[] charTypes;
    // Glyph index per character; -1 = skipped, -2 = newline
    private final int[] charIndices;

    private short[] lineWidths;

    private final Image image;
    private int maxLineWidth;
    private int lineHeight;
    private int lineSpacing;
    private int lineCount;

    private int totalHeight;

    private final int spaceIndex;
    private int alignment;

    public TextBlock(Image image, int[] indices, short[] offsets, byte[] advances, int lineHeight, int spaceIndex, int lineSpacing) {
        this.image = image;
        this.charIndices = indices;
        this.spaceIndex = spaceIndex;
        // Initial 20-line buffer; grown when exceeded.
        this.lineWidths = new short[20];
        this.lineSpacing = lineSpacing;
        this.charOffsets = new short[indices.length];
        this.charTypes = new byte[indices.length];
        short currentWidth = 0; // current line width in pixels
        short maxWidth = 0;  // widest line seen so far
        short lineNumber = 0; // index of current line

        for (int ci = 0; ci < indices.length; ci++) {
            int code = indices[ci];
            // charTypes stays 0 here, so draw and the caret methods skip this slot.
            if (code == -1) continue; // padding slot – no glyph
            if (code == -2) // explicit newline from source text
            {
                if (currentWidth > maxWidth) maxWidth = currentWidth;
                lineWidths[lineNumber] = currentWidth;
                currentWidth = 0;
                charTypes[ci] = -2;
                lineNumber++;
                // The array is grown after the increment, so lineWidths[lineNumber] is always a
                // valid index.
                if (lineNumber >= lineWidths.length) lineWidths = growWidths(lineWidths, (byte) 10);
                continue;
            }
            // code must be a valid index into offsets and advances.
            charOffsets[ci] = offsets[code];
            byte gw = advances[code];
            charTypes[ci] = gw;
            // Widths are shorts, so a line wider than 32767 pixels wraps around.
            currentWidth += gw;
        }
        lineWidths[lineNumber] = currentWidth;
        if (currentWidth > maxWidth) maxWidth = currentWidth;
        lineCount = lineNumber + 1;
        // Spacing falls only between lines. For example, 3 lines of height 10 with spacing 2 give
        // 3*12-2 = 34.
        totalHeight = lineCount * (lineHeight + lineSpacing) - lineSpacing;
        maxLineWidth = maxWidth;
        this.lineHeight = lineHeight;
    }

    public void draw(int originX, int originY, Graphics g) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int clipRight = savedClipX + savedClipW;
        int startX = originX;
        boolean rightAlign = alignment == Graphics.RIGHT;
        boolean centerAlign = alignment == Graphics.HCENTER;
        int x;
        // Only the first line is aligned here. Later lines are aligned when their break is
        // reached. Centring a 40-pixel line at x 100 starts it at 80.
        if (centerAlign) x = originX - lineWidths[0] / 2;
        else if (rightAlign) x = originX - lineWidths[0];
        else x = originX;
        int lineIdx = 0;
        boolean forceDraw = false;
        for (int i = 0; i < charOffsets.length; i++) {
            byte t = charTypes[i];
            if (t == 0) continue;
            if (t < 0 || forceDraw) {
                // Line-end marker, or the character after a forced break; advance to next row
                if (forceDraw || t == -3 || t == -2) {
                    lineIdx++;
                    x = centerAlign ? startX - lineWidths[lineIdx] / 2 : rightAlign ? startX - lineWidths[lineIdx] : startX;
                    originY += lineHeight + lineSpacing;
                    if (!forceDraw) continue;
                    forceDraw = false;
                } else {
                    forceDraw = true;
                    // Decodes a forced-break glyph: a width of 6 is stored as -16, and -(-16)-10
                    // gives 6.
                    t = (byte) (-t - 10);
                }
            } else if (x >= clipRight) continue;
            // clipRect intersects with the current clip, so the saved clip is restored after every
            // glyph.
            g.clipRect(x, originY, t, lineHeight);
            int glyphX = x - charOffsets[i];
            g.drawImage(image, glyphX, originY, Graphics.LEFT | Graphics.TOP);
            x += t;
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    public int getMaxLineWidth() {
        return maxLineWidth;
    }

    public int getTotalHeight() {
        return totalHeight;
    }

    // Re-packs charTypes for word-wrap, marking soft break points. The first character is
    // measured against wrapWidth, every later one against laterWrapWidth.
    // Characters whose index equals spaceIndex are the preferred break points.
    public void layout(int wrapWidth, int laterWrapWidth, int spacing, int alignment) {
        this.alignment = alignment;
        this.lineSpacing = spacing;
        int lineNumber = 0;
        short currentWidth = 0;
        short maxWidth = 0;
        int breakIndex = -1; // index of the last word-wrap candidate position
        int breakWidth = 0; // pixel width at the break candidate
        int lineStart = 0; // index of the first char on the current line
        for (int i = 0; i < charTypes.length; i++) {
            byte gw = charTypes[i];
            if (gw == -2) // hard newline: always commit the line
            {
                lineWidths[lineNumber] = currentWidth;
                if (currentWidth > maxWidth) maxWidth = currentWidth;
                lineStart = i + 1;
                lineNumber++;
                if (lineNumber >= lineWidths.length) lineWidths = growWidths(lineWidths, (byte) 10);
                currentWidth = 0;
                continue;
            }

            if (charIndices[i] == spaceIndex) // break candidate
            {
                breakIndex = i;
                breakWidth = currentWidth;
            }
            currentWidth += gw;

            if (currentWidth > wrapWidth) // line overflowed: wrap at breakIndex
            {
                // A space at or before the line start cannot end the line.
                if (breakIndex <= lineStart) // no safe break found: force-break at current overflow position
                {
                    breakIndex = i - 1;
                    breakWidth = currentWidth - gw;
                    if (breakIndex < 0) breakIndex = 0;
                    // Encoded as -10-width, so a glyph width above 118 overflows the byte.
                    charTypes[breakIndex] = (byte) (-10 - charTypes[breakIndex]); // the marked glyph keeps its own width
                } else // mark the last candidate as a soft break
                {
                    currentWidth -= charTypes[breakIndex]; // the space leaves the line
                    charTypes[breakIndex] = -3;
                }
                lineStart = breakIndex + 1;
                lineWidths[lineNumber] = (short) breakWidth;
                if (breakWidth > maxWidth) maxWidth = (short) breakWidth;
                currentWidth = (short) (currentWidth - breakWidth); // the overflowing glyph starts the new line
                lineNumber++;
                if (lineNumber >= lineWidths.length) lineWidths = growWidths(lineWidths, (byte) 10);
            }
            // From the first non-newline character on, every character is measured against
            // laterWrapWidth.
            wrapWidth = laterWrapWidth;
        }
        lineWidths[lineNumber] = currentWidth;
        if (currentWidth > maxWidth) maxWidth = currentWidth;
        lineCount = lineNumber + 1;
        maxLineWidth = maxWidth;
        totalHeight = lineCount * (lineHeight + lineSpacing) - lineSpacing;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getLineCount() {
        return lineCount;
    }

    private short[] growWidths(short[] src, byte extra) {
        short[] grown = new short[src.length + extra];
        System.arraycopy(src, 0, grown, 0, src.length);
        return grown;
    }

    public byte[] getLineTypes() {
        byte[] copy = new byte[charTypes.length];
        System.arraycopy(charTypes, 0, copy, 0, copy.length);
        return copy;
    }

    // Returns the x pixel position of the cursor (before charIndex), or -1 if out of range
    public int getCaretX(int charIndex) {
        byte[] types = getLineTypes();
        // charIndex equal to the length is allowed and puts the caret after the last character.
        if (charIndex > types.length) return -1;
        int pos = 0; // accumulated width on the current line
        int li = 0; // current line index
        for (int i = 0; i < charIndex; i++) {
            if (types[i] < 0) {
                pos = 0;
                li++;
            } else pos += types[i];
        }
        // Centre the current line within the total text width
        return maxLineWidth / 2 - lineWidths[li] / 2 + pos;
    }

    // Returns the y pixel position of the cursor row (start of line), or -1 if out of range
    public int getCaretY(int charIndex) {
        int y = 0;
        if (charIndex > charTypes.length) return -1;
        // Every negative type, including a forced-break glyph, moves the caret down one row.
        for (int i = 0; i < charIndex; i++) if (charTypes[i] < 0) y += lineHeight + lineSpacing;
        return y;
    }
}
