/**
 * Holds decode-state arrays of ten slots and a valid flag; copyFrom writes the context's MCU count
 * and restart interval into context.cache, which need not be this instance.
 */
final class DecodeCache {
   boolean valid;
   byte[][][] coefficients = new byte[10][][];
   int[] componentIds = new int[10];
   int[] quantIds = new int[10];
   int mcuCount;
   int restartInterval;
   int[] blockOffsets = new int[10];
   byte[] dataBuffer = new byte[10];
   byte[] flagBuffer = new byte[10];

   void copyFrom(DecodeContext context) {
      DecodeCache cache = context.cache;
      cache.mcuCount = context.mcuCount;
      cache.restartInterval = context.restartInterval;
   }
}
