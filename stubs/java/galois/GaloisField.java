// Stands in for ZXing's GenericGF: a Galois field GF(size), size a power of two, built from a
// primitive polynomial; the field of RecordManager's kind 3 polynomials.
package galois;

import app.data.RecordManager;

public final class GaloisField {

    // logTable[a] is the power of the generator 2 that gives a; 0 has none.
    public final int[] logTable;

    // The polynomial 0 over this field.
    public final RecordManager zero;

    private final int[] expTable;

    // primitive is the field's reduction polynomial as bits, e.g. 0x011D for QR codes' GF(256).
    public GaloisField(int primitive, int size) {
        this.expTable = new int[size];
        this.logTable = new int[size];

        int x = 1;
        for (int i = 0; i < size; i++) {
            expTable[i] = x;
            x <<= 1;
            if (x >= size) {
                x ^= primitive;
            }
        }
        // Only nonzero values get a log, so logTable[0] reads 0, the log of 1, where ZXing's
        // log(0) throws IllegalArgumentException.
        for (int i = 0; i < size - 1; i++) {
            logTable[expTable[i]] = i;
        }

        this.zero = new RecordManager(this, new int[]{0});
    }

    public int multiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        return expTable[(logTable[a] + logTable[b]) % (expTable.length - 1)];
    }
}
