/*
 * Keeps one Bluetooth link to a meter, either a classic RFCOMM socket or a BLE GATT connection,
 * and exchanges command frames over it through sendCommand and read. Classic links come from
 * ConnectThread (outgoing), AcceptThread (server socket) or ListenV3Thread (bonded sockets tried
 * in turn), and each one ends in connected(), which starts a ConnectedThread that polls the socket
 * into a byte buffer. On the BLE side, LeAcceptThread keeps scanning until the scan listener sees
 * a paired address and sets state 6; connectLe then opens GATT, finds the data characteristic and
 * writes its notification descriptor, and leConnected starts a LeConnectedThread. Notifications
 * pass from onCharacteristicChanged into that thread's incoming list, its loop copies them into
 * buffer, and read() parses frames from there. Every state change goes through setState, which
 * reports it to the handler, and the descriptor, read and write queues let only one GATT operation
 * of each kind be in flight.
 */
package app.config;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velveria.tdlink.bp.MeasurementService;
import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.MonitorMeterConnectionService.MeterListener;
import com.velveria.tdlink.bp.TDLinkActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import app.ble.BleScanner;
import app.exception.CommandLengthException;
import app.exception.CommunicationTimeoutException;
import app.protocol.MeterProtocol;
import app.scan.DeviceScanListener;
import app.common.ValueFormatter;

/**
 * Extends BluetoothConnection, whose inherited fields receivedBytes, byteDelay, commandDelay,
 * receiveTimeout and retryCount are set in the constructor and used by both transports. States
 * used here: 0 idle, 1 listening, 2 connecting, 3 and 4 connected (4 when a classic socket came in
 * through AcceptThread), 5 after a NullPointerException in a socket call, and 6 when the scan
 * listener has picked a paired device.
 */
public final class MeterLink extends BluetoothConnection {
    /**
     * Static, so it holds the last link that adopted a device, either in connected() or when the
     * scan listener moves to state 6; it is not cleared on disconnect.
     */
    public static MeterLink activeConnection;
    /**
     * Every RFCOMM socket here uses this UUID, both client sockets and the listening server
     * socket.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The METER pair is used for every device name except the two KNV names; onServicesDiscovered
     * and connectLe check those names ignoring case, leDisconnect and ListenV3Thread look for them
     * as substrings of the lowercased name.
     */
    public static final UUID METER_SERVICE_UUID = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    public static final UUID METER_CHARACTERISTIC_UUID = UUID.fromString("00001524-1212-efde-1523-785feabcd123");
    public static final UUID KNV_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID KNV_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Both are assigned in the static block below; onCharacteristicChanged compares incoming UUIDs
     * against them.
     */
    public static final UUID TEMPERATURE_MEASUREMENT_UUID;
    public static final UUID BATTERY_LEVEL_UUID;
    /**
     * Non-null while an LE link is open or being opened; read() takes the LE path exactly when
     * this is non-null, and LeAcceptThread scans only while it is null.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Set in onServicesDiscovered; notifyDescriptor is always the first descriptor of this
     * characteristic.
     */
    public BluetoothGattCharacteristic dataCharacteristic;
    public BluetoothGattDescriptor notifyDescriptor;
    public ArrayList characteristicList;
    /**
     * Each queue holds pending GATT operations with the one in flight at its head; a caller starts
     * an operation only when its entry is the sole one, and the matching callback removes the head
     * and starts the next. All three are created together the first time services are discovered.
     */
    public LinkedList descriptorWriteQueue;
    public LinkedList characteristicReadQueue;
    public LinkedList characteristicWriteQueue;
    /**
     * Bitmask from getProperties(); sendCommand writes only when PROPERTY_WRITE is set and
     * otherwise returns without sending anything.
     */
    public int characteristicProperties;
    /**
     * Looked up by a key built from the prefix and each index below pairedMeterCount; the scan
     * listener calls equals on every looked-up value, so each such index must have an entry.
     */
    public Map<String, String> pairedMeters;
    public int pairedMeterCount;
    public Context context;
    /**
     * Registered once by connectLe and unregistered when GATT reports a disconnect, so a later
     * connectLe registers a fresh one.
     */
    public BondStateReceiver bondReceiver;
    /**
     * Always cast to MeterListener where it is used, so any other implementation fails with a
     * ClassCastException.
     */
    public Listener listener;
    /**
     * At most one thread of each kind is referenced at a time; every method that replaces one
     * cancels or closes the old one under the link lock before starting the next.
     */
    public AcceptThread acceptThread;
    public ListenV3Thread listenV3Thread;
    public LeAcceptThread leAcceptThread;
    public ConnectThread connectThread;
    public ConnectedThread connectedThread;
    public LeConnectedThread leConnectedThread;
    /**
     * Stored upper-cased by connected() and by the scan listener.
     */
    public String deviceAddress;
    public String deviceName;
    /**
     * True while ListenV3Thread is inside one connect attempt; it guards against starting a second
     * attempt and is cleared when an attempt fails or the thread is cancelled.
     */
    public boolean v3Connecting;
    public boolean leScanning;
    /**
     * Gates whether listen() starts a ListenV3Thread and whether the teardown paths cancel one.
     */
    public boolean v3ListenEnabled;
    public boolean v3Connected;
    /**
     * Set by MeasureFragment for a live measurement; nothing reads them.
     */
    public int waitSeconds;
    public int retrySeconds;
    /**
     * Two-byte notifications whose first byte matches this or ENABLE_NOTIFICATION_VALUE are
     * treated as descriptor echoes and kept out of the LE reader.
     */
    public final byte[] descriptorEchoValue = {3, 0};
    /**
     * LeAcceptThread waits this many milliseconds before each scan round and then resets it to 0;
     * leDisconnect sets 1000 so scanning resumes only after about a second.
     */
    public long scanDelay = 0L;
    /**
     * Counts retries after GATT status 133; three are allowed per connection, and the count is
     * cleared once GATT connects or the retries are given up.
     */
    public int gattRetryCount;
    /**
     * Can be null; the accept and scan threads check for null before asking whether Bluetooth is
     * enabled.
     */
    public final BluetoothAdapter adapter;
    /**
     * Receives what=1 with the new state in arg1 on every setState, and what=5 with a "TOAST"
     * string for lost or failed connections.
     */
    public final Handler handler;
    public int state;
    public final BleScanner scanner;

