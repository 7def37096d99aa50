final class CipherTables
{
    /**
     * Byte buffers of 17 and 256 entries held together.
     */
    byte keyBuf[] = new byte[17];
    byte sBox[] = new byte[256];
}
