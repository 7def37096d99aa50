/**
 * Adler-32 checksum update over a byte range.
 */
final class Adler32Checksum
{
    /**
     * A null buffer returns 1, the starting value of an Adler-32 sum.
     */
    long update(long adler, byte[] buf, int index, int len) {
        if (buf == null) {
            return 1L;
        }
        long s1 = adler & 0xffff;
        long s2 = (adler >> 16) & 0xffff;
        int k;
        while (len > 0) {
            // 5552 is the largest block size for which s2 cannot overflow 32 bits before the
            // modulo is applied.
            k = len < 5552 ? len : 5552;
            len -= k;
            // Unrolled by 16; the remaining k mod 16 bytes are handled one at a time below.
            while (k >= 16) {
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                s2 += (s1 += buf[index++] & 0xFF);
                k -= 16;
            }
            if (k != 0) {
                do {
                    s1 += buf[index++] & 0xFF;
                    s2 += s1;
                } while (--k != 0);
            }
            // 65521 is the largest prime below 65536, the modulus Adler-32 defines.
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return (s2 << 16) | s1;
    }
}
