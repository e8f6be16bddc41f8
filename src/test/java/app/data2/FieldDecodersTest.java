/*
 * Builds GS1 DataBar Expanded bit streams by hand and checks that each decoder class renders them
 * as parenthesized element strings. Every stream is spelled as a string of '0' and '1' through bin
 * and pair, and bits turns it into a BitArray. A decoder then reads that array, and its whole
 * buildBarcode result is compared, so one misplaced bit shows up as a wrong digit or AI.
 */
package app.data2;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitArray;

import org.junit.Test;

/** J33: the GS1 DataBar Expanded field decoders turn the bits of a symbol into element strings. */
public class FieldDecodersTest {

    // GTIN digits 012 345 678 901 as four 10-bit groups; after the leading 9 the check digit is 5.
    private static final String GTIN_GROUPS = bin(12, 10) + bin(345, 10) + bin(678, 10) + bin(901, 10);

    @Test
    public void amountDecodersAddThePriceAfterTheGtin() throws Exception {
        // 392x: AI digit 3 in two bits, then the price 1234 as numeric pairs 12 and 34.
        BitArray price = bits(bin(0, 8) + GTIN_GROUPS + bin(3, 2) + pair(1, 2) + pair(3, 4));
        assertEquals("(01)90123456789015(3923)1234", new AmountBarcode(0, price).buildBarcode());

        // 393x: currency 36 is written 036; the amount 995 ends with 5 and FNC1 in one pair.
        BitArray amount = bits(bin(0, 8) + GTIN_GROUPS + bin(1, 2) + bin(36, 10) + pair(9, 9) + pair(5, 10));
        // pair(5, 10) is 8 + 55 + 10 = 73. That single 7-bit group holds the amount's last digit
        // and the FNC1 that ends the field.
        assertEquals("(01)90123456789015(3931)036995", new AmountBarcode(1, amount).buildBarcode());
    }

    @Test
    public void gtinWithOtherAisReadsEveryEncodation() throws Exception {
        // Leading digit 1 in 4 bits at bit 4. Then "10" numeric, latch 0000 to alphanumeric,
        // "AB-12" and FNC1; latch 000 back to numeric, "21" and "7" with FNC1.
        String data = pair(1, 0) + "0000" + bin(32, 6) + bin(33, 6) + bin(60, 6) + bin(6, 5) + bin(7, 5) + bin(15, 5)
                + "000" + pair(2, 1) + pair(7, 10);
        // This variant puts a 4-bit zero field before the leading digit, so the GTIN groups still
        // start at bit 8 as in the other layouts. The leading 1 turns the check digit into 9.
        BitArray bits = bits(bin(0, 4) + bin(1, 4) + GTIN_GROUPS + data);
        assertEquals("(01)10123456789019(10)AB-12(21)7", new AmountBarcode(2, bits).buildBarcode());
    }

    @Test
    public void dateDecoderWritesWeightAndDate() throws Exception {
        // Weight 312345 gives AI 3103 and 012345; date 2005-03-07 is (5 * 12 + 2) * 32 + 7.
        BitArray dated = bits(bin(0, 8) + GTIN_GROUPS + bin(312345, 20) + bin((5 * 12 + 2) * 32 + 7, 16));
        // The date value is (5 * 12 + 2) * 32 + 7 = 1991, which traces back to year 05, month
        // index 2 printed as 03, and day 07. The weight's first digit 3 becomes the last AI digit,
        // and the rest, 12345, is padded to 012345.
        assertEquals("(01)90123456789015(3103)012345(17)050307", new DateSegment(dated, "310", "17").buildBarcode());

        // 38400 stands for no date.
        BitArray undated = bits(bin(0, 8) + GTIN_GROUPS + bin(312345, 20) + bin(38400, 16));
        // With 38400 in the date field, the (17) element is left out altogether instead of
        // printing a date.
        assertEquals("(01)90123456789015(3103)012345", new DateSegment(undated, "310", "17").buildBarcode());
    }

    @Test
    public void netWeightDecodersPickTheAiFromTheWeight() throws Exception {
        // SerialSegment's 60-bit layout: GTIN groups from bit 5, a 15-bit weight at bit 45.
        assertEquals("(01)90123456789015(3103)001750",
                new NetWeightSegment(0, bits(bin(0, 5) + GTIN_GROUPS + bin(1750, 15))).buildBarcode());
        // 11750 is at least 10000, so it loses 10000 and is written as 001750 under 3203. Below
        // it, 9999 stays whole under 3202.
        assertEquals("(01)90123456789015(3203)001750",
                new NetWeightSegment(1, bits(bin(0, 5) + GTIN_GROUPS + bin(11750, 15))).buildBarcode());
        assertEquals("(01)90123456789015(3202)009999",
                new NetWeightSegment(1, bits(bin(0, 5) + GTIN_GROUPS + bin(9999, 15))).buildBarcode());
    }

    @Test
    public void anyAiDecoderSplitsFixedLengthFieldsAndReadsIso646() throws Exception {
        // From bit 5: "11" "25" "12" "24" "10" in numeric pairs, latch to alphanumeric (0000), then
        // to ISO/IEC 646 (00100): "a" "b" in 7 bits, space in 8 bits, "c".
        String data = pair(1, 1) + pair(2, 5) + pair(1, 2) + pair(2, 4) + pair(1, 0) + "0000" + "00100"
                + bin(90, 7) + bin(91, 7) + bin(252, 8) + bin(92, 7);
        // AI 11 has a fixed six-digit length, so the decoder closes it after 251224 and starts
        // (10) with no FNC1 in the stream. The single 8-bit group 252 yields the space between the
        // 7-bit letters.
        assertEquals("(11)251224(10)ab c", new MedicalRecordDao(bits(bin(0, 5) + data)).buildBarcode());
    }

    // A numeric pair in 7 bits; 10 stands for FNC1.
    private static String pair(int first, int second) {
        // Each digit runs 0 to 10, and the pair becomes 8 + 11 * first + second. So pair(1, 2) is
        // 21, while pair(10, 10) would be 128, one more than 7 bits hold. Values below 8 never
        // come out of it.
        return bin(8 + 11 * first + second, 7);
    }

    /**
     * Writes the low width bits of value, most significant first, so bin(5, 4) is 0101. Bits above
     * width are dropped without any error.
     */
    private static String bin(int value, int width) {
        StringBuilder s = new StringBuilder();
        for (int i = width - 1; i >= 0; i--) {
            s.append((value >> i) & 1);
        }
        return s.toString();
    }

    /**
     * Sizes the array to the pattern and sets bit i for character i, so the first character is bit
     * 0. Any character other than '1' counts as a clear bit.
     */
    private static BitArray bits(String pattern) {
        BitArray bits = new BitArray(pattern.length());
        for (int i = 0; i < pattern.length(); i++) {
            if (pattern.charAt(i) == '1') {
                bits.set(i);
            }
        }
        return bits;
    }
}
