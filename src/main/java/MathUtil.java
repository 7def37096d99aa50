/**
 * Integer helpers for distances and angles.
 */
public class MathUtil {

   /** Integer square root: floor(sqrt(v)) for v >= 0, 0 for negative v. */
   public static int sqrt(int v) {
      // The cast truncates, so 15 gives 3.
      return v <= 0 ? 0 : (int) Math.sqrt(v);
   }

   /** The same root; the second argument (an iteration count at the caller) is not needed. */
   public static int sqrt(int v, int n) {
      return sqrt(v);
   }

   /** sin(degrees) times 256, rounded, in -256..256; negative angles are accepted. */
   public static int sinScaled(int degrees) {
      // Adding 0.5 before floor rounds halves up; 90 gives 256 and -90 gives -256.
      return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
   }
}
