// Stands in for the blood-pressure meter the app links to (a model "3140" meter with a Bluetooth
// name such as "VELVERIA TD3140"), run beside the app on Robolectric's Bluetooth shadows. It is a
// bonded device of the shadow adapter and answers the meter protocol of app.protocol.MeterProtocol
// (requests 51 CMD D0..D3 A3 CK, replies 51 CMD x0..x3 A5 CK, the codes marked CHOSEN there
// included) over both transports the app uses: SPP on ShadowBluetoothSocket's pipes (the app
// connects to it, or it connects to the app's listening server socket) and BLE on
// ShadowBluetoothGatt (service 1523, characteristic 1524 with its notification descriptor 2902;
// each written command is answered by a notification). It keeps its own clock, settings (D0 bit 5
// is the pressure unit), serial number, model, info type and stored readings (newest first), set
// by the test, and computes every reply from the command it receives. The start command (0x54 with
// a mode) or its own start button (measure()) runs a live measurement: countdown 'w' frames,
// pressure and wave frames ('H' inflating, 'G' deflating with the beat flag, a 'K' per beat and an
// 'L' at the end; 16-byte or 8-byte frames), then the 'C' result, stored as reading 0, and 'T'; or
// the '.' error frame. Its pulse is regular, or irregular (irregularPulse: each beat's interval is
// 0.6 to 1.4 times the regular one, drawn from a Random of fixed seed anew for each measurement). It
// can be told to stay silent, or be out of range of a GATT connection.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import app.protocol.MeterProtocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BpMeter {
    public static final UUID SERVICE_UUID = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The status of a link the meter itself ends (the peer terminated the connection). */
    public static final int PEER_DISCONNECTED = 0x13;

    /** Live stream: 128 samples a second (the app's rate); inflation 20 mmHg/s, deflation 4 mmHg/s. */
    private static final int SAMPLE_RATE = 128;
    private static final double INFLATE_STEP = 20.0 / SAMPLE_RATE, DEFLATE_STEP = 4.0 / SAMPLE_RATE;

    /** A stored reading: user 1..4, IHB 0 normal, 1 fast or slow, 2 varied, 3 AF. */
    public static final class Reading {
        public final Date time;
        public final int user, systolic, diastolic, pulse, ihb;
        public final boolean average;

        public Reading(Date time, int user, int systolic, int diastolic, int pulse, int ihb, boolean average) {
            this.time = time;
            this.user = user;
            this.systolic = systolic;
            this.diastolic = diastolic;
            this.pulse = pulse;
            this.ihb = ihb;
            this.average = average;
        }

        public Reading(Date time, int systolic, int diastolic, int pulse) {
            this(time, 1, systolic, diastolic, pulse, 0, false);
        }

        int meanPressure() {
            return diastolic + (systolic - diastolic) / 3;
        }
    }

    public final BluetoothDevice device;
    /** Four hex digits, sent as D1, D0 of the model reply. */
    public volatile String model = "3140";
    /** Sixteen hex digits: the first eight in the 0x28 reply, the last eight in the 0x27 one. */
    public volatile String serial = "0000000000000000";
    /** D0..D3 of the settings reply; D0 bit 5 is the pressure unit. */
    public final int[] settings = new int[4];
    /** D0 of the info reply. */
    public volatile int type = 3;
    /** The user (1..4) that CurrentUser requests and live measurements mean. */
    public volatile int currentUser = 1;
    /** Newest first. */
    public final List<Reading> readings = Collections.synchronizedList(new ArrayList<Reading>());
    /** Commands are received but none is answered, and no stream frame is sent. */
    public volatile boolean silent;
    /** Wave frames of 16 bytes (eight 10-bit samples, mode 1) or of 8 bytes (one sample, mode 0). */
    public volatile boolean longFrames = true;
    /** The next live measurement's systolic, diastolic and pulse. */
    public volatile int[] nextResult = {120, 80, 70};
    /** When not 0, the next live measurement ends with this error code instead of a result. */
    public volatile int nextError;
    /** Live measurements beat irregularly: each interval 0.6..1.4 times the pulse's (fixed seed). */
    public volatile boolean irregularPulse;
    /** Seconds counted down in 'w' frames before each reading of a live measurement. */
    public volatile int countdown = 3;
    /** Wall-clock pause between two stream frames; the meter's own time runs faster. */
    public volatile int frameMillis = 2;
    /** Out of the phone's range: a GATT client's connection to it never comes up. */
    public volatile boolean outOfRange;
    /** Set by the power-off command; the meter answers nothing until its next link. */
    public volatile boolean poweredOff;

    private long clockBase = System.currentTimeMillis();
    private long clockSetAt = clockBase;
    private volatile Link link;
    private volatile Thread stream;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "meter radio");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Makes the meter a bonded device of the enabled shadow adapter, named name, and grants the
     * app the Bluetooth permissions.
     */
    public BpMeter(String address, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowAdapter.setBondedDevices(bonded);
        shadowDevice.setGattConnectionInterceptor(this::gattCreated);
    }

    public synchronized void setClock(Date date) {
        clockBase = date.getTime();
        clockSetAt = System.currentTimeMillis();
    }

    /** The meter's clock: the time last set, run on since. */
    public synchronized Date clock() {
        return new Date(clockBase + System.currentTimeMillis() - clockSetAt);
    }

    /** SPP, the app connecting: serves the socket the app connected to this meter. */
    public void serve(BluetoothSocket socket) {
        start(new SppLink(socket));
    }

    /** SPP, the meter connecting: reaches the app's listening server socket and serves the link. */
    public BluetoothSocket connectTo(BluetoothServerSocket server) {
        BluetoothSocket socket = shadowOf(server).deviceConnected(device);
        serve(socket);
        return socket;
    }

    /** The meter's start button: a live measurement the app did not ask for. */
    public void measure() {
        startStream(6);
    }

    /** Ends the meter's link, stream and threads. */
    public void close() {
        stopStream();
        Link current = link;
        link = null;
        if (current != null) {
            current.close();
        }
        radio.shutdownNow();
    }

    private void start(Link next) {
        stopStream();
        Link previous = link;
        link = next;
        poweredOff = false;
        if (previous != null) {
            previous.close();
        }
        next.open();
    }

    /**
     * A GATT client the app opened to this device: the meter's service is made discoverable, and
     * the app's callback is wrapped so that every callback reaches it later on the meter's radio
     * thread, as on a device, not inside the call that caused it. Called inside connectGatt, so the
     * app's callback is already set.
     */
    private void gattCreated(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        GattLink gattLink = new GattLink(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(gattLink.relay);
        start(gattLink);
    }

    /** A request from the app; a frame that is not a well-formed request is ignored. */
    private void received(Link from, int[] command) {
        if (command.length != 8 || command[0] != 0x51 || command[6] != 0xa3
                || command[7] != MeterProtocol.checksum(6, command)) {
            return;
        }
        if (silent || poweredOff || from != link) {
            return;
        }
        int[] reply = answer(from, command);
        if (reply != null) {
            from.send(reply);
        }
    }

    private int[] answer(Link from, int[] command) {
        int code = command[1];
        switch (code) {
            case 0x23:
                return reply(code, dateBytes(clock(), 0, 1, false));
            case 0x33:
                setClock(requestDate(command));
                return reply(code, command[2], command[3], command[4], command[5]);
            case 0x27:
                return reply(code, serialBytes(8));
            case 0x28:
                return reply(code, serialBytes(0));
            case MeterProtocol.READ_SETTINGS:
                synchronized (settings) {
                    return reply(code, settings[0], settings[1], settings[2], settings[3]);
                }
            case MeterProtocol.WRITE_SETTINGS:
                synchronized (settings) {
                    System.arraycopy(command, 2, settings, 0, 4);
                }
                return reply(code, command[2], command[3], command[4], command[5]);
            case MeterProtocol.MODEL:
                int number = Integer.parseInt(model, 16);
                return reply(code, number & 0xff, number >> 8 & 0xff, 0, 0);
            case MeterProtocol.RECORD_COUNT:
                int count = readingsOf(command[2]).size();
                return reply(code, count & 0xff, count >> 8 & 0xff, 0, 0);
            case MeterProtocol.INFO:
                return reply(code, type, 0, 0, 0);
            case MeterProtocol.RECORD_HEADER:
            case MeterProtocol.RECORD_VALUE:
                List<Reading> list = readingsOf(command[5]);
                int index = command[2] + (command[3] << 8);
                if (index >= list.size()) {
                    return null;
                }
                Reading reading = list.get(index);
                if (code == MeterProtocol.RECORD_HEADER) {
                    return reply(code, dateBytes(reading.time, reading.ihb, reading.user, reading.average));
                }
                return reply(code, reading.systolic, reading.meanPressure(), reading.diastolic, reading.pulse);
            case 0x52:
                readings.clear();
                return reply(code, command[2], command[3], command[4], command[5]);
            case MeterProtocol.POWER_OFF:
                poweredOff = true;
                stopStream();
                from.dropped();
                return null;
            case MeterProtocol.START_MEASUREMENT:
                // mode 0 is the 3140 handshake, which only greets the meter
                if (command[2] != 0) {
                    startStream(command[2]);
                }
                return null;
            case MeterProtocol.STOP_MEASUREMENT:
                stopStream();
                return null;
            default:
                return null;
        }
    }

    /** The readings of a MeterType ordinal: CurrentUser (0), User1..User4, or AllUser (5). */
    private List<Reading> readingsOf(int userOrdinal) {
        int user = userOrdinal == 0 ? currentUser : userOrdinal;
        List<Reading> list = new ArrayList<Reading>();
        synchronized (readings) {
            for (Reading reading : readings) {
                if (userOrdinal == 5 || reading.user == user) {
                    list.add(reading);
                }
            }
        }
        return list;
    }

    /** The serial's hex pairs at offset+6, +4, +2 and +0 as D0..D3. */
    private int[] serialBytes(int offset) {
        int[] bytes = new int[4];
        for (int i = 0; i < 4; i++) {
            int at = offset + 6 - 2 * i;
            bytes[i] = Integer.parseInt(serial.substring(at, at + 2), 16);
        }
        return bytes;
    }

    /**
     * D0 day and month bits 0-2, D1 month bit 3 and the year after 2000, D2 minute and IHB, D3
     * hour, user - 1 and the average flag.
     */
    private static int[] dateBytes(Date date, int ihb, int user, boolean average) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH) + 1;
        return new int[]{
                ((month & 7) << 5) + calendar.get(Calendar.DAY_OF_MONTH),
                ((calendar.get(Calendar.YEAR) - 2000) << 1) + (month >> 3),
                calendar.get(Calendar.MINUTE) + (ihb << 6),
                calendar.get(Calendar.HOUR_OF_DAY) + ((user - 1 & 3) << 5) + (average ? 0x80 : 0)};
    }

    private static Date requestDate(int[] command) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + (command[3] >> 1), (command[2] >> 5) + ((command[3] & 1) << 3) - 1,
                command[2] & 0x1f, command[5], command[4], 0);
        return calendar.getTime();
    }

    private static int[] reply(int code, int... data) {
        int[] frame = {0x51, code, data[0], data[1], data[2], data[3], 0xa5, 0};
        frame[7] = MeterProtocol.checksum(6, frame);
        return frame;
    }

    private synchronized void startStream(int mode) {
        stopStream();
        Link to = link;
        if (to == null) {
            return;
        }
        Thread thread = new Thread(() -> stream(to, mode), "meter measurement");
        thread.setDaemon(true);
        stream = thread;
        thread.start();
    }

    private synchronized void stopStream() {
        stream = null;
    }

    /**
     * One live measurement: mode 4 takes three readings and reports them as an average reading,
     * any other mode one. Each reading counts down, inflates to 30 above the systolic and
     * deflates to 15 below the diastolic with the pulse on the cuff.
     */
    private void stream(Link to, int mode) {
        int[] result = nextResult;
        int error = nextError;
        int rounds = mode == 4 ? 3 : 1;
        Wave wave = new Wave(to, result[0], result[1], result[2]);
        for (int round = 0; round < rounds; round++) {
            for (int second = countdown; second > 0; second--) {
                if (!emit(to, reply(0x77, 0, 0, second & 0xff, second >> 8))) {
                    return;
                }
            }
            if (!wave.inflate()) {
                return;
            }
            if (error != 0) {
                emit(to, reply(0x2e, error, 0, 0, 0));
                return;
            }
            if (!wave.deflate()) {
                return;
            }
        }
        if (stream != Thread.currentThread()) {
            return;
        }
        readings.add(0, new Reading(clock(), currentUser, result[0], result[1], result[2], 0, mode == 4));
        if (emit(to, reply(0x43, 0, result[0], result[1], result[2]))) {
            emit(to, reply(0x54, 0, 0, 0, 0));
        }
    }

    /** Sends a stream frame; false once the stream was stopped or the link changed. */
    private boolean emit(Link to, int[] frame) {
        if (stream != Thread.currentThread() || link != to) {
            return false;
        }
        if (!silent) {
            to.send(frame);
        }
        try {
            Thread.sleep(frameMillis);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * The cuff signal: a pulse of the given rate whose swing peaks at the mean pressure, sampled
     * SAMPLE_RATE times a second at about 2000 ± 700 units. 16-byte frames carry the two newest
     * samples and the two of each of the three frames before; the beat flag marks the frame six
     * samples after each pulse peak. An irregular pulse gives each beat its own length.
     */
    private final class Wave {
        final Link to;
        final int systolic, diastolic, meanPressure, samplesPerBeat;
        final List<Integer> samples = new ArrayList<Integer>();
        final Random rhythm = new Random(17);
        double pressure;
        int frames, beats, beatStart, beatLength;

        Wave(Link to, int systolic, int diastolic, int pulse) {
            this.to = to;
            this.systolic = systolic;
            this.diastolic = diastolic;
            this.meanPressure = diastolic + (systolic - diastolic) / 3;
            this.samplesPerBeat = Math.max(60 * SAMPLE_RATE / Math.max(pulse, 1), 8);
        }

        boolean inflate() {
            samples.clear();
            beatStart = 0;
            beatLength = samplesPerBeat;
            pressure = 0;
            int peak = Math.min(systolic + 30, 300);
            while (pressure < peak) {
                if (!frame(0x48, INFLATE_STEP)) {
                    return false;
                }
            }
            return true;
        }

        boolean deflate() {
            int end = Math.max(diastolic - 15, 20);
            while (pressure > end) {
                if (!frame(0x47, -DEFLATE_STEP)) {
                    return false;
                }
            }
            int mark = beats & 0xff;
            return emit(to, longFrames ? longFrame(0x4c, mark, 0, meanPressure & 0xff, meanPressure >> 8)
                    : reply(0x4c, 0, 0, meanPressure & 0xff, meanPressure >> 8));
        }

        /** One wave frame, then a 'K' frame if a beat was flagged in it. */
        boolean frame(int type, double step) {
            int per = longFrames ? 2 : 1;
            boolean beat = false;
            int level = 0;
            for (int i = 0; i < per; i++) {
                int n = samples.size();
                level = level(n);
                samples.add(level);
                beat |= type == 0x47 && n - beatStart == peakOffset() + 6;
                pressure += step;
            }
            int p = (int) Math.round(Math.max(pressure, 0));
            int[] frame;
            if (longFrames) {
                int sequence = frames & 0x7f;
                int d3 = type == 0x47 ? (p & 0xfe) | (beat ? 1 : 0) : p & 0xff;
                int[] values = new int[8];
                for (int i = 0; i < 8; i++) {
                    int at = samples.size() - 2 + (i & 1) - 2 * (i / 2);
                    values[i] = at >= 0 ? samples.get(at) >> 2 : 0;
                }
                frame = longFrame(type, (sequence << 1) | (p >> 8 & 1), d3, 0, 0);
                pack(frame, 4, values, 0);
                pack(frame, 9, values, 4);
                if (frame[6] == 0xa5 && frame[7] == MeterProtocol.checksum(6, frame)) {
                    // would read as an 8-byte frame: move one sample of the frame before by 4 units
                    values[2] ^= 1;
                    pack(frame, 4, values, 0);
                }
                frame[15] = MeterProtocol.checksum(14, frame);
            } else {
                frame = reply(type, p & 0xff, p >> 8 & 1, level & 0xff, level >> 8);
            }
            frames++;
            if (!emit(to, frame)) {
                return false;
            }
            if (!beat) {
                return true;
            }
            // the beat's cuff pressure and pulse amplitude, which the app keeps as point_dc and point_ad
            int amplitude = (int) (700 * envelope());
            int index = beats++ & 0x3f;
            return emit(to, longFrames
                    ? longFrame(0x4b, index * 4, p >> 4 & 0x0f, (p & 0x0f) << 4 | amplitude >> 8 & 0x0f, amplitude & 0xff)
                    : reply(0x4b, p & 0xff, p >> 8, amplitude & 0xff, amplitude >> 8));
        }

        int peakOffset() {
            return samplesPerBeat * 15 / 100;
        }

        /** The swing at the current cuff pressure: 1 at the mean pressure. */
        double envelope() {
            double width = (systolic - diastolic) * 0.6 + 5;
            double x = (pressure - meanPressure) / width;
            return Math.exp(-x * x);
        }

        /** The level of the next sample, n; a new beat starts when the current one's length is up. */
        int level(int n) {
            if (n - beatStart >= beatLength) {
                beatStart = n;
                beatLength = irregularPulse ? (int) (samplesPerBeat * (0.6 + 0.8 * rhythm.nextDouble())) : samplesPerBeat;
            }
            double phase = (double) (n - beatStart) / samplesPerBeat;
            double shape = phase < 0.15 ? Math.sin(Math.PI / 2 * phase / 0.15) : Math.exp(-(phase - 0.15) * 5);
            return Math.min(Math.max(2000 + (int) (700 * envelope() * shape), 0), 4095);
        }
    }

    /** A 16-byte frame 51 type d2 d3 d4 d5 0 .. 0 A5 CK. */
    private static int[] longFrame(int type, int d2, int d3, int d4, int d5) {
        int[] frame = new int[16];
        frame[0] = 0x51;
        frame[1] = type;
        frame[2] = d2;
        frame[3] = d3;
        frame[4] = d4;
        frame[5] = d5;
        frame[14] = 0xa5;
        frame[15] = MeterProtocol.checksum(14, frame);
        return frame;
    }

    /** Four 10-bit values, big-endian, into five bytes. */
    private static void pack(int[] frame, int at, int[] values, int from) {
        long bits = 0;
        for (int i = 0; i < 4; i++) {
            bits = bits << 10 | (values[from + i] & 0x3ff);
        }
        for (int i = 4; i >= 0; i--) {
            frame[at + i] = (int) (bits & 0xff);
            bits >>= 8;
        }
    }

    private abstract static class Link {
        abstract void open();

        abstract void send(int[] frame);

        /** The meter went off: the link ends from its side. */
        void dropped() {
        }

        abstract void close();
    }

    /**
     * An RFCOMM link: the app's writes are read from the socket's output sink by polling
     * available() (a blocking read would fail once the app's writing thread ends), and replies are
     * fed into its input.
     */
    private final class SppLink extends Link implements Runnable {
        final PipedInputStream fromApp;
        final PipedOutputStream toApp;
        /** The app's end of toApp: a pipe of 1024 bytes, whose writer waits a whole second once it is full. */
        final InputStream appEnd;
        final Thread reader = new Thread(this, "meter spp");
        volatile boolean closed;

        SppLink(BluetoothSocket socket) {
            ShadowBluetoothSocket shadowSocket = shadowOf(socket);
            fromApp = shadowSocket.getOutputStreamSink();
            toApp = shadowSocket.getInputStreamFeeder();
            try {
                appEnd = socket.getInputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        void open() {
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void run() {
            List<Integer> pending = new ArrayList<Integer>();
            while (!closed) {
                try {
                    int available = fromApp.available();
                    if (available > 0) {
                        byte[] bytes = new byte[available];
                        int n = fromApp.read(bytes, 0, available);
                        for (int i = 0; i < n; i++) {
                            pending.add(bytes[i] & 0xff);
                        }
                        while (pending.size() >= 8) {
                            if (pending.get(0) != 0x51) {
                                pending.remove(0);
                                continue;
                            }
                            int[] command = new int[8];
                            for (int i = 0; i < 8; i++) {
                                command[i] = pending.get(i);
                            }
                            if (command[6] == 0xa3 && command[7] == MeterProtocol.checksum(6, command)) {
                                pending.subList(0, 8).clear();
                                received(this, command);
                            } else {
                                pending.remove(0);
                            }
                        }
                    } else {
                        Thread.sleep(5);
                    }
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }

        @Override
        synchronized void send(int[] frame) {
            byte[] bytes = new byte[frame.length];
            for (int i = 0; i < frame.length; i++) {
                bytes[i] = (byte) frame[i];
            }
            try {
                // as a radio's buffer, the meter sends once the app has read enough to make room
                while (!closed && appEnd.available() > 1024 - bytes.length) {
                    Thread.sleep(1);
                }
                toApp.write(bytes);
                toApp.flush();
            } catch (IOException | InterruptedException e) {
                // the app's end of the link is gone
            }
        }

        /**
         * Only stops the meter's reader; the socket and its pipes stay open, so the app sees no
         * end of stream and no IOException, as it would on a device once the remote side's RFCOMM
         * link is gone. SppLink also keeps Link's empty dropped(), so the power-off command leaves
         * the app's socket up as well.
         */
        @Override
        void close() {
            closed = true;
        }
    }

    /**
     * A GATT link. The shadow calls its callback inside the app's own calls (connect,
     * discoverServices, writeDescriptor, writeCharacteristic, disconnect), which the app does not
     * expect: the link would reach state 3 inside connect() and connectGattLe would then set it back
     * to 2, and disconnect() would call the app back into disconnect() without end. The relay hands
     * each callback to the radio thread instead, and a callback that comes due after the app closed
     * the GATT client is dropped, as closing a client unregisters it on a device.
     */
    private final class GattLink extends Link {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCallback relay = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (outOfRange) {
                    return;
                }
                deliver(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                deliver(() -> app.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue();
                int[] command = new int[value == null ? 0 : value.length];
                for (int i = 0; i < command.length; i++) {
                    command[i] = value[i] & 0xff;
                }
                deliver(() -> app.onCharacteristicWrite(g, characteristic, status));
                received(GattLink.this, command);
            }
        };
        volatile boolean notifying;

        GattLink(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        void deliver(Runnable callback) {
            try {
                radio.execute(() -> {
                    if (!shadowOf(gatt).isClosed()) {
                        callback.run();
                    }
                });
            } catch (RuntimeException e) {
                // the meter was closed
            }
        }

        @Override
        void open() {
        }

        /** A notification on its own copy of characteristic 1524, so no write of the app can touch it. */
        @Override
        void send(int[] frame) {
            if (!notifying) {
                return;
            }
            byte[] bytes = new byte[frame.length];
            for (int i = 0; i < frame.length; i++) {
                bytes[i] = (byte) frame[i];
            }
            deliver(() -> {
                // A device passes the callback the characteristic object the app got from service
                // discovery, but this passes a new one each time, which belongs to no service;
                // only its UUID, properties and value match, so code that compares the object
                // itself or reads its service sees something else.
                BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                notification.setValue(bytes);
                app.onCharacteristicChanged(gatt, notification, bytes);
            });
        }

        @Override
        void dropped() {
            deliver(() -> app.onConnectionStateChange(gatt, PEER_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTED));
        }

        /**
         * Empty: when the meter is closed, or a newer link replaces this one, the app's GATT
         * client gets no disconnection callback, unlike a device, which reports STATE_DISCONNECTED
         * when the peer ends the link; only dropped() sends one.
         */
        @Override
        void close() {
        }
    }
}
