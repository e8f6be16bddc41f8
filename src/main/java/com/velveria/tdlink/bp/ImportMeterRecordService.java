/*
 * Imports blood-pressure readings from a Bluetooth meter into the local database and reports each
 * step by notification, static status fields and broadcast. onCreate opens the database and
 * RecordManager, starts a background HandlerThread for ServiceHandler and creates
 * NotificationHandler on the thread running onCreate. An ImportThread uses the service fields
 * meterConnection, deviceAddress, pairRequested and connectOnly to connect and read the model,
 * serial number and records, skipping or stopping at ones already imported, then disconnects or
 * keeps the link. Each step posts a code to NotificationHandler, which updates the notification,
 * lastState, lastStatusText and a broadcast, and unbinds on FINISH_IMPORT or TURN_OFF_METER.
 */
package com.velveria.tdlink.bp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.f0_2;
import android.support.v4.app.l0_2;
import android.text.TextUtils;
import android.util.Log;

import app.common.ValueFormatter;
import app.meter2.MeterCommand;
import app.config.MeterLink;
import app.data.RecordManager;
import app.model.Frame;
import app.exception.AndroidDeviceBluetoothUtilException;
import app.exception.CommunicationTimeoutException;
import app.exception.ExceedRetryTimesException;
import app.exception.NotSupportBluetoothException;
import app.exception.NotSupportMeterException;
import app.exception.BluetoothDisabledException;
import app.exception.MeterSelectionException;
import flags.FeatureFlags;
import app.model.MeterType;
import app.series.BloodPressureRecord;
import app.series.LabeledSeries;
import app.series.RowSeries;
import app.series.IndexedSeries;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 匯入血壓計資料 service
 * <p/>
 * 此 service 會顯示 notification 通知欄
 */
@SuppressLint("LongLogTag")
public class ImportMeterRecordService extends Service {

	/**
	 * 是否已繋結 {@link #serviceConnection}
	 */
	public static boolean bound = false;
	/**
	 * True while an ImportThread with a meterConnection is inside its import; the thread clears it
	 * in its finally block, so it is false again after both success and failure.
	 */
	public static boolean importing;
	/**
	 * Code of the last message NotificationHandler handled, except that NO_RECORD_TO_IMPORT sticks
	 * until the next IMPORT_START; 0 before any import.
	 */
	public static int lastState = 0;
	/**
	 * Status text of the last handled message, written on every message, including the empty text
	 * of codes that have no case in the first switch.
	 */
	public static String lastStatusText = "";

	/**
	 * 匯入 thread 物件參考
	 */
	public static ImportThread activeThread;

	/**
	 * Rebuilt from scratch by NotificationHandler for each message that is shown while
	 * ImportActivity is not visible.
	 */
	public f0_2 notificationBuilder;

	/**
	 * 用來發出 notification 的 handler 物件參考，更新狀態欄的 notification 內容
	 */
	public NotificationHandler notificationHandler;
	/**
	 * Looper of the HandlerThread started in onCreate; onDestroy quits it, which ends that thread.
	 */
	public Looper looper;
	public ServiceHandler serviceHandler;
	public SQLiteDatabase database;
	/**
	 * Built in onCreate over the writable database with the DEMO_MODE flag read at creation;
	 * ImportThread uses it to find, register and update meter entries and to save records.
	 */
	public RecordManager recordDao;
	/**
	 * NotificationHandler unbinds this connection after FINISH_IMPORT or TURN_OFF_METER, and only
	 * when it is non-null and bound is true.
	 */
	public ServiceConnection serviceConnection;

	/**
	 * 用來取得 {@link BluetoothAdapter} 物件的參考
	 */
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Must be set before an ImportThread runs; when it is null, run skips the whole import and
	 * only ends its looper.
	 */
	public MeterLink meterConnection;

	/**
	 * {@link MeterCommand} 物件的參考
	 */
	public MeterCommand meterProtocol;

	/**
	 * 匯入的血壓計資訊
	 */
	public LabeledSeries meterInfo;
	/**
	 * Bluetooth address of the selected meter; when the connect step runs, an empty or null value
	 * makes it throw MeterSelectionException. It also keys the device rows in RecordManager.
	 */
	public String deviceAddress;
	/**
	 * Together with connectOnly, decides whether run makes the connection itself: it connects only
	 * when pairRequested is false or connectOnly is true, and the link state is neither 3 nor 4.
	 */
	public boolean pairRequested;
	/**
	 * When true, run connects with connectLe and calls leConnected, and the finally block neither
	 * disconnects nor calls listen.
	 */
	public boolean connectOnly;
	/**
	 * Text of the last handled notification message; FINISH_IMPORT and TURN_OFF_METER reuse it as
	 * their own text, and every broadcast carries it as IMPORT_MESSAGE.
	 */
	public String statusMessage;

