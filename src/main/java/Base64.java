/*
 * Converts between bytes and standard Base64 text using ALPHABET, with '=' padding and no line
 * breaks. encode runs encodeTo into a fresh buffer, decode collects decodeTo's output in a byte
 * stream, and decodeChar maps each symbol back to its 6-bit value.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64
{
    final static char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    
    public static String encode(byte[] b) {
        return encodeTo(b,0,b.length,null).toString();
    }

    /**
     * Appends to sb, or to a new buffer when sb is null, the encoding of alen bytes from off; each
     * 3-byte group becomes four symbols, e.g. 'M','a','n' packs to 0x4D616E and splits into 19,
     * 22, 5, 46, giving TWFu.
     */
    public static StringBuffer encodeTo(byte[] arr, int off, int alen, StringBuffer sb) {
        if (sb == null) {
            sb = new StringBuffer ( arr.length * 3/2 );
        }
        // L is the last index with three bytes still left, so the loop leaves a 1- or 2-byte tail
        // for the padding step.
        int L = off + alen - 3;
        int i = off;
        while ( i <= L ) {
            int d = ((arr[i] & 0x0ff) << 16) | ((arr[i+1] & 0x0ff) <<  8) | (arr[i+2] & 0x0ff);
            sb.append(ALPHABET[(d >> 18) & 0x03f]);
            sb.append(ALPHABET[(d >> 12) & 0x03f]);
            sb.append(ALPHABET[(d >>  6) & 0x03f]);
            sb.append(ALPHABET[d & 0x03f]);
            i += 3;
            // no line breaks: the text goes into HTTP header values
        }
        // padding:
        if ( i==off+alen -2) {
            // Two bytes left give three symbols and one '='; 'M','a' gives TWE=.
            int d = ((arr[i] & 0x0ff) << 16) | ((arr[i+1] & 0x0ff) <<  8);
            sb.append(ALPHABET[(d >> 18) & 0x03f]);
            sb.append(ALPHABET[(d >> 12) & 0x03f]);
            sb.append(ALPHABET[(d >>  6) & 0x03f]);
            sb.append("=");
        } else if ( i==off+alen -1) {
            int d = ((arr[i] & 0x0ff) << 16);
            sb.append(ALPHABET[(d >> 18) & 0x03f]);
            sb.append(ALPHABET[(d >> 12) & 0x03f]);
            sb.append("==");
        }
        return sb;
    }

    /**
     * '=' counts as 0 so padded groups still unpack; any character outside the alphabet throws
     * RuntimeException.
     */
    static int decodeChar(char c) {
        if ( c >= 'A' && c <= 'Z' ) return c - 'A';
        if ( c >= 'a' && c <= 'z' ) return c - 'a' + 26;
        if ( c >= '0' && c <= '9' ) return c - '0' + 52;
        switch(c) {
        case '+': return 62;
        case '/': return 63;
        case '=': return 0;
        default:  throw new RuntimeException("unexpected code: "+c);
        }
    }
    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeTo(s, bos);
        }
        catch (IOException e) {
            throw new RuntimeException();
        }
        return bos.toByteArray();
    }

    /**
     * Whitespace and control characters are skipped only before a group, and each group must have
     * all four symbols, since charAt past the end throws. A '=' in the third or fourth slot stops
     * after one or two bytes.
     */
    public static void decodeTo(String s, OutputStream os) throws IOException {
        int i = 0;
        int len = s.length();

        while( true ) {
            while (i<len && s.charAt(i) <= ' ') i++;
            if ( i == len ) break;
            int tri = (decodeChar(s.charAt(i+0)) << 18) +
                      (decodeChar(s.charAt(i+1)) << 12) +
                      (decodeChar(s.charAt(i+2)) << 6)  +
                      (decodeChar(s.charAt(i+3)));
            os.write((tri >> 16) & 255);
            if (s.charAt(i+2) == '=') break;
            os.write((tri >> 8) & 255);
            if (s.charAt(i+3) == '=') break;
            os.write(tri & 255);
            i += 4;
        }
    }
}
