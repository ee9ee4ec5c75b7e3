/*
 * Random subclass that takes its bytes from a SHA-1 digest generator; every instance built with
 * the public constructor shares that one generator and adds the current time to it as seed
 * material.
 */
package unnamed;

import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

public final class EntropyRandom
    extends Random
{
    public DigestRandomGenerator source;
    private static final DigestRandomGenerator defaultSource =
        new DigestRandomGenerator(new SHA1Digest());

    static
    {
        new DigestRandomGenerator(new SHA256Digest());
    }

    public EntropyRandom()
    {
        this(defaultSource);
        this.setSeed(System.currentTimeMillis());
    }

    private EntropyRandom(DigestRandomGenerator source)
    {
        super(0);
        this.source = source;
    }

    private void fillBytes(byte [] b)
    {
        this.source.nextBytes(b);
    }

    public final void setSeed(long seed)
    {
        // Zero is ignored, so the 0 given to the Random constructor never reaches source, which
        // would still be null if that constructor calls this override.
        if (seed != 0) this.source.addSeedMaterial(seed);
    }

    public final int nextInt()
    {
        byte [] b = new byte[4];
        this.fillBytes(b);
        int i = 0;
        for (int j = 0; j < b.length; j++)
        {
            // Bytes are combined big-endian, so 01 02 03 04 gives 0x01020304.
            i = (i << 8) + (b[j] & 0xFF);
        }
        return i;
    }

    public final int next(int bits)
    {
        int byteCount = (bits + 7) / 8;
        byte [] bytes = new byte[byteCount];
        this.fillBytes(bytes);

        int ret = 0;
        for (int i = 0; i < byteCount; i++)
        {
            ret = (ret << 8) + (bytes[i] & 0xFF);
        }
        // keep only the requested number of low bits
        int mask = (int) ((1L << bits) - 1);
        // For bits 12, two bytes are read and the mask 0xFFF keeps the low 12; for bits 32 the
        // mask is -1, so every bit is kept.
        return ret & mask;
    }
}
