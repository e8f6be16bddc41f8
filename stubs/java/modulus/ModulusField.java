// Stands in for ZXing's ModulusGF: the integers modulo a prime (929 for PDF417), with a generator
// for its multiplication tables; the field of RecordManager's kind 7 polynomials.
package modulus;

import app.data.RecordManager;

public final class ModulusField {

    // The polynomial 0 over this field.
    public final RecordManager zero;

    private final int[] expTable;
    private final int[] logTable;

    public ModulusField(int modulus, int generator) {
        this.expTable = new int[modulus];
        this.logTable = new int[modulus];

        int x = 1;
        for (int i = 0; i < modulus; i++) {
            expTable[i] = x;
            x = (x * generator) % modulus;
        }
        for (int i = 0; i < modulus - 1; i++) {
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
