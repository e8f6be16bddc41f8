/*
 * Appends a numeric field as an AI chosen by the subclass, followed by the subclass-normalized
 * value padded to six digits.
 */
package app.data2;

import com.google.zxing.common.BitArray;

import decoder.FieldDecoder;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "SpellCheckingInspection"})
public abstract class ValueSegment extends GtinSegment {

    public ValueSegment(BitArray handle) {
        super(handle);
    }

    // AI指令 -> 产品属性指令
    public abstract void appendAi(StringBuilder barcode, int value);

    // 规范化
    public abstract int normalize(int value);

    public final void appendValue(StringBuilder barcode, int from, int count) {
        int value = ((FieldDecoder) source).readNumber(from, count); // 数据

        // appendAi receives the raw value and must run before normalize strips off the part the AI
        // encodes.
        appendAi(barcode, value); // 生成产品属性指令

        value = normalize(value);

        //
        // 产品属性指令 填充
        //
        int divisor = 100000; // 十万
        // Adds a zero for each divisor from 100000 down to 10 that exceeds the value, so values
        // under a million become six digits: 42 gives "000042" and 0 gives "000000".
        for (int i = 0; i < 5; i++) {
            if (value / divisor == 0) { // 值 / 除数 等于 0 --- 补零
                barcode.append('0'); // 补零
            }

            divisor /= 10;
        }

        barcode.append(value);
    }
}
