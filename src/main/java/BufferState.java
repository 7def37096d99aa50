/**
 * Plain holder of a buffer window: offset and length bound the data, and bitBuffer and bitCount
 * hold the bits taken from it and not yet used.
 */
final class BufferState {
    byte[] buffer;
    int offset;
    int length;
    int bitBuffer;
    int bitCount;
    DecodeContext decoder;
}
