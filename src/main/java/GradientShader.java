/**
 * Gives a colour per pixel: mode 0 is solid, mode 1 is a gradient over stops running left to right
 * (angle 0) or top to bottom (angle 90), and mode 2 is radial from the centre.
 */
public class GradientShader {
   private int[] colors;
   private int[] stops;
   private int mode;
   private int angle;
   private int centerX;
   private int centerY;

   public GradientShader() {
      this.colors = new int[1];
   }

   public GradientShader(int color) {
      this.colors = new int[1];
      this.setSolid(color);
   }

   /**
    * direction 0 gives the horizontal gradient; any other value gives the vertical one.
    */
   public GradientShader(int startColor, int endColor, int startStop, int endStop, int direction) {
      this.colors = new int[1];
      int[] gradientColors = new int[]{startColor, endColor};
      int[] gradientStops = new int[]{startStop, endStop};
      if (direction == 0) {
         this.setLinear(gradientColors, gradientStops);
      } else {
         this.setRotated(gradientColors, gradientStops);
      }

   }

   public void setSolid(int color) {
      this.mode = 0;
      this.colors = new int[1];
      this.colors[0] = color;
   }

   /**
    * Keeps the arrays by reference. The stops must be ascending, and colors needs at least as many
    * entries as stops, because sampling indexes colors by stop position.
    */
   public void setLinear(int[] colors, int[] stops) {
      this.mode = 1;
      this.colors = colors;
      this.stops = stops;
      this.angle = 0;
   }

   public void setRotated(int[] colors, int[] stops) {
      this.mode = 1;
      this.colors = colors;
      this.stops = stops;
      this.angle = 90;
   }

   public int sampleColor(int px, int py) {
      if (this.mode == 0) {
         return this.colors[0];
      } else {
         int position = 0;
         if (this.mode == 1) {
            if (this.angle == 0) {
               position = px;
            } else if (this.angle == 90) {
               position = py;
            }
         } else {
            if (this.mode != 2) {
               return 0;
            }

            int dx = px - this.centerX;
            int dy = py - this.centerY;
            // radial mode: distance from the center
            position = MathUtil.sqrt(dx * dx + dy * dy, 8);
         }

         // Positions at or before the first stop, or at or after the last, return the end colours
         // without blending.
         int lower = 0;
         int upper = 0;
         if (position <= this.stops[0]) {
            return this.colors[0];
         } else if (position >= this.stops[this.stops.length - 1]) {
            return this.colors[this.stops.length - 1];
         } else {
            // Scanning down from the next-to-last stop finds the highest stop not above position.
            // Example: with stops {0, 100} and position 25, lower is 0 and upper is 1, so
            // blendColors receives 75 and 25.
            for(int stop = this.stops.length - 2; stop >= 0; --stop) {
               if (position >= this.stops[stop]) {
                  upper = stop + 1;
                  lower = stop;
                  break;
               }
            }

            int fromLower = position - this.stops[lower];
            int toUpper = this.stops[upper] - position;
            return ImageComposer.blendColors(this.colors[lower], this.colors[upper], toUpper, fromLower);
         }
      }
   }
}
