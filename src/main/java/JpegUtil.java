import java.io.IOException;

/**
 * Static helpers of the baseline Huffman decoder (ScanDecoder): bit-buffer refill, slow Huffman
 * decode, table preparation, restart markers, and the zigzag order (shared with JpegEncoder).
 */
final class JpegUtil {
   /** Smallest positive value of each bit size; a raw value below it stands for a negative one. */
   static final int[] extendThresholds = new int[16];
   /** What is added to such a raw value: ((-1) << n) + 1. */
   static final int[] extendOffsets = new int[16];
   /** Natural (row-major) index of each zigzag position 0..63. */
   static final int[] zigzag = new int[64];

   static {
      // Index 0 stays 0; sizes here run 1..15. E.g. n = 3 gives threshold 4 and offset -7, so raw
      // 0..3 become -7..-4 and raw 4..7 stay as they are.
      for (int n = 1; n < 16; n++) {
         extendThresholds[n] = 1 << (n - 1);
         extendOffsets[n] = ((-1) << n) + 1;
      }
      int k = 0;
      // Sums 0..14 are the 15 diagonals of an 8x8 block; cells with row or column 8 or more are
      // skipped, so k ends at exactly 64.
      for (int sum = 0; sum < 15; sum++) {
         // Odd diagonals run down-left, even ones up-right.
         for (int i = 0; i <= sum; i++) {
            int row = (sum & 1) == 1 ? i : sum - i;
            int col = sum - row;
            if (row < 8 && col < 8) {
               zigzag[k++] = row * 8 + col;
            }
         }
      }
   }

   /**
    * Tops the bit buffer up to at least 25 bits from st's byte window, refilling the window from
    * the context's stream, taking FF 00 as FF and stopping at a marker (kept in unreadMarker). Past
    * a marker, missing bits read as zeros and restartPending is set. The bits and their count go
    * to st.bitBuffer and st.bitCount.
    */
   static boolean fillBits(BufferState st, int bits, int bitCount, int needed) {
      byte[] buffer = st.buffer;
      int offset = st.offset;
      int length = st.length;
      DecodeContext ctx = st.decoder;
      if (ctx.unreadMarker == 0) {
         // Only the low bitCount bits of bits are meaningful; older bits fall off the top of the
         // int. Stopping at 25 leaves at most 32.
         while (bitCount < 25) {
            if (length == 0) {
               refill(ctx);
               buffer = ctx.buffer;
               offset = ctx.bufferOffset;
               length = ctx.length;
            }
            length--;
            int c = buffer[offset++] & 255;
            if (c == 255) {
               // A run of FF bytes counts as one FF; the byte after it decides: 00 is a stuffed
               // data FF, anything else is a marker.
               do {
                  if (length == 0) {
                     refill(ctx);
                     buffer = ctx.buffer;
                     offset = ctx.bufferOffset;
                     length = ctx.length;
                  }
                  length--;
                  c = buffer[offset++] & 255;
               } while (c == 255);
               if (c != 0) {
                  // The marker byte is not added to the bits; while it is held, the check above
                  // skips all further reading.
                  ctx.unreadMarker = c;
                  break;
               }
               c = 255;
            }
            bits = (bits << 8) | c;
            bitCount += 8;
         }
      }
      if (ctx.unreadMarker != 0 && needed > bitCount) {
         ctx.entropyDecoder.restartPending = true;
         // Zero bits are appended below the real ones, e.g. 10 real bits shifted left by 15 make
         // 25.
         bits <<= 25 - bitCount;
         bitCount = 25;
      }
      st.buffer = buffer;
      st.offset = offset;
      st.length = length;
      st.bitBuffer = bits;
      st.bitCount = bitCount;
      return true;
   }

   /**
    * Decodes one symbol bit by bit, starting with a code of minBits bits; returns the symbol, or
    * 0 for a code longer than 16 bits, or -1 when the bits could not be had.
    */
   static int decodeHuffman(BufferState st, int bits, int bitCount, HuffmanTable t, int minBits) {
      int len = minBits;
      if (bitCount < len) {
         if (!fillBits(st, bits, bitCount, len)) {
            return -1;
         }
         bits = st.bitBuffer;
         bitCount = st.bitCount;
      }
      bitCount -= len;
      // Takes the top len of the bitCount valid bits, e.g. bitCount 20 and len 3 give bits 19..17.
      int code = (bits >> bitCount) & ((1 << len) - 1);
      // Canonical codes: a code above the largest code of its length is longer, so one more bit is
      // taken. Lengths without codes have maxcode -1, which any code exceeds.
      while (len <= 16 && code > t.maxcode[len]) {
         if (bitCount < 1) {
            if (!fillBits(st, bits, bitCount, 1)) {
               return -1;
            }
            bits = st.bitBuffer;
            bitCount = st.bitCount;
         }
         code = (code << 1) | ((bits >> --bitCount) & 1);
         len++;
      }
      st.bitBuffer = bits;
      st.bitCount = bitCount;
      if (len > 16) {
         return 0;
      }
      // valoffset turns the code into its index in spec.values, whose symbols are in code order.
      return t.spec.values[code + t.valoffset[len]] & 255;
   }

