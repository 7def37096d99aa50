import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static painter into one shared ARGB canvas: begin a canvas, set the fill, border and outside
 * shaders, draw rounded boxes, rectangles and images into it (alpha over what is there), then
 * finish it into an Image. The canvas is shared, so the members are synchronized.
 */
public class ImageComposer {
   /**
    * Row-major ARGB with canvasW pixels per row: index = y * canvasW + x.
    */
   private static int[] canvas;
   private static int canvasW;
   private static int canvasH;
   private static GradientShader fill;
   private static GradientShader border;
   private static GradientShader outside;
   private static GradientShader gradient;

   /** Starts a new transparent w x h canvas. */
   public static synchronized void begin(int w, int h) {
      // Zero-filled, so every pixel starts fully transparent.
      canvas = new int[w * h];
      canvasW = w;
      canvasH = h;
   }

   public static synchronized void setColors(GradientShader fillShader, GradientShader borderShader, GradientShader outsideShader) {
      fill = fillShader;
      border = borderShader;
      outside = outsideShader;
   }

   /**
    * Paints a w x h box at (x,y), clipped to the canvas. The corner radius is cornerPct percent of
    * half the shorter side (100 gives a circle on a square). Pixels more than one pixel inside get
    * the fill, the outermost pixel ring the border, and the corners outside the curve the outside
    * shader, with the half pixel across the curve blended from border to outside. Shaders are
    * sampled in the box's own coordinates.
    */
   public static synchronized void drawRoundRect(int w, int h, int cornerPct, int x, int y) {
      // Distances are in eighths of a pixel, measured at pixel centres.
      int r8 = Math.min(w, h) * cornerPct / 200 * 8;
      // Example: w=40, h=20, cornerPct=50 gives r8 = 20*50/200*8 = 40, a 5-pixel radius. Dividing
      // before *8 keeps the radius to whole pixels.
      int w8 = w * 8;
      int h8 = h * 8;
      // These ends clip to the canvas on the right and bottom. The loop starts clip the left and
      // top.
      int jEnd = Math.min(h, canvasH - y);
      int iEnd = Math.min(w, canvasW - x);
      for (int j = Math.max(0, -y); j < jEnd; j++) {
         int py = j * 8 + 4;
         // How far py reaches into a top or bottom corner band; 0 along the straight middle of the
         // sides.
         int qy = Math.max(Math.max(r8 - py, py - (h8 - r8)), 0);
         int edgeY = Math.min(py, h8 - py);
         for (int i = Math.max(0, -x); i < iEnd; i++) {
            int px = i * 8 + 4;
            int qx = Math.max(Math.max(r8 - px, px - (w8 - r8)), 0);
            // d starts as the distance to the nearest straight edge, in eighths.
            int d = Math.min(edgeY, Math.min(px, w8 - px));
            if (qx > 0 && qy > 0) {
               // Inside a corner square: r8 minus the distance to the corner circle's centre,
               // which is negative outside the curve.
               d = Math.min(d, r8 - MathUtil.sqrt(qx * qx + qy * qy));
            }
            int c;
            if (d >= 8) {
               c = fill.sampleColor(i, j);
            } else if (d >= 0) {
               c = border.sampleColor(i, j);
            } else if (d > -4) {
               // Half a pixel is 4 eighths. d = -1 weighs border 3 to outside 5; d = -3 weighs
               // them 1 to 7.
               c = blendColors(border.sampleColor(i, j), outside.sampleColor(i, j), 4 + d, 4 - d);
            } else {
               c = outside.sampleColor(i, j);
            }
            plot((y + j) * canvasW + x + i, c);
         }
      }
   }

   /** Fills a rectangle with the current fill shader. */
   public static synchronized void fillRect(int x, int y, int w, int h) {
      fillRegion(fill, x, y, w, h);
   }

   /** Paints s over a rectangle of the canvas, sampled in the rectangle's own coordinates. */
   public static synchronized void fillRegion(GradientShader s, int x, int y, int w, int h) {
      // Clipped on every side. A negative x or y skips the columns or rows that fall off the
      // canvas.
      for (int j = Math.max(0, -y); j < h && y + j < canvasH; j++) {
         for (int i = Math.max(0, -x); i < w && x + i < canvasW; i++) {
            plot((y + j) * canvasW + x + i, s.sampleColor(i, j));
         }
      }
   }

   /** Replaces the whole canvas with s. */
   public static synchronized void setBackground(GradientShader s) {
      for (int j = 0; j < canvasH; j++) {
         for (int i = 0; i < canvasW; i++) {
            // Written directly, without plot, so the shader's alpha replaces what was there
            // instead of blending.
            canvas[j * canvasW + i] = s.sampleColor(i, j);
         }
      }
   }

