package app.data2;

import bits.BitBuffer;

import errors.DataNotFoundException;

@SuppressWarnings({"unused", "WeakerAccess", "ResultOfMethodCallIgnored", "WeakerAccess"})
public abstract class SerialSegment extends ValueSegment {

    public SerialSegment(BitBuffer source) {
        super(source);
    }

    // 60 位数据: GTIN + 带 AI 的数值
    @Override
    public final String buildBarcode() throws DataNotFoundException {
        // Exactly 60 bits: GTIN digits in bits 5 to 44, then a 15-bit value at 45.
        if (((BitBuffer) handle).size != 60) {
            throw DataNotFoundException.INSTANCE;
        }

        StringBuilder barcode = new StringBuilder();

        appendGtin(barcode, 5);
        appendValue(barcode, 45, 15);

        return barcode.toString();
    }
}