	/**
	 * Returned from every onBind call; its service field gives bound clients this instance.
	 */
	public final ServiceBinder binder = new ServiceBinder();

	/**
	 * Each bind posts message 0 to ServiceHandler, which only logs it on the background thread,
	 * before the shared binder is returned.
	 */
	@Override
	public final IBinder onBind(Intent intent) {
		Message msg = serviceHandler.obtainMessage();
		msg.what = 0;
		serviceHandler.sendMessage(msg);
		return binder;
	}

	@Override
	public final void onCreate() {
		// 產生 HandlerThread 並開始使用
		HandlerThread thread = new HandlerThread(ImportMeterRecordService.class.getSimpleName() + "Arguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// The thread must be started before getLooper is called below, since getLooper waits until
		// the started thread has prepared its looper.
		thread.start();

		database = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();

		// The preference is read by its string form; Boolean.valueOf gives true only for "true" in
		// any letter case, so any other stored value means false.
		boolean demoMode = Boolean.valueOf(PreferenceStore.getPreference(getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString());

		recordDao = new RecordManager(database, demoMode, 11);

		// 取得 HandlerThread 的 Looper
		looper = thread.getLooper();
		// 建立 Handler 物件，此 handler 執行在 HandlerThread 的 thread 裡
		serviceHandler = new ServiceHandler(looper, this);

		bluetoothAdapter = ValueFormatter.getBluetoothAdapter();

		// Created without a looper argument, so it binds to the looper of the thread running
		// onCreate, the main thread for a Service; messages posted from ImportThread are therefore
		// handled there one at a time, in the order sent.
		notificationHandler = new NotificationHandler(this);

	}

	@Override
	public final void onDestroy() {
		// Ends the HandlerThread; messages still queued to ServiceHandler are dropped.
		looper.quit();
	}

	@Override
	public final boolean onUnbind(Intent intent) {
		// Clears the static thread reference when the last client unbinds; the thread itself keeps
		// running, as nothing here interrupts it.
		if (activeThread != null) {
			activeThread = null;
		}
		return super.onUnbind(intent);
	}

	/**
	 * Runs on the HandlerThread from onCreate and holds the service weakly, so a queued message
	 * does not keep the service reachable; it acts only on code 0, by logging it.
	 */
	public static final class ServiceHandler extends Handler {

		public final WeakReference<ImportMeterRecordService> serviceRef;

		public ServiceHandler(Looper looper, ImportMeterRecordService service) {
			super(looper);
			serviceRef = new WeakReference<ImportMeterRecordService>(service);
		}

		@SuppressLint("LongLogTag")
		@Override
		public final void handleMessage(Message msg) {
			if (serviceRef.get() != null) {
				switch (msg.what) {
					case 0:
						Log.i(ImportMeterRecordService.class.getSimpleName(), "bind import service");
						return;
				}
			}
		}

	}

	/**
	 * Performs one import on its own thread using the enclosing service's fields; retryCount
	 * becomes 1 only on ExceedRetryTimesException, which turns the final message into
	 * TURN_OFF_METER and skips the model-specific keep-connection path.
	 */
	@SuppressLint("LongLogTag")
	public final class ImportThread extends Thread {

		public int retryCount = 0;

		/**
		 * 時間設定 HashMap
		 */
		public final HashMap timeSettings = new HashMap<String, Object>();

		/**
		 * Copies the five time preferences, with defaults such as "07:00" for GET_UP_TIME, when
		 * the thread is built; saveRecords receives this snapshot, so later preference changes do
		 * not reach a thread already built.
		 */
		public ImportThread() {

			timeSettings.put("GET_UP_TIME", String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "GET_UP_TIME", "07:00")));
			timeSettings.put("BREAKFAST_TIME", String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "BREAKFAST_TIME", "08:00")));
			timeSettings.put("LUNCH_TIME", String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "LUNCH_TIME", "12:00")));
			timeSettings.put("DINNER_TIME", String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "DINNER_TIME", "18:00")));
			timeSettings.put("SLEEP_TIME", String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "SLEEP_TIME", "23:00")));
		}

		/**
		 * 取出以逗號分隔字串中第 group 組（每組 8 個欄位）的內容
		 */
		public static String getRecordGroup(int group, String text) {
			// Example: group 1 of a 20-field text takes fields 8 to 15 and joins them with commas,
			// dropping the final comma; with fewer than 16 fields the result is empty. split drops
			// trailing empty fields, so a text ending in commas counts fewer fields.
			String result = "";
			StringBuilder builder = new StringBuilder("");
			if (text != null && text.length() > 0) {
				String[] fields = text.split(",");
				int start = group * 8;
				int end = (group + 1) * 8;
				if (fields.length >= end) {
					for (; start < end; start++) {
						builder.append(fields[start]);
						builder.append(",");
					}
					result = builder.substring(0, builder.length() - 1);
				}
			}
			return result;
		}

		/**
		 * Only four-character model codes starting with "4" get an adjusted count. Example: start
		 * 10 and end 9 give difference 1 and return 10; end 5 gives difference 5 and returns 9;
		 * end 10 or above falls through and returns start, 10. A start of 0 returns 0, and other
		 * models return start unchanged.
		 */
		public static int getRecordCount(IndexedSeries storageInfo, String modelCode) {
			if (modelCode.length() == 4 && modelCode.startsWith("4")) {
				int count = storageInfo.start;
				if (count == 0) {
					return 0;
				}
				int difference = count - storageInfo.end;
				if (difference == 1) {
					return count;
				}
				if (difference > 1) {
					return count - 1;
				}
			}
			return storageInfo.start;
		}

		/**
		 * Each byte becomes one char by a plain cast, so values 0 to 127 keep their code points
		 * and negative bytes sign-extend to chars from 0xFF80 up; the result can differ from new
		 * String(bytes), which decodes with the default charset. Null or empty input gives "".
		 */
		public static String bytesToString(byte[] bytes) {
			String text = "";
			if (bytes != null && bytes.length > 0) {
				StringBuilder builder = new StringBuilder("");
				for (int i = 0; i < bytes.length; i++) {
					builder.append((char) bytes[i]);
				}
				text = builder.substring(0, builder.length());
			}
			return text;
		}

		@SuppressLint("LongLogTag")
		@Override
		public final void run() {
			// A looper is prepared because the thread ends in Looper.loop(). The looper is quit
			// just before, so loop() only runs what is queued and the thread ends.
			Looper.prepare();
			// importing is set only with a meterConnection, and reset in the finally block.
			if (meterConnection != null) {
				importing = true;
				// IMPORT_SUCCESSFUL or NO_RECORD_TO_IMPORT once the import got through, else 0
				int endState = 0;
				try {
					// Both preferences are read on each run: DEMO_MODE goes to saveRecords, and
					// the unit flag is true only when PRESSURE_UNIT reads "1" and is passed to
					// setAverageMode.
					final boolean demoMode = Boolean.valueOf(PreferenceStore.getPreference(getApplicationContext(), "DEMO_MODE", Boolean.FALSE).toString());
					final boolean pressureInKpa = String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "PRESSURE_UNIT", "0")).equals("1");

					// A null adapter passes this check; only an adapter that reports disabled
					// stops the run here, ending as BT_NOT_ENABLED_EXCEPTION.
					if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
						throw new BluetoothDisabledException();
					}

					// IMPORT_START goes first so NotificationHandler can replace a lastState left
					// at NO_RECORD_TO_IMPORT by an earlier import.
					notificationHandler.sendEmptyMessage(NotificationHandler.IMPORT_START);
					notificationHandler.sendEmptyMessage(NotificationHandler.CONNECTING_METER);

					// Link states 3 and 4 skip this block, as does pairRequested true with
					// connectOnly false; the meter link is then used as it stands.
					if ((!pairRequested || connectOnly) && meterConnection.getConnectionState() != 4 && meterConnection.getConnectionState() != 3) {

						if (TextUtils.isEmpty(deviceAddress)) {
							throw new MeterSelectionException();
						}

						// 取得 bluetooth device reference
						final BluetoothDevice device = ValueFormatter.getRemoteDevice(deviceAddress);

						if (connectOnly) {
							meterConnection.connectLe(getApplicationContext(), device);
						} else {
							meterConnection.connect(device);
						}

						// Polls without sleeping until the state reads 3; more than 10 000 ms from
						// this point throws CommunicationTimeoutException, which is reported as
						// COMMUICATION_TIMEOUT.
						long timeOut = System.currentTimeMillis(); // timeout counter

						while (meterConnection.getConnectionState() != 3) {
							if ((System.currentTimeMillis() - timeOut) > 10000L) {
								throw new CommunicationTimeoutException();
							}
						}

						if (connectOnly) {
							meterConnection.leConnected();
						}
					}

					// A null command is reported as METER_NOT_SUPPORT; any other failure here as
					// COMMUICATION_TIMEOUT.
					try {
						meterProtocol = ValueFormatter.createMeterCommand(meterConnection);
						if (meterProtocol == null) {
							throw new NotSupportMeterException();
						}
					} catch (NotSupportMeterException ex) {
						throw ex;
					} catch (Exception ex) {
						throw new CommunicationTimeoutException();
					}

					// The model label read here drives later choices: "3128" picks the user slot
					// from a preference, four-character codes starting with "4" adjust the record
					// count, "3261" skips acknowledge and "3140" keeps the link open afterwards.
					meterInfo = meterProtocol.readModel();
					notificationHandler.sendEmptyMessage(NotificationHandler.CONNECT_METER_SUCCESS);
					meterProtocol.setClock(new Date());
					meterProtocol.setAverageMode(pressureInKpa);

					String modelCode = meterInfo.getLabel();
					String serialNumber = meterProtocol.readSerialNumber().getValue();
					// userIndex picks the MeterType slot and the matching meter entry: for model
					// "3128" it is IMPORT_EXTENSION plus 1 (a stored 1 gives 2), for every other
					// model it is 1.
					int userIndex = (modelCode.equals("3128") ? Integer.valueOf(PreferenceStore.getPreference(getApplicationContext(), "IMPORT_EXTENSION", Integer.valueOf(0)).toString()).intValue() : 0) + 1;
					int recordCount = getRecordCount(meterProtocol.readRecordCount(MeterType.values()[userIndex]), meterInfo.getLabel());

					boolean newMeter;
					// The first time an address is seen, a device row is inserted and newMeter is
					// set, which makes the loop below keep every record without the duplicate
					// check.
					if (recordDao.countDevices(deviceAddress) == 0) {
						recordDao.insertDevice(deviceAddress, userIndex, modelCode, serialNumber);
						newMeter = true;
					} else {
						newMeter = false;
					}

					ArrayList records = null;

					if (recordCount > 0) {
						// Entries for this address are matched to the user slot through getSize();
						// when none matches, a row for userIndex is inserted and the list is read
						// again so meterIndex below can find it.
						List<Frame> meters = recordDao.findByMac(-1, deviceAddress);

						boolean registered = false;
						for (Frame entry : meters) {
							if (entry.getSize() == userIndex) {
								registered = true;
								break;
							}
						}
						if (!registered) {
							recordDao.insertDevice(deviceAddress, userIndex, modelCode, serialNumber);
							meters = recordDao.findByMac(-1, deviceAddress);
						}

						// lastRecords holds stored markers for the duplicate test: entries with
						// getSize() 0 and entries of the current slot. lastRecordTexts holds every
						// entry's data, decoded byte by byte, and is scanned only for end-of-group
						// markers.
						ArrayList<String> lastRecords = new ArrayList<String>();
						ArrayList<String> lastRecordTexts = new ArrayList<String>();
						boolean hasLastRecord = false;
						for (Frame entry : meters) {
							if (entry.getData() != null) {
								lastRecordTexts.add(bytesToString(entry.getData()));
								if (entry.getSize() == 0) {
									lastRecords.add(new String(entry.getData()));
								} else {
									if (userIndex != entry.getSize()) {
										continue;
									}
									new String(entry.getData());
									lastRecords.add(new String(entry.getData()));
								}
								hasLastRecord = true;
							}
						}

						// Position of the current slot's entry in meters, or -1; that entry
						// receives the new marker and is passed to saveRecords.
						int meterIndex = -1;
						for (int i = 0; i < meters.size(); i++) {
							if (meters.get(i).getSize() == userIndex) {
								meterIndex = i;
								break;
							}
						}

						records = new ArrayList();
						int matchedCount = 0;
						String firstRecord = null;

						// Records are read by index from 0 up to recordCount - 1; the formatted
						// text of record 0 becomes firstRecord, the marker written back after the
						// import.
						for (int index = 0; index < recordCount; index++) {
							RowSeries record = meterProtocol.readMeasurement(index, MeterType.values()[userIndex]);

							// groupEnded is true when, in any stored text, the 8-field group at
							// position matchedCount ends with "."; for example, after two matches
							// it looks at fields 16 to 23.
							boolean groupEnded = false;
							for (String text : lastRecordTexts) {
								String group = getRecordGroup(matchedCount, text);
								if (group.length() > 0 && group.substring(group.length() - 1).equals(".")) {
									group.subSequence(0, group.length() - 1).toString();
									groupEnded = true;
									break;
								}
							}

							if (index == 0) {
								firstRecord = record.format();
							}

							// 已匯入過的記錄不再匯入
							if (!newMeter && hasLastRecord) {
								boolean imported = false;
								for (String lastRecord : lastRecords) {
									record.format();
									if (lastRecord.equals(record.format()) || lastRecord.contains(record.format())) {
										imported = true;
										break;
									}
								}
								if (imported) {
									matchedCount++;
									if (groupEnded) {
										if (meterIndex != -1) {
											Frame entry = meters.get(meterIndex);
											entry.setData(firstRecord.getBytes());
											recordDao.updateLastImport(entry);
										}
										continue;
									}
									break;
								}
							}

							// Only BloodPressureRecord instances are kept; each kept one sends
							// IMPORTING with the running count, so the third kept record sends
							// IMPORT_RECORDS 3.
							if (record instanceof BloodPressureRecord) {
								records.add(record);
								Message message = notificationHandler.obtainMessage(NotificationHandler.IMPORTING);
								Bundle bundle = new Bundle();
								bundle.putInt("IMPORT_RECORDS", records.size());
								message.setData(bundle);
								notificationHandler.sendMessage(message);
							}
						}

						// Nothing is saved when no record was kept; otherwise the marker and the
						// LASTED_IMPORT preferences are updated only when FeatureFlags.matches(1,
						// 1) holds and a slot entry was found. records.get(0) is the first kept
						// record, the one from the lowest index read.
						if (records.size() > 0) {
							recordDao.saveRecords(getApplicationContext(), records, meters.get(meterIndex), timeSettings,
									demoMode, null, null, null, null, null, null, null, null, null, 0, 0, 0.0, 0, 0.0, 0.0);

							if (FeatureFlags.matches(1, 1) && meterIndex != -1) {
								Frame entry = meters.get(meterIndex);
								entry.setData(firstRecord.getBytes());
								recordDao.updateLastImport(entry);

								BloodPressureRecord latestRecord = (BloodPressureRecord) records.get(0);
								if (latestRecord != null) {
									long time = latestRecord.getMeasureDate().getTime();
									PreferenceStore.putPreference(getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DATETIME", time);
									PreferenceStore.putPreference(getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_SYS", latestRecord.getSystolic());
									PreferenceStore.putPreference(getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DIA", latestRecord.getDiastolic());
									PreferenceStore.putPreference(getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_PLUSE", latestRecord.getPulse());
									PreferenceStore.putPreference(getApplicationContext(), "LASTED_IMPORT_HAPPENED", 1);
								}
							}
						}
					}

					// acknowledge is sent when AUTO_DELETE is on, a command exists and the model
					// is not "3261"; it also runs when recordCount was 0.
					boolean autoDelete = Boolean.valueOf(PreferenceStore.getPreference(getApplicationContext(), "AUTO_DELETE", Boolean.FALSE).toString());

					if (autoDelete && meterProtocol != null && !meterInfo.getLabel().equals("3261")) {
						meterProtocol.acknowledge();
					}

					// records stays null when recordCount is 0, so that case and an empty list
					// both end as NO_RECORD_TO_IMPORT; endState keeps the sent code for the
					// finally block.
					if (records != null && records.size() > 0) {
						endState = NotificationHandler.IMPORT_SUCCESSFUL;
						notificationHandler.sendEmptyMessage(NotificationHandler.IMPORT_SUCCESSFUL);
					} else {
						endState = NotificationHandler.NO_RECORD_TO_IMPORT;
						notificationHandler.sendEmptyMessage(NotificationHandler.NO_RECORD_TO_IMPORT);
					}

				} catch (MeterSelectionException mse) {
					// Each caught failure is logged and mapped to one notification code. endState
					// stays 0, so the finally block sends no FINISH_IMPORT, and apart from
					// EXCEED_RETRY_TIMES, which leads to TURN_OFF_METER, NotificationHandler does
					// not unbind after these failures.
					Log.e(ImportMeterRecordService.class.getSimpleName(), "NeedSelectMeterException", mse);
					notificationHandler.sendEmptyMessage(NotificationHandler.NEED_TO_SELECT_ONE_METER_TO_IMPORT);
				} catch (AndroidDeviceBluetoothUtilException abe) {
					Log.e(ImportMeterRecordService.class.getSimpleName(), "AndroidDeviceBluetoothUtilException", abe);
					notificationHandler.sendEmptyMessage(NotificationHandler.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE);
				} catch (ExceedRetryTimesException ere) {
					Log.e(ImportMeterRecordService.class.getSimpleName(), "ExceedRetryTimesException", ere);
					notificationHandler.sendEmptyMessage(NotificationHandler.EXCEED_RETRY_TIMES);
					// Marks a retry failure: the finally block then skips the keep-connection
					// path, resets and disconnects, and sends TURN_OFF_METER instead of
					// FINISH_IMPORT.
					retryCount = 1;
				} catch (NotSupportMeterException nsme) {
					Log.e(ImportMeterRecordService.class.getSimpleName(), "NotSupportMeterException", nsme);
					notificationHandler.sendEmptyMessage(NotificationHandler.METER_NOT_SUPPORT);
				} catch (CommunicationTimeoutException cte) {
					Log.e(ImportMeterRecordService.class.getSimpleName(), "CommunicationTimeoutException", cte);
					notificationHandler.sendEmptyMessage(NotificationHandler.COMMUICATION_TIMEOUT);
				} catch (NotSupportBluetoothException nsbe) {
					Log.e(ImportMeterRecordService.class.getSimpleName(), "NotSupportBluetoothException", nsbe);
					notificationHandler.sendEmptyMessage(NotificationHandler.NOT_SUPPORT_BLUETOOTH);
				} catch (BluetoothDisabledException bde) {
					Log.e(ImportMeterRecordService.class.getSimpleName(), "BluetoothNotEnabledException", bde);
					notificationHandler.sendEmptyMessage(NotificationHandler.BT_NOT_ENABLED_EXCEPTION);
				} catch (Exception ex) {
					Log.e(ImportMeterRecordService.class.getSimpleName(), "unknown exception", ex);
					notificationHandler.sendEmptyMessage(NotificationHandler.UNKNOWN_EXCEPTION);
				} finally {
					// modelCode is the model label only when retryCount is 0 and both
					// meterProtocol and meterInfo are non-null; otherwise it is empty and the
					// reset-and-disconnect path runs.
					String modelCode = retryCount == 0 && meterProtocol != null && meterInfo != null ? meterInfo.getLabel() : "";

					// For model "3140" without a retry failure, the link is left open and
					// MonitorMeterConnectionService.keepConnection is set, so no reset, disconnect
					// or listen happens here.
					if (meterConnection != null && modelCode.equals("3140") && retryCount == 0) {
						if (!MonitorMeterConnectionService.keepConnection) {
							MonitorMeterConnectionService.keepConnection = true;
						}
					} else {
						// Otherwise the meter is reset while the link state reads 3 or 4 and, with
						// Bluetooth enabled, disconnected unless connectOnly; listen follows only
						// when the state then reads 0.
						if (meterConnection != null && meterProtocol != null
								&& (meterConnection.getConnectionState() == 3 || meterConnection.getConnectionState() == 4)) {
							meterProtocol.resetDevice();
						}
						if (meterConnection != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
							if (!connectOnly) {
								meterConnection.disconnect();
							}
							if (meterConnection.getConnectionState() == 0 && !connectOnly) {
								meterConnection.listen();
								getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
							}
						}
					}

					try {
						// Waits 200 ms before clearing meterProtocol and sending the final
						// message; an interrupt during the wait is swallowed.
						Thread.sleep(200L);
					} catch (Exception ex) {
						// ignore
					}

					meterProtocol = null;

					// endState is this thread's own record of the end state it sent, so the check
					// does not wait on NotificationHandler writing lastState.
					if (retryCount == 0) {
						if (endState == NotificationHandler.IMPORT_SUCCESSFUL || endState == NotificationHandler.NO_RECORD_TO_IMPORT) {
							notificationHandler.sendEmptyMessage(NotificationHandler.FINISH_IMPORT);
							TDLinkActivity.importFinished = true;
						}
					} else {
						notificationHandler.sendEmptyMessage(NotificationHandler.TURN_OFF_METER);
					}

					// These activity flags and importing are cleared on every path, failure
					// included, once the final message has been queued.
					TDLinkActivity.autoImportBlocked = false;
					TDLinkActivity.autoImportStarted = false;
					importing = false;
				}
			}

			Looper.myLooper().quitSafely();
			Looper.loop();
		}

	} // ImportThread

	/**
	 * Handles the codes below on the looper it was created on, turning each one into status text,
	 * an optional notification, the static status fields and a broadcast with a fixed action per
	 * code. It holds the service weakly and drops messages once the service is gone.
	 */
	public static final class NotificationHandler extends Handler {

		private static final int IMPORT_START = 1;

		private static final int NEED_TO_PAIR_DEVICE = 2;

		private static final int UNKNOWN_EXCEPTION = 3;

		private static final int NEED_TO_SELECT_ONE_METER_TO_IMPORT = 4;

		private static final int CONNECTED_METER_NOT_CORRECT = 5;

		private static final int CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE = 6;

		private static final int EXCEED_RETRY_TIMES = 7;

		private static final int METER_NOT_SUPPORT = 8;

		private static final int CONNECTING_METER = 9;

		private static final int CONNECT_METER_SUCCESS = 10;

		private static final int IMPORTING = 11;

		private static final int IMPORT_SUCCESSFUL = 12;

		public static final int NO_RECORD_TO_IMPORT = 13;

		private static final int COMMUICATION_TIMEOUT = 14;

		private static final int NOT_SUPPORT_BLUETOOTH = 15;

		public static final int FINISH_IMPORT = 16;

		private static final int BT_NOT_ENABLED_EXCEPTION = 17;

		public static final int TURN_OFF_METER = 18;

		/**
		 * Set when the upload service connects; used to unbind it when a finished upload state
		 * (lastState 10) is found.
		 */
		public UploadRecordService uploadService;

		/**
		 * Binding starts from the IMPORT_SUCCESSFUL case; on connect it marks UploadRecordService
		 * bound and connected, hands this connection to the service and starts its upload thread.
		 * On disconnect it clears those flags and UploadActivity.uploadRunning.
		 */
		public final ServiceConnection uploadConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				UploadRecordService service = ((UploadRecordService.LocalBinder) binder).getService();
				uploadService = service;
				UploadRecordService.bound = true;
				UploadRecordService.connected = true;

				if (UploadRecordService.bound) {
					service.serviceConnection = this;
					service.startUploadThread();
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				UploadRecordService.bound = false;
				UploadActivity.uploadRunning = false;
				UploadRecordService.connected = false;
			}

		};

		public final WeakReference<ImportMeterRecordService> serviceRef;

		public NotificationHandler(ImportMeterRecordService service) {
			serviceRef = new WeakReference<ImportMeterRecordService>(service);
		}

		@Override
		public final void handleMessage(Message msg) {

			if (msg != null && serviceRef != null) {

				ImportMeterRecordService service = serviceRef.get();

				if (service != null) {

					// One fixed id, so each notify replaces the previous import notification
					// instead of adding another.
					final int NOTIFICATION_ID = 1387;
					String contentTitle = service.getString(R.string.import_import);
					String statusMessage = "";

					// Codes without a case here, such as CONNECT_METER_SUCCESS, keep the empty
					// text, which is still stored and broadcast.
					switch (msg.what) {
						case IMPORT_START:
							statusMessage = service.getString(R.string.import_start_import);
							break;

						case NEED_TO_PAIR_DEVICE:
						case NEED_TO_SELECT_ONE_METER_TO_IMPORT:
						case CONNECTED_METER_NOT_CORRECT:
						case CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
							statusMessage = service.getString(R.string.import_activate_bt);
							break;

						case UNKNOWN_EXCEPTION:
						case EXCEED_RETRY_TIMES:
						case COMMUICATION_TIMEOUT:
						case BT_NOT_ENABLED_EXCEPTION:
							statusMessage = service.getString(R.string.import_makesure_bt_turn_on);
							break;

						case METER_NOT_SUPPORT:
							statusMessage = service.getString(R.string.import_meter_not_support);
							break;

						case CONNECTING_METER:
							statusMessage = service.getString(R.string.import_connecting);
							break;

						case IMPORTING:
							Bundle bundle = msg.getData();
							int importingRecordCount = bundle.getInt("IMPORT_RECORDS");
							statusMessage = service.getResources().getQuantityString(R.plurals.importing, importingRecordCount, importingRecordCount);
							break;

						case IMPORT_SUCCESSFUL:
							statusMessage = service.getString(R.string.import_success);

							// 匯入成功後連接網路上傳
							final Context applicationContext = service.getApplicationContext();
							// With AUTO_UPLOAD on, an UploadRecordService left at lastState 10 is
							// reset and unbound first, so the bind below starts a new upload; an
							// upload still bound in any other state is left alone.
							if (Boolean.valueOf(PreferenceStore.getPreference(applicationContext, "AUTO_UPLOAD", Boolean.FALSE).toString())) {
								if (UploadRecordService.lastState == 10) {
									UploadRecordService.lastState = 0;
									UploadRecordService.lastMessageText = "";

									if (UploadRecordService.bound && uploadService != null) {
										uploadService.getApplicationContext().unbindService(uploadConnection);
										UploadRecordService.bound = false;
										UploadRecordService.connected = false;
									}
								}
								// 開始上傳新匯入的記錄
								if (!UploadRecordService.bound) {
									Intent uploadIntent = new Intent(service, UploadRecordService.class);
									applicationContext.bindService(uploadIntent, uploadConnection, Context.BIND_AUTO_CREATE);
								}
							}
							break;

						case NO_RECORD_TO_IMPORT:
							statusMessage = service.getString(R.string.import_no_record);
							break;

						case NOT_SUPPORT_BLUETOOTH:
							statusMessage = service.getString(R.string.import_mobile_not_suport);
							break;

						case FINISH_IMPORT:
						case TURN_OFF_METER:
							// Reuses the text of the previous message, since service.statusMessage
							// is overwritten only after this switch.
							statusMessage = service.statusMessage;
							break;

						default:
							break;

					} // switch

					// The notification is posted only while ImportActivity is not visible; the
					// status fields and the broadcast below are updated either way.
					if (!ImportActivity.visible) {

						// create the notification builder
						service.notificationBuilder = new f0_2(service);
						service.notificationBuilder.p.icon = R.drawable.ic_notification_launcher;
						service.notificationBuilder.d();
						Intent i = new Intent(service, ImportActivity.class);
						// STATE carries this message's code, so the activity opened from the
						// notification receives the state that built it.
						i.putExtra("START_BY_IMPORT_SERVICE", true);
						i.putExtra("STATE", msg.what);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

						l0_2 stackBuilder = new l0_2(service);
						stackBuilder.a(ImportActivity.class);
						stackBuilder.a.add(i);
						// From API 31 (S), a PendingIntent must declare its mutability, so
						// FLAG_IMMUTABLE is added there. Every version uses FLAG_UPDATE_CURRENT.
						PendingIntent pendingIntent = stackBuilder.b(
										Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

						service.notificationBuilder.f = pendingIntent;
						service.notificationBuilder.d = f0_2.c(contentTitle);
						service.notificationBuilder.e = f0_2.c(statusMessage);

						if (msg.what != FINISH_IMPORT) {
							service.notificationBuilder.j = 0;
							service.notificationBuilder.k = 0;
							service.notificationBuilder.l = true;
						}
						NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(NOTIFICATION_ID, service.notificationBuilder.a());
					} // if

					service.statusMessage = statusMessage;

					// Once lastState holds NO_RECORD_TO_IMPORT, it keeps that value for every
					// later message of that import; the next import's IMPORT_START replaces it.
					if (ImportMeterRecordService.lastState != NO_RECORD_TO_IMPORT || msg.what == IMPORT_START) {
						ImportMeterRecordService.lastState = msg.what;
					}

					ImportMeterRecordService.lastStatusText = statusMessage;

					// send broadcast
					Intent broadcastIntent = new Intent();

					switch (msg.what) {
						case IMPORT_START:
							broadcastIntent.setAction("com.velveria.tdlink.bp.READY_START_IMPORT");
							break;

						case NEED_TO_PAIR_DEVICE:
							broadcastIntent.setAction("com.velveria.tdlink.bp.NEED_TO_PAIR_DEVICE");
							break;

						case UNKNOWN_EXCEPTION:
							broadcastIntent.setAction("com.velveria.tdlink.bp.UNKNOWN_EXCEPTION");
							break;

						case NEED_TO_SELECT_ONE_METER_TO_IMPORT:
							broadcastIntent.setAction("com.velveria.tdlink.bp.NEED_TO_SELECT_ONE_METER_TO_IMPORT");
							break;

						case CONNECTED_METER_NOT_CORRECT:
							broadcastIntent.setAction("com.velveria.tdlink.bp.CONNECTED_METER_NOT_CORRECT");
							break;

						case CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE:
							broadcastIntent.setAction("com.velveria.tdlink.bp.CONNECTED_METER_NOT_PAIRED_WITH_ANDROID_PHONE");
							break;

						case EXCEED_RETRY_TIMES:
							broadcastIntent.setAction("com.velveria.tdlink.bp.EXCEED_RETRY_TIMES");
							break;

						case METER_NOT_SUPPORT:
							broadcastIntent.setAction("com.velveria.tdlink.bp.NOT_SUPPORT_METER");
							break;

						case BT_NOT_ENABLED_EXCEPTION:
							broadcastIntent.setAction("com.velveria.tdlink.bp.BT_NOT_ENABLED_EXCEPTION");
							break;

						case CONNECTING_METER:
							broadcastIntent.setAction("com.velveria.tdlink.bp.CONNECTING_METER");
							break;

						case CONNECT_METER_SUCCESS:
							broadcastIntent.setAction("com.velveria.tdlink.bp.CONNECT_METER_SUCCESS");
							break;

						case IMPORTING:
							broadcastIntent.setAction("com.velveria.tdlink.bp.IMPORTING");
							break;

						case IMPORT_SUCCESSFUL:
							broadcastIntent.setAction("com.velveria.tdlink.bp.IMPORT_SUCCESSFUL");
							break;

						case NO_RECORD_TO_IMPORT:
							broadcastIntent.setAction("com.velveria.tdlink.bp.NO_RECORD_TO_IMPORT");
							break;

						case COMMUICATION_TIMEOUT:
							broadcastIntent.setAction("com.velveria.tdlink.bp.COMMUICATION_TIMEOUT");
							break;

						case NOT_SUPPORT_BLUETOOTH:
							broadcastIntent.setAction("com.velveria.tdlink.bp.NOT_SUPPORT_BLUETOOTH");
							break;

						case FINISH_IMPORT:
							broadcastIntent.setAction("com.velveria.tdlink.bp.FINISH_IMPORT");
							break;

						case TURN_OFF_METER:
							broadcastIntent.setAction("com.velveria.tdlink.bp.TURN_OFF_METER");
							break;

						default:
							break;

					} //switch

					// The extra is the text just stored in service.statusMessage; codes with no
					// case in the switch above send an Intent without an action.
					broadcastIntent.putExtra("IMPORT_MESSAGE", service.statusMessage);
					service.getApplicationContext().sendBroadcast(broadcastIntent);

					// The service is unbound only on the two final codes, and only once, because
					// bound is cleared so a later final code does not unbind again.
					if ((msg.what == FINISH_IMPORT || msg.what == TURN_OFF_METER) && bound && service.serviceConnection != null) {
						service.getApplicationContext().unbindService(service.serviceConnection);
						bound = false;
					}

				} // if
			} // if
		}
	}

	/**
	 * Lets bound clients reach this service instance directly through the binder returned from
	 * onBind.
	 */
	public final class ServiceBinder extends Binder {
		public final ImportMeterRecordService service = ImportMeterRecordService.this;
	}

}
