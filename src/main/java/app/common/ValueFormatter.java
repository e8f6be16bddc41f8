/*
 * Static helpers that fetch the default adapter afresh on each call and so throw
 * BluetoothInitException on a device without one. createMeterCommand talks to the meter twice: a
 * probe command reads the model, then a second command is built for that model. readValues peeks
 * at the classic link for a waiting frame without blocking, checkResponse tells the stream's wave
 * frames from its control frames, and the measurement commands and DecimalFormat helper round it
 * out.
 */
package app.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.config.MeterLink;
import app.exception.BluetoothInitException;
import app.meter2.MeterCommand;
import app.meter2.TypedMeterCommand;
import app.protocol.MeterProtocol;
import app.series.LabeledSeries;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The Bluetooth helper: the adapter and its devices, the meter-command factory, the measurement
 * start and stop commands and the live stream's frame check.
 */
public final class ValueFormatter {

    /** The device's adapter; BluetoothInitException if it has none. */
    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new BluetoothInitException();
        }
        return adapter;
    }

    public static BluetoothDevice getRemoteDevice(String address) {
        return getBluetoothAdapter().getRemoteDevice(address);
    }

    /** The bonded devices, in a list the caller may change. */
    public static ArrayList<BluetoothDevice> getBondedDevices() {
        return new ArrayList<BluetoothDevice>(getBluetoothAdapter().getBondedDevices());
    }

    public static void enableBluetooth() {
        getBluetoothAdapter().enable();
    }

    public static void disableBluetooth() {
        getBluetoothAdapter().disable();
    }

    /**
     * Reads the model of the connected meter and returns the command set for it, or null when no
     * model comes back. Every model is a blood-pressure meter with the link's default timing (50 ms,
     * 5000 ms, 3 retries) and variant 8; model "3128" keeps four users (checkUser ordinal 3), the
     * others one.
     */
    public static MeterCommand createMeterCommand(MeterLink link) {
        // The probe uses the same timing, retries and variant as the final command, only with 1 as
        // the user count, so the model read runs under the same link settings.
        LabeledSeries model = new TypedMeterCommand(link, 1, 50, 5000, 3, 8).readModel();
        if (model == null) {
            return null;
        }
        // A label of "3128" gives 4 and any other label gives 1; a null label would throw
        // NullPointerException at equals.
        return new TypedMeterCommand(link, model.label.equals("3128") ? 4 : 1, 50, 5000, 3, 8);
    }

    /**
     * Whether the meter is already sending values, asked without waiting on the link: the next
     * frame when the classic link holds bytes that no read has taken, else null at once.
     */
    public static int[] readValues(MeterLink link) {
        MeterLink.ConnectedThread reader = link.connectedThread;
        ArrayList waiting = reader == null ? null : reader.buffer;
        // With a buffer of 5 entries and bufferIndex 3, 5 - 3 - 1 = 1 > 0, so read() runs; with
        // bufferIndex 4 the result is 0 and null comes back at once.
        return waiting != null && waiting.size() - reader.bufferIndex - 1 > 0 ? link.read() : null;
    }

    /** Starts a live measurement in the given mode; the meter answers with its stream. */
    public static void setMeasureMode(MeterLink link, int mode) {
        link.sendCommand(MeterProtocol.startMeasurementCommand(mode));
    }

    /** Stops the live measurement. */
    public static void startMeasuring(MeterLink link) {
        link.sendCommand(MeterProtocol.stopMeasurementCommand());
    }

    /**
     * True for the stream's wave frames: 'G' and 'H' (pressure and samples), 'K' and 'L'. The
     * control frames 'w', 'C', 'T' and '.', and a missing frame, give false.
     */
    public static boolean checkResponse(int[] frame) {
        // The length check guards the index read, so a one-element frame gives false instead of
        // throwing.
        return frame != null && frame.length > 1
                && (frame[1] == 0x47 || frame[1] == 0x48 || frame[1] == 0x4B || frame[1] == 0x4C);
    }

    public static String format(String pattern, double value) {
        // A new DecimalFormat per call avoids sharing one instance between threads; it uses the
        // default locale's symbols, so the decimal separator can be a comma.
        return new DecimalFormat(pattern).format(value);
    }
}
