/**
 * Decodes Huffman-coded JPEG coefficient blocks, one 64-entry block per scan component on each
 * call. process runs initTables, which builds DC and AC tables for the frame components, maps
 * every scan slot to its tables and flags, and resets the bit reader and restart countdown; it
 * must run before processWithTable. processWithTable works on local copies of the bit buffer,
 * input position and DC predictors and writes them back only after every component decoded, so a
 * failed call leaves the saved state unchanged. When a restart interval is set, resetAfterRestart
 * runs each time the countdown reaches zero.
 */
final class ScanDecoder extends EntropyDecoder {
   /**
    * Unread bits kept between calls: bitCount bits in the low end of bitBuffer, the next code
    * starting at bit bitCount - 1.
    */
   BitReader bitReader = new BitReader();
   /**
    * Last DC value per frame component, added to each decoded DC difference.
    */
   DcPredictors predictors = new DcPredictors();
   /**
    * Calls left before the next restart; set from restartCount and decremented by every successful
    * call.
    */
   int restartCounter;
   HuffmanTable[] dcTables = new HuffmanTable[4];
   HuffmanTable[] acTables = new HuffmanTable[4];
   /**
    * Per scan slot, the tables and flags chosen by initTables; a null table makes processWithTable
    * fail.
    */
   HuffmanTable[] dcLookup = new HuffmanTable[10];
   HuffmanTable[] acLookup = new HuffmanTable[10];
   boolean[] dcPresent = new boolean[10];
   boolean[] acPresent = new boolean[10];

   void process(DecodeContext context) {
      this.initTables(context);
   }

