/*
 * Decodes an exactly 60-bit layout into a GTIN starting with 9, read from bit 5, followed by a
 * 15-bit value whose AI and digits come from the subclass.
 */
package app.data2;

import com.google.zxing.common.BitArray;

import com.google.zxing.NotFoundException;

@SuppressWarnings({"unused", "WeakerAccess", "ResultOfMethodCallIgnored", "WeakerAccess"})
public abstract class SerialSegment extends ValueSegment {

    public SerialSegment(BitArray source) {
        super(source);
    }

    // 60 位数据: GTIN + 带 AI 的数值
    @Override
    public final String buildBarcode() throws NotFoundException {
        if (((BitArray) handle).getSize() != 60) {
            throw NotFoundException.getNotFoundInstance();
        }

        StringBuilder barcode = new StringBuilder();

        appendGtin(barcode, 5);
        // Fifteen bits starting at 45 end exactly at bit 60.
        appendValue(barcode, 45, 15);

        return barcode.toString();
    }
}
