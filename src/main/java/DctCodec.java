/**
 * Holds quality-scaled quantization tables for luma (index 0) and chroma (index 1), each paired
 * with a table of fixed-point multipliers that quantize reads instead of dividing.
 */
public class DctCodec {
   /**
    * Bounds the two scaling loops through blockSize * blockSize, but the tables are fixed at 64
    * entries and the other loops use a literal 8, so only the value 8 fits.
    */
   public int blockSize = 8;
   public int quality = 80;
   /**
    * Filled by buildTables with the luma table at index 0 and chroma at index 1; being Object[],
    * each read needs a cast to int[], as quantize does.
    */
   public Object[] quantTables = new Object[2];
   /**
    * Indexed the same way as quantTables; quantize reads its entries as multipliers in 1/65536
    * units.
    */
   public Object[] reciprocalTables = new Object[2];
   public int[] lumaQuant = new int[64];
   public int[] lumaReciprocal = new int[64];
   public int[] chromaQuant = new int[64];
   public int[] chromaReciprocal = new int[64];

   /**
    * All tables are built once here, so a codec instance has one fixed quality level.
    */
   public DctCodec(int level) {
      this.buildTables(level);
   }

   /**
    * Rewrites the four int arrays in place: each base table is scaled by level, rounded, clamped
    * to 1..255, and then folded into a reciprocal table. Example at level 80: scale = 200 - 160 =
    * 40, so the first luma entry becomes (16 * 40 + 50) / 100 = 6.
    */
   private void buildTables(int level) {
      // AAN scale factors in fixed point (256 = 1.0)
      int[] aanScale = new int[]{256, 355, 335, 301, 256, 201, 138, 71};
      // Clamping to 1 keeps the 5000 / level branch from dividing by zero when level is 0 or
      // negative.
      if (level <= 0) {
         level = 1;
      }

      if (level > 100) {
         level = 100;
      }

      // The two branches meet near 50: level 49 gives 5000 / 49 = 102 and level 50 gives 100,
      // which leaves the base tables unchanged. Level 100 gives 0, which the clamp below turns
      // into all ones.
      int scale;
      if (level < 50) {
         scale = 5000 / level;
      } else {
         scale = 200 - level * 2;
      }

      // Base luma table in row-major order; the scaling loop overwrites these entries, so they
      // hold scaled values once buildTables returns.
      this.lumaQuant[0] = 16;
      this.lumaQuant[1] = 11;
      this.lumaQuant[2] = 10;
      this.lumaQuant[3] = 16;
      this.lumaQuant[4] = 24;
      this.lumaQuant[5] = 40;
      this.lumaQuant[6] = 51;
      this.lumaQuant[7] = 61;
      this.lumaQuant[8] = 12;
      this.lumaQuant[9] = 12;
      this.lumaQuant[10] = 14;
      this.lumaQuant[11] = 19;
      this.lumaQuant[12] = 26;
      this.lumaQuant[13] = 58;
      this.lumaQuant[14] = 60;
      this.lumaQuant[15] = 55;
      this.lumaQuant[16] = 14;
      this.lumaQuant[17] = 13;
      this.lumaQuant[18] = 16;
      this.lumaQuant[19] = 24;
      this.lumaQuant[20] = 40;
      this.lumaQuant[21] = 57;
      this.lumaQuant[22] = 69;
      this.lumaQuant[23] = 56;
      this.lumaQuant[24] = 14;
      this.lumaQuant[25] = 17;
      this.lumaQuant[26] = 22;
      this.lumaQuant[27] = 29;
      this.lumaQuant[28] = 51;
      this.lumaQuant[29] = 87;
      this.lumaQuant[30] = 80;
      this.lumaQuant[31] = 62;
      this.lumaQuant[32] = 18;
      this.lumaQuant[33] = 22;
      this.lumaQuant[34] = 37;
      this.lumaQuant[35] = 56;
      this.lumaQuant[36] = 68;
      this.lumaQuant[37] = 109;
      this.lumaQuant[38] = 103;
      this.lumaQuant[39] = 77;
      this.lumaQuant[40] = 24;
      this.lumaQuant[41] = 35;
      this.lumaQuant[42] = 55;
      this.lumaQuant[43] = 64;
      this.lumaQuant[44] = 81;
      this.lumaQuant[45] = 104;
      this.lumaQuant[46] = 113;
      this.lumaQuant[47] = 92;
      this.lumaQuant[48] = 49;
      this.lumaQuant[49] = 64;
      this.lumaQuant[50] = 78;
      this.lumaQuant[51] = 87;
      this.lumaQuant[52] = 103;
      this.lumaQuant[53] = 121;
      this.lumaQuant[54] = 120;
      this.lumaQuant[55] = 101;
      this.lumaQuant[56] = 72;
      this.lumaQuant[57] = 92;
      this.lumaQuant[58] = 95;
      this.lumaQuant[59] = 98;
      this.lumaQuant[60] = 112;
      this.lumaQuant[61] = 100;
      this.lumaQuant[62] = 103;
      this.lumaQuant[63] = 99;

      // Adding 50 rounds to the nearest integer before the division. Example at level 10: scale
      // 500, so (16 * 500 + 50) / 100 = 80; at level 1 the entry 99 would become 4950 and is
      // clamped to 255.
      for(int i = 0; i < this.blockSize * this.blockSize; i++) {
         int value = (this.lumaQuant[i] * scale + 50) / 100;
         if (value <= 0) {
            value = 1;
         }

         if (value > 255) {
            value = 255;
         }

         this.lumaQuant[i] = value;
      }

      // pos advances in the same row-major order as row * 8 + col, so each reciprocal lands beside
      // its quantizer.
      int pos = 0;

      // Example at level 50: entry 0 is 16 and aanScale[0] squared is 65536, so the inner value is
      // 16 * 8 = 128 and the reciprocal is 65536 / 128 = 512. The largest product, 255 * 355 * 355
      // * 8, is about 2.6e8, so the int does not overflow.
      for(int row = 0; row < 8; row++) {
         for(int col = 0; col < 8; col++) {
            // The inner product is kept at least 1 so this division cannot throw; small quantizers
            // at high AAN factors are the tight case, since row 7 times col 7 is only 71*71.
            this.lumaReciprocal[pos] = 65536 / Math.max(1, this.lumaQuant[row * 8 + col] * aanScale[row] * aanScale[col] * 8 / 65536);
            pos++;
         }
      }

      // Base chroma table, also row-major and also scaled in place by the loop below.
      this.chromaQuant[0] = 17;
      this.chromaQuant[1] = 18;
      this.chromaQuant[2] = 24;
      this.chromaQuant[3] = 47;
      this.chromaQuant[4] = 99;
      this.chromaQuant[5] = 99;
      this.chromaQuant[6] = 99;
      this.chromaQuant[7] = 99;
      this.chromaQuant[8] = 18;
      this.chromaQuant[9] = 21;
      this.chromaQuant[10] = 26;
      this.chromaQuant[11] = 66;
      this.chromaQuant[12] = 99;
      this.chromaQuant[13] = 99;
      this.chromaQuant[14] = 99;
      this.chromaQuant[15] = 99;
      this.chromaQuant[16] = 24;
      this.chromaQuant[17] = 26;
      this.chromaQuant[18] = 56;
      this.chromaQuant[19] = 99;
      this.chromaQuant[20] = 99;
      this.chromaQuant[21] = 99;
      this.chromaQuant[22] = 99;
      this.chromaQuant[23] = 99;
      this.chromaQuant[24] = 47;
      this.chromaQuant[25] = 66;
      this.chromaQuant[26] = 99;
      this.chromaQuant[27] = 99;
      this.chromaQuant[28] = 99;
      this.chromaQuant[29] = 99;
      this.chromaQuant[30] = 99;
      this.chromaQuant[31] = 99;
      this.chromaQuant[32] = 99;
      this.chromaQuant[33] = 99;
      this.chromaQuant[34] = 99;
      this.chromaQuant[35] = 99;
      this.chromaQuant[36] = 99;
      this.chromaQuant[37] = 99;
      this.chromaQuant[38] = 99;
      this.chromaQuant[39] = 99;
      this.chromaQuant[40] = 99;
      this.chromaQuant[41] = 99;
      this.chromaQuant[42] = 99;
      this.chromaQuant[43] = 99;
      this.chromaQuant[44] = 99;
      this.chromaQuant[45] = 99;
      this.chromaQuant[46] = 99;
      this.chromaQuant[47] = 99;
      this.chromaQuant[48] = 99;
      this.chromaQuant[49] = 99;
      this.chromaQuant[50] = 99;
      this.chromaQuant[51] = 99;
      this.chromaQuant[52] = 99;
      this.chromaQuant[53] = 99;
      this.chromaQuant[54] = 99;
      this.chromaQuant[55] = 99;
      this.chromaQuant[56] = 99;
      this.chromaQuant[57] = 99;
      this.chromaQuant[58] = 99;
      this.chromaQuant[59] = 99;
      this.chromaQuant[60] = 99;
      this.chromaQuant[61] = 99;
      this.chromaQuant[62] = 99;
      this.chromaQuant[63] = 99;

      // Same rounding and 1..255 clamp as the luma loop. Example at level 50: the entry 99 stays
      // (99 * 100 + 50) / 100 = 99.
      for(int i = 0; i < this.blockSize * this.blockSize; i++) {
         int value = (this.chromaQuant[i] * scale + 50) / 100;
         if (value <= 0) {
            value = 1;
         }

         if (value >= 255) {
            value = 255;
         }

         this.chromaQuant[i] = value;
      }

      pos = 0;

      // Same folding as the luma loop, done in two steps on the output slot; the intermediate is
      // kept at least 1 before the second line divides by it.
      for(int row = 0; row < 8; row++) {
         // Example at level 50: chroma entry 0 is 17, so the intermediate is 17 * 8 = 136 and the
         // stored multiplier is 65536 / 136 = 481.
         for(int col = 0; col < 8; col++) {
            this.chromaReciprocal[pos] = Math.max(1, this.chromaQuant[pos] * aanScale[row] * aanScale[col] * 8 / 65536);
            this.chromaReciprocal[pos] = 65536 / this.chromaReciprocal[pos];
            pos++;
         }
      }

      // Index 0 selects luma and index 1 chroma, matching the table argument of quantize.
      this.quantTables[0] = this.lumaQuant;
      this.reciprocalTables[0] = this.lumaReciprocal;
      this.quantTables[1] = this.chromaQuant;
      this.reciprocalTables[1] = this.chromaReciprocal;
   }

