/*
 * Encodes an image into a baseline JPEG. encode writes the start marker, the JFIF header, two
 * quantization tables, the frame header, four Huffman tables and the scan header. It then walks
 * the image in 8x8 blocks, turns each pixel into YCbCr and passes each component through DctCodec
 * before writeBlock Huffman-codes it. Every byte goes through writeBits and writeByte, which share
 * bitBuffer, bitCount and the 2048-byte buffer. The buffer goes to the stream only when full and
 * once at the end.
 */
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Image;

/**
 * Writes an image as one baseline JFIF JPEG (YCbCr, no subsampling, the standard Huffman tables)
 * to a stream, using DctCodec for the transform and the quantization. The stream is not closed,
 * so several images can follow each other in one stream.
 */
public class JpegEncoder {
   // Standard Huffman tables (JPEG Annex K.3): code counts per length 1..16, then the symbols.
   private static final byte[] DC_LUMA_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
   private static final byte[] DC_CHROMA_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
   /**
    * Both DC tables use these symbols, which are the bit sizes 0..11 of a DC difference.
    */
   private static final byte[] DC_VALUES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   private static final byte[] AC_LUMA_BITS = {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d};
   private static final String AC_LUMA_VALUES =
        "01020300041105122131410613516107227114328191a1082342b1c11552d1f0"
      + "2433627282090a161718191a25262728292a3435363738393a434445464748494a"
      + "535455565758595a636465666768696a737475767778797a838485868788898a"
      + "92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6"
      + "c7c8c9cad2d3d4d5d6d7d8d9dae1e2e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8f9fa";
   private static final byte[] AC_CHROMA_BITS = {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77};
   private static final String AC_CHROMA_VALUES =
        "000102031104052131061241510761711322328108144291a1b1c109233352f0"
      + "156272d10a162434e125f11718191a262728292a35363738393a434445464748"
      + "494a535455565758595a636465666768696a737475767778797a828384858687"
      + "88898a92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3"
      + "c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8f9fa";

   private Image image;
   private int quality;
   private OutputStream out;
   private int width;
   private int height;
   private String progressText;

   /**
    * Bytes wait here until the buffer is full or the image ends; buffered counts them.
    */
   private byte[] buffer = new byte[2048];
   private int buffered;
   /**
    * Between writeBits calls fewer than 8 unsent bits are held, the newest in the low bits.
    */
   private int bitBuffer;
   private int bitCount;

   /**
    * width and height of -1 keep the image's size; others scale it first. A non-null
    * progressText is shown with the percentage done through GameScreen.setProgress.
    */
   public JpegEncoder(Image image, int quality, OutputStream out, int width, int height, String progressText) {
      this.image = image;
      this.quality = quality;
      this.out = out;
      this.width = width;
      this.height = height;
      this.progressText = progressText;
   }

   public JpegEncoder(Image image, int quality, OutputStream out) {
      this(image, quality, out, -1, -1, null);
   }

