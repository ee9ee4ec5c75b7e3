/*
 * Writes an int into a byte array as four bytes, most significant first, starting at the given
 * offset.
 */
package unnamed;

public abstract class ByteUtil
{
    public static void writeIntBigEndian(int i, byte[] buff, int offset)
    {
        buff[offset] = (byte)(i>>>24);
        offset++;
        buff[offset] = (byte)(i>>>16);
        offset++;
        buff[offset] = (byte)(i>>>8);
        offset++;
        buff[offset] = (byte)i;
    }
}
