/**
 * Plain holder of a buffer window: offset and length bound the data, and position and remaining
 * track progress within it.
 */
final class BufferState {
    byte[] buffer;
    int offset;
    int length;
    int position;
    int remaining;
    DecodeContext decoder;
}
