/**
 * Stand-in for the outside font tool that made the program's bitmap fonts (/small_10pt.bmf,
 * /medium_145pt.bmf, /large_18pt.bmf). It renders a freely licensed TrueType font (DejaVu Sans,
 * Debian package fonts-dejavu-core) with java.awt into the .bmf format that BitmapFont reads:
 * readBoolean mixedCase, readUTF charMap, one advance byte per char of the map, then a PNG strip
 * of all glyphs side by side (black on transparent, x = the sum of the advances before it,
 * height = the line height).
 *
 * Run (JDK, from the project folder, after `apt-get install -y fonts-dejavu-core`):
 *   javac -d /tmp/fonttool stubs/src/stubs/FontTool.java
 *   java -Djava.awt.headless=true -cp /tmp/fonttool stubs.FontTool [outDir] [font.ttf]
 * outDir defaults to src/main/resources, the font to /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf.
 */
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class FontTool {

    /** Resource name and pixel size of each font (about 10, 14.5 and 18 points on a phone screen). */
    private static final String[] NAMES = {"small_10pt.bmf", "medium_145pt.bmf", "large_18pt.bmf"};
    private static final float[] SIZES = {10f, 14.5f, 18f};

    public static void main(String[] args) throws Exception {
        File outDir = new File(args.length > 0 ? args[0] : "src/main/resources");
        File ttf = new File(args.length > 1 ? args[1] : "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        Font base = Font.createFont(Font.TRUETYPE_FONT, ttf);
        // Printable ASCII (space first, the break char) and Latin-1 letters and signs, no soft hyphen.
        StringBuffer map = new StringBuffer();
        for (char c = ' '; c <= '~'; c++) map.append(c);
        for (char c = 0xA1; c <= 0xFF; c++) if (c != 0xAD) map.append(c);
        map.append('\u20AC');
        for (int i = 0; i < NAMES.length; i++) {
            File out = new File(outDir, NAMES[i]);
            write(base.deriveFont(SIZES[i]), map.toString(), out);
            System.out.println("wrote " + out + " (" + out.length() + " bytes)");
        }
    }

    static void write(Font font, String map, File out) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = hints(probe.createGraphics());
        FontMetrics fm = pg.getFontMetrics(font);
        byte[] advances = new byte[map.length()];
        int total = 0;
        for (int i = 0; i < map.length(); i++) {
            int a = Math.max(1, Math.min(117, fm.charWidth(map.charAt(i))));
            advances[i] = (byte) a;
            total += a;
        }
        // DejaVu Sans' ascent and descent hold every glyph of the map, accented capitals too.
        int ascent = fm.getAscent();
        int height = ascent + fm.getDescent();
        pg.dispose();

        BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = hints(strip.createGraphics());
        g.setFont(font);
        g.setColor(Color.BLACK);
        int x = 0;
        for (int i = 0; i < map.length(); i++) {
            // Each glyph is cut to its own cell, since the program draws each cell on its own.
            g.setClip(x, 0, advances[i], height);
            g.drawString(String.valueOf(map.charAt(i)), x, ascent);
            x += advances[i];
        }
        g.dispose();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        DataOutputStream o = new DataOutputStream(new FileOutputStream(out));
        o.writeBoolean(true);
        o.writeUTF(map);
        o.write(advances);
        png.writeTo(o);
        o.close();
    }

    private static Graphics2D hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }
}
