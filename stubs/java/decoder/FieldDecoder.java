// Stands in for ZXing's GeneralAppIdDecoder: reads numbers and the general purpose data fields of
// a GS1 DataBar Expanded symbol (numeric, alphanumeric and ISO/IEC 646 encodation, FNC1 ending a
// field) out of a BitArray. One class for decoder.FieldDecoder and app.barcode.decoder.FieldDecoder.
package decoder;

import app.data2.BoundedPairToken;
import app.data2.CharToken;
import app.data2.FlaggedToken;
import app.data2.PositionState;
import app.data2.StringToken;

import com.google.zxing.common.BitArray;

import com.google.zxing.NotFoundException;
import com.google.zxing.FormatException;

public final class FieldDecoder {

    private static final int NUMERIC = 1;
    private static final int ALPHA = 2;
    private static final int ISO_646 = 3;

    // FNC1 ends a field; a digit value of 10 stands for it.
    private static final char FNC1 = '$';
    private static final int FNC1_DIGIT = 10;

    private static final String PUNCTUATION = "!\"%&'()*+,-./:;<=>?_ ";

    private final BitArray bits;

    // start is the bit position, end the encodation; the encodation carries over from one field
    // to the next.
    private final PositionState state = new PositionState();

    public FieldDecoder(BitArray bits) {
        this.bits = bits;
    }

    // The unsigned value of count bits from pos, first bit highest.
    public int readNumber(int pos, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value <<= 1;
            if (bits.get(pos + i)) {
                value |= 1;
            }
        }
        return value;
    }

    // Decodes fields from pos to the end of the bits, turning each into element strings through
    // the AI table, and returns buff with them appended.
    public String decodeAll(StringBuilder buff, int pos) throws FormatException, NotFoundException {
        String remaining = null;

        while (true) {
            StringToken field = decodeField(pos, remaining);

            String elements = AiTable.parse(field.text);
            if (elements != null) {
                buff.append(elements);
            }

            remaining = field.hasCount ? String.valueOf(field.count) : null;

            if (field.position == pos) {
                return buff.toString();
            }
            pos = field.position;
        }
    }

    // Decodes one field from pos up to FNC1 or the end of the bits. remaining is a digit left over
    // from the field before, written first. A digit that follows an FNC1 in the same pair comes
    // back as the token's count.
    public StringToken decodeField(int pos, String remaining) throws FormatException {
        StringBuilder text = new StringBuilder();
        if (remaining != null) {
            text.append(remaining);
        }

        state.start = pos;

        FlaggedToken block;
        do {
            int start = state.start;

            switch (state.end) {
                case ALPHA:
                    block = readAlpha(text);
                    break;
                case ISO_646:
                    block = readIso646(text);
                    break;
                default:
                    block = readNumeric(text);
                    break;
            }

            if (state.start == start) {
                break;
            }
        } while (!block.flag);

        return block.token;
    }

    // Digits in pairs of 7 bits (value 8 + 11 * first + second), or one digit in 4 bits when fewer
    // than 7 bits remain; four zero bits latch to alphanumeric.
    private FlaggedToken readNumeric(StringBuilder text) throws FormatException {
        while (state.start + 4 <= bits.getSize()) {
            int pos = state.start;

            // This runs even when fewer than 7 bits remain, so four zero bits latch to
            // alphanumeric; the library instead reads those four bits as one digit, and four zeros
            // give FNC1 twice, ending the field.
            if (readNumber(pos, 4) == 0) {
                state.start = pos + 4;
                state.end = ALPHA;
                return new FlaggedToken(null, false);
            }

            BoundedPairToken pair;
            if (pos + 7 <= bits.getSize()) {
                int value = readNumber(pos, 7) - 8;
                pair = new BoundedPairToken(pos + 7, value / 11, value % 11);
            } else {
                pair = new BoundedPairToken(bits.getSize(), readNumber(pos, 4) - 1, FNC1_DIGIT);
            }
            state.start = pair.position;

            if (pair.lowBound == FNC1_DIGIT) {
                if (pair.highBound == FNC1_DIGIT) {
                    return end(text);
                }
                return new FlaggedToken(new StringToken(text.toString(), state.start, pair.highBound), true);
            }

            text.append(pair.lowBound);

            if (pair.highBound == FNC1_DIGIT) {
                return end(text);
            }

            text.append(pair.highBound);
        }

        return end(text);
    }

    // Digits and FNC1 in 5 bits, letters and * , - . / in 6 bits; 000 latches to numeric, 00100 to
    // ISO/IEC 646.
    private FlaggedToken readAlpha(StringBuilder text) throws FormatException {
        while (state.start + 5 <= bits.getSize()) {
            int pos = state.start;
            int value = readNumber(pos, 5);

            if (value < 5) {
                latch(value, ISO_646);
                return new FlaggedToken(null, false);
            }

            CharToken c;
            if (value < 16) {
                c = digitOrFnc1(pos, value);
            } else if (pos + 6 <= bits.getSize()) {
                value = readNumber(pos, 6);
                if (value < 58) {
                    c = new CharToken((char) ('A' + value - 32), pos + 6);
                } else if (value < 63) {
                    c = new CharToken("*,-./".charAt(value - 58), pos + 6);
                } else {
                    // Value 63 throws here; the library's alphanumeric block stops before it
                    // without an error.
                    throw FormatException.getFormatInstance();
                }
            } else {
                break;
            }
            state.start = c.position;

            if (c.symbol == FNC1) {
                return end(text);
            }
            text.append(c.symbol);
        }

        return end(text);
    }

    // Digits and FNC1 in 5 bits, letters in 7 bits, punctuation and space in 8 bits; 000 latches
    // to numeric, 00100 to alphanumeric.
    private FlaggedToken readIso646(StringBuilder text) throws FormatException {
        while (state.start + 5 <= bits.getSize()) {
            int pos = state.start;
            int value = readNumber(pos, 5);

            if (value < 5) {
                latch(value, ALPHA);
                return new FlaggedToken(null, false);
            }

            CharToken c;
            if (value < 16) {
                c = digitOrFnc1(pos, value);
            } else if (pos + 7 <= bits.getSize() && (value = readNumber(pos, 7)) < 116) {
                c = new CharToken((char) (value < 90 ? 'A' + value - 64 : 'a' + value - 90), pos + 7);
            } else if (pos + 8 <= bits.getSize()) {
                value = readNumber(pos, 8);
                // Values above 252 throw here; in the library they end the ISO/IEC 646 block
                // without an error.
                if (value > 252) {
                    throw FormatException.getFormatInstance();
                }
                c = new CharToken(PUNCTUATION.charAt(value - 232), pos + 8);
            } else {
                break;
            }
            state.start = c.position;

            if (c.symbol == FNC1) {
                return end(text);
            }
            text.append(c.symbol);
        }

        return end(text);
    }

    private CharToken digitOrFnc1(int pos, int value) {
        return new CharToken(value == 15 ? FNC1 : (char) ('0' + value - 5), pos + 5);
    }

    // A 5-bit value under 5 starts with 000 (numeric) unless it is 00100.
    private void latch(int value, int other) {
        if (value == 4) {
            state.start += 5;
            state.end = other;
        } else {
            state.start += 3;
            state.end = NUMERIC;
        }
    }

    private FlaggedToken end(StringBuilder text) {
        return new FlaggedToken(new StringToken(state.start, text.toString()), true);
    }
}