   // Decodes one block per scan component into blocks; false means the input ran out or was invalid.
   boolean processWithTable(DecodeContext context, short[][] blocks) {
      ScanDecoder decoder = this;
      BufferState state = this.workingWindow;
      DcPredictors dcValues = this.workingPredictors;
      // A zero countdown with a nonzero restart interval means a restart is due, so it is consumed
      // before any bits are read.
      if(context.restartCount != 0 && decoder.restartCounter == 0 && !resetAfterRestart(context)) {
         return false;
      } else {
         // While restartPending is set the call decodes nothing and leaves blocks as they were,
         // yet still counts down and returns true.
         if(!decoder.restartPending) {
            state.decoder = context;
            state.buffer = context.buffer;
            state.length = context.length;
            state.offset = context.bufferOffset;
            // Working copies; nothing persistent changes until the write-back after the last
            // component.
            int bits = decoder.bitReader.bitBuffer;
            int bitCount = decoder.bitReader.bitCount;
            dcValues.lastDc[0] = decoder.predictors.lastDc[0];
            dcValues.lastDc[1] = decoder.predictors.lastDc[1];
            dcValues.lastDc[2] = decoder.predictors.lastDc[2];
            dcValues.lastDc[3] = decoder.predictors.lastDc[3];

            for(int component = 0; component < context.scanComponentCount; ++component) {
               short[] block = blocks[component];
               HuffmanTable dcTable = decoder.dcLookup[component];
               HuffmanTable acTable = decoder.acLookup[component];
               if(dcTable == null || acTable == null) {
                  return false;
               }

               int value = 0;
               int slowPath = 0;
               // The table lookup needs 8 bits; if the input cannot supply them, the code is
               // decoded by the slower routine from the bits that remain.
               if(bitCount < 8) {
                  if(!JpegUtil.fillBits(state, bits, bitCount, 0)) {
                     return false;
                  }

                  bits = state.bitBuffer;
                  bitCount = state.bitCount;
                  if(bitCount < 8) {
                     slowPath = 1;
                     if((value = JpegUtil.decodeHuffman(state, bits, bitCount, dcTable, slowPath)) < 0) {
                        return false;
                     }

                     bits = state.bitBuffer;
                     bitCount = state.bitCount;
                  }
               }

               // Fast path: look the code up by the next 8 bits.
               if(slowPath != 1) {
                  // Takes the top 8 unread bits: with bitCount 12 the shift is 4. A nonzero length
                  // means the code fits in 8 bits, so only that many bits are consumed; longer
                  // codes go to decodeHuffman.
                  int lookup = bits >> bitCount - 8 & 255;
                  int codeLength;
                  if((codeLength = dcTable.lookaheadLengths[lookup]) != 0) {
                     bitCount -= codeLength;
                     value = dcTable.lookaheadSymbols[lookup] & 255;
                  } else {
                     if((value = JpegUtil.decodeHuffman(state, bits, bitCount, dcTable, 9)) < 0) {
                        return false;
                     }

                     bits = state.bitBuffer;
                     bitCount = state.bitCount;
                  }
               }

               // The symbol is the bit size of the difference that follows.
               if(value != 0) {
                  if(bitCount < value) {
                     if(!JpegUtil.fillBits(state, bits, bitCount, value)) {
                        return false;
                     }

                     bits = state.bitBuffer;
                     bitCount = state.bitCount;
                  }

                  // Reads size bits as an unsigned value: for size 3 and bitCount 10, bitCount
                  // drops to 7 and the mask is 7. Values below the threshold for that size are
                  // shifted by the matching offset to give the signed difference.
                  int raw = bits >> (bitCount -= value) & (1 << value) - 1;
                  value = raw < JpegUtil.extendThresholds[value] ? raw + JpegUtil.extendOffsets[value] : raw;
               }

               // The difference is added to the previous DC of the frame component: a previous 100
               // and a difference of -5 store 95 in block[0] and in the predictor. With DC
               // unflagged, the difference is still read so the bit position stays right.
               if(decoder.dcPresent[component]) {
                  // componentIndexes maps scan position to frame component index here.
                  int index = context.componentIndexes[component];
                  value += dcValues.lastDc[index];
                  dcValues.lastDc[index] = value;
                  block[0] = (short)value;
               }

               if(decoder.acPresent[component]) {
                  // Only nonzero coefficients are written, in natural order via zigzag; skipped
                  // positions keep whatever the block held on entry, so blocks must be cleared
                  // beforehand for them to read as zero.
                  for(int position = 1; position < 64; ++position) {
                     int acSlowPath = 0;
                     if(bitCount < 8) {
                        if(!JpegUtil.fillBits(state, bits, bitCount, 0)) {
                           return false;
                        }

                        bits = state.bitBuffer;
                        bitCount = state.bitCount;
                        if(bitCount < 8) {
                           acSlowPath = 1;
                           if((value = JpegUtil.decodeHuffman(state, bits, bitCount, acTable, acSlowPath)) < 0) {
                              return false;
                           }

                           bits = state.bitBuffer;
                           bitCount = state.bitCount;
                        }
                     }

                     if(acSlowPath != 1) {
                        int lookup = bits >> bitCount - 8 & 255;
                        int codeLength;
                        if((codeLength = acTable.lookaheadLengths[lookup]) != 0) {
                           bitCount -= codeLength;
                           value = acTable.lookaheadSymbols[lookup] & 255;
                        } else {
                           if((value = JpegUtil.decodeHuffman(state, bits, bitCount, acTable, 9)) < 0) {
                              return false;
                           }

                           bits = state.bitBuffer;
                           bitCount = state.bitCount;
                        }
                     }

                     // High nibble: run of zeros, low nibble: bit size of the coefficient.
                     int run = value >> 4;
                     value &= 15;
                     // Symbol 0x32 skips 3 zeros then reads a 2-bit coefficient. A zero size ends
                     // the block unless the run is 15, which skips 16 zeros: 15 here plus the loop
                     // step.
                     if(value != 0) {
                        position += run;
                        // A run past the last coefficient is treated as corrupt input.
                        if(position > 63) {
                           return false;
                        }

                        if(bitCount < value) {
                           if(!JpegUtil.fillBits(state, bits, bitCount, value)) {
                              return false;
                           }

                           bits = state.bitBuffer;
                           bitCount = state.bitCount;
                        }

                        int raw = bits >> (bitCount -= value) & (1 << value) - 1;
                        value = raw < JpegUtil.extendThresholds[value] ? raw + JpegUtil.extendOffsets[value] : raw;
                        block[JpegUtil.zigzag[position]] = (short)value;
                     } else {
                        if(run != 15) {
                           break;
                        }

                        position += 15;
                     }
                  }
               } else {
                  // AC coefficients are read but discarded.
                  for(int position = 1; position < 64; ++position) {
                     int acSlowPath = 0;
                     if(bitCount < 8) {
                        if(!JpegUtil.fillBits(state, bits, bitCount, 0)) {
                           return false;
                        }

                        bits = state.bitBuffer;
                        bitCount = state.bitCount;
                        if(bitCount < 8) {
                           acSlowPath = 1;
                           if((value = JpegUtil.decodeHuffman(state, bits, bitCount, acTable, acSlowPath)) < 0) {
                              return false;
                           }

                           bits = state.bitBuffer;
                           bitCount = state.bitCount;
                        }
                     }

                     if(acSlowPath != 1) {
                        int lookup = bits >> bitCount - 8 & 255;
                        int codeLength;
                        if((codeLength = acTable.lookaheadLengths[lookup]) != 0) {
                           bitCount -= codeLength;
                           value = acTable.lookaheadSymbols[lookup] & 255;
                        } else {
                           if((value = JpegUtil.decodeHuffman(state, bits, bitCount, acTable, 9)) < 0) {
                              return false;
                           }

                           bits = state.bitBuffer;
                           bitCount = state.bitCount;
                        }
                     }

                     int run = value >> 4;
                     value &= 15;
                     if(value != 0) {
                        position += run;
                        if(bitCount < value) {
                           if(!JpegUtil.fillBits(state, bits, bitCount, value)) {
                              return false;
                           }

                           bits = state.bitBuffer;
                           bitCount = state.bitCount;
                        }

                        bitCount -= value;
                     } else {
                        if(run != 15) {
                           break;
                        }

                        position += 15;
                     }
                  }
               }
            }

            // Write-back of input position, bit buffer and predictors, reached only when every
            // component decoded.
            context.buffer = state.buffer;
            context.length = state.length;
            context.bufferOffset = state.offset;
            decoder.bitReader.bitBuffer = bits;
            decoder.bitReader.bitCount = bitCount;
            decoder.predictors.lastDc[0] = dcValues.lastDc[0];
            decoder.predictors.lastDc[1] = dcValues.lastDc[1];
            decoder.predictors.lastDc[2] = dcValues.lastDc[2];
            decoder.predictors.lastDc[3] = dcValues.lastDc[3];
         }

         // Counts calls, not bytes; reaching zero triggers resetAfterRestart on the next call when
         // restartCount is nonzero.
         --decoder.restartCounter;
         return true;
      }
   }

