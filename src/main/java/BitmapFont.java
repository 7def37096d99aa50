import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// A bitmap font read from a .bmf resource: a mixed-case flag, the map of the chars it holds, one
// advance width per char, then a PNG strip of all glyphs side by side. Text is laid out by TextBlock.
public class BitmapFont {

    /**
     * Keyed by resource path; entries are only ever added, so a loaded font lives as long as the
     * program.
     */
    private static final Hashtable fonts = new Hashtable();

    private boolean mixedCase;
    private String charMap;
    private byte[] widths;
    // x position of each glyph in the strip
    private short[] xPositions;
    private Image fontImage;

    /** The font of the resource at resPath, read once and then shared. */
    public static BitmapFont load(String resPath) {
        BitmapFont font = (BitmapFont) fonts.get(resPath);
        if (font == null) {
            font = new BitmapFont();
            try {
                DataInputStream in = new DataInputStream(BitmapFont.class.getResourceAsStream(resPath));
                font.mixedCase = in.readBoolean();
                font.charMap = in.readUTF();
                // One width byte per char: widths[i] is the advance of charMap.charAt(i).
                font.widths = new byte[font.charMap.length()];
                in.readFully(font.widths);
                // The PNG strip is the rest of the stream, right after the widths.
                font.fontImage = Image.createImage(in);
                in.close();
            } catch (IOException e) {
                // Unchecked, so callers need no throws clause; a failed font is not cached, so the
                // next call reads it again.
                throw new RuntimeException(resPath + ": " + e);
            }
            // Running sums of the widths: widths 5, 3, 4 give x positions 0, 5, 8.
            font.xPositions = new short[font.widths.length];
            short x = 0;
            for (int i = 0; i < font.widths.length; i++) {
                font.xPositions[i] = x;
                x += font.widths[i];
            }
            fonts.put(resPath, font);
        }
        return font;
    }

    /** Glyph index of each char of s: -1 for chars the font lacks, -2 for a line break. */
    private int[] indicesOf(String s) {
        // Without mixed case, upper-case chars are matched as their lower-case forms.
        if (!mixedCase) {
            s = s.toLowerCase();
        }
        int[] indices = new int[s.length()];
        for (int i = 0; i < indices.length; i++) {
            char c = s.charAt(i);
            indices[i] = c == '\n' ? -2 : charMap.indexOf(c);
        }
        return indices;
    }

    public TextBlock createLayout(String s) {
        return new TextBlock(fontImage, indicesOf(s), xPositions, widths, fontImage.getHeight(), charMap.indexOf(' '), 1);
    }

    /** The sum of the advance widths of the chars of s that the font holds. */
    public int stringWidth(String s) {
        int[] indices = indicesOf(s);
        int w = 0;
        for (int i = 0; i < indices.length; i++) {
            // Missing chars and line breaks add nothing, so a text of several lines measures as
            // one long line.
            if (indices[i] >= 0) {
                w += widths[indices[i]];
            }
        }
        return w;
    }
}
