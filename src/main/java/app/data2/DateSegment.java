/*
 * Decodes an exactly 84-bit layout into three parts. The first is a GTIN starting with 9, read
 * from bit 8. The second is a 20-bit value tagged with an AI built from prefix and the value's
 * hundred-thousands digit. The third is an optional date, read from a 16-bit field at bit 68 and
 * written under the label AI as a two-digit year, month and day.
 */
package app.data2;

import com.google.zxing.common.BitArray;

import decoder.FieldDecoder;

import com.google.zxing.NotFoundException;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "TryFinallyCanBeTryWithResources"})
public final class DateSegment extends ValueSegment {

    public final String label;
    public final String prefix;

    public DateSegment(BitArray source, String prefix, String label) {
        super(source);

        this.label = label;
        this.prefix = prefix;
    }

    @Override
    public final String buildBarcode() throws NotFoundException {
        if (((BitArray) handle).getSize() != 84) {
            throw NotFoundException.getNotFoundInstance();
        }

        StringBuilder barcode = new StringBuilder();

        appendGtin(barcode, 8);
        appendValue(barcode, 48, 20);

        int format;

        // 38400 表示没有日期
        if ((format = ((FieldDecoder) source).readNumber(68, 16)) != 38400) {
            barcode.append('(');
            barcode.append(label);
            barcode.append(')');

            // 格式化日期 年月日各两位
            int day = format % 32; // 天

            // The field packs the day as format mod 32, and month and year into format / 32. For
            // example, 5000 gives day 8 and leaves 156, which is month 1 and year 13, so the date
            // is written "130108".
            int d = format / 32;

            int month = d % 12 + 1; // 月

            int year = d / 12; // 年

            if (year / 10 == 0) {
                barcode.append('0');
            }

            barcode.append(year);

            if (month / 10 == 0) {
                barcode.append('0');
            }

            barcode.append(month);

            if (day / 10 == 0) {
                barcode.append('0');
            }

            barcode.append(day);
        }

        return barcode.toString();
    }

    @Override
    public final void appendAi(StringBuilder barcode, int value) {
        barcode.append('(');
        barcode.append(prefix);
        // Only the leading digit of the 20-bit value goes into the AI: 312345 gives prefix plus
        // "3", and normalize keeps 12345 as the data.
        barcode.append((value / 100000));
        barcode.append(')');
    }

    @Override
    public final int normalize(int value) {
        return value % 100000;
    }
}