   public static synchronized void setGradient(GradientShader s) {
      gradient = s;
   }

   /** Replaces the whole canvas with the shader given to setGradient. */
   public static synchronized void fillBackground() {
      // Needs setGradient to have been called first.
      setBackground(gradient);
   }

   /** Paints img over the canvas with its top-left corner at (x,y). */
   public static synchronized void drawImage(Image img, int x, int y) {
      int w = img.getWidth();
      int h = img.getHeight();
      // Reads one row at a time, so the extra memory is only w ints.
      int[] row = new int[w];
      for (int j = Math.max(0, -y); j < h && y + j < canvasH; j++) {
         img.getRGB(row, 0, w, 0, j, w, 1);
         for (int i = Math.max(0, -x); i < w && x + i < canvasW; i++) {
            plot((y + j) * canvasW + x + i, row[i]);
         }
      }
   }

   public static synchronized Image finish() {
      // true keeps per-pixel alpha in the resulting image.
      return Image.createRGBImage(canvas, canvasW, canvasH, true);
   }

   public static synchronized Image createRoundRect(int w, int h, int cornerPct, GradientShader fillShader, GradientShader borderShader, GradientShader outsideShader) {
      // Replaces the shared canvas and shaders, so any canvas in progress is lost.
      begin(w, h);
      setColors(fillShader, borderShader, outsideShader);
      drawRoundRect(w, h, cornerPct, 0, 0);
      return finish();
   }

   /**
    * A copy of base with the shape of top, placed at (x,y), cut out of it: the cell rings, the
    * colour cursor and the "none" sign, whose hole shows what is drawn beneath them.
    */
   public static synchronized Image overlay(Image base, Image top, int x, int y) {
      return makeFrame(base, top, x, y);
   }

   /** image with over painted on top of it at (x,y), in image's size. Starts a new canvas. */
   public static synchronized Image blend(Image over, Image image, int x, int y) {
      // Also starts a new canvas, discarding any other in progress.
      begin(image.getWidth(), image.getHeight());
      drawImage(image, 0, 0);
      drawImage(over, x, y);
      return finish();
   }

   /** A w x h image filled with s; x and y are not used. */
   public static synchronized Image createImage(int x, int y, int w, int h, GradientShader s) {
      // Builds its own pixel array and leaves the shared canvas alone.
      int[] pixels = new int[w * h];
      for (int j = 0; j < h; j++) {
         for (int i = 0; i < w; i++) {
            pixels[j * w + i] = s.sampleColor(i, j);
         }
      }
      return Image.createRGBImage(pixels, w, h, true);
   }

   /**
    * A triangle filled with s and outlined in borderArgb, on a transparent image that reaches from
    * (0,0) to the largest corner coordinates.
    */
   public static synchronized Image createTriangle(int x0, int y0, int x1, int y1, int x2, int y2, GradientShader s, int borderArgb) {
      // Corners need non-negative coordinates, since pixels are indexed from (0,0) of the result.
      int w = Math.max(x0, Math.max(x1, x2)) + 1;
      int h = Math.max(y0, Math.max(y1, y2)) + 1;
      int[] pixels = new int[w * h];
      for (int j = 0; j < h; j++) {
         for (int i = 0; i < w; i++) {
            // Edge functions. A pixel is inside when all three share a sign, so either winding
            // order works; 0 lies on an edge.
            int e0 = (x1 - x0) * (j - y0) - (y1 - y0) * (i - x0);
            int e1 = (x2 - x1) * (j - y1) - (y2 - y1) * (i - x1);
            int e2 = (x0 - x2) * (j - y2) - (y0 - y2) * (i - x2);
            if ((e0 >= 0 && e1 >= 0 && e2 >= 0) || (e0 <= 0 && e1 <= 0 && e2 <= 0)) {
               pixels[j * w + i] = s.sampleColor(i, j);
            }
         }
      }
      // The outline is drawn after the fill, so it covers the fill's edge pixels.
      line(pixels, w, x0, y0, x1, y1, borderArgb);
      line(pixels, w, x1, y1, x2, y2, borderArgb);
      line(pixels, w, x2, y2, x0, y0, borderArgb);
      return Image.createRGBImage(pixels, w, h, true);
   }

