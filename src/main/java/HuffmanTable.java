/**
 * A Huffman table prepared for decoding: an 8-bit lookahead (code length, 0 when longer than 8,
 * and symbol) plus the largest code and value offset per length for longer codes.
 */
final class HuffmanTable {
   int[] lookaheadLengths = new int[256];
   byte[] lookaheadSymbols = new byte[256];
   int[] maxcode = new int[18];
   int[] valoffset = new int[17];
   HuffmanSpec spec;
}
