/*
 * Writes AI (01) and a 14-digit GTIN. The GTIN is one lead digit (a fixed 9 or one already written
 * by the caller), twelve digits from four 10-bit groups, and a weighted check digit over those 13
 * digits.
 */
package app.data2;

import com.google.zxing.common.BitArray;

import decoder.FieldDecoder;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "ResidentMethodCallIgnored", "TryFinallyCanBeTryWithResources", "WeakerAccess"})
public abstract class GtinSegment extends BarcodeBuilder {

    public GtinSegment(BitArray source) {
        super(source);
    }

    // AI(01) + 以 9 开头的 GTIN 码
    public final void appendGtin(StringBuilder barcode, int offset) {
        barcode.append("(01)");

        // start points at the first GTIN digit, just after "(01)".
        int length = barcode.length();

        barcode.append('9'); // 9开头

        appendCheckedDigits(barcode, offset, length);
    }

    // 追加 4 组三位数字, 再追加校验位
    public final void appendCheckedDigits(StringBuilder barcode, int offset, int start) {
        final FieldDecoder source = (FieldDecoder) this.source;

        for (int i = 0; i < 4; i++) {
            // Groups are read at offset, offset+10, offset+20 and offset+30, and each is padded to
            // three digits, so 7 becomes "007".
            final int value = source.readNumber((i * 10) + offset, 10);

            if (value / 100 == 0) {
                barcode.append('0');
            }

            if (value / 10 == 0) {
                barcode.append('0');
            }

            barcode.append(value);
        }

        int checksum = 0;
        // Digits at even positions from start weigh 3 and odd ones weigh 1. For example,
        // 9012345678901 sums to 105 + 20 = 125, so the check digit is 10 - 5 = 5; a sum ending in
        // 0 gives a check digit of 0.
        for (int j = 0; j < 13; j++) {
            int i = barcode.charAt(j + start) - 48;

            if ((j & 1) == 0) {
                i *= 3;
            }

            checksum += i;
        }

        checksum = 10 - checksum % 10;

        if (checksum == 10) {
            checksum = 0;
        }

        barcode.append(checksum);
    }
}