   /**
    * Expects an 8x8 array of samples in 0..255 and returns a new array, leaving pixels untouched.
    * It runs a row pass and then a column pass over the same block. The outputs keep the factor 8
    * and the per-index aanScale gains, which the reciprocal tables divide out in quantize.
    * Example: a block of all 255 gives 127 per cell, the row pass puts 8 * 127 = 1016 in column 0,
    * and the column pass leaves 8128 at [0][0] with every other coefficient 0.
    */
   public int[][] forwardDct(int[][] pixels) {
      // rotation constants in fixed point (256 = 1.0)
      int c0382 = 98;
      int c0541 = 139;
      int c0707 = 181;
      int c1306 = 334;
      int[][] block = new int[this.blockSize][this.blockSize];

      for(int row = 0; row < 8; row++) {
         for(int col = 0; col < 8; col++) {
            // Subtracting 128 centres the samples on zero, so a uniform block of 128 transforms to
            // all zeros.
            block[row][col] = pixels[row][col] - 128;
         }
      }

      // All eight inputs of a row are read into locals before any write, so the results can go
      // back into the same row without corrupting later reads.
      for(int row = 0; row < 8; row++) {
         int sum07 = block[row][0] + block[row][7];
         int diff07 = block[row][0] - block[row][7];
         int sum16 = block[row][1] + block[row][6];
         int diff16 = block[row][1] - block[row][6];
         int sum25 = block[row][2] + block[row][5];
         int diff25 = block[row][2] - block[row][5];
         int sum34 = block[row][3] + block[row][4];
         int diff34 = block[row][3] - block[row][4];
         int evenSum = sum07 + sum34;
         int evenDiff = sum07 - sum34;
         int midSum = sum16 + sum25;
         int midDiff = sum16 - sum25;
         // The even half yields outputs 0, 4, 2 and 6; the odd half below yields 1, 7, 5 and 3
         // from the differences.
         block[row][0] = evenSum + midSum;
         block[row][4] = evenSum - midSum;
         int evenRotated = this.fixedMul(midDiff + evenDiff, c0707);
         block[row][2] = evenDiff + evenRotated;
         block[row][6] = evenDiff - evenRotated;
         int oddA = diff34 + diff25;
         int oddB = diff25 + diff16;
         int oddC = diff16 + diff07;
         int oddRotated = this.fixedMul(oddA - oddC, c0382);
         int oddLow = this.fixedMul(oddA, c0541) + oddRotated;
         int oddHigh = this.fixedMul(oddC, c1306) + oddRotated;
         int oddMid = this.fixedMul(oddB, c0707);
         int upper = diff07 + oddMid;
         int lower = diff07 - oddMid;
         block[row][1] = upper + oddHigh;
         block[row][7] = upper - oddHigh;
         block[row][5] = lower + oddLow;
         block[row][3] = lower - oddLow;
      }

      // Runs the same butterfly down each column of the row-pass output, which completes the 2-D
      // transform.
      for(int col = 0; col < 8; col++) {
         int sum07 = block[0][col] + block[7][col];
         int diff07 = block[0][col] - block[7][col];
         int sum16 = block[1][col] + block[6][col];
         int diff16 = block[1][col] - block[6][col];
         int sum25 = block[2][col] + block[5][col];
         int diff25 = block[2][col] - block[5][col];
         int sum34 = block[3][col] + block[4][col];
         int diff34 = block[3][col] - block[4][col];
         int evenSum = sum07 + sum34;
         int evenDiff = sum07 - sum34;
         int midSum = sum16 + sum25;
         int midDiff = sum16 - sum25;
         block[0][col] = evenSum + midSum;
         block[4][col] = evenSum - midSum;
         int evenRotated = this.fixedMul(midDiff + evenDiff, c0707);
         block[2][col] = evenDiff + evenRotated;
         block[6][col] = evenDiff - evenRotated;
         int oddA = diff34 + diff25;
         int oddB = diff25 + diff16;
         int oddC = diff16 + diff07;
         int oddRotated = this.fixedMul(oddA - oddC, c0382);
         int oddLow = this.fixedMul(oddA, c0541) + oddRotated;
         int oddHigh = this.fixedMul(oddC, c1306) + oddRotated;
         int oddMid = this.fixedMul(oddB, c0707);
         int upper = diff07 + oddMid;
         int lower = diff07 - oddMid;
         block[1][col] = upper + oddHigh;
         block[7][col] = upper - oddHigh;
         block[5][col] = lower + oddLow;
         block[3][col] = lower - oddLow;
      }

      return block;
   }

