// Stands in for ZXing's BitArray (com.google.zxing.common), the bits of an RSS expanded symbol
// that the app/data2 decoders read. One class for bits.BitBuffer and app.bits.BitSequence.
package bits;

public final class BitBuffer {

    // Number of bits held.
    public final int size;

    private final int[] words;

    public BitBuffer(int size) {
        this.size = size;
        this.words = new int[(size + 31) / 32];
    }

    // Bit 0 is the first bit read.
    public boolean get(int i) {
        return (words[i / 32] & (1 << (i % 32))) != 0;
    }

    public void set(int i) {
        words[i / 32] |= 1 << (i % 32);
    }
}
