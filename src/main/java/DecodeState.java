/**
 * Decoder state that resetState sets up on the instance held in context.palette. At step 0 it sets
 * mode 1, calls CodecHelper.prepare and zeroes index, cursor and pending if the context cache is
 * valid, else sets mode 0; every other step aborts.
 */
final class DecodeState {
   int mode;
   byte[][][] blocks = new byte[10][][];
   int[] sizes = new int[10];
   boolean dirty;
   int[] counter = new int[1];
   byte[][][][] frameBlocks = new byte[2][][][];
   int[][] frameData = new int[2][];
   int index;
   int cursor;
   int limit;
   int pending;

   void resetState(DecodeContext context, int step) {
      DecodeState state = context.palette;
      switch(step) {
         case 0:
            if (context.cache.valid) {
               state.mode = 1;
               CodecHelper.prepare(context);
               state.index = 0;
               state.cursor = 0;
               state.pending = 0;
            } else {
               state.mode = 0;
            }

            state.dirty = false;
            state.counter[0] = 0;
            return;
         default:
            CodecHelper.abort();
      }
   }
}