   /**
    * table selects luma (0) or chroma (1); any other index throws. It returns 64 values in
    * row-major order, each computed as coefficient times its reciprocal shifted right by 16, which
    * divides by quantizer * 8 * the two AAN gains. Example: DC 8128 at level 50 gives 8128 * 512
    * >> 16 = 63.
    */
   public int[] quantize(int[][] coefficients, int table) {
      int[] result = new int[this.blockSize * this.blockSize];
      int pos = 0;

      for(int row = 0; row < 8; row++) {
         for(int col = 0; col < 8; col++) {
            result[pos] = coefficients[row][col] * ((int[])this.reciprocalTables[table])[pos];
            // shift the magnitude so negative values round toward zero
            if (result[pos] < 0) {
               // Example: a coefficient of -100 with multiplier 512 gives -51200; the magnitude
               // shift yields 0, whereas shifting -51200 directly would give -1.
               result[pos] = -(-result[pos] >> 16);
            } else {
               result[pos] >>= 16;
            }

            pos++;
         }
      }

      return result;
   }

   /**
    * Multiplies by a factor in 256ths. The arithmetic shift floors, so a negative product rounds
    * down: -1 * 181 >> 8 is -1, not 0.
    */
   public int fixedMul(int value, int factor) {
      return value * factor >> 8;
   }
}
