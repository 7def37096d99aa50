/**
 * Bits kept between decode calls: the buffered bits and how many of them are unread.
 */
final class BitReader {
   int bitBuffer;
   /**
    * Zero means no unread bits are left in bitBuffer.
    */
   int bitCount;
}