    static {
        UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
        TEMPERATURE_MEASUREMENT_UUID = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Sets the timing defaults used by both transports: 50 ms between bytes, 100 ms around
     * commands, 5000 ms to receive a frame and 3 retries; the scanner is built here with the
     * listener below, so scan results reach this link from the start.
     */
    public MeterLink(MonitorMeterConnectionService.ControlHandler handler) {
        // Turns a scan hit into a connection target: only named devices whose address is in
        // pairedMeters count, and only while an LE accept thread exists. It then drops every
        // classic thread, stops the scan, and if the link is listening or connecting records the
        // device and moves to state 6.
        DeviceScanListener scanListener = new DeviceScanListener() {
            @Override
            public final void onDeviceLost(BluetoothDevice device) {
            }

            @Override
            public final void onDeviceFound(BluetoothDevice device) {
                // Devices with a null or empty name are skipped before any address lookup.
                if (device != null && !TextUtils.isEmpty(device.getName())) {
                    MeterLink link = MeterLink.this;
                    String address = device.getAddress();
                    boolean paired = false;
                    // Exact, case-sensitive comparison with getAddress(); with pairedMeterCount 2
                    // only the keys for indexes 0 and 1 are checked, and the first match ends the
                    // loop.
                    for (int index = 0; index < link.pairedMeterCount; index++) {
                        String key = android.support.v4.app.i_2.appendNumber(index, new StringBuilder("BLE_PAIRED_METER_ADDR_"));
                        if (link.pairedMeters.get(key).equals(address)) {
                            paired = true;
                            break;
                        }
                    }
                    if (!paired) {
                        return;
                    }
                    // Without an LE accept thread (leListen not called, or already connected) a
                    // paired device is ignored.
                    if (link.leAcceptThread != null) {
                        // Same teardown as connect(), done under the link lock so it cannot
                        // interleave with connected() or disconnect().
                        synchronized (link) {
                            Log.d("AndroidBluetoothConnection", "tmpDisconnect");
                            ConnectThread connect = link.connectThread;
                            if (connect != null) {
                                connect.cancel();
                                link.connectThread = null;
                            }
                            ConnectedThread connected = link.connectedThread;
                            if (connected != null) {
                                connected.close();
                                link.connectedThread = null;
                            }
                            AcceptThread accept = link.acceptThread;
                            if (accept != null) {
                                accept.cancel();
                                link.acceptThread = null;
                            }
                            if (link.v3ListenEnabled) {
                                ListenV3Thread listenV3 = link.listenV3Thread;
                                if (listenV3 != null) {
                                    listenV3.cancel(true);
                                    link.listenV3Thread = null;
                                }
                            }
                        }
                        // Stops the scan before the state change, so LeAcceptThread can restart it
                        // only on a later pass.
                        link.leAcceptThread.setScanning(false);
                        Log.e("XXX", String.valueOf(link.state));
                        // Only states 1 and 2 move to 6; in state 6 AcceptThread ends its loop at
                        // its next check, and the caller is expected to open GATT to
                        // deviceAddress.
                        synchronized (link) {
                            int current = link.state;
                            if (current == 1 || current == 2) {
                                link.deviceAddress = device.getAddress().toUpperCase();
                                link.deviceName = device.getName();
                                activeConnection = link;
                                link.setState(6);
                            }
                        }
                    }
                }
            }
        };
        // The GATT retry counter starts at zero; it counts only status-133 retries.
        gattRetryCount = 0;
        byteDelay = 50;
        commandDelay = 100;
        receiveTimeout = 5000;
        retryCount = 3;
        adapter = ValueFormatter.getBluetoothAdapter();
        this.handler = handler;
        state = 0;
        scanner = new BleScanner(adapter, scanListener);
        scanner.init();
    }

    public static void connectionLost(MeterLink link) {
        link.disconnect();
        Handler handler = link.handler;
        if (handler != null) {
            // Disconnect runs first, so the state is already 0 when the toast message is queued.
            Message message = handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "Listen connection was lost");
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Sets state 1 rather than 0 and stops no thread, so a listening thread that called this keeps
     * running and can try again.
     */
    public static void connectionFailed(MeterLink link) {
        link.setState(1);
        Handler handler = link.handler;
        if (handler != null) {
            Message message = handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("TOAST", "Unable to connect device");
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    @Override
    public final void sendCommand(int[] command) {
        LeConnectedThread leThread;
        ConnectedThread sppThread;
        synchronized (this) {
            if (!isConnected()) {
                return;
            }
            // The thread references are taken under the lock, but the sleeps and writes below run
            // outside it so other synchronized calls are not blocked during a send.
            leThread = this.leConnectedThread;
            sppThread = null;
            if (leThread != null) {
                if (bluetoothGatt == null) {
                    throw new CommunicationTimeoutException();
                }
            } else {
                sppThread = connectedThread;
                leThread = null;
            }
        }
        BluetoothGatt gatt = bluetoothGatt;
        int index = 0;
        if (gatt != null) {
            try {
                Log.i("AndroidBluetoothConnection", "clean buffer in InputStream before write data.");
                // Clearing the LE read buffer and its index means the next read() sees only bytes
                // that arrive after this command.
                ArrayList buffer = leThread.buffer;
                if (buffer == null) {
                    leThread.buffer = new ArrayList<>();
                } else {
                    buffer.clear();
                }
                leThread.bufferIndex = -1;
                Log.i("AndroidBluetoothConnection", "Start write data to connected OutStream.");
                int length = command.length;
                byte[] bytes = new byte[length];
                for (; index < command.length; index++) {
                    // The cast keeps the low 8 bits, so 165 (0xA5) is stored as -91 and is sent as
                    // the same byte.
                    bytes[index] = (byte) command[index];
                }
                // Only characteristics with the WRITE property are written
                if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    LeConnectedThread current = this.leConnectedThread;
                    try {
                        // pendingWrite holds the bytes in flight; onCharacteristicWrite empties it
                        // when the write queue drains, which is what ends the wait loop below, and
                        // an empty command empties it at once.
                        if (length == 0) {
                            current.pendingWrite.reset();
                        } else {
                            current.pendingWrite.write(bytes);
                        }
                    } catch (IOException e) {
                    }
                    dataCharacteristic.setValue(bytes);
                    BluetoothGattCharacteristic characteristic = dataCharacteristic;
                    // The write starts here only when the queue was empty; otherwise
                    // onCharacteristicWrite starts it after the writes ahead of it complete.
                    characteristicWriteQueue.add(characteristic);
                    if (characteristicWriteQueue.size() == 1) {
                        // A rejected write gets no callback: it leaves the queue and pendingWrite
                        // at once, so the wait below ends and later writes are not held behind it.
                        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                            characteristicWriteQueue.remove();
                            current.pendingWrite.reset();
                        }
                    }
                    // Wait until onCharacteristicWrite has emptied the pending data
                    ByteArrayOutputStream pending;
                    // Polls every byteDelay ms (50 by default) with no time limit of its own; it
                    // ends when pendingWrite is empty or null, or throws when the GATT handle has
                    // been closed meanwhile.
                    do {
                        System.currentTimeMillis();
                        Thread.sleep(byteDelay);
                        if (bluetoothGatt == null) {
                            throw new CommunicationTimeoutException();
                        }
                        pending = leThread.pendingWrite;
                    } while (pending != null && pending.size() != 0);
                }
                Log.i("AndroidBluetoothConnection", "Send txCmd: " + MeterProtocol.toHexString(command));
                // One more byteDelay pause after the write completes before returning to the
                // caller.
                Thread.sleep(byteDelay);
            } catch (InterruptedException e) {
                Log.e("AndroidBluetoothConnection", "Exception during thread sleep", e);
            } catch (Exception e) {
                if (leThread.pendingWrite == null) {
                    BluetoothGatt closedGatt = bluetoothGatt;
                }
            }
        } else {
            // Classic path timing with defaults: 500 ms, clear buffers, 100 ms, then 50 ms after
            // each byte, flush and 100 ms; an 8-byte command therefore takes at least 500 + 100 +
            // 8 × 50 + 100 = 1100 ms.
            String message = "Exception during thread sleep";
            Exception error;
            try {
                Log.i("AndroidBluetoothConnection", "clean buffer in InputStream before write data.");
                Thread.sleep(500L);
                // Clears receivedBytes and the reader's buffer so read() starts from bytes
                // received after this command.
                sppThread.resetBuffers();
                Thread.sleep(commandDelay);
                Log.i("AndroidBluetoothConnection", "Start write data to connected OutStream.");
                for (; index < command.length; index++) {
                    // OutputStream.write(int) sends the low 8 bits of each value, one byte per
                    // call.
                    sppThread.outputStream.write(command[index]);
                    Thread.sleep(byteDelay);
                }
                sppThread.outputStream.flush();
                Log.i("AndroidBluetoothConnection", "Send txCmd: " + MeterProtocol.toHexString(command));
                Thread.sleep(commandDelay);
                return;
            } catch (IOException e) {
                error = e;
                message = "Exception during write";
            } catch (InterruptedException e) {
                error = e;
            } catch (Exception e) {
                return;
            }
            Log.e("AndroidBluetoothConnection", message, error);
        }
    }

    @TargetApi(18)
    public final synchronized void connectLe(Context context, BluetoothDevice device) {
        // The bond receiver is registered only once per connection cycle; the context saved here
        // is also the one used to unregister it.
        if (bondReceiver == null) {
            this.context = context;
            bondReceiver = new BondStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            this.context.registerReceiver(bondReceiver, filter);
        }
        // Only logs; reuse happens below, where an existing handle is reconnected instead of
        // replaced.
        if (deviceAddress != null && device.getAddress().equals(deviceAddress) && bluetoothGatt != null) {
            Log.d("AndroidBluetoothConnection", "Trying to use an existing mBluetoothGatt for connection.");
        }
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Filters and routes each notification: reply frames that are marked by 0xA3 are
                // logged and dropped, a frame nested in a 0xE0 packet is moved to the front, meter
                // and KNV bytes go to receivedBytes and the LE reader, and meter packets are also
                // checked for the header bytes that signal the service.
                super.onCharacteristicChanged(gatt, characteristic);
                byte[] value = characteristic.getValue();
                MeterLink link = MeterLink.this;
                if (value != null) {
                    // Trailing zero bytes are stepped over from the end, and the packet counts as
                    // an 0xA3 reply when the byte before the last non-zero byte is 0xA3 (-93
                    // signed). Example: 51 .. .. .. .. A3 2F 00 steps from index 7 to 6, finds
                    // 0x2F, and value[5] is 0xA3, so it is dropped; if every byte from index 2 on
                    // is zero the result is false.
                    if (value.length >= 7 && value[0] == 81) {
                        int position = value.length - 1;
                        boolean isA3Command;
                        while (true) {
                            if (position > 1) {
                                if (value[position] == 0) {
                                    position--;
                                    continue;
                                }
                                if (value[position - 1] == -93) {
                                    isA3Command = true;
                                    break;
                                }
                            }
                            isA3Command = false;
                            break;
                        }
                        Log.e("AndroidBluetoothConnection",
                                "onCharacteristicChanged len " + String.valueOf(value.length));
                        // Builds a comma-separated hex dump for the log only.
                        String hex = "";
                        for (int i = 0; i < value.length; i++) {
                            hex = hex + String.format("%02X, ", Integer.valueOf(value[i] & 0xff));
                        }
                        Log.e("AndroidBluetoothConnection", "onCharacteristicChanged " + hex);
                        if (isA3Command) {
                            Log.e("AndroidBluetoothConnection", "onCharacteristicChanged isA3Cmd");
                            return;
                        }
                        // Move a frame nested at offset 8 of a 0xE0 packet to the front
                        if (value.length > 15 && (value[1] & 0xff) == 224 && (value[8] & 0xff) == 81) {
                            // Besides the checks above, byte 14 must be 0xA5; the packet keeps its
                            // length, so the bytes from index 8 on are still appended after the
                            // rewritten first eight.
                            byte marker = value[14];
                            if ((marker & 0xff) == 165) {
                                try {
                                    value[1] = value[9];
                                    value[2] = value[10];
                                    value[3] = value[11];
                                    value[4] = value[12];
                                    value[5] = value[13];
                                    value[6] = marker;
                                    value[7] = value[15];
                                } catch (Exception e) {
                                    Log.e("AndroidBluetoothConnection",
                                            "onCharacteristicChanged error:" + e.getMessage());
                                }
                            }
                        }
                    }
                    // Only the two data characteristics feed the buffers; notifications from any
                    // other UUID leave them unchanged.
                    if (!characteristic.getUuid().equals(METER_CHARACTERISTIC_UUID)
                            && !characteristic.getUuid().equals(KNV_CHARACTERISTIC_UUID)) {
                        if (!characteristic.getUuid().equals(TEMPERATURE_MEASUREMENT_UUID)) {
                            characteristic.getUuid().equals(BATTERY_LEVEL_UUID);
                        }
                    } else {
                        // Bytes are added to receivedBytes before the echo check, so echoes still
                        // land there though not in the LE reader; receivedBytes is created in
                        // onConnectionStateChange before notifications are enabled.
                        for (byte b : value) {
                            link.receivedBytes.add(Byte.valueOf(b));
                        }
                        // Ignore echoes of the descriptor value
                        if (value.length == 2) {
                            byte first = value[0];
                            if (first == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]
                                    || first == link.descriptorEchoValue[0]) {
                                return;
                            }
                        }
                        LeConnectedThread leThread = link.leConnectedThread;
                        if (leThread != null) {
                            // The incoming list is cleared only when the reader has consumed every
                            // byte and its index has reached at least 511, that is after 512 or
                            // more bytes; unread bytes are never dropped.
                            if (leThread.incoming.size() > 0 && leThread.incomingIndex == leThread.incoming.size() - 1
                                    && leThread.incomingIndex >= 511) {
                                leThread.resetIncoming();
                            }
                            for (byte b : value) {
                                leThread.incoming.add(Byte.valueOf(b));
                            }
                        }
                    }
                }
                // Acts only when a listener is set, MeasurementService is not bound, the service
                // is not finished, the packet has at least 7 bytes, a header is found, and
                // lastDate is set and at least 100 ms old. The byte after the header then decides:
                // 71 or 72 marks the service finished and sends message 5, 84 sets triggered and
                // sends message 7.
                if (characteristic.getUuid().equals(METER_CHARACTERISTIC_UUID)) {
                    Listener current = link.listener;
                    if (current != null) {
                        MeterListener meterListener = (MeterListener) current;
                        if (!MeasurementService.sIsBound) {
                            byte[] data = characteristic.getValue();
                            if (data != null && !MonitorMeterConnectionService.finished && data.length >= 7) {
                                MonitorMeterConnectionService service = meterListener.service;
                                if (MonitorMeterConnectionService.findHeaderIndex(data) >= 0) {
                                    Calendar now = Calendar.getInstance();
                                    // lastDate is set in onDescriptorWrite for some models; with
                                    // lastDate at connect time, a packet 80 ms later is ignored
                                    // and one 150 ms later is checked, and while lastDate is null
                                    // nothing here fires.
                                    if (MonitorMeterConnectionService.lastDate != null && now.getTimeInMillis()
                                            - MonitorMeterConnectionService.lastDate.getTime() >= 100L) {
                                        if (data[MonitorMeterConnectionService.findHeaderIndex(data) + 1] != 71
                                                && data[MonitorMeterConnectionService.findHeaderIndex(data) + 1] != 72) {
                                            if (data[MonitorMeterConnectionService.findHeaderIndex(data) + 1] == 84) {
                                                MonitorMeterConnectionService.triggered = true;
                                                Handler serviceHandler = service.connectionEventHandler;
                                                if (serviceHandler != null) {
                                                    serviceHandler.sendEmptyMessage(7);
                                                }
                                            }
                                        } else {
                                            MonitorMeterConnectionService.finished = true;
                                            Handler serviceHandler = service.connectionEventHandler;
                                            if (serviceHandler != null) {
                                                serviceHandler.sendEmptyMessage(5);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                    int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                MeterLink link = MeterLink.this;
                link.characteristicReadQueue.remove();
                if (link.characteristicReadQueue.size() > 0) {
                    link.bluetoothGatt.readCharacteristic(
                            (BluetoothGattCharacteristic) link.characteristicReadQueue.element());
                } else {
                    link.characteristicReadQueue.size();
                }
            }

            @Override
            public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                    int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                MeterLink link = MeterLink.this;
                link.characteristicWriteQueue.remove();
                if (link.characteristicWriteQueue.size() > 0) {
                    link.bluetoothGatt.writeCharacteristic(
                            (BluetoothGattCharacteristic) link.characteristicWriteQueue.element());
                } else if (link.characteristicWriteQueue.size() == 0) {
                    link.leConnectedThread.pendingWrite.reset();
                }
            }

            @Override
            public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                MeterLink link = MeterLink.this;
                // GATT error 133: retry the connection up to three times
                if (status == 133) {
                    // Counts 0, 1 and 2 each lead to a retry; the fourth 133 in a row, with the
                    // count at 3, gives up, resets the count and asks the service to disconnect
                    // and listen again with message 8.
                    int retries = link.gattRetryCount;
                    if (retries >= 3) {
                        Listener current = link.listener;
                        if (current != null) {
                            MeterListener meterListener = (MeterListener) current;
                            if (!MonitorMeterConnectionService.finished) {
                                MonitorMeterConnectionService service = meterListener.service;
                                service.meterConnection.leDisconnect();
                                service.meterConnection.leListen();
                                Handler serviceHandler = service.connectionEventHandler;
                                if (serviceHandler != null) {
                                    serviceHandler.sendEmptyMessage(8);
                                }
                            }
                        }
                        link.gattRetryCount = 0;
                        return;
                    }
                    link.gattRetryCount = retries + 1;
                    // The old handle is closed and cleared before the recursive call so connectLe
                    // takes its no-handle branch and opens a fresh connection, posting another
                    // watchdog.
                    gatt.close();
                    link.bluetoothGatt = null;
                    link.connectLe(context, gatt.getDevice());
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("AndroidBluetoothConnection", "Connected to GATT server.");
                    // A successful connection clears the retry count, which lets the 30 s watchdog
                    // report message 3 again.
                    link.gattRetryCount = 0;
                    // Classic listeners are stopped so no incoming RFCOMM socket competes with the
                    // LE link.
                    AcceptThread accept = link.acceptThread;
                    if (accept != null) {
                        accept.cancel();
                        link.acceptThread = null;
                    }
                    if (link.v3ListenEnabled) {
                        ListenV3Thread listenV3 = link.listenV3Thread;
                        if (listenV3 != null) {
                            listenV3.cancel(true);
                            link.listenV3Thread = null;
                        }
                    }
                    // An existing handle is kept; the callback's gatt fills the field only when it
                    // is empty.
                    if (link.bluetoothGatt == null) {
                        link.bluetoothGatt = gatt;
                    }
                    ArrayList received = link.receivedBytes;
                    if (received == null) {
                        link.receivedBytes = new ArrayList<>();
                    } else {
                        received.clear();
                    }
                    // Discovery starts only when the device is bonded or not bonding; while
                    // bonding, BondStateReceiver starts it after BOND_BONDED.
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED
                            || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                        Log.i("AndroidBluetoothConnection",
                                "Attempting to start service discovery:" + link.bluetoothGatt.discoverServices());
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // leDisconnect closes GATT, drops the LE threads, sets state 0 and a 1 s scan
                    // delay before the receiver is removed.
                    link.leDisconnect();
                    BondStateReceiver receiver = link.bondReceiver;
                    if (receiver != null) {
                        link.context.unregisterReceiver(receiver);
                        link.bondReceiver = null;
                    }
                    if (link.listener != null) {
                        // Posted to the main looper so the service calls run there rather than on
                        // the Binder thread that delivers GATT callbacks.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public final void run() {
                                MeterListener meterListener = (MeterListener) MeterLink.this.listener;
                                if (!MonitorMeterConnectionService.finished) {
                                    MonitorMeterConnectionService service = meterListener.service;
                                    service.meterConnection.leDisconnect();
                                    service.meterConnection.leListen();
                                    Handler serviceHandler = service.connectionEventHandler;
                                    if (serviceHandler != null) {
                                        serviceHandler.sendEmptyMessage(8);
                                    }
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                Log.d("AndroidBluetoothConnection",
                        status == BluetoothGatt.GATT_SUCCESS ? "Callback: Wrote GATT Descriptor successfully."
                        : "Callback: Error writing GATT Descriptor: " + status);
                MeterLink link = MeterLink.this;
                link.descriptorWriteQueue.remove();
                if (link.descriptorWriteQueue.size() > 0) {
                    link.bluetoothGatt.writeDescriptor((BluetoothGattDescriptor) link.descriptorWriteQueue.element());
                } else if (link.descriptorWriteQueue.size() == 0) {
                    link.setState(3);
                    ArrayList received = link.receivedBytes;
                    if (received != null && received.size() > 0) {
                        link.receivedBytes.clear();
                    }
                    Listener current = link.listener;
                    if (current != null) {
                        MonitorMeterConnectionService service = ((MeterListener) current).service;
                        if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getName() != null) {
                            MeterLink connection = service.meterConnection;
                            gatt.getDevice();
                            // leConnected runs on the service's connection and is called before
                            // the messages are sent, so the reader thread exists before the
                            // service reacts to them.
                            connection.leConnected();
                            TDLinkActivity.autoImportBlocked = false;
                            if (gatt.getDevice().getName().toLowerCase().contains("3140")
                                    || gatt.getDevice().getName().toUpperCase().contains(BpRanges.MODEL_CODE)) {
                                if (!MonitorMeterConnectionService.finished) {
                                    MonitorMeterConnectionService.lastDate = Calendar.getInstance().getTime();
                                    service.connectionEventHandler.sendEmptyMessage(4);
                                }
                            } else {
                                MonitorMeterConnectionService.triggered = false;
                                service.connectionEventHandler.sendEmptyMessage(6);
                            }
                        } else {
                            MonitorMeterConnectionService.triggered = false;
                            service.connectionEventHandler.sendEmptyMessage(6);
                        }
                    }
                }
            }

            @Override
            public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    MeterLink link = MeterLink.this;
                    BluetoothGattService service;
                    UUID uuid;
                    if (!gatt.getDevice().getName().equalsIgnoreCase("knv v125")
                            && !gatt.getDevice().getName().equalsIgnoreCase("diamond balance")) {
                        service = gatt.getService(METER_SERVICE_UUID);
                        uuid = METER_CHARACTERISTIC_UUID;
                    } else {
                        service = gatt.getService(KNV_SERVICE_UUID);
                        uuid = KNV_CHARACTERISTIC_UUID;
                    }
                    link.dataCharacteristic = service.getCharacteristic(uuid);
                    link.notifyDescriptor = link.dataCharacteristic.getDescriptors().get(0);
                    link.characteristicProperties = link.dataCharacteristic.getProperties();
                    BluetoothGattCharacteristic characteristic = link.dataCharacteristic;
                    if (link.adapter != null) {
                        BluetoothGatt current = link.bluetoothGatt;
                        if (current != null) {
                            current.setCharacteristicNotification(characteristic, true);
                            // Both branches set ENABLE_NOTIFICATION_VALUE, so the descriptor value
                            // does not depend on which characteristic was found.
                            if (characteristic.getUuid().equals(KNV_CHARACTERISTIC_UUID)) {
                                link.notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else {
                                link.notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                            // characteristicList marks that the queues exist; they are created
                            // once per MeterLink and kept across reconnects.
                            if (link.characteristicList == null) {
                                link.characteristicList = new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                new ArrayList<>();
                                link.descriptorWriteQueue = new LinkedList<>();
                                link.characteristicReadQueue = new LinkedList<>();
                                link.characteristicWriteQueue = new LinkedList<>();
                            }
                            BluetoothGattDescriptor descriptor = link.notifyDescriptor;
                            link.descriptorWriteQueue.add(descriptor);
                            // The descriptor write starts only when it is alone in the queue;
                            // onDescriptorWrite continues the chain otherwise.
                            if (link.descriptorWriteQueue.size() == 1) {
                                link.bluetoothGatt.writeDescriptor(descriptor);
                            }
                            return;
                        }
                    }
                    Log.w("AndroidBluetoothConnection", "BluetoothAdapter not initialized");
                } else {
                    Log.w("AndroidBluetoothConnection", "onServicesDiscovered received: " + status);
                }
            }
        };
        // No handle: the KNV names connect through the public connectGatt with autoConnect true
        // and set state 2 on a non-null handle, all others go through connectGattLe; an existing
        // handle is reconnected and the state is left as it is.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt == null) {
            if (!device.getName().equalsIgnoreCase("knv v125") && !device.getName().equalsIgnoreCase("diamond balance")) {
                connectGattLe(context, device, callback);
            } else if ((bluetoothGatt = device.connectGatt(context, true, callback)) != null) {
                setState(2);
            }
        } else {
            gatt.connect();
        }
        // Give up if the connection is still pending after 30 seconds
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Each connectLe call posts its own watchdog, so after retries several can be
                // pending; whichever fires while the state is still 2 closes the current handle.
                MeterLink link = MeterLink.this;
                // The watchdog acts only while the state is still 2 and a listener is set. The
                // service gets message 3 only when no status-133 retry has happened since GATT
                // last connected; after retries, the retry path reports instead.
                if (link.state == 2 && link.listener != null) {
                    BluetoothGatt pending = link.bluetoothGatt;
                    if (pending != null) {
                        // Disconnect, close and clearing the field all happen before the service
                        // is notified, so a later connectLe opens a new handle.
                        pending.disconnect();
                        link.bluetoothGatt.close();
                        link.bluetoothGatt = null;
                        if (link.gattRetryCount == 0) {
                            MeterListener meterListener = (MeterListener) link.listener;
                            if (!MonitorMeterConnectionService.finished) {
                                MonitorMeterConnectionService service = meterListener.service;
                                service.meterConnection.leDisconnect();
                                service.meterConnection.leListen();
                                Handler serviceHandler = service.connectionEventHandler;
                                if (serviceHandler != null) {
                                    serviceHandler.sendEmptyMessage(3);
                                }
                            }
                        }
                    }
                }
            }
        }, 30000L);
    }

    /**
     * Replaces any LE reader with a new one, stops the LE accept thread and sets state 3. The old
     * reader is stopped by nulling its lists, because its run loop returns once incoming is null;
     * the accept thread stops at its next check of the cancelled flag.
     */
    public final synchronized void leConnected() {
        LeConnectedThread leThread = this.leConnectedThread;
        if (leThread != null) {
            leThread.pendingWrite = null;
            leThread.incoming = null;
            leThread.incomingIndex = -1;
            leThread.buffer = null;
            leThread.bufferIndex = -1;
            this.leConnectedThread = null;
        }
        LeAcceptThread leAccept = this.leAcceptThread;
        if (leAccept != null) {
            leAccept.cancelled = true;
            Log.d("AndroidBluetoothConnection", "cancel " + leAccept);
            this.leAcceptThread = null;
        }
        (this.leConnectedThread = new LeConnectedThread()).start();
        setState(3);
    }

    @TargetApi(18)
    public final synchronized void leDisconnect() {
        Log.d("AndroidBluetoothConnection", "LeDisconnect");
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            BluetoothGatt toClose;
            if (gatt.getDevice() != null && bluetoothGatt.getDevice().getName() != null
                    && (bluetoothGatt.getDevice().getName().toLowerCase().contains("knv v125")
                    || bluetoothGatt.getDevice().getName().toLowerCase().contains("diamond balance"))) {
                toClose = bluetoothGatt;
            } else {
                bluetoothGatt.disconnect();
                toClose = bluetoothGatt;
            }
            toClose.close();
            bluetoothGatt = null;
        }
        LeConnectedThread leThread = this.leConnectedThread;
        if (leThread != null) {
            leThread.pendingWrite = null;
            leThread.incoming = null;
            leThread.incomingIndex = -1;
            leThread.buffer = null;
            leThread.bufferIndex = -1;
            this.leConnectedThread = null;
        }
        LeAcceptThread leAccept = this.leAcceptThread;
        if (leAccept != null) {
            leAccept.cancelled = true;
            Log.d("AndroidBluetoothConnection", "cancel " + leAccept);
            this.leAcceptThread = null;
        }
        setState(0);
        scanDelay = 1000L;
    }

    /**
     * Stops the LE reader but leaves any GATT handle open, starts an LE accept thread only if none
     * exists, and sets state 1.
     */
    public final synchronized void leListen() {
        Log.d("AndroidBluetoothConnection", "LeListen");
        LeConnectedThread leThread = this.leConnectedThread;
        if (leThread != null) {
            leThread.pendingWrite = null;
            leThread.incoming = null;
            leThread.incomingIndex = -1;
            leThread.buffer = null;
            leThread.bufferIndex = -1;
            this.leConnectedThread = null;
        }
        if (leAcceptThread == null) {
            (leAcceptThread = new LeAcceptThread()).start();
        }
        setState(1);
    }

    /**
     * Only a pending ConnectThread in state 2 is cancelled; the reader, accept and V3 listen
     * threads are stopped in every state before the new ConnectThread starts and the state becomes
     * 2.
     */
    public final synchronized void connect(BluetoothDevice device) {
        Log.d("AndroidBluetoothConnection", "connect to: " + device);
        if (state == 2) {
            ConnectThread connect = this.connectThread;
            if (connect != null) {
                connect.cancel();
                this.connectThread = null;
            }
        }
        ConnectedThread connected = this.connectedThread;
        if (connected != null) {
            connected.close();
            this.connectedThread = null;
        }
        AcceptThread accept = this.acceptThread;
        if (accept != null) {
            accept.cancel();
            this.acceptThread = null;
        }
        if (v3ListenEnabled) {
            ListenV3Thread listenV3 = this.listenV3Thread;
            if (listenV3 != null) {
                listenV3.cancel(true);
                this.listenV3Thread = null;
            }
        }
        (this.connectThread = new ConnectThread(device)).start();
        setState(2);
    }

    @SuppressLint("NewApi")
    public final void connectGattLe(Context context, BluetoothDevice device, BluetoothGattCallback callback) {
        Method method;
        try {
            method = device.getClass()
                    .getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }
        BluetoothGatt gatt;
        try {
            // TRANSPORT_LE is a static field, so getInt(null) reads it without an instance.
            int transport = device.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
            gatt = (BluetoothGatt) method.invoke(device, context, Boolean.FALSE, callback, transport);
            bluetoothGatt = gatt;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return;
        }
        if (gatt != null) {
            if (!gatt.connect()) {
                return;
            }
            setState(2);
        }
    }

    /**
     * Common end point of every classic connection: it stops all other classic threads, starts the
     * socket reader, records the device and sets state 4 for sockets accepted by AcceptThread, 3
     * otherwise.
     */
    public final synchronized void connected(BluetoothSocket socket, BluetoothDevice device, boolean byListen) {
        Log.d("AndroidBluetoothConnection", byListen ? "connected by listen mode" : "connected by connect mode");
        ConnectThread connect = this.connectThread;
        if (connect != null) {
            connect.cancel();
            this.connectThread = null;
        }
        ConnectedThread connected = this.connectedThread;
        if (connected != null) {
            connected.close();
            this.connectedThread = null;
        }
        AcceptThread accept = this.acceptThread;
        if (accept != null) {
            accept.cancel();
            this.acceptThread = null;
        }
        if (v3ListenEnabled) {
            ListenV3Thread listenV3 = this.listenV3Thread;
            if (listenV3 != null) {
                // cancel(false) leaves the V3 thread's current socket open, because when
                // ListenV3Thread calls this method that socket is the one just connected.
                listenV3.cancel(false);
                this.listenV3Thread = null;
            }
        }
        (this.connectedThread = new ConnectedThread(socket)).start();
        deviceAddress = device.getAddress().toUpperCase();
        deviceName = device.getName();
        activeConnection = this;
        if (byListen) {
            setState(4);
        } else {
            setState(3);
        }
    }

    /**
     * Stops only the classic threads and sets state 0; GATT and the LE threads are left alone,
     * which leDisconnect handles.
     */
    public final synchronized void disconnect() {
        Log.d("AndroidBluetoothConnection", "disconnect");
        ConnectThread connect = this.connectThread;
        if (connect != null) {
            connect.cancel();
            this.connectThread = null;
        }
        ConnectedThread connected = this.connectedThread;
        if (connected != null) {
            connected.close();
            this.connectedThread = null;
        }
        AcceptThread accept = this.acceptThread;
        if (accept != null) {
            accept.cancel();
            this.acceptThread = null;
        }
        if (v3ListenEnabled) {
            ListenV3Thread listenV3 = this.listenV3Thread;
            if (listenV3 != null) {
                listenV3.cancel(true);
                this.listenV3Thread = null;
            }
        }
        setState(0);
    }

    public final synchronized int getConnectionState() {
        return state;
    }

    /**
     * Not synchronized, so it reads the current state without waiting for the lock; both connected
     * states count.
     */
    public final boolean isConnected() {
        int current = this.state;
        return current == 3 || current == 4;
    }

    /**
     * Stops the outgoing connect and the reader, keeps an existing accept thread, starts the V3
     * listener when enabled and absent, and sets state 1.
     */
    public final synchronized void listen() {
        Log.d("AndroidBluetoothConnection", "listen");
        ConnectThread connect = this.connectThread;
        if (connect != null) {
            connect.cancel();
            this.connectThread = null;
        }
        ConnectedThread connected = this.connectedThread;
        if (connected != null) {
            connected.close();
            this.connectedThread = null;
        }
        if (acceptThread == null) {
            (acceptThread = new AcceptThread()).start();
        }
        if (v3ListenEnabled && listenV3Thread == null) {
            (listenV3Thread = new ListenV3Thread()).start();
        }
        setState(1);
    }

    /**
     * Waits for one frame and returns it as values 0 to 255, or null when not connected, on
     * timeout, or on a wrong length. A frame must start with 0x51, 16-byte frames must hold 0xA5
     * at index 14, and the short 8-byte form follows the rule noted below. The LE path reads
     * LeConnectedThread.buffer and the classic path reads ConnectedThread.buffer with the same
     * logic.
     */
    public final int[] read() {
        BluetoothGatt gatt;
        LeConnectedThread leThread;
        ConnectedThread sppThread;
        synchronized (this) {
            if (!isConnected()) {
                return null;
            }
            gatt = bluetoothGatt;
            if (gatt != null) {
                leThread = this.leConnectedThread;
                sppThread = null;
            } else {
                sppThread = connectedThread;
                leThread = null;
            }
        }
        // Frames start with 0x51 and carry 0xA5 just before the checksum byte
        int expectedLength = 16;
        if (gatt != null) {
            Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
            String message = "the return command length error, and retry";
            RuntimeException error;
            try {
                ArrayList received = new ArrayList<>();
                long startTime = System.currentTimeMillis();
                while (true) {
                    ArrayList buffer = leThread.buffer;
                    parse: {
                        // Unread count is size - bufferIndex - 1; with 10 stored bytes and
                        // bufferIndex 3, six bytes are still unread.
                        if ((buffer == null ? -1 : buffer.size() - leThread.bufferIndex - 1) > 0) {
                            int value = leThread.readByte();
                            // Bytes before the first 0x51 are discarded, and continue loops
                            // straight back without sleeping or checking the time while data is
                            // waiting.
                            if (received.size() == 0 && value != 81) {
                                continue;
                            }
                            received.add(Integer.valueOf(value));
                            // Short frame: once 8 bytes are in and index 6 is 0xA5, a match
                            // between index 7 and MeterProtocol.checksum(6, packet) ends the
                            // frame at 8 bytes instead of 16.
                            if (expectedLength > 8 && received.size() == 8
                                    && ((Integer) received.get(6)).intValue() == 165) {
                                int[] packet = leThread.toArray(received);
                                if (MeterProtocol.checksum(received.size() - 2, packet)
                                        == ((Integer) received.get(7)).intValue()) {
                                    // Leaving the block skips the length checks and goes to the
                                    // completion test, which returns the 8 collected bytes.
                                    expectedLength = 8;
                                    break parse;
                                }
                            }
                            if (received.size() != expectedLength) {
                                continue;
                            }
                            // At full length, 0xA5 must sit just before the checksum; if not,
                            // bytes are dropped from the front until a 0x51 leads or nothing is
                            // left. Example: 16 bytes with another 0x51 at index 5 keep 11 bytes
                            // and collection resumes.
                            if (expectedLength > 7 && ((Integer) received.get(expectedLength - 2)).intValue() != 165) {
                                do {
                                    received.remove(0);
                                } while (received.size() > 0 && ((Integer) received.get(0)).intValue() != 81);
                                continue;
                            }
                        }
                    }
                    // Reached only when no unread bytes remain or a short frame was accepted; a
                    // complete frame is returned, otherwise the timeout is checked and the loop
                    // sleeps byteDelay.
                    long now = System.currentTimeMillis();
                    if (received.size() > 0 && received.size() == expectedLength) {
                        return leThread.toIntArray(received);
                    }
                    // The timeout counts from the start of read, not from the last byte; with the
                    // default 5000 ms a half frame gives CommandLengthException and nothing gives
                    // CommunicationTimeoutException, both logged below before null is returned.
                    if (now - startTime > receiveTimeout) {
                        if (received.size() > 0 && received.size() != expectedLength) {
                            int[] packet = leThread.toIntArray(received);
                            throw new CommandLengthException("the return command length is not correct, command length: "
                                    + received.size() + ", return rxCmd: " + MeterProtocol.toHexString(packet));
                        }
                        throw new CommunicationTimeoutException();
                    }
                    try {
                        Thread.sleep(byteDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (CommunicationTimeoutException e) {
                error = e;
                message = "receive time out, and retry";
            } catch (CommandLengthException e) {
                error = e;
            }
            Log.e("AndroidBluetoothConnection", message, error);
            return null;
        }
        // Classic path with the same frame rules over the socket reader's buffer; unlike the LE
        // path, any other exception also returns null, without logging.
        Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream(V3).");
        String message = "the return command length error, and retry";
        RuntimeException error;
        try {
            ArrayList received = new ArrayList<>();
            long startTime = System.currentTimeMillis();
            while (true) {
                ArrayList buffer = sppThread.buffer;
                parse: {
                    if ((buffer == null ? -1 : buffer.size() - sppThread.bufferIndex - 1) > 0) {
                        int value = sppThread.readByte();
                        if (received.size() == 0 && value != 81) {
                            continue;
                        }
                        received.add(Integer.valueOf(value));
                        if (expectedLength > 8 && received.size() == 8
                                && ((Integer) received.get(6)).intValue() == 165) {
                            int[] packet = sppThread.toArray(received);
                            if (MeterProtocol.checksum(received.size() - 2, packet)
                                    == ((Integer) received.get(7)).intValue()) {
                                expectedLength = 8;
                                break parse;
                            }
                        }
                        if (received.size() != expectedLength) {
                            continue;
                        }
                        if (expectedLength > 7 && ((Integer) received.get(expectedLength - 2)).intValue() != 165) {
                            do {
                                received.remove(0);
                            } while (received.size() > 0 && ((Integer) received.get(0)).intValue() != 81);
                            continue;
                        }
                    }
                }
                long now = System.currentTimeMillis();
                if (received.size() > 0 && received.size() == expectedLength) {
                    return sppThread.toIntArray(received);
                }
                if (now - startTime > receiveTimeout) {
                    if (received.size() > 0 && received.size() != expectedLength) {
                        int[] packet = sppThread.toIntArray(received);
                        throw new CommandLengthException("the return command length is not correct, command length: "
                                + received.size() + ", return rxCmd: " + MeterProtocol.toHexString(packet));
                    }
                    throw new CommunicationTimeoutException();
                }
                try {
                    Thread.sleep(byteDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (CommunicationTimeoutException e) {
            error = e;
            message = "receive time out, and retry";
        } catch (CommandLengthException e) {
            error = e;
        } catch (Exception e) {
            return null;
        }
        Log.e("AndroidBluetoothConnection", message, error);
        return null;
    }

    /**
     * Every state change passes through here under the link lock, so the handler gets what=1
     * messages with arg1 set to each new state in the order they were set.
     */
    public final synchronized void setState(int newState) {
        Log.d("AndroidBluetoothConnection", "setState() " + this.state + " -> " + newState);
        this.state = newState;
        Handler current = this.handler;
        if (current != null) {
            current.obtainMessage(1, newState, -1).sendToTarget();
        }
    }

    @TargetApi(18)
    public final class LeConnectedThread extends Thread {
        public ArrayList incoming;
        public int incomingIndex;
        public ByteArrayOutputStream pendingWrite;
        public ArrayList buffer;
        public int bufferIndex;

        public LeConnectedThread() {
            Log.d("AndroidBluetoothConnection", "create LeConnectedThread");
            pendingWrite = new ByteArrayOutputStream();
            resetIncoming();
            ArrayList current = buffer;
            if (current == null) {
                buffer = new ArrayList<>();
            } else {
                current.clear();
            }
            bufferIndex = -1;
        }

        /**
         * Both converters unbox an Integer list in order into an int array of the same length;
         * read() uses toArray for the checksum and toIntArray for results.
         */
        public int[] toArray(ArrayList list) {
            int[] result = new int[list.size()];
            Iterator iterator = list.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                result[i] = (Integer) iterator.next();
                i++;
            }
            return result;
        }

        public int[] toIntArray(ArrayList list) {
            int size = list.size();
            int[] result = new int[size];
            Iterator iterator = list.iterator();
            for (int i = 0; i < size; i++) {
                result[i] = (Integer) iterator.next();
            }
            return result;
        }

        public final void resetIncoming() {
            ArrayList current = incoming;
            if (current == null) {
                incoming = new ArrayList<>();
            } else {
                current.clear();
            }
            incomingIndex = -1;
        }

        /**
         * Does nothing once the buffer is nulled. The buffer is cleared only when exactly 512
         * bytes are stored and all were read (index 511), so a buffer that grows past 512 is
         * cleared only by sendCommand.
         */
        public final void appendToBuffer(byte[] bytes) {
            ArrayList current = buffer;
            if (current == null) {
                return;
            }
            if (current.size() > 0 && bufferIndex == buffer.size() - 1 && bufferIndex == 511) {
                current.clear();
                bufferIndex = -1;
            }
            for (byte b : bytes) {
                buffer.add(Byte.valueOf(b));
            }
        }

        /**
         * Returns the next unread byte as 0 to 255 and advances the index, or -1 when nothing is
         * unread or the buffer is gone.
         */
        public final int readByte() {
            ArrayList current = buffer;
            if (current == null) {
                return -1;
            }
            if (current.size() - bufferIndex - 1 > 0) {
                return ((Byte) buffer.get(++bufferIndex)).byteValue() & 0xff;
            }
            return -1;
        }

        @Override
        public final void run() {
            Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
            while (true) {
                try {
                    while (true) {
                        ArrayList current = incoming;
                        if (current == null) {
                            return;
                        }
                        int available = current.size() - incomingIndex - 1;
                        if (available > 0) {
                            byte[] bytes = new byte[available];
                            for (int i = 0; i < available; i++) {
                                ArrayList list = incoming;
                                bytes[i] = list == null || list.size() - incomingIndex - 1 <= 0 ? (byte) -1
                                        : ((Byte) incoming.get(++incomingIndex)).byteValue();
                            }
                            appendToBuffer(bytes);
                        }
                        Thread.sleep(MeterLink.this.byteDelay);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @TargetApi(18)
    public final class LeAcceptThread extends Thread {
        public boolean cancelled = false;

        /**
         * leScanning changes at once, but the scanner is started or stopped later on the handler's
         * thread; handler must be non-null because the post at the end uses it unchecked.
         */
        public final void setScanning(boolean enable) {
            MeterLink link = MeterLink.this;
            Handler target;
            Runnable runnable;
            if (enable) {
                Handler delayed = link.handler;
                if (delayed != null) {
                    // Stop the scan again after ten seconds
                    delayed.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            MeterLink outer = MeterLink.this;
                            if (outer.leScanning) {
                                BleScanner current = outer.scanner;
                                if (current != null) {
                                    current.setScanning(false);
                                }
                                outer.leScanning = false;
                            }
                        }
                    }, 10000L);
                }
                link.leScanning = true;
                target = link.handler;
                runnable = new Runnable() {
                    @Override
                    public final void run() {
                        BleScanner current = MeterLink.this.scanner;
                        if (current != null) {
                            current.setScanning(true);
                        }
                    }
                };
            } else {
                link.leScanning = false;
                target = link.handler;
                runnable = new Runnable() {
                    @Override
                    public final void run() {
                        BleScanner current = MeterLink.this.scanner;
                        if (current != null) {
                            current.setScanning(false);
                        }
                    }
                };
            }
            target.post(runnable);
        }

        @Override
        public final void run() {
            Log.d("AndroidBluetoothConnection", "BEGIN mAcceptThread" + this);
            setName("AcceptThread");
            while (true) {
                MeterLink link = MeterLink.this;
                // cancelled is set by leConnected, leDisconnect and the scan teardown from other
                // threads and is read once per pass.
                if (link.state == 4 || cancelled) {
                    break;
                }
                long startTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - startTime <= link.scanDelay) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
                link.scanDelay = 0L;
                BluetoothAdapter current = link.adapter;
                // A null adapter skips this check; a disabled one ends the thread after a classic
                // disconnect and a toast.
                if (current != null && !current.isEnabled()) {
                    connectionLost(link);
                    break;
                }
                if (link.bluetoothGatt == null && !link.leScanning) {
                    setScanning(true);
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            Log.i("AndroidBluetoothConnection", "END mAcceptThread");
        }
    }

    /**
     * Tries the bonded KNV devices one after another over insecure RFCOMM, one attempt about every
     * second, until the state is 3 or the thread is cancelled. sockets and devices are parallel
     * lists, and index is the slot being tried, moving round-robin.
     */
    public final class ListenV3Thread extends Thread {
        public boolean cancelled = false;
        public int index = 0;
        public final ArrayList sockets;
        public final ArrayList devices;

        public ListenV3Thread() {
            MeterLink.this.v3Connected = false;
            sockets = new ArrayList<>();
            devices = new ArrayList<>();
            BluetoothSocket socket = null;
            for (BluetoothDevice device : ValueFormatter.getBondedDevices()) {
                if (device.getName() == null || (!device.getName().toLowerCase().contains("knv v125")
                        && !device.getName().toLowerCase().contains("diamond balance"))) {
                    continue;
                }
                try {
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                } catch (IOException e) {
                    Log.e("AndroidBluetoothConnection", "create() failed", e);
                }
                sockets.add(socket);
                devices.add(device);
            }
        }

        /**
         * With closeSocket true the socket at the current index is closed, which makes a blocked
         * connect() fail; false leaves it open for a link that has just connected.
         */
        public final void cancel(boolean closeSocket) {
            cancelled = true;
            MeterLink.this.v3Connecting = false;
            if (closeSocket) {
                ArrayList list = sockets;
                try {
                    int size = list.size();
                    int current = index;
                    if (size > current) {
                        BluetoothSocket socket = (BluetoothSocket) list.get(current);
                        if (socket != null) {
                            socket.close();
                        }
                    }
                } catch (IOException e) {
                    Log.e("AndroidBluetoothConnection", "close() of connect socket failed", e);
                }
            }
        }

        @Override
        public final void run() {
            Log.i("AndroidBluetoothConnection", "BEGIN mListenV3MeterThread");
            setName("ListenV3MeterThread");
            MeterLink link;
            while (true) {
                link = MeterLink.this;
                // connected() with byListen false sets state 3, which ends this loop; state 4 does
                // not.
                if (link.state == 3 || cancelled) {
                    return;
                }
                BluetoothAdapter current = link.adapter;
                if (current != null && !current.isEnabled()) {
                    // Leaving the loop this way reaches connectionLost after the loop.
                    break;
                }
                if (!link.v3Connecting) {
                    ArrayList list = sockets;
                    link.v3Connecting = true;
                    int size = list.size();
                    int attemptIndex = index;
                    attempt: {
                        if (size > attemptIndex) {
                            BluetoothSocket socket = (BluetoothSocket) list.get(attemptIndex);
                            BluetoothDevice device = (BluetoothDevice) devices.get(index);
                            try {
                                // Blocks until the socket connects or fails.
                                socket.connect();
                            } catch (IOException e) {
                                Log.e("AndroidBluetoothConnection", "Unable to connect device.", e);
                                // Each failure sets state 1 and posts a toast, then advances the
                                // index round-robin: with three sockets a failure at index 2 moves
                                // to 0. The closed socket is replaced in its slot by a new one for
                                // the next round.
                                connectionFailed(link);
                                if (++index > list.size() - 1) {
                                    index = 0;
                                }
                                try {
                                    socket.close();
                                    try {
                                        BluetoothSocket newSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                                        list.set(attemptIndex, newSocket);
                                    } catch (IOException e2) {
                                        Log.e("AndroidBluetoothConnection", "create() failed", e2);
                                    }
                                } catch (IOException e2) {
                                    Log.e("AndroidBluetoothConnection",
                                            "unable to close() socket during connection failure", e2);
                                }
                                link.v3Connecting = false;
                                break attempt;
                            } catch (NullPointerException e) {
                                // disconnect() cancels this thread when v3ListenEnabled, so the
                                // loop ends at its next check, leaving state 5.
                                Log.e("AndroidBluetoothConnection",
                                        "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                                link.disconnect();
                                link.setState(5);
                                break attempt;
                            }
                            // Success resets receivedBytes and hands the socket to connected(),
                            // which sets state 3 and cancels this thread without closing its
                            // socket.
                            link.v3Connected = true;
                            ArrayList received = link.receivedBytes;
                            if (received == null) {
                                link.receivedBytes = new ArrayList<>();
                            } else {
                                received.clear();
                            }
                            link.connected(socket, device, false);
                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                }
            }
            connectionLost(link);
        }
    }

    /**
     * Prepares an insecure and a secure RFCOMM socket for one device; run() tries the insecure one
     * first and falls back to the secure one.
     */
    public final class ConnectThread extends Thread {
        public final BluetoothDevice device;
        public final BluetoothSocket insecureSocket;
        public final BluetoothSocket secureSocket;

        /**
         * Runs on the caller's thread, inside synchronized connect(), so the one-second Bluetooth
         * restart below also blocks other synchronized calls on the link.
         */
        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket secure = null;
            BluetoothSocket insecure = null;
            try {
                insecure = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                if (insecure == null) {
                    // Restart Bluetooth once and try again
                    try {
                        ValueFormatter.disableBluetooth();
                        Thread.sleep(1000L);
                        ValueFormatter.enableBluetooth();
                    } catch (InterruptedException e) {
                        Log.e("AndroidBluetoothConnection", "reset bluetooth fail: sleep error", e);
                    }
                    insecure = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "create() failed", e);
            }
            insecureSocket = insecure;
            try {
                secure = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "create() failed", e);
            }
            secureSocket = secure;
        }

        /**
         * Closes both sockets, which makes a blocked connect() in run() fail; close errors are
         * only logged.
         */
        public final void cancel() {
            try {
                BluetoothSocket socket = insecureSocket;
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "close() of connect socket failed", e);
            }
            try {
                BluetoothSocket socket = secureSocket;
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "close() of connect socket failed", e);
            }
        }

        @Override
        public final void run() {
            Log.i("AndroidBluetoothConnection", "BEGIN mConnectThread");
            setName("ConnectThread");
            // Any running discovery is cancelled before connecting, since an ongoing device
            // inquiry slows RFCOMM connections.
            MeterLink.this.adapter.cancelDiscovery();
            try {
                insecureSocket.connect();
            } catch (IOException e) {
                // Fall back to the secure socket
                try {
                    secureSocket.connect();
                    MeterLink link;
                    // connectThread is cleared before connected(), otherwise connected() would
                    // call cancel() on this thread and close the socket that has just connected.
                    synchronized (MeterLink.this) {
                        link = MeterLink.this;
                        link.connectThread = null;
                    }
                    link.connected(secureSocket, device, false);
                    return;
                } catch (IOException e2) {
                    Log.e("AndroidBluetoothConnection", "Unable to connect device.", e2);
                    // Both attempts failed: state 1 and a toast, then the secure socket is closed.
                    connectionFailed(MeterLink.this);
                    try {
                        secureSocket.close();
                    } catch (IOException e3) {
                        Log.e("AndroidBluetoothConnection", "unable to close() socket during connection failure", e3);
                    }
                    return;
                } catch (NullPointerException e2) {
                    Log.e("AndroidBluetoothConnection",
                            "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                    MeterLink link = MeterLink.this;
                    link.disconnect();
                    link.setState(5);
                    return;
                }
            } catch (NullPointerException e) {
                // disconnect() sets state 0 and this then sets 5, so the handler sees both
                // changes.
                Log.e("AndroidBluetoothConnection",
                        "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                MeterLink link = MeterLink.this;
                link.disconnect();
                link.setState(5);
                return;
            }
            MeterLink link;
            synchronized (MeterLink.this) {
                link = MeterLink.this;
                link.connectThread = null;
            }
            link.connected(insecureSocket, device, false);
        }
    }

    /**
     * Reads a classic socket: run() polls the input stream every commandDelay ms and appends what
     * arrives to buffer and to the shared receivedBytes, and read() consumes buffer. close() nulls
     * the streams and buffer, which ends the loop and makes later appends no-ops.
     */
    public final class ConnectedThread extends Thread {
        public ArrayList buffer;
        public int bufferIndex;
        public BluetoothSocket socket;
        public InputStream inputStream;
        public OutputStream outputStream;

        public ConnectedThread(BluetoothSocket socket) {
            Log.d("AndroidBluetoothConnection", "create ConnectedThread");
            this.socket = socket;
            resetBuffers();
            OutputStream out = null;
            InputStream in = null;
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "temp sockets not created", e);
            }
            inputStream = in;
            outputStream = out;
        }

        public int[] toArray(ArrayList list) {
            int[] result = new int[list.size()];
            Iterator iterator = list.iterator();
            int i = 0;
            while (iterator.hasNext()) {
                result[i] = (Integer) iterator.next();
                i++;
            }
            return result;
        }

        public int[] toIntArray(ArrayList list) {
            int size = list.size();
            int[] result = new int[size];
            Iterator iterator = list.iterator();
            for (int i = 0; i < size; i++) {
                result[i] = (Integer) iterator.next();
            }
            return result;
        }

        /**
         * Fields are nulled only after the socket closes without error; if close throws, the
         * streams stay set and the reader keeps running.
         */
        public final void close() {
            try {
                BluetoothSocket current = socket;
                if (current != null) {
                    current.close();
                    socket = null;
                    inputStream = null;
                    outputStream = null;
                    buffer = null;
                    bufferIndex = -1;
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "close() of connect socket failed", e);
            }
        }

        /**
         * Used by the constructor, where buffer is still null and gets created, and by sendCommand
         * before each command; it also clears the link-wide receivedBytes.
         */
        public final void resetBuffers() {
            MeterLink link = MeterLink.this;
            ArrayList received = link.receivedBytes;
            if (received == null) {
                link.receivedBytes = new ArrayList<>();
            } else {
                received.clear();
            }
            ArrayList current = buffer;
            if (current == null) {
                buffer = new ArrayList<>();
            } else {
                current.clear();
            }
            bufferIndex = -1;
        }

        /**
         * Each byte goes to both lists; receivedBytes is non-null here because resetBuffers runs
         * in the constructor. Nothing here caps the buffer; it shrinks only when resetBuffers
         * runs.
         */
        public final void append(byte[] bytes) {
            ArrayList current = buffer;
            if (current == null) {
                return;
            }
            if (current.size() > 0) {
                buffer.size();
            }
            for (byte b : bytes) {
                buffer.add(Byte.valueOf(b));
                MeterLink.this.receivedBytes.add(Byte.valueOf(b));
            }
        }

        /**
         * Returns the next unread byte as 0 to 255 and advances bufferIndex, or -1 when none is
         * unread.
         */
        public final int readByte() {
            ArrayList current = buffer;
            if ((current == null ? -1 : current.size() - bufferIndex - 1) > 0) {
                return ((Byte) buffer.get(++bufferIndex)).byteValue() & 0xff;
            }
            return -1;
        }

        @Override
        public final void run() {
            Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
            while (true) {
                try {
                    while (true) {
                        InputStream in = inputStream;
                        if (in == null) {
                            return;
                        }
                        // available() is called again for the array size, and the chunk is
                        // appended whole; the loop sleeps commandDelay (100 ms by default), not
                        // byteDelay.
                        if (in.available() > 0) {
                            byte[] bytes = new byte[inputStream.available()];
                            inputStream.read(bytes);
                            append(bytes);
                        }
                        Thread.sleep(MeterLink.this.commandDelay);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    // A dropped link ends the reader and is reported, unless close() has already
                    // taken this reader off the link.
                    synchronized (MeterLink.this) {
                        if (MeterLink.this.connectedThread == this) {
                            connectionLost(MeterLink.this);
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Listens on an insecure RFCOMM server socket with SPP_UUID under a fixed service name. An
     * accepted socket is handed to connected() in states 1 and 2, closed in states 0, 3 and 4, and
     * left as it is in any other state while the loop goes on.
     */
    public final class AcceptThread extends Thread {
        public final BluetoothServerSocket serverSocket;

        /**
         * If the first listen call returns null, Bluetooth is restarted once and the call is
         * repeated; an IOException leaves serverSocket null.
         */
        public AcceptThread() {
            BluetoothServerSocket socket = null;
            try {
                BluetoothAdapter current = MeterLink.this.adapter;
                UUID uuid = SPP_UUID;
                socket = current.listenUsingInsecureRfcommWithServiceRecord("TDMeterLinkSocket", uuid);
                if (socket == null) {
                    // Restart Bluetooth once and try again
                    try {
                        ValueFormatter.disableBluetooth();
                        Thread.sleep(1000L);
                        ValueFormatter.enableBluetooth();
                    } catch (InterruptedException e) {
                        Log.e("AndroidBluetoothConnection", "reset bluetooth fail: sleep error", e);
                    }
                    socket = MeterLink.this.adapter.listenUsingInsecureRfcommWithServiceRecord("TDMeterLinkSocket", uuid);
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "listen() failed", e);
            }
            serverSocket = socket;
        }

        /**
         * Closing the server socket makes a blocked accept() throw, which is how this thread is
         * stopped.
         */
        public final void cancel() {
            Log.d("AndroidBluetoothConnection", "cancel " + this);
            try {
                BluetoothServerSocket current = serverSocket;
                if (current != null) {
                    current.close();
                }
            } catch (IOException e) {
                Log.e("AndroidBluetoothConnection", "close() of server failed", e);
            }
        }

        @Override
        public final void run() {
            Log.d("AndroidBluetoothConnection", "BEGIN mAcceptThread" + this);
            setName("AcceptThread");
            while (true) {
                int current = MeterLink.this.state;
                // The state is checked only between accepts, because accept() blocks; state 6
                // comes from the scan listener.
                if (current == 4 || current == 6) {
                    break;
                }
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    Log.e("AndroidBluetoothConnection", "accept() failed", e);
                    // A failed accept with the adapter enabled or null, as after cancel(), just
                    // ends the loop; only a disabled adapter also reports a lost connection.
                    BluetoothAdapter currentAdapter = MeterLink.this.adapter;
                    if (currentAdapter == null || currentAdapter.isEnabled()) {
                        break;
                    }
                    connectionLost(MeterLink.this);
                    break;
                } catch (NullPointerException e) {
                    Log.e("AndroidBluetoothConnection",
                            "catch NullPointerException, it's the JellyBean Bluetooth stake bug issue, ignore, Please turn off and turn on BT again to fix the issue");
                    connectionLost(MeterLink.this);
                    break;
                }
                if (socket != null) {
                    synchronized (MeterLink.this) {
                        MeterLink link = MeterLink.this;
                        int linkState = link.state;
                        if (linkState != 0) {
                            if (linkState == 1 || linkState == 2) {
                                // connected() sets state 4 and cancels this thread's server
                                // socket, so the loop ends on its next pass; the call is made
                                // under the link lock, which is reentrant.
                                link.connected(socket, socket.getRemoteDevice(), true);
                                continue;
                            }
                            if (linkState != 3 && linkState != 4) {
                                continue;
                            }
                        }
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e("AndroidBluetoothConnection", "Could not close unwanted socket", e);
                        }
                    }
                }
            }
            Log.i("AndroidBluetoothConnection", "END mAcceptThread");
        }
    }

    /**
     * BOND_NONE (10) drops the LE link. BOND_BONDED (12) starts the service discovery that
     * onConnectionStateChange skipped during bonding. Broadcasts for other devices are ignored. A
     * missing extra gives MIN_VALUE and is ignored.
     */
    @TargetApi(19)
    public final class BondStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                MeterLink link = MeterLink.this;
                // Only the bond of the linked device acts on the link.
                BluetoothDevice changed = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                BluetoothGatt linked = link.bluetoothGatt;
                if (changed == null || linked == null || !changed.equals(linked.getDevice())) {
                    return;
                }
                if (bondState != BluetoothDevice.BOND_NONE) {
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        BluetoothGatt gatt = link.bluetoothGatt;
                        if (gatt != null) {
                            Log.i("AndroidBluetoothConnection",
                                    "Attempting to start service discovery:" + gatt.discoverServices());
                        }
                    }
                } else {
                    link.leDisconnect();
                }
            }
        }
    }

    /**
     * Marker type only; every use casts it to MeterListener to reach its service.
     */
    public interface Listener {}
}
