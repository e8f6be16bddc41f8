/*
 * Checks MeterProtocol's byte rules against literal arrays. Commands come from
 * startMeasurementCommand and recordHeaderCommand, replies are accepted or refused by
 * checkResponses, and a stored record is decoded by parseMeasurement. Replies are built by the
 * reply helper with a valid checksum, so each case varies only the field it is about.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.exception.MeterException;
import app.model.MeterType;
import app.series.BloodPressureRecord;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** The meter protocol's rules: framing and checksum, the reply checks, the date and record layout. */
public class MeterProtocolTest {

    @Test
    public void framesEndWithA3AndTheChecksumOfTheirBytes() {
        // The 3140 handshake the monitor service sends as a literal: 51 54 00 00 00 00 A3 48
        assertEquals(0x48, MeterProtocol.checksum(6, new int[]{0x51, 0x54, 0, 0, 0, 0, 0xa3}));
        // In the record command below, 300 = 0x12c goes out as 0x2c then 0x01, and User1 appears
        // as 0x01 in byte 5. Its 0x47 is the low byte of 0x147, the sum of bytes 0 to 6.
        assertArrayEquals(new int[]{0x51, 0x54, 0, 0, 0, 0, 0xa3, 0x48}, MeterProtocol.startMeasurementCommand(0));
        // record 300 of user 1: the index goes low byte first
        assertArrayEquals(new int[]{0x51, 0x25, 0x2c, 0x01, 0x00, 0x01, 0xa3, 0x47},
                MeterProtocol.recordHeaderCommand(300, MeterType.User1));
    }

    @Test
    public void aReplyWithAWrongChecksumTrailerOrCodeIsRefused() {
        int[] good = {0x51, 0x23, 0x6f, 0x31, 0x07, 0x09, 0xa5, 0};
        good[7] = MeterProtocol.checksum(6, good);
        MeterProtocol.checkResponses(Arrays.asList(good), Arrays.asList(0x23));

        int[] badChecksum = good.clone();
        // Flipping the low bit of the checksum leaves every other byte valid.
        badChecksum[7] ^= 1;
        int[] badTrailer = good.clone();
        // The command trailer 0xa3 is used with a recomputed checksum, so only the trailer is
        // wrong.
        badTrailer[6] = 0xa3;
        badTrailer[7] = MeterProtocol.checksum(6, badTrailer);
        for (int[] reply : new int[][]{badChecksum, badTrailer}) {
            try {
                MeterProtocol.checkResponses(Arrays.asList(reply), Arrays.asList(0x23));
                fail("accepted " + MeterProtocol.toHexString(reply));
            } catch (MeterException expected) {
            }
        }
        try {
            // The reply carries code 0x23 while 0x33 is expected, so the code check alone refuses
            // it.
            MeterProtocol.checkResponses(Arrays.asList(good), Arrays.asList(0x33));
            fail("accepted a reply to another command");
        } catch (MeterException expected) {
        }
    }

    @Test
    public void aStoredRecordDecodesWithItsDateAverageFlagAndIhbCategory() {
        // 15 Nov 2024 09:07, IHB 1 (fast or slow pulse), an average reading; 128/85 mmHg, pulse 72
        int[] header = reply(0x25, ((11 & 7) << 5) + 15, (24 << 1) + (11 >> 3), (1 << 6) + 7, 0x80 + 9);
        int[] values = reply(0x26, 128, 99, 85, 72);
        BloodPressureRecord record = (BloodPressureRecord) MeterProtocol.parseMeasurement(MeterType.User1, header, values, false);

        Calendar expected = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the Date comparison can be exact.
        expected.clear();
        expected.set(2024, Calendar.NOVEMBER, 15, 9, 7, 0);
        assertEquals(expected.getTime(), record.getMeasureDate());
        assertEquals(128, record.getSystolic());
        assertEquals(85, record.getDiastolic());
        assertEquals(72, record.getPulse());
        assertTrue(record.average);
        // IHB codes 0..3 are categories 1, 3, 4, 5
        assertEquals(3, record.category);
        // format() lists the four header data bytes, then the four value data bytes, in decimal.
        assertEquals("111,49,71,137,128,99,85,72", record.format());
    }

    private static int[] reply(int code, int d0, int d1, int d2, int d3) {
        // Byte 6 of a reply is 0xa5, unlike the 0xa3 of commands. Byte 7 starts at 0 and is
        // overwritten with the checksum of bytes 0 to 6.
        int[] frame = {0x51, code, d0, d1, d2, d3, 0xa5, 0};
        frame[7] = MeterProtocol.checksum(6, frame);
        return frame;
    }
}
