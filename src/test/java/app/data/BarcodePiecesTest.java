/*
 * Exercises RecordManager as a barcode toolkit. Its polynomials over GF(256) and GF(929) are
 * stored highest degree first, and the tests check addition by XOR, scaling, evaluation and
 * multiplication mod 929. Drawn BitMatrix images check that an alignment pattern is located and
 * that the module size is estimated between two finder patterns. The EAN country table is checked
 * for equal lengths and for fixed entries at known positions.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alignment.AlignmentPattern;
import com.google.zxing.ResultPoint;

import galois.GaloisField;

import java.util.List;

import com.google.zxing.common.BitMatrix;

import modulus.ModulusField;

import org.junit.Test;

/** J34: the barcode pieces in RecordManager: GF(256) and GF(929) polynomials, QR alignment detection, the EAN country table. */
public class BarcodePiecesTest {

    // QR codes' GF(256), reduced by x^8 + x^4 + x^3 + x^2 + 1: 2 * 128 = 0x11D ^ 0x100 = 29.
    private static final GaloisField GF256 = new GaloisField(0x011D, 256);

    @Test
    public void gf256PolynomialsAddMultiplyAndEvaluate() {
        // Coefficients run from highest degree down, so p is x + 128 and evaluate(0) gives the
        // constant 128.
        RecordManager p = new RecordManager(GF256, new int[]{1, 128});
        RecordManager q = new RecordManager(GF256, new int[]{0, 0, 3, 1});
        // Leading zeros are dropped, so q is 3x + 1 with degree 1.
        assertEquals(1, q.degree());

        // The terms add by XOR: 1 ^ 3 = 2 and 128 ^ 1 = 129.
        assertArrayEquals(new int[]{2, 129}, (int[]) p.xor(q).data);
        assertTrue(p.xor(p).isZero());

        // Each coefficient is multiplied in the field: 1 * 2 = 2 and 128 * 2 = 29.
        assertArrayEquals(new int[]{2, 29}, (int[]) p.multiplyGF(2).data);

        assertEquals(128, p.evaluate(0));
        // At x = 1 the sum is 1 ^ 128 = 129.
        assertEquals(129, p.evaluate(1));
        // 128 * 2 * 2 + 1 = 29 * 2 + 1 = 59.
        assertEquals(59, new RecordManager(GF256, new int[]{128, 0, 1}).evaluate(2));
    }

    @Test
    public void gf929PolynomialsMultiplyModulo929() {
        ModulusField gf929 = new ModulusField(929, 3);
        RecordManager a = new RecordManager(gf929, new int[]{500, 1});
        RecordManager b = new RecordManager(gf929, new int[]{2, 500});

        // 500 * 2 = 1000 = 71, 500 * 500 + 1 * 2 = 250002 = 101 (mod 929).
        assertArrayEquals(new int[]{71, 101, 500}, (int[]) a.multiply(b).data);
    }

    @Test
    public void alignmentPatternIsFoundInItsWindow() throws Exception {
        BitMatrix image = new BitMatrix(60, 60);
        // 5 modules of 4 px from (12, 12) span pixels 12 to 31, which puts the centre at 12 + 2.5
        // * 4 = 22.
        draw(image, 12, 12, 4, "XXXXX", "X...X", "X.X.X", "X...X", "XXXXX");

        AlignmentPattern found = new RecordManager(image).detectAlignment(4f, 22, 22, 4f);

        assertEquals(22f, found.getX(), 0.01f);
        assertEquals(22f, found.getY(), 0.01f);
    }

    @Test
    public void moduleSizeIsEstimatedBetweenFinderPatterns() {
        BitMatrix image = new BitMatrix(100, 40);
        String[] finder = {"XXXXXXX", "X.....X", "X.XXX.X", "X.XXX.X", "X.XXX.X", "X.....X", "XXXXXXX"};
        // 7 modules of 4 px from x = 4 and from x = 64 put the two centres at 4 + 3.5 * 4 = 18 and
        // 64 + 14 = 78, both at y = 18.
        draw(image, 4, 4, 4, finder);
        draw(image, 64, 4, 4, finder);

        float size = new RecordManager(image).estimateModuleSize(new ResultPoint(18, 18), new ResultPoint(78, 18));

        assertEquals(4f, size, 0.01f);
    }

    @Test
    public void countryTableKeepsRangesAndLabelsInStep() {
        RecordManager table = new RecordManager(0);
        // A second call must not append again: the sizes stay at 106, not 212.
        table.initCountryCodes();
        table.initCountryCodes();

        List<int[]> ranges = (List<int[]>) table.source;
        List<String> labels = (List<String>) table.data;
        assertEquals(106, ranges.size());
        assertEquals(106, labels.size());

        assertEquals("US/CA", labels.get(0));
        // A two-element array is a range of prefixes, and a single element, as for BG and MO
        // below, is one prefix.
        assertArrayEquals(new int[]{0, 19}, ranges.get(0));
        int france = labels.indexOf("FR");
        assertArrayEquals(new int[]{300, 379}, ranges.get(france));
        assertEquals("BG", labels.get(france + 1));
        assertArrayEquals(new int[]{380}, ranges.get(france + 1));
        assertEquals("MO", labels.get(105));
        assertArrayEquals(new int[]{958}, ranges.get(105));
    }

    // Draws rows of X (dark) and . (light) modules of the given size from (left, top).
    private static void draw(BitMatrix image, int left, int top, int module, String... rows) {
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                if (rows[r].charAt(c) == 'X') {
                    for (int y = 0; y < module; y++) {
                        for (int x = 0; x < module; x++) {
                            // Column c of a row covers x from left + c * module onward; for
                            // example, column 1 with module 4 from left 12 fills x 16 to 19.
                            image.set(left + c * module + x, top + r * module + y);
                        }
                    }
                }
            }
        }
    }
}