   void initTables(DecodeContext context) {
      ScanDecoder decoder = this;
      if(context.spectralStart == 0 && context.spectralEnd == 63 && context.successiveHigh == 0 && context.successiveLow != 0) {
      }

      // Each frame component's DC and AC ids in the range 0 to 3 get a freshly built table; an id
      // shared by several components is rebuilt once per component. Its DC predictor is cleared.
      for(int i = 0; i < context.frameComponentCount; ++i) {
         ComponentInfo info = context.components[i];
         int dcId = info.dcTableId;
         int acId = info.acTableId;
         if(dcId >= 0 && dcId < decoder.dcTables.length) {
            HuffmanTable dcTable = new HuffmanTable();
            decoder.dcTables[dcId] = dcTable;
            JpegUtil.buildTable(context, true, dcId, dcTable);
         }

         if(acId >= 0 && acId < decoder.acTables.length) {
            HuffmanTable acTable = new HuffmanTable();
            decoder.acTables[acId] = acTable;
            JpegUtil.buildTable(context, false, acId, acTable);
         }

         decoder.predictors.lastDc[i] = 0;
      }

      for(int i = 0; i < context.scanComponentCount; ++i) {
         int index = context.componentIndexes[i];
         ComponentInfo info = context.components[index];
         decoder.dcLookup[i] = tableAt(decoder.dcTables, info.dcTableId);
         decoder.acLookup[i] = tableAt(decoder.acTables, info.acTableId);
         // A component without needed data keeps neither DC nor AC, so its scan slot is decoded
         // but discarded; with data, AC is kept only when scanLimit exceeds 1.
         if(info.dataNeeded) {
            decoder.dcPresent[i] = true;
            decoder.acPresent[i] = info.scanLimit > 1;
         } else {
            decoder.acPresent[i] = false;
            decoder.dcPresent[i] = false;
         }
      }

      // Starts with an empty bit buffer and a full restart countdown.
      decoder.bitReader.bitCount = 0;
      decoder.bitReader.bitBuffer = 0;
      decoder.restartPending = false;
      decoder.restartCounter = context.restartCount;
   }

   /**
    * Returns null for an id outside the array, which processWithTable treats as a failure.
    */
   private static HuffmanTable tableAt(HuffmanTable[] tables, int id) {
      return id >= 0 && id < tables.length ? tables[id] : null;
   }

   /**
    * Whole bytes still held in the bit buffer are counted as consumed and leftover bits dropped:
    * 19 buffered bits add 2. After resetRestart succeeds, DC predictors are zeroed and the
    * countdown reloaded.
    */
   boolean resetAfterRestart(DecodeContext context) {
      context.reader.consumed = context.reader.consumed + this.bitReader.bitCount / 8;
      this.bitReader.bitCount = 0;
      if(!JpegUtil.resetRestart(context)) {
         return false;
      } else {
         for(int i = 0; i < context.frameComponentCount; ++i) {
            this.predictors.lastDc[i] = 0;
         }

         this.restartCounter = context.restartCount;
         // restartPending is cleared only when no marker is left unread; the result is true either
         // way.
         if(context.unreadMarker == 0) {
            this.restartPending = false;
            return true;
         } else {
            return true;
         }
      }
   }
}