   /** Writes the whole JPEG; a failing stream just ends the output. */
   public void encode() {
      Image src = this.image;
      // Scaling happens only when both requested sides are positive and one differs from the
      // image; mode 1 interpolates.
      if (this.width > 0 && this.height > 0 && (this.width != src.getWidth() || this.height != src.getHeight())) {
         src = ImageScaler.scale(src, this.width, this.height, 1, false);
      }
      int w = src.getWidth();
      int h = src.getHeight();
      DctCodec dct = new DctCodec(this.quality);
      byte[] acLumaValues = hexBytes(AC_LUMA_VALUES);
      byte[] acChromaValues = hexBytes(AC_CHROMA_VALUES);
      // Per table: [0] codes and [1] code lengths by symbol; DC luma, AC luma, DC chroma, AC chroma.
      int[][][] tables = {codeTable(DC_LUMA_BITS, DC_VALUES), codeTable(AC_LUMA_BITS, acLumaValues),
            codeTable(DC_CHROMA_BITS, DC_VALUES), codeTable(AC_CHROMA_BITS, acChromaValues)};
      try {
         // The APP0 length of 16 counts its own two bytes plus these 14: the identifier, version
         // 1.1, density units 0, density 1x1 and no thumbnail.
         writeWord(0xFFD8);
         writeWord(0xFFE0);
         writeWord(16);
         writeBytes(new byte[]{'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0});
         // Each DQT segment is 67 bytes long: 2 for the length, 1 for precision 0 with table id t,
         // then 64 entries in zigzag order.
         for (int t = 0; t < 2; t++) {
            writeWord(0xFFDB);
            writeWord(67);
            writeByte(t);
            int[] quant = (int[]) dct.quantTables[t];
            for (int k = 0; k < 64; k++) {
               writeByte(quant[JpegUtil.zigzag[k]]);
            }
         }
         // The SOF0 length is 17 = 2 + 1 + 2 + 2 + 1 + 3 x 3. Sampling factor 0x11 means 1x1 for
         // every component; Y uses quantization table 0, Cb and Cr use table 1.
         writeWord(0xFFC0);
         writeWord(17);
         writeByte(8);
         writeWord(h);
         writeWord(w);
         writeByte(3);
         for (int c = 1; c <= 3; c++) {
            writeByte(c);
            writeByte(0x11);
            writeByte(c == 1 ? 0 : 1);
         }
         // The high nibble is the class (0 DC, 1 AC) and the low nibble the table id that the scan
         // header names.
         writeHuffman(0x00, DC_LUMA_BITS, DC_VALUES);
         writeHuffman(0x10, AC_LUMA_BITS, acLumaValues);
         writeHuffman(0x01, DC_CHROMA_BITS, DC_VALUES);
         writeHuffman(0x11, AC_CHROMA_BITS, acChromaValues);
         // The SOS length is 12 = 2 + 1 + 3 x 2 + 3. Spectral range 0..63 with approximation 0
         // marks a sequential scan.
         writeWord(0xFFDA);
         writeWord(12);
         writeByte(3);
         writeBytes(new byte[]{1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0});

         // rows holds one strip of up to 8 image rows. lastDc keeps each component's DC predictor
         // across blocks.
         int[] rows = new int[w * 8];
         int[][][] blocks = new int[3][8][8];
         int[] lastDc = new int[3];
         for (int y0 = 0; y0 < h; y0 += 8) {
            if (this.progressText != null) {
               GameScreen.setProgress(y0 * 100 / h, this.progressText);
            }
            // The last strip may be short; for h = 20 the strips hold 8, 8 and 4 rows.
            int lines = Math.min(8, h - y0);
            src.getRGB(rows, 0, w, 0, y0, w, lines);
            for (int x0 = 0; x0 < w; x0 += 8) {
               // Pixels past the right or bottom edge repeat the last column or row.
               for (int r = 0; r < 8; r++) {
                  int base = Math.min(r, lines - 1) * w;
                  for (int c = 0; c < 8; c++) {
                     int p = rows[base + Math.min(x0 + c, w - 1)];
                     int red = (p >> 16) & 255;
                     int green = (p >> 8) & 255;
                     int blue = p & 255;
                     // These are 16.16 fixed-point weights. White gives (19595 + 38470 + 7471) x
                     // 255 = 255 x 65536, so Y = 255. 8421376 is 128 << 16 plus the rounding half,
                     // which centres Cb and Cr on 128.
                     blocks[0][r][c] = (19595 * red + 38470 * green + 7471 * blue + 32768) >> 16;
                     blocks[1][r][c] = (-11059 * red - 21709 * green + 32768 * blue + 8421376) >> 16;
                     blocks[2][r][c] = (32768 * red - 27439 * green - 5329 * blue + 8421376) >> 16;
                  }
               }
               for (int comp = 0; comp < 3; comp++) {
                  // Tables are picked by index: 2 x table is the DC entry and 2 x table + 1 the AC
                  // entry, in the order they are built above.
                  int table = comp == 0 ? 0 : 1;
                  int[] coef = dct.quantize(dct.forwardDct(blocks[comp]), table);
                  lastDc[comp] = writeBlock(coef, lastDc[comp], tables[2 * table], tables[2 * table + 1]);
               }
            }
         }
         // Pad the last byte with one bits.
         if (this.bitCount > 0) {
            // With 3 bits pending, 5 one bits fill the byte.
            writeBits((1 << (8 - this.bitCount)) - 1, 8 - this.bitCount);
         }
         writeWord(0xFFD9);
         // Final flush; the stream itself is neither flushed nor closed here.
         this.out.write(this.buffer, 0, this.buffered);
         this.buffered = 0;
      } catch (IOException e) {
      }
   }

   /** Huffman-codes one block of quantized coefficients (natural order); returns its DC. */
   private int writeBlock(int[] coef, int lastDc, int[][] dc, int[][] ac) throws IOException {
      int diff = coef[0] - lastDc;
      int size = bitSize(diff);
      writeBits(dc[0][size], dc[1][size]);
      // A negative value is sent as value - 1 cut to size bits; diff = -3 has size 2 and is sent
      // as bits 00.
      writeBits(diff < 0 ? diff - 1 : diff, size);
      int run = 0;
      for (int k = 1; k < 64; k++) {
         int v = coef[JpegUtil.zigzag[k]];
         if (v == 0) {
            run++;
         } else {
            // Each run of 16 zeros is sent as ZRL (0xF0). A run of 20 before a value gives one ZRL
            // and then the symbol (4 << 4) | size.
            while (run > 15) {
               writeBits(ac[0][0xF0], ac[1][0xF0]);
               run -= 16;
            }
            size = bitSize(v);
            int symbol = (run << 4) | size;
            writeBits(ac[0][symbol], ac[1][symbol]);
            writeBits(v < 0 ? v - 1 : v, size);
            run = 0;
         }
      }
      // Trailing zeros end with EOB (symbol 0). When coefficient 63 is nonzero, no EOB is written.
      if (run > 0) {
         writeBits(ac[0][0], ac[1][0]);
      }
      return coef[0];
   }

   /**
    * Gives the number of bits in |v|: 0 gives 0, and 5 or -5 gives 3.
    */
   private static int bitSize(int v) {
      if (v < 0) {
         v = -v;
      }
      int n = 0;
      while (v != 0) {
         n++;
         v >>= 1;
      }
      return n;
   }

   /** The canonical codes and their lengths, indexed by symbol. */
   private static int[][] codeTable(byte[] bits, byte[] values) {
      // Codes of one length count up in turn, and the count is doubled before the next length. For
      // DC luma, length 2 gives symbol 0 code 00 and length 3 gives symbols 1..5 codes 010..110.
      // Length 4 then starts at 1110.
      int[][] table = new int[2][256];
      int code = 0;
      int k = 0;
      for (int len = 1; len <= 16; len++) {
         for (int i = 0; i < bits[len - 1]; i++) {
            // The & 255 is needed because symbols above 127 are negative as Java bytes.
            int symbol = values[k++] & 255;
            table[0][symbol] = code++;
            table[1][symbol] = len;
         }
         code <<= 1;
      }
      return table;
   }

   /**
    * Two hex digits make each byte.
    */
   private static byte[] hexBytes(String hex) {
      byte[] result = new byte[hex.length() / 2];
      for (int i = 0; i < result.length; i++) {
         result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return result;
   }

   private void writeHuffman(int classAndId, byte[] bits, byte[] values) throws IOException {
      writeWord(0xFFC4);
      // The length is 2 for itself, 1 for class and id, 16 code counts, and then the symbols.
      writeWord(19 + values.length);
      writeByte(classAndId);
      writeBytes(bits);
      writeBytes(values);
   }

   /** Appends the low size bits of code, stuffing a zero byte after every 0xFF. */
   private void writeBits(int code, int size) throws IOException {
      // The mask drops the sign-extended high bits of negative values. At most 7 + 16 bits are
      // ever held, which fits in an int.
      this.bitBuffer = (this.bitBuffer << size) | (code & ((1 << size) - 1));
      this.bitCount += size;
      while (this.bitCount >= 8) {
         // Takes the oldest 8 pending bits.
         int b = (this.bitBuffer >> (this.bitCount - 8)) & 255;
         writeByte(b);
         // A 0xFF in the entropy data would be read as a marker, so a 0x00 follows it.
         if (b == 255) {
            writeByte(0);
         }
         this.bitCount -= 8;
      }
      // Keeps only the bits not yet sent.
      this.bitBuffer &= (1 << this.bitCount) - 1;
   }

   private void writeWord(int v) throws IOException {
      writeByte(v >> 8);
      writeByte(v);
   }

   private void writeBytes(byte[] b) throws IOException {
      for (int i = 0; i < b.length; i++) {
         writeByte(b[i]);
      }
   }

   private void writeByte(int b) throws IOException {
      // The buffer is flushed before storing when full, so the index never runs past its end.
      if (this.buffered == this.buffer.length) {
         this.out.write(this.buffer, 0, this.buffered);
         this.buffered = 0;
      }
      this.buffer[this.buffered++] = (byte) b;
   }
}
