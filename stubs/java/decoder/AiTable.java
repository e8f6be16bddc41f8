// Stands in for ZXing's FieldParser: the GS1 application identifier table that turns the raw
// digits and characters of a general purpose field into "(AI)data" element strings.
package decoder;

import com.google.zxing.NotFoundException;

final class AiTable {

    // Each entry is an AI, where x stands for any digit, then its data length: "6" is exactly six
    // characters, "..20" at most twenty.
    private static final String[] TABLE = {
            "00 18", "01 14", "02 14", "10 ..20", "11 6", "12 6", "13 6", "15 6", "16 6", "17 6",
            "20 2", "21 ..20", "22 ..20", "30 ..8", "37 ..8", "90 ..30", "91 ..90", "92 ..90",
            "93 ..90", "94 ..90", "95 ..90", "96 ..90", "97 ..90", "98 ..90", "99 ..90",
            "240 ..30", "241 ..30", "242 ..6", "250 ..30", "251 ..30", "253 ..30", "254 ..20",
            "400 ..30", "401 ..30", "402 17", "403 ..30", "410 13", "411 13", "412 13", "413 13",
            "414 13", "415 13", "416 13", "417 13", "420 ..20", "421 ..12", "422 3", "423 ..15",
            "424 3", "425 ..15", "426 3",
            "310x 6", "311x 6", "312x 6", "313x 6", "314x 6", "315x 6", "316x 6",
            "320x 6", "321x 6", "322x 6", "323x 6", "324x 6", "325x 6", "326x 6", "327x 6",
            "328x 6", "329x 6", "330x 6", "331x 6", "332x 6", "333x 6", "334x 6", "335x 6",
            "336x 6", "337x 6", "340x 6", "341x 6", "342x 6", "343x 6", "344x 6", "345x 6",
            "346x 6", "347x 6", "348x 6", "349x 6", "350x 6", "351x 6", "352x 6", "353x 6",
            "354x 6", "355x 6", "356x 6", "357x 6", "360x 6", "361x 6", "362x 6", "363x 6",
            "364x 6", "365x 6", "366x 6", "367x 6", "368x 6", "369x 6",
            "390x ..15", "391x ..18", "392x ..15", "393x ..18", "703x ..30",
            "7001 13", "7002 ..30", "7003 10", "8001 14", "8002 ..20", "8003 ..30", "8004 ..30",
            "8005 6", "8006 18", "8007 ..34", "8008 ..12", "8018 18", "8020 ..25", "8100 6",
            "8101 10", "8102 2", "8110 ..70", "8200 ..70",
    };

    private AiTable() {
    }

    // Empty text gives null. Text that starts with no known AI, or a fixed length field cut
    // short, throws. Data past a field's length starts the next element.
    static String parse(String raw) throws NotFoundException {
        if (raw.isEmpty()) {
            return null;
        }

        for (String entry : TABLE) {
            int space = entry.indexOf(' ');
            if (!matches(raw, entry, space)) {
                continue;
            }

            boolean variable = entry.startsWith("..", space + 1);
            int length = Integer.parseInt(entry.substring(space + (variable ? 3 : 1)));
            int end = space + length;

            if (end > raw.length()) {
                if (!variable) {
                    throw NotFoundException.getNotFoundInstance();
                }
                end = raw.length();
            }

            String element = '(' + raw.substring(0, space) + ')' + raw.substring(space, end);
            String rest = parse(raw.substring(end));

            return rest == null ? element : element + rest;
        }

        throw NotFoundException.getNotFoundInstance();
    }

    private static boolean matches(String raw, String entry, int aiLength) {
        if (raw.length() < aiLength) {
            return false;
        }

        for (int i = 0; i < aiLength; i++) {
            char c = raw.charAt(i);
            // An x matches only a digit here; the library's FieldParser finds such an AI by its
            // first three digits and leaves the fourth character unchecked.
            if (entry.charAt(i) == 'x' ? c < '0' || c > '9' : c != entry.charAt(i)) {
                return false;
            }
        }

        return true;
    }
}
