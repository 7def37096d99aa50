/**
 * The compressing engine behind DeflateStream: it writes the input as a valid deflate stream of
 * stored (uncompressed) blocks, in a zlib wrapper with an Adler-32 of the input (noHeader 0) or
 * raw (noHeader 1, a negative window size at init). Output waits in the pending buffer until
 * DeflateStream.flushOutput moves it out. Return codes: 0 ok, 1 stream end.
 */
final class Deflater {
   private static final int BLOCK = 16384;

   byte[] pendingBuffer;
   int pendingPos;
   int pendingCount;
   int noHeader;

   private boolean headerDone;
   private boolean finished;

   Deflater() {
   }

   int init(DeflateStream z, int level, int bits) {
      this.noHeader = bits < 0 ? 1 : 0;
      // Room for one stored block: a 5-byte block header, up to BLOCK data bytes and the 4-byte
      // Adler-32 trailer.
      this.pendingBuffer = new byte[BLOCK + 9];
      this.pendingPos = 0;
      this.pendingCount = 0;
      // A raw stream has no zlib header, so it counts as already written.
      this.headerDone = this.noHeader != 0;
      this.finished = false;
      z.checksum = z.adler.update(0L, null, 0, 0);
      return 0;
   }

   /**
    * Moves input to output; full blocks go out as they fill, and the rest when flush is not 0.
    * With flush 4 (finish) the last block is marked final and 1 is returned once all is out.
    */
   int process(DeflateStream z, int flush) {
      while (true) {
         z.flushOutput();
         // Pending bytes that did not fit the output go out first. Nothing new is built until they
         // are drained.
         if (this.pendingCount != 0) {
            return 0;
         }
         if (this.finished) {
            return 1;
         }
         if (!this.headerDone) {
            // 0x78 0x01 is the zlib header. 0x7801 = 30721 = 991 x 31, so it passes the header
            // check.
            this.pendingBuffer[0] = 0x78;
            this.pendingBuffer[1] = 0x01;
            this.pendingCount = 2;
            this.headerDone = true;
         } else if (z.inputRemaining >= BLOCK || flush == 4 || (flush != 0 && z.inputRemaining > 0)) {
            int n = z.read(this.pendingBuffer, 5, BLOCK);
            boolean last = flush == 4 && z.inputRemaining == 0;
            // Stored block header: BFINAL in bit 0, type 00, then LEN and its one's complement,
            // both little-endian. Example: n = 16384 gives 00 40 FF BF.
            this.pendingBuffer[0] = (byte) (last ? 1 : 0);
            this.pendingBuffer[1] = (byte) n;
            this.pendingBuffer[2] = (byte) (n >> 8);
            this.pendingBuffer[3] = (byte) ~n;
            this.pendingBuffer[4] = (byte) (~n >> 8);
            this.pendingCount = n + 5;
            if (last) {
               if (this.noHeader == 0) {
                  for (int i = 0; i < 4; i++) {
                     // The Adler-32 trailer goes out most significant byte first.
                     this.pendingBuffer[this.pendingCount++] = (byte) (z.checksum >> (24 - 8 * i));
                  }
               }
               // After this, process returns 1 as soon as the pending bytes are drained.
               this.finished = true;
            }
         } else {
            return 0;
         }
      }
   }

   int finish() {
      this.pendingBuffer = null;
      return 0;
   }
}
