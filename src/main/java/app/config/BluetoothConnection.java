/*
 * Sends a meter request frame and waits for a fixed-length reply, retrying on failure.
 * receiveCommand calls the subclass's sendCommand and holds the MeterLink lock only while it reads
 * the connection state. It then picks the GATT reader when bluetoothGatt is set and the SPP reader
 * otherwise, and polls that reader's buffer byte by byte. The public fields hold the timing and
 * retry settings that the loop reads, and each attempt resends the request before it waits again.
 */
package app.config;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import java.util.ArrayList;

import app.exception.CommunicationTimeoutException;
import app.exception.ExceedRetryTimesException;
import app.exception.MeterException;
import app.protocol.MeterProtocol;

public abstract class BluetoothConnection {
    public ArrayList receivedBytes;
    public boolean closed;
    public int commandDelay;
    /**
     * A negative value makes the loop body never run, so ExceedRetryTimesException is thrown
     * without sending anything.
     */
    public int retryCount;
    public boolean running = true;
    /**
     * Milliseconds, measured from the start of each attempt's receive loop and compared with the
     * System.currentTimeMillis difference.
     */
    public int receiveTimeout;
    /**
     * Milliseconds slept between polls, and only in the GATT branch; the SPP branch polls without
     * sleeping.
     */
    public int byteDelay;

    /**
     * Called once per attempt, before the reply is awaited.
     */
    public abstract void sendCommand(int[] requestCommand);

    /**
     * Makes retryCount + 1 attempts and resends txCmd on each one. For example, retryCount 2 gives
     * up to three sends before ExceedRetryTimesException. A commandLength of zero or less never
     * completes a frame.
     */
    public final int[] receiveCommand(int[] txCmd, int commandLength) {
        for (int i = 0; i <= retryCount; i++) {
            sendCommand(txCmd);
            int[] rxCmd = null;
            // The cast requires the concrete object to be a MeterLink; any other subclass gets a
            // ClassCastException here.
            MeterLink meterLink = (MeterLink) this;
            receive:
            {
                BluetoothGatt gatt;
                MeterLink.LeConnectedThread leReader;
                MeterLink.ConnectedThread sppReader;
                // only the connection state is read under the lock, the response is awaited outside it
                synchronized (meterLink) {
                    // A disconnected link still uses up an attempt: rxCmd stays null and the next
                    // pass resends txCmd.
                    if (!meterLink.isConnected()) {
                        break receive;
                    }
                    gatt = meterLink.bluetoothGatt;
                    if (gatt != null) {
                        leReader = meterLink.leConnectedThread;
                        sppReader = null;
                    } else {
                        sppReader = meterLink.connectedThread;
                        leReader = null;
                    }
                }
                if (gatt != null) {
                    Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
                    try {
                        ArrayList<Integer> valueList = new ArrayList<>();
                        long beginTime = System.currentTimeMillis();
                        while (true) {
                            ArrayList readerBuffer = leReader.buffer;
                            // The unread count is size minus bufferIndex minus 1, and -1 for a
                            // null buffer. For example, size 5 with bufferIndex 3 gives 1, so one
                            // byte is read; bufferIndex 4 gives 0, so the loop falls through to
                            // the timeout check.
                            if ((readerBuffer == null ? -1 : readerBuffer.size() - leReader.bufferIndex - 1) > 0) {
                                int rx = leReader.readByte();
                                // bytes before the start byte 81 are skipped
                                if (valueList.size() == 0 && rx != 81) {
                                    continue;
                                }
                                valueList.add(rx);
                                // While bytes keep arriving the loop reads on without checking the
                                // clock or sleeping.
                                if (valueList.size() != commandLength) {
                                    continue;
                                }
                            }
                            long endTime = System.currentTimeMillis();
                            // With commandLength 8 and incoming bytes 16, 81, then seven more, the
                            // 16 is dropped and the eight bytes from 81 onward become rxCmd.
                            if (valueList.size() > 0 && valueList.size() == commandLength) {
                                rxCmd = leReader.toIntArray(valueList);
                                break receive;
                            }
                            // On timeout a partial frame raises MeterException with its hex dump,
                            // and an empty one raises CommunicationTimeoutException. Both are
                            // caught below, so the attempt just ends.
                            if (endTime - beginTime > receiveTimeout) {
                                if (valueList.size() > 0 && valueList.size() != commandLength) {
                                    int[] responseCommand = leReader.toIntArray(valueList);
                                    throw new MeterException("the return command length is not correct, command length: " + valueList.size() + ", return rxCmd: " + MeterProtocol.toHexString(responseCommand));
                                }
                                throw new CommunicationTimeoutException();
                            }
                            try {
                                // An interrupt is printed and ignored, so the wait goes on until
                                // the frame completes or the timeout passes.
                                Thread.sleep(byteDelay);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (CommunicationTimeoutException e) {
                        Log.e("AndroidBluetoothConnection", "receive time out, and retry", e);
                    } catch (MeterException e) {
                        Log.e("AndroidBluetoothConnection", "the return command length error, and retry", e);
                    }
                } else {
                    Log.i("AndroidBluetoothConnection", "Start Receive connected InputStream.");
                    try {
                        ArrayList<Integer> valueList = new ArrayList<>();
                        long beginTime = System.currentTimeMillis();
                        // This loop has no sleep, so it spins on the buffer until the frame
                        // completes or receiveTimeout passes.
                        while (true) {
                            ArrayList readerBuffer = sppReader.buffer;
                            if ((readerBuffer == null ? -1 : readerBuffer.size() - sppReader.bufferIndex - 1) > 0) {
                                int rx = sppReader.readByte();
                                // bytes before the start byte 81 are skipped
                                if (valueList.size() == 0 && rx != 81) {
                                    continue;
                                }
                                valueList.add(rx);
                                if (valueList.size() != commandLength) {
                                    continue;
                                }
                            }
                            long endTime = System.currentTimeMillis();
                            if (valueList.size() > 0 && valueList.size() == commandLength) {
                                rxCmd = sppReader.toIntArray(valueList);
                                break receive;
                            }
                            if (endTime - beginTime > receiveTimeout) {
                                if (valueList.size() > 0 && valueList.size() != commandLength) {
                                    int[] responseCommand = sppReader.toIntArray(valueList);
                                    throw new MeterException("the return command length is not correct, command length: " + valueList.size() + ", return rxCmd: " + MeterProtocol.toHexString(responseCommand));
                                }
                                throw new CommunicationTimeoutException();
                            }
                        }
                    } catch (CommunicationTimeoutException e) {
                        Log.e("AndroidBluetoothConnection", "receive time out, and retry", e);
                    } catch (MeterException e) {
                        Log.e("AndroidBluetoothConnection", "the return command length error, and retry", e);
                    } catch (Exception e) {
                        // any other failure leaves this attempt without a response
                    }
                }
            }
            // A null rxCmd means this attempt failed, and the loop moves on to resend.
            if (rxCmd != null) {
                return rxCmd;
            }
        }
        // Reached only after every attempt ended without a full frame.
        throw new ExceedRetryTimesException();
    }

}
