/**
 * Holds a fixed buffer of 64 shorts plus one boolean flag.
 */
final class CodecState {

    short[] samples = new short[64];

    boolean dirty;
}
