/**
 * Two sides: an instance is the pixel sink of a photo decode, whose pixels (screen-sized, or null
 * when none are ready) the image editor paints while loading; the static members are the decoder
 * fragment's pass start and error helpers.
 */
public class CodecHelper {
   /**
    * Filled by the decode; null until pixels are ready.
    */
   int[] pixels;

   public CodecHelper() {
   }

   public int[] getPixels() {
      return this.pixels;
   }

   /** Start of the main controller's pass; its context-row buffers are not part of this decoder. */
   static void prepare(DecodeContext context) {
   }

   /** An unsupported buffer mode. */
   static void abort() {
      throw new RuntimeException("invalid image");
   }

   /**
    * All errors here are unchecked, so a decode ends through its callers without throws clauses.
    */
   static void reportError(String message) {
      throw new RuntimeException(message);
   }

   static void reportInvalidState() {
      throw new RuntimeException("invalid image");
   }

   /** Colour quantization is not supported, so its pass start fails. */
   static void clear() {
      throw new RuntimeException("invalid image");
   }
}
