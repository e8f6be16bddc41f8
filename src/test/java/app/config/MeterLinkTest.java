/*
 * Drives MeterLink and TypedMeterCommand against a BpMeter over three transports: an outgoing SPP
 * connection, an incoming connection to the link's listening socket, and BLE. Each test waits for
 * the link's connection state by polling, then sends commands and compares the answers with the
 * readings and settings set up on the meter. Further checks cover a silent meter exhausting the
 * retries, a dropped SPP reader ending and reporting state 0, a rejected BLE write returning at
 * once, and a GATT status 133 followed by a reconnect.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import app.exception.ExceedRetryTimesException;
import app.meter2.MeterCommand;
import app.meter2.TypedMeterCommand;
import app.model.MeterType;
import app.series.BloodPressureRecord;

import host.BpMeter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The meter link and its command set against the stand-in meter, over SPP (the app connecting,
 * and the meter connecting to the app's listening socket) and over BLE.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterLinkTest {
    /**
     * Built again before every test, so readings, serial and settings never leak from one test
     * into the next.
     */
    private BpMeter meter;
    /**
     * Built with a null argument and observed only through getConnectionState and its public
     * fields.
     */
    private MeterLink link;

    @Before
    public void setUp() {
        meter = new BpMeter("00:11:22:33:44:55", "VELVERIA TD3140");
        meter.serial = "3140a1b2c3d4e5f6";
        // Index 0 of the readings list is the record that readMeasurement(0, ...) returns, so this
        // reading (128/85/72) counts as the newest.
        meter.readings.add(new BpMeter.Reading(date(2024, 11, 15, 9, 7), 1, 128, 85, 72, 1, true));
        meter.readings.add(new BpMeter.Reading(date(2024, 11, 14, 21, 30), 118, 76, 66));
        link = new MeterLink(null);
    }

    @After
    public void tearDown() {
        // Both transports are shut down because each test uses only one of them, and the link is
        // closed before the meter.
        link.disconnect();
        link.leDisconnect();
        meter.close();
    }

    @Test
    public void overSppTheMeterAnswersClockSerialCountAndRecordsAndClearsItsMemory() {
        link.connect(meter.device);
        // State 3 is the state an outgoing link reaches once it is connected, whether over SPP
        // here or over BLE.
        awaitState(3);
        // The meter answers on the socket owned by the link's reader thread, so it can only start
        // after the connection exists.
        meter.serve(link.connectedThread.socket);
        MeterCommand command = new TypedMeterCommand(link, 1, 50, 2000, 1, 8);

        assertEquals("3140", command.readModel().label);
        command.setClock(date(2025, 3, 9, 18, 45));
        // A round trip with the clock set above, exact to the minute because date() clears the
        // seconds and milliseconds.
        assertEquals(date(2025, 3, 9, 18, 45), command.readClock().value);
        assertEquals("3140a1b2c3d4e5f6", command.readSerialNumber().value);
        // Both readings set up on the meter are counted, so start is 2.
        assertEquals(2, command.readRecordCount(MeterType.User1).start);
        BloodPressureRecord newest = (BloodPressureRecord) command.readMeasurement(0, MeterType.User1);
        assertEquals(128, newest.systolic);
        assertEquals(85, newest.diastolic);
        assertEquals(72, newest.pulse);
        // 0x52 clears the memory
        assertTrue(command.acknowledge());
        // After the clear, the count for the current user is 0.
        assertEquals(0, command.readRecordCount(MeterType.CurrentUser).start);

        assertSilenceExhaustsTheRetries();
    }

    @Test
    public void aMeterThatConnectsToTheListeningLinkIsAcceptedAndAnswers() {
        link.listen();
        // The link's listening socket accepts the meter, which moves the link to state 4 and
        // records the peer's address.
        meter.connectTo(link.acceptThread.serverSocket);
        awaitState(4);
        assertEquals("00:11:22:33:44:55", link.deviceAddress);
        MeterCommand command = new TypedMeterCommand(link, 1, 50, 2000, 1, 8);
        assertEquals("3140", command.readModel().label);
        assertEquals(2, command.readRecordCount(MeterType.CurrentUser).start);
    }

    @Test
    public void overBleTheMeterAnswersByNotificationAndDropsTheLinkWhenTurnedOff() {
        link.connectLe(RuntimeEnvironment.getApplication(), meter.device);
        awaitState(3);
        // Called once state 3 is reached and before the first command is sent.
        link.leConnected();
        MeterCommand command = new TypedMeterCommand(link, 1, 50, 2000, 1, 8);

        assertEquals("3140", command.readModel().label);
        command.setClock(date(2025, 1, 2, 7, 5));
        assertEquals(date(2025, 1, 2, 7, 5), command.readClock().value);
        assertEquals("3140a1b2c3d4e5f6", command.readSerialNumber().value);
        assertEquals(2, command.readRecordCount(MeterType.CurrentUser).start);
        // Index 1 is the second reading in the meter's list, the older one, which was built
        // without the extra arguments.
        BloodPressureRecord older = (BloodPressureRecord) command.readMeasurement(1, MeterType.CurrentUser);
        assertEquals(date(2024, 11, 14, 21, 30), older.date);
        assertEquals(118, older.systolic);
        // the unit setting is bit 5 of the settings' first byte
        command.setAverageMode(true);
        // 0x20 is 1 << 5, so setting average mode leaves every other bit of that byte clear.
        assertEquals(0x20, meter.settings[0]);

        assertSilenceExhaustsTheRetries();

        // The meter must answer again so that resetDevice reaches it, and the reset drops the BLE
        // link, which shows as state 0.
        meter.silent = false;
        command.resetDevice();
        awaitState(0);
    }

    @Test
    public void aDroppedSppLinkEndsItsReaderAndIsReported() throws Exception {
        link.connect(meter.device);
        awaitState(3);
        MeterLink.ConnectedThread reader = link.connectedThread;
        // the link drops: its input fails
        reader.inputStream = new InputStream() {
            @Override
            public int available() throws IOException {
                throw new IOException("link dropped");
            }

            @Override
            public int read() throws IOException {
                throw new IOException("link dropped");
            }
        };
        // Waits up to 5 s for the reader to end by itself, and then expects the link to report
        // state 0.
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertEquals(0, link.getConnectionState());
    }

    @Test
    public void overBleAnAverageOfUser2ARejectedWriteAndAStatus133RetryAreCarriedThrough() throws Exception {
        // Inserted at index 0, so it becomes record 0 ahead of the two readings from setUp.
        meter.readings.add(0, new BpMeter.Reading(date(2024, 11, 16, 8, 0), 2, 131, 88, 70, 0, true));
        meter.currentUser = 2;
        link.connectLe(RuntimeEnvironment.getApplication(), meter.device);
        awaitState(3);
        link.leConnected();
        // the user number of a record header leaves out the average flag
        BloodPressureRecord average = (BloodPressureRecord) new TypedMeterCommand(link, 1, 50, 2000, 1, 3)
                .readMeasurement(0, MeterType.CurrentUser);
        assertEquals(131, average.systolic);
        assertTrue(average.average);

        // a write the GATT client rejects ends at once, and the next command goes through
        shadowOf(link.bluetoothGatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // The send runs on its own thread, and the 3 s join proves that a rejected write returns
        // instead of waiting for an answer.
        Thread write = new Thread(() -> link.sendCommand(app.protocol.MeterProtocol.modelCommand()));
        write.start();
        write.join(3000);
        assertFalse(write.isAlive());
        shadowOf(link.bluetoothGatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertEquals("3140", new TypedMeterCommand(link, 1, 50, 2000, 1, 8).readModel().label);

        // status 133 is retried on a fresh GATT client, and the retry no longer counts once it connects
        BluetoothGatt first = link.bluetoothGatt;
        Object discovered = link.dataCharacteristic;
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        long start = System.currentTimeMillis();
        // Compares references: the loop ends only when a new data characteristic has been
        // discovered on the reconnected GATT client, or fails after 10 s.
        while (link.dataCharacteristic == discovered) {
            assertTrue("no reconnection", System.currentTimeMillis() - start < 10000L);
            Thread.yield();
        }
        assertEquals(0, link.gattRetryCount);
    }

    /**
     * Silence makes readClock give up with ExceedRetryTimesException, which is the only way
     * through. The command differs from the others only in its fourth argument, 300 instead of
     * 2000.
     */
    private void assertSilenceExhaustsTheRetries() {
        meter.silent = true;
        MeterCommand command = new TypedMeterCommand(link, 1, 50, 300, 1, 8);
        try {
            command.readClock();
            fail("a silent meter answered");
        } catch (ExceedRetryTimesException expected) {
        }
        // a frame read of the live stream gives up after the timeout
        assertNull(link.read());
    }

    /**
     * Busy-waits, yielding the thread, for up to 10 s, and the failure message names the state the
     * link actually stayed in.
     */
    private void awaitState(int state) {
        long start = System.currentTimeMillis();
        while (link.getConnectionState() != state) {
            if (System.currentTimeMillis() - start > 10000L) {
                fail("the link stayed in state " + link.getConnectionState() + ", not " + state);
            }
            Thread.yield();
        }
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so two calls with the same arguments give
        // equal Dates. Calendar months start at 0, so month 3 becomes index 2, March.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar.getTime();
    }
}
