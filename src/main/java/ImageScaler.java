import javax.microedition.lcdui.Image;

/**
 * Holds one image (a sticker's source or preview) and a pixel buffer that transform reuses; the
 * static side scales and rotates images, keeping their alpha.
 */
public class ImageScaler {
   private Image image;
   private int[] pixels;

   public ImageScaler() {
   }

   public void setImage(Image image) {
      this.image = image;
   }

   public Image getImage() {
      return this.image;
   }

   /**
    * An image of exactly w x h. Mode 0 takes the nearest pixel (photos); any other mode
    * interpolates between the four nearest pixels. flag is not used.
    */
   public static Image scale(Image src, int w, int h, int mode, boolean flag) {
      int sw = src.getWidth();
      int sh = src.getHeight();
      int[] out = new int[w * h];
      int[] row0 = new int[sw];
      int[] row1 = new int[sw];
      int loaded0 = -1;
      int loaded1 = -1;
      for (int y = 0; y < h; y++) {
         if (mode == 0) {
            // Samples at pixel centres: row (2y+1)*sh/(2h). Shrinking 4 rows to 2 picks rows 1 and
            // 3.
            int sy = (2 * y + 1) * sh / (2 * h);
            // A source row is read only when it changes, since neighbouring output rows often
            // share one.
            if (sy != loaded0) {
               src.getRGB(row0, 0, sw, 0, sy, sw, 1);
               loaded0 = sy;
            }
            for (int x = 0; x < w; x++) {
               out[y * w + x] = row0[(2 * x + 1) * sw / (2 * w)];
            }
         } else {
            // Source positions in 1/256 pixel of the destination pixel centres.
            int fy = Math.max(0, ((2 * y + 1) * sh * 128) / h - 128);
            // Clamping to 0 and sh-1 repeats the edge pixels instead of reading outside the image.
            int y0 = Math.min(fy >> 8, sh - 1);
            int y1 = Math.min(y0 + 1, sh - 1);
            // Weight toward row y1, in 1/256.
            int wy = fy & 255;
            if (y0 != loaded0) {
               src.getRGB(row0, 0, sw, 0, y0, sw, 1);
               loaded0 = y0;
            }
            if (y1 != loaded1) {
               src.getRGB(row1, 0, sw, 0, y1, sw, 1);
               loaded1 = y1;
            }
            for (int x = 0; x < w; x++) {
               int fx = Math.max(0, ((2 * x + 1) * sw * 128) / w - 128);
               int x0 = Math.min(fx >> 8, sw - 1);
               int x1 = Math.min(x0 + 1, sw - 1);
               int wx = fx & 255;
               int top = mix(row0[x0], row0[x1], wx);
               int bottom = mix(row1[x0], row1[x1], wx);
               out[y * w + x] = mix(top, bottom, wy);
            }
         }
      }
      return Image.createRGBImage(out, w, h, true);
   }

   /**
    * src scaled to w x h and turned by angleDeg (clockwise on screen) about its centre, on a
    * transparent image the size of the turned box. work lends its pixel buffer; the flags are not
    * used.
    */
   public static Image transform(Image src, ImageScaler work, int w, int h, int angleDeg, boolean b1, boolean b2) {
      int sw = src.getWidth();
      int sh = src.getHeight();
      int[] in = new int[sw * sh];
      src.getRGB(in, 0, sw, 0, 0, sw, sh);
      int sin = MathUtil.sinScaled(angleDeg);
      // The cosine is taken as the sine of the angle plus 90.
      int cos = MathUtil.sinScaled(angleDeg + 90);
      // Size of the turned w x h box, with sines scaled by 256. +255 >> 8 rounds it up, and 90
      // degrees swaps w and h.
      int ow = (Math.abs(w * cos) + Math.abs(h * sin) + 255) >> 8;
      int oh = (Math.abs(w * sin) + Math.abs(h * cos) + 255) >> 8;
      // The work buffer only grows and is reused across calls.
      if (work.pixels == null || work.pixels.length < ow * oh) {
         work.pixels = new int[ow * oh];
      }
      int[] out = work.pixels;
      for (int y = 0; y < oh; y++) {
         for (int x = 0; x < ow; x++) {
            // Twice the offset from the centre, turned back; box positions come out times 512.
            int dx = 2 * x + 1 - ow;
            int dy = 2 * y + 1 - oh;
            int bx = dx * cos + dy * sin + w * 256;
            int by = dy * cos - dx * sin + h * 256;
            // Points outside the scaled box stay transparent.
            if (bx < 0 || by < 0 || bx >= w * 512 || by >= h * 512) {
               out[y * ow + x] = 0;
            } else {
               // Done in long, because bx * sw can pass the int range for large images.
               int sx = (int) ((long) bx * sw / (w * 512));
               int sy = (int) ((long) by * sh / (h * 512));
               out[y * ow + x] = in[sy * sw + sx];
            }
         }
      }
      return Image.createRGBImage(out, ow, oh, true);
   }

   /** a and b mixed per ARGB channel, weight (0..256) on b. */
   private static int mix(int a, int b, int weight) {
      // Shortcut for equal colours, which are common inside flat areas.
      if (a == b) {
         return a;
      }
      int inv = 256 - weight;
      int alpha = ((a >>> 24) * inv + (b >>> 24) * weight) >> 8;
      int r = (((a >> 16) & 255) * inv + ((b >> 16) & 255) * weight) >> 8;
      int g = (((a >> 8) & 255) * inv + ((b >> 8) & 255) * weight) >> 8;
      int bl = ((a & 255) * inv + (b & 255) * weight) >> 8;
      return alpha << 24 | r << 16 | g << 8 | bl;
   }
}