   /**
    * Prepares out from the context's DC (dcHuffmanTables) or AC (acHuffmanTables) table id:
    * canonical codes, the largest code per length, and the 8-bit lookahead.
    */
   static void buildTable(DecodeContext c, boolean isDC, int id, HuffmanTable out) {
      HuffmanSpec table = isDC ? c.dcHuffmanTables[id] : c.acHuffmanTables[id];
      if (table == null) {
         CodecHelper.reportInvalidState();
      }
      out.spec = table;
      int[] huffcode = new int[257];
      int p = 0;
      int code = 0;
      // Codes run in order within a length and double at each step, e.g. two 2-bit codes 00 and 01
      // leave code 2, which becomes 100 for the 3-bit codes.
      for (int len = 1; len <= 16; len++) {
         int count = table.bits[len] & 255;
         if (count == 0) {
            out.maxcode[len] = -1;
         } else {
            out.valoffset[len] = p - code;
            for (int i = 0; i < count; i++) {
               huffcode[p++] = code++;
            }
            out.maxcode[len] = code - 1;
         }
         code <<= 1;
      }
      // Above any 16-bit code.
      out.maxcode[17] = 0xFFFFF;
      for (int i = 0; i < 256; i++) {
         // Length 0 marks a first byte whose code is longer than 8 bits.
         out.lookaheadLengths[i] = 0;
      }
      p = 0;
      for (int len = 1; len <= 8; len++) {
         for (int i = table.bits[len] & 255; i > 0; i--, p++) {
            // A len-bit code fills every 8-bit entry that starts with it, e.g. the 3-bit code 101
            // fills 160..191.
            int lookahead = huffcode[p] << (8 - len);
            for (int n = 1 << (8 - len); n > 0; n--, lookahead++) {
               out.lookaheadLengths[lookahead] = len;
               out.lookaheadSymbols[lookahead] = table.values[p];
            }
         }
      }
   }

   /**
    * Reads up to the next marker (counting skipped bytes in reader.consumed) unless one is already
    * waiting, and takes it if it is a restart marker RST0..RST7.
    */
   static boolean resetRestart(DecodeContext ctx) {
      while (ctx.unreadMarker == 0) {
         if (ctx.length == 0) {
            refill(ctx);
         }
         ctx.length--;
         int c = ctx.buffer[ctx.bufferOffset++] & 255;
         if (c == 255) {
            while (c == 255) {
               if (ctx.length == 0) {
                  refill(ctx);
               }
               ctx.length--;
               c = ctx.buffer[ctx.bufferOffset++] & 255;
            }
            // FF 00 is stuffed data and counts as two skipped bytes; any other byte after FF is a
            // marker and ends the loop.
            if (c != 0) {
               ctx.unreadMarker = c;
            } else {
               ctx.reader.consumed += 2;
            }
         } else {
            ctx.reader.consumed++;
         }
      }
      // Only RST0..RST7 are taken; any other marker stays in unreadMarker for the caller.
      if (ctx.unreadMarker >= 0xD0 && ctx.unreadMarker <= 0xD7) {
         ctx.unreadMarker = 0;
      }
      return true;
   }

   /** Refills the context's byte window from its stream; at the end of data it holds an EOI. */
   private static void refill(DecodeContext ctx) {
      int n;
      try {
         n = ctx.source.read(ctx.buffer);
      } catch (IOException e) {
         n = -1;
      }
      // A failed read or the end of the stream yields the two bytes FF D9 (EOI), so the readers
      // meet a marker instead of an empty window; every later refill does the same.
      if (n <= 0) {
         ctx.buffer[0] = (byte) 0xFF;
         ctx.buffer[1] = (byte) 0xD9;
         n = 2;
      }
      ctx.bufferOffset = 0;
      ctx.length = n;
   }
}
