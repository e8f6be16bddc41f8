/*
 * Builds request frames as int arrays holding one byte value each, and turns reply frames into
 * series objects after checking them. Every builder calls command, which adds 0xA3 and then,
 * through withChecksum, the checksum. Every parser first runs check or checkResponses, which throw
 * MeterException on a bad frame, and then reads fixed byte positions. The class holds no state, so
 * its static methods can be called in any order. The caller sends a frame and passes the reply to
 * that same request back to the matching parser.
 */
package app.protocol;

import app.exception.MeterException;
import app.model.MeterType;
import app.series.BloodPressureRecord;
import app.series.EmptySeries;
import app.series.IndexedSeries;
import app.series.LabeledSeries;
import app.series.RowSeries;
import flags.FeatureFlags;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The meter protocol: frames, reply checks and reply parsers.
 *
 * A request is [0x51, CMD, D0, D1, D2, D3, 0xA3, CK] and its reply [0x51, CMD, x0..x3, 0xA5, CK],
 * where CK is the sum of the bytes before it, masked to 8 bits. Every builder returns the full
 * frame, because the reply is awaited with the request's length.
 *
 * The code gives the codes of clock, settings, serial, record and clear-memory requests at their
 * call sites. The codes of the requests below marked CHOSEN are not in the code: they are chosen
 * here, once, and the stand-in meter answers the same ones.
 */
public final class MeterProtocol {

    /** CHOSEN: the model request; the reply carries the model number in D1, D0. */
    public static final int MODEL = 0x24;
    /** CHOSEN: the record-count request, D0 = the user; the reply carries the count and offset. */
    public static final int RECORD_COUNT = 0x2B;
    /** CHOSEN: the info request, D0 = 0 (1 for the extended one); the reply's D0 is the type. */
    public static final int INFO = 0x2A;
    /** CHOSEN: power-off, D0 = 0 (1 for the extended one); the meter sends no reply. */
    public static final int POWER_OFF = 0x50;
    /** CHOSEN: start a measurement, D0 = the mode (the 3140's handshake 51 54 00.. is mode 0). */
    public static final int START_MEASUREMENT = 0x54;
    /** CHOSEN: stop a running measurement; no reply, the stream ends. */
    public static final int STOP_MEASUREMENT = 0x55;

    public static final int READ_SETTINGS = 0x21;
    public static final int WRITE_SETTINGS = 0x31;
    public static final int RECORD_HEADER = 0x25;
    public static final int RECORD_VALUE = 0x26;

    /** (a[0] + ... + a[lastIdx]) & 0xFF. */
    public static int checksum(int lastIdx, int[] a) {
        int sum = 0;
        // The sum includes index lastIdx: for 51 23 00 00 00 00 A3 with lastIdx 6 it is 0x117, and
        // the mask keeps 0x17.
        for (int i = 0; i <= lastIdx; i++) {
            sum += a[i];
        }
        return sum & 0xFF;
    }

    /** Returns a copy of the frame with its checksum appended. */
    public static int[] withChecksum(int[] a) {
        // The input array is left unchanged; the copy is one value longer.
        int[] frame = new int[a.length + 1];
        System.arraycopy(a, 0, frame, 0, a.length);
        // a.length - 1 is the last input index, so the checksum covers every input value.
        frame[a.length] = checksum(a.length - 1, a);
        return frame;
    }