   /**
    * A copy of outer whose pixels under the opaque part of hole, placed at (dx,dy), are made
    * transparent in proportion to hole's alpha.
    */
   public static synchronized Image makeFrame(Image outer, Image hole, int dx, int dy) {
      int w = outer.getWidth();
      int h = outer.getHeight();
      int[] pixels = new int[w * h];
      outer.getRGB(pixels, 0, w, 0, 0, w, h);
      int hw = hole.getWidth();
      int hh = hole.getHeight();
      int[] cut = new int[hw * hh];
      hole.getRGB(cut, 0, hw, 0, 0, hw, hh);
      for (int j = Math.max(0, -dy); j < hh && j + dy < h; j++) {
         for (int i = Math.max(0, -dx); i < hw && i + dx < w; i++) {
            int p = pixels[(j + dy) * w + i + dx];
            // Example: a hole pixel with alpha 128 turns alpha 255 into 255*127/255 = 127. The
            // colour bits are kept.
            int a = (p >>> 24) * (255 - (cut[j * hw + i] >>> 24)) / 255;
            pixels[(j + dy) * w + i + dx] = a << 24 | (p & 0xFFFFFF);
         }
      }
      return Image.createRGBImage(pixels, w, h, true);
   }

   /**
    * Draws the corner piece (an L at its top-left) at the four corners of the box (left, top, w,
    * h), pushed out by margin and mirrored for each corner.
    */
   public static void drawFrame(Graphics g, Image piece, int margin, int left, int top, int w, int h) {
      int pw = piece.getWidth();
      int ph = piece.getHeight();
      int x0 = left - margin;
      int y0 = top - margin;
      // The right and bottom pieces end margin past the box's far edges.
      int x1 = left + w + margin - pw;
      int y1 = top + h + margin - ph;
      int anchor = Graphics.TOP | Graphics.LEFT;
      g.drawRegion(piece, 0, 0, pw, ph, Sprite.TRANS_NONE, x0, y0, anchor);
      g.drawRegion(piece, 0, 0, pw, ph, Sprite.TRANS_MIRROR, x1, y0, anchor);
      // TRANS_MIRROR_ROT180 flips vertically, so the L sits at the bottom-left.
      g.drawRegion(piece, 0, 0, pw, ph, Sprite.TRANS_MIRROR_ROT180, x0, y1, anchor);
      g.drawRegion(piece, 0, 0, pw, ph, Sprite.TRANS_ROT180, x1, y1, anchor);
   }

   /** Per-channel weighted mean of two ARGB colours, alpha included. */
   public static int blendColors(int c1, int c2, int w1, int w2) {
      // w1 + w2 must not be 0.
      int sum = w1 + w2;
      int a = ((c1 >>> 24) * w1 + (c2 >>> 24) * w2) / sum;
      int r = (((c1 >> 16) & 255) * w1 + ((c2 >> 16) & 255) * w2) / sum;
      int g = (((c1 >> 8) & 255) * w1 + ((c2 >> 8) & 255) * w2) / sum;
      int b = ((c1 & 255) * w1 + (c2 & 255) * w2) / sum;
      return a << 24 | r << 16 | g << 8 | b;
   }

   /** Paints colour c over canvas pixel pos (source over). */
   private static void plot(int pos, int c) {
      int sa = c >>> 24;
      // Fully opaque replaces the pixel; fully transparent leaves it unchanged.
      if (sa == 255) {
         canvas[pos] = c;
      } else if (sa != 0) {
         int d = canvas[pos];
         // Source over. Example: sa=128 over an opaque pixel gives da = 127 and a = 255. a is at
         // least 1 here because sa is not 0.
         int da = (d >>> 24) * (255 - sa) / 255;
         int a = sa + da;
         int r = (((c >> 16) & 255) * sa + ((d >> 16) & 255) * da) / a;
         int g = (((c >> 8) & 255) * sa + ((d >> 8) & 255) * da) / a;
         int b = ((c & 255) * sa + (d & 255) * da) / a;
         canvas[pos] = a << 24 | r << 16 | g << 8 | b;
      }
   }

   /**
    * Bresenham line. Both endpoints must lie inside the pixel array.
    */
   private static void line(int[] pixels, int w, int xa, int ya, int xb, int yb, int c) {
      int dx = Math.abs(xb - xa);
      int dy = -Math.abs(yb - ya);
      int sx = xa < xb ? 1 : -1;
      int sy = ya < yb ? 1 : -1;
      // dy is kept negative, so one error term serves every direction.
      int err = dx + dy;
      while (true) {
         pixels[ya * w + xa] = c;
         if (xa == xb && ya == yb) {
            return;
         }
         int e2 = 2 * err;
         if (e2 >= dy) {
            err += dy;
            xa += sx;
         }
         if (e2 <= dx) {
            err += dx;
            ya += sy;
         }
      }
   }
}
