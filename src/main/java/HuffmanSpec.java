final class HuffmanSpec
{
    /**
     * Byte buffers of 17 and 256 entries held together.
     */
    byte bits[] = new byte[17];
    byte values[] = new byte[256];
}