    /** "51 23 00 00 00 00 A3 17": two upper-case hex digits per value. */
    public static String toHexString(int[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // The mask keeps any int to two digits, so -1 prints as FF instead of a longer value.
            sb.append(String.format("%02X", a[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Each reply must start with 0x51, echo its request's code, and end with 0xA5 and its
     * checksum; otherwise MeterException.
     */
    public static void checkResponses(List<int[]> responses, List<Integer> codes) {
        // Replies and codes are paired by index, so codes must hold at least as many entries as
        // responses.
        for (int i = 0; i < responses.size(); i++) {
            int[] reply = responses.get(i);
            int last = reply.length - 1;
            // In an 8-value reply last is 7: index 6 must be 0xA5, and index 7 must be the
            // checksum of indexes 0 to 6. codes.get(i) is unboxed, so the code is compared by
            // value.
            if (reply[0] != 0x51 || reply[1] != codes.get(i) || reply[last - 1] != 0xA5
                    || reply[last] != checksum(last - 1, reply)) {
                throw new MeterException("the return command is not correct, command: " + codes.get(i)
                        + ", return rxCmd: " + toHexString(reply));
            }
        }
    }

    /**
     * The date of a 0x23 or 0x25 reply: byte 2 holds the day (bits 0-4) and month bits 0-2 (bits
     * 5-7), byte 3 month bit 3 (bit 0) and the year after 2000 (bits 1-7), byte 4 the minute (bits
     * 0-5), byte 5 the hour (bits 0-4). Seconds are 0, in the default time zone.
     */
    public static Date parseDate(int[] reply) {
        int day = reply[2] & 0x1F;
        // Example: byte 2 at 0x6F gives day 15 and low month bits 3. With bit 0 of byte 3 set, the
        // month is 3 + 8 = 11.
        int month = (reply[2] >> 5 & 7) + ((reply[3] & 1) << 3);
        int year = 2000 + (reply[3] >> 1 & 0x7F);
        int minute = reply[4] & 0x3F;
        int hour = reply[5] & 0x1F;
        // clear() removes the current time from the calendar, so seconds and milliseconds come out
        // as 0.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Calendar months start at 0, hence month - 1. The calendar is lenient by default, so a
        // month of 0 rolls back into December of the year before.
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTime();
    }

    public static int[] infoCommand() {
        return command(INFO, 0, 0, 0, 0);
    }

    public static int[] extendedInfoCommand() {
        // Same frame as infoCommand, except that D0 is 1.
        return command(INFO, 1, 0, 0, 0);
    }

    /** The info reply: its D0 is the meter's type. */
    public static IndexedSeries parseInfo(int[] reply) {
        // check validates the reply against INFO and returns it as a one-row list, which becomes
        // the series' rows.
        List<int[]> rows = check(reply, INFO);
        return new IndexedSeries(rows, reply[2], 0, 0);
    }

    public static int[] modelCommand() {
        return command(MODEL, 0, 0, 0, 0);
    }

    public static int[] pagedModelCommand(int page) {
        return command(MODEL, page, 0, 0, 0);
    }

    /** The model: D1 and D0 as hex digits, e.g. 31 40 gives "3140". */
    public static LabeledSeries parseModel(int[] reply) {
        ArrayList<int[]> rows = check(reply, MODEL);
        // %02x writes lower-case digits: D1 0x31 and D0 0x40 give "3140" and the number 0x3140,
        // which is 12608.
        return new LabeledSeries(rows, String.format("%02x%02x", reply[3], reply[2]),
                (reply[3] << 8) + reply[2]);
    }

    public static LabeledSeries parsePagedModel(int[] reply) {
        // Paged replies are read exactly like the plain model reply.
        return parseModel(reply);
    }

    public static int[] recordCountCommand(MeterType user) {
        // D0 is MeterType's ordinal, from 0 for CurrentUser to 5 for AllUser.
        return command(RECORD_COUNT, user.ordinal(), 0, 0, 0);
    }

    /** The record count (D0 + D1 << 8) as start and the offset (D2 + D3 << 8) as end. */
    public static IndexedSeries parseRecordCount(MeterType user, int[] reply, boolean extended) {
        List<int[]> rows = check(reply, RECORD_COUNT);
        // Both pairs are low byte first, so bytes 0x2C, 0x01 give 300.
        return new IndexedSeries(rows, user, reply[2] + (reply[3] << 8), reply[4] + (reply[5] << 8));
    }

    public static int[] readSettingsCommand() {
        return command(READ_SETTINGS, 0, 0, 0, 0);
    }

    /** Writes back the settings of a 0x21 reply, as changed by the caller. */
    public static int[] writeSettingsCommand(int[] readReply) {
        // D0 to D3 are copied from the read reply, so a caller changes those entries of the reply
        // array first. The reply's own 0xA5 and checksum are not reused, because command adds new
        // ones.
        return command(WRITE_SETTINGS, readReply[2], readReply[3], readReply[4], readReply[5]);
    }

    public static int[] resetCommand() {
        return command(POWER_OFF, 0, 0, 0, 0);
    }

    public static int[] extendedResetCommand() {
        return command(POWER_OFF, 1, 0, 0, 0);
    }

    /** Record N of a user: N low byte, N high byte, 0, the user. */
    public static int[] recordHeaderCommand(int position, MeterType user) {
        // Example: position 300 gives D0 0x2C and D1 0x01. Bits above the lowest 16 are masked
        // away, and D2 is always 0.
        return command(RECORD_HEADER, position & 0xFF, position >> 8 & 0xFF, 0, user.ordinal());
    }

    public static int[] recordValueCommand(int position, MeterType user) {
        // Same layout as recordHeaderCommand but with the value code, so the two requests for one
        // record differ only in the code and the checksum.
        return command(RECORD_VALUE, position & 0xFF, position >> 8 & 0xFF, 0, user.ordinal());
    }

    public static int[] startMeasurementCommand(int mode) {
        return command(START_MEASUREMENT, mode, 0, 0, 0);
    }

    public static int[] stopMeasurementCommand() {
        return command(STOP_MEASUREMENT, 0, 0, 0, 0);
    }

    /**
     * A stored blood-pressure reading from its 0x25 header and 0x26 values. The header holds the
     * date, the IHB code (byte 4 bits 6-7) and the average flag (byte 5 bit 7); the values hold
     * sys, MAP, dia and pulse. This is the one record layout the protocol gives, so the other
     * record parsers read it too.
     */
    public static RowSeries parseMeasurement(MeterType user, int[] header, int[] values, boolean extended) {
        List<int[]> rows = new ArrayList<int[]>();
        rows.add(header);
        rows.add(values);
        List<Integer> codes = new ArrayList<Integer>();
        codes.add(RECORD_HEADER);
        codes.add(RECORD_VALUE);
        // Header and values are checked in that order against 0x25 and 0x26, so passing them
        // swapped throws MeterException.
        checkResponses(rows, codes);
        // Bits 6 and 7 give a code from 0 to 3; for example, 0xC5 gives 3. The index below skips
        // 1: code 0 reads entry 0, and codes 1 to 3 read entries 2 to 4.
        int ihb = header[4] >> 6;
        // IHB codes 0, 1, 2, 3 give disease ids 1, 3, 4, 5
        int diseaseId = FeatureFlags.valuesOf(5)[ihb > 0 ? ihb + 1 : 0];
        // With the byte within 0 to 0xFF, the shift leaves 1 exactly when bit 7 is set.
        boolean average = (header[5] >> 7) == 1;
        // values[2], [4] and [5] are sys, dia and pulse. values[3], the MAP, is not passed on.
        return new BloodPressureRecord(rows, parseDate(header), values[2], values[4], values[5], average, diseaseId);
    }

    public static RowSeries parseMixedMeasurement(MeterType user, int[] header, int[] values, boolean extended) {
        return parseMeasurement(user, header, values, extended);
    }

    public static RowSeries parseUserMeasurement(MeterType user, int[] header, int[] values) {
        return parseMeasurement(user, header, values, false);
    }

    public static RowSeries parseGenericMeasurement(MeterType user, int[] header, int[] values) {
        return parseMeasurement(user, header, values, false);
    }

    public static RowSeries parseFlaggedMeasurement(int[] header, int[] values) {
        return parseMeasurement(MeterType.CurrentUser, header, values, false);
    }

    /** A 0x71 raw record: its layout is not known, so it is kept undecoded. */
    public static RowSeries parseRawRecord(List<int[]> responses, int[] record) {
        return new EmptySeries(responses);
    }

    /**
     * CHOSEN: a thermometer's object type (unboxed, ordinal + 1) is header byte 4 bits 6-7 with
     * byte 5 bit 7 above them.
     */
    public static int parseObjectType(int byte4, int byte5) {
        // Example: byte4 0x80 and byte5 0x80 give (1 << 2 | 2) + 1 = 7. Byte-sized inputs give
        // types 1 to 8.
        return ((byte5 >> 7) << 2 | byte4 >> 6) + 1;
    }

    /** The 0x71 request carries the index in two bytes. */
    public static void checkIndex(int position) {
        // 0 to 0xFFFF inclusive is accepted; any other value throws MeterException.
        if (position < 0 || position > 0xFFFF) {
            throw new MeterException("record index out of range: " + position);
        }
    }

    private static int[] command(int code, int d0, int d1, int d2, int d3) {
        // Seven values are built here, and withChecksum appends the eighth.
        return withChecksum(new int[]{0x51, code, d0, d1, d2, d3, 0xa3});
    }

    private static ArrayList<int[]> check(int[] reply, int code) {
        // Wraps one reply with its expected code, so that checkResponses does the validation.
        ArrayList<int[]> rows = new ArrayList<int[]>();
        rows.add(reply);
        List<Integer> codes = new ArrayList<Integer>();
        codes.add(code);
        checkResponses(rows, codes);
        return rows;
    }
}
