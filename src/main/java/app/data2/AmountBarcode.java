/*
 * Builds a GS1-style element string from a BitArray in one of three layouts picked by variant.
 * Variants 0 and 1 write a GTIN starting with 9 from bit 8. They then write AI 392 or 393, whose
 * last digit comes from the 2 bits at 48, and pass the remaining bits to FieldDecoder.decodeField.
 * Any other variant writes "(01)" with a digit from bits 4 to 7, and decodeAll continues from bit
 * 48.
 */
package app.data2;

import com.google.zxing.common.BitArray;

import decoder.FieldDecoder;

import com.google.zxing.NotFoundException;
import com.google.zxing.FormatException;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored"})
public final class AmountBarcode extends GtinSegment {

    // Chooses the layout in buildBarcode: 0 and 1 are special-cased, and every other value takes
    // the fallback path.
    public final int variant;

    public AmountBarcode(int variant, BitArray source) {
        super(source);

        this.variant = variant;
    }

    @Override
    public final String buildBarcode() throws FormatException, NotFoundException {
        switch (variant) {
            case 0: {
                // 数据不足 48 位
                if (((BitArray) handle).getSize() < 48) {
                    throw NotFoundException.getNotFoundInstance();
                }

                StringBuilder barcode = new StringBuilder();

                appendGtin(barcode, 8);

                FieldDecoder source = (FieldDecoder) this.source;

                // The 2-bit value (0 to 3) becomes the AI's fourth digit, so 2 gives "(3922)".
                final int state = source.readNumber(48, 2);

                barcode.append("(392");
                barcode.append(state);
                barcode.append(')');

                barcode.append(source.decodeField(50, null).text);

                return barcode.toString();
            }

            case 1: {
                // 数据不足 48 位
                if (((BitArray) handle).getSize() < 48) {
                    throw NotFoundException.getNotFoundInstance();
                }

                StringBuilder barcode = new StringBuilder();

                appendGtin(barcode, 8);

                FieldDecoder source = (FieldDecoder) this.source;

                final int state = source.readNumber(48, 2);

                barcode.append("(393");
                barcode.append(state);
                barcode.append(')');

                // Ten bits give 0 to 1023; the zero checks below pad small values to three digits,
                // so 5 is written "005" and 42 "042".
                final int value = source.readNumber(50, 10);

                // 补足三位
                if (value / 100 == 0) {
                    barcode.append('0');
                }

                if (value / 10 == 0) {
                    barcode.append('0');
                }

                barcode.append(value);
                // Field decoding resumes right after those ten bits, at bit 60.
                barcode.append(source.decodeField(60, null).text);

                return barcode.toString();
            }
        }

        StringBuilder barcode = new StringBuilder();

        barcode.append("(01)");

        // Marks the first GTIN digit, just after "(01)"; appendCheckedDigits checksums the 13
        // digits from here.
        int length = barcode.length();

        FieldDecoder source = (FieldDecoder) this.source;

        barcode.append(source.readNumber(4, 4));

        appendCheckedDigits(barcode, 8, length);

        // decodeAll appends to the same builder from bit 48, and its returned text is the result.
        return source.decodeAll(barcode, 48);
    }
}
