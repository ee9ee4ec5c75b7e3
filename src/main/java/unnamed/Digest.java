/*
 * Buffers input into 4-byte words, passes each full word to processBlock and counts the bytes fed
 * in. finish pads with a 0x80 byte and zeros up to a word boundary, then hands the message length
 * in bits to padLength and calls initState.
 */
package unnamed;

public abstract class Digest {
   private byte[] wordBuffer = new byte[4];
   private int wordOffset = 0;
   private long byteCount;

   public final void update(byte input) {
      this.wordBuffer[this.wordOffset++] = input;
      if(this.wordOffset == this.wordBuffer.length) {
         this.processBlock(this.wordBuffer, 0);
         this.wordOffset = 0;
      }

      ++this.byteCount;
   }

   public final void update(byte[] input, int offset, int length) {
      while(this.wordOffset != 0 && length > 0) {
         this.update(input[offset]);
         ++offset;
         --length;
      }

      // Strictly greater leaves a final whole word to the byte loop, which processes it once full.
      while(length > this.wordBuffer.length) {
         this.processBlock(input, offset);
         offset += this.wordBuffer.length;
         length -= this.wordBuffer.length;
         this.byteCount += (long)this.wordBuffer.length;
      }

      while(length > 0) {
         this.update(input[offset]);
         ++offset;
         --length;
      }

   }

   public final void finish() {
      // Taken before padding, so it counts only the message: 5 bytes give 40 bits, and after 0x80
      // lands at offset 2, two zero bytes fill the word.
      long bitLength = this.byteCount << 3;
      // padding: a single 1 bit, then zeros up to a full word
      this.update((byte)-128);

      while(this.wordOffset != 0) {
         this.update((byte)0);
      }

      this.padLength(bitLength);
      this.initState();
   }

   public void reset() {
      this.byteCount = 0L;
      this.wordOffset = 0;

      for(int i = 0; i < this.wordBuffer.length; ++i) {
         this.wordBuffer[i] = 0;
      }

   }

   public static int getBlockLength() {
      return 64;
   }

   public abstract void processBlock(byte[] input, int offset);

   public abstract void padLength(long bitLength);

   public abstract void initState();

   public abstract int getDigestBytes(byte[] output, int offset);

   public abstract int getDigestLength();
}
