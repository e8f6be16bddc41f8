/*
 * Drives one blood pressure measurement over a Bluetooth meter link and stores the result.
 * onCreate opens the database, a record manager and two handlers. A MeasurementThread then
 * connects if needed and reads frames from the meter, decoding cuff pressure and packed wave
 * samples into the service's shared lists. When a result frame and its closing frame arrive, it
 * runs the AF check and importRecords. Progress, results and errors go as numbered messages to
 * MessageHandler on the creating thread, which turns each into a broadcast, while a suspected AF
 * makes the worker wait on the volatile workState until other code answers.
 */
package com.velveria.tdlink.bp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import app.data.RecordManager;
import app.util.DatabaseHelper;
import app.util.PreferenceStore;
import app.series.BloodPressureRecord;
import app.series.LabeledSeries;
import app.series.IndexedSeries;
import app.series.RowSeries;
import app.meter2.MeterCommand;
import app.model.MeterType;
import app.config.MeterLink;
import app.pulse.WaveDataSet;
import app.common.ValueFormatter;
import flags.FeatureFlags;
import app.model.Frame;
import app.exception.BluetoothDisabledException;
import app.exception.MeterSelectionException;
import app.exception.CommunicationTimeoutException;
import app.exception.MeterException;
import app.exception.NotSupportMeterException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MeasurementService
  extends Service
{
  /**
   * Passed to ValueFormatter.setMeasureMode at handshake; a value of 4 also sets a flag on records
   * the worker builds when the meter's info payload equals 3.
   */
  public int meterType;
  public BluetoothAdapter bluetoothAdapter;
  /**
   * Despite its name, holds the flag bit of each kept pressure frame (the low bit of byte 3 in
   * mode 1, otherwise -1), aligned index by index with systolicList and pulseList.
   */
  public List<Integer> diastolicList;
  /**
   * Holds the value decoded from each frame of type 75, aligned with pulseHistory and timeList.
   */
  public List<Integer> diastolicHistory;
  public String deviceAddress;
  public SQLiteDatabase database;
  /**
   * Holds the 16-bit value from bytes 4 and 5 of each frame of type 76, aligned with markList.
   */
  public List<Integer> extraList;
  /**
   * When true and the meter is not in connection state 3, the worker connects to deviceAddress
   * before reading; a blank address then aborts the round with MeterSelectionException.
   */
  public boolean connected;
  /**
   * Read and cleared only in onDestroy, which leaves it set while sWorkerRunning is true.
   */
  public static MeasurementService.MeasurementThread sThread;
  public MeasurementService.MessageHandler handler;
  public MeterCommand session;
  /**
   * All frames are read from this link; while it is null the worker only clears sWorkerRunning and
   * ends.
   */
  public MeterLink meter;
  /**
   * Despite its name, holds the sequence number of each kept pressure frame, aligned with
   * diastolicList and pulseList; these three lists and systolicHistory feed the AF check.
   */
  public List<Integer> systolicList;
  /**
   * Holds wave samples of kept frames: one per frame in mode 0, two per frame plus two per lost
   * frame in mode 1.
   */
  public List<Integer> systolicHistory;
  public RecordManager measurementStore;
  /**
   * Mark value per type 76 frame: byte 2 in mode 1, -1 in mode 0.
   */
  public List<Integer> markList;
  /**
   * Cuff pressure of each kept frame, one entry per sequence entry.
   */
  public List<Integer> pulseList;
  /**
   * Index per type 75 frame: byte 2 divided by 4 in mode 1, -1 in mode 0.
   */
  public List<Integer> pulseHistory;
  /**
   * Time value per type 75 frame. All nine lists are cleared at the start of each round, on a 'w'
   * frame and on a pressure rise during deflation, so they always describe a single attempt.
   */
  public List<Integer> timeList;
  public final MeasurementService.LocalBinder binder = new MeasurementService.LocalBinder();
  /**
   * Unbound by MessageHandler after message 9 or 12 while sIsBound is set.
   */
  public ServiceConnection uploadConnection;
  public Looper looper;
  public MeasurementService.WorkerHandler workerHandler;
  /**
   * Last message number handled by MessageHandler, written on the thread that created it.
   */
  public static int sLastMessageWhat;
  public String lastMessage;
  /**
   * -1 means no error frame arrived in the current round; otherwise it holds the code byte of the
   * last '.' frame, which message 12 carries out.
   */
  public static int sMeterError = -1;
  public static boolean sDemoMode = false;
  /**
   * True while a round runs on the worker; cleared when the worker ends without another round or
   * finds no meter link.
   */
  public static boolean sWorkerRunning = false;
  public static boolean sIsBound = false;
  // Set when a measurement is saved; the Data tab's last page takes it instead of auto-importing.
  public static boolean justMeasured;
  public LabeledSeries profile;
  /**
   * setMeasureMode is sent only while this is false and the shared handshake flag is unset; the AF
   * retry path clears both.
   */
  public boolean running;
  /**
   * Polled once a second by the worker after it sends message 8: the worker sets 1 and waits until
   * other code changes it; 2 starts another round, any other value imports the last result.
   */
  public volatile int workState;

  /**
   * Each bind queues message 0 on the background looper, where WorkerHandler only logs it, and
   * returns the LocalBinder so clients in the same process reach this instance directly.
   */
  @Override
  public final IBinder onBind(Intent intent)
  {
    // Obtain a message object from the worker thread.
    Message msg = this.workerHandler.obtainMessage();

    msg.what = 0;

    this.workerHandler.sendMessage(msg);

    return this.binder;
  }
  
  /**
   * The HandlerThread must be started before getLooper is called. The MessageHandler is built with
   * no looper argument, so it attaches to the thread running onCreate. Demo mode read here is
   * fixed into the RecordManager, while run() reads the preference again for each measurement
   * thread.
   */
  @Override
  public final void onCreate()
  {
    // Start up the thread running the service. Note that we create a
    // separate thread because the service normally runs in the process's
    // main thread, which we don't want to block. We also make it
    // background priority so CPU-intensive work will not disrupt our UI.
    HandlerThread thread = new HandlerThread("MeasurementServiceArguments", Process.THREAD_PRIORITY_BACKGROUND);
    // Start the background thread.
    thread.start();
    this.database = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
    boolean demo = Boolean.valueOf(PreferenceStore.getPreference(getApplicationContext(), "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();
    this.measurementStore = new RecordManager(this.database, demo, 11);
    this.looper = thread.getLooper();
    this.workerHandler = new MeasurementService.WorkerHandler(this.looper, this);
    this.bluetoothAdapter = ValueFormatter.getBluetoothAdapter();
    this.handler = new MeasurementService.MessageHandler(this);
  }
  
  /**
   * Stops the background looper, so later WorkerHandler messages go unhandled; sThread stays set
   * while a measurement round is still running.
   */
  @Override
  public final void onDestroy()
  {
    this.looper.quit();
    if ((sThread == null) || (sWorkerRunning)) {
      return;
    }
    sThread = null;
  }
  
  @Override
  public final boolean onUnbind(Intent intent)
  {
    return super.onUnbind(intent);
  }
  
  public final class LocalBinder
    extends Binder
  {
    public MeasurementService getService()
    {
      return MeasurementService.this;
    }
  }
  
  /**
   * Runs measurement rounds on its own thread. mode is -1 at the start of each round, becomes 1 at
   * the first wave frame with 16 values and 0 otherwise, and selects every decoding rule below.
   */
  public final class MeasurementThread
    extends Thread
  {
    public int mode;
    public WaveDataSet afAnalyzer;
    /**
     * When non-zero, each round sends the start command, waits 300 ms and ends with a timeout
     * instead of decoding frames.
     */
    public int sampleIndex = 0;
    public final MeasurementService owner = MeasurementService.this;
    
    /**
     * Only type 2 does anything. It opens a MeterCommand session on meter, reads the model, sets
     * the meter clock to now and passes the unit flag to setAverageMode. It then finds or creates
     * the device row, picks the record to store, saves it with the collected lists and AF values,
     * and sends message 6. Meter errors propagate to run().
     */
    public final void importRecords(int type, boolean pressureInKpa, int systolic, int diastolic, int pulse, boolean demoMode)
      throws NotSupportMeterException, CommunicationTimeoutException, MeterException
    {
      if (type == 2)
      {
        // A null session means the meter link is not supported, and nothing is stored.
        MeterCommand session = ValueFormatter.createMeterCommand(MeasurementService.this.meter);
        MeasurementService.this.session = session;
        if (session == null) {
          throw new NotSupportMeterException();
        }
        MeasurementService.this.profile = session.readModel();
        MeasurementService.this.session.setClock(new Date());
        MeasurementService.this.session.setAverageMode(pressureInKpa);
        IndexedSeries measurementTwinRecords = MeasurementService.this.session.readRecordCount(MeterType.CurrentUser);
        int index = measurementTwinRecords.start;
        String profileLabel = MeasurementService.this.profile.label;
        // For four-character labels starting with "4" the index follows the record range: start 5
        // and end 3 differ by more than 1, giving 4; start 5 and end 4 keep 5; start 0 stays 0.
        // Later code only checks whether the index is zero.
        if ((profileLabel.length() == 4) && (profileLabel.startsWith("4")))
        {
          if (measurementTwinRecords.start == 0) {
            index = 0;
          } else if (measurementTwinRecords.start - measurementTwinRecords.end == 1) {
            index = measurementTwinRecords.start;
          } else if (measurementTwinRecords.start - measurementTwinRecords.end > 1) {
            index = measurementTwinRecords.start - 1;
          } else {
            index = measurementTwinRecords.start;
          }
        }
        ArrayList<RowSeries> list = new ArrayList();

        profileLabel = MeasurementService.this.profile.label;
        
        String serialNumber = (String) MeasurementService.this.session.readSerialNumber().value;

        int extension = 0;
        
        // Only the "3128" model adds the IMPORT_EXTENSION preference, so the version number is 1
        // for other models and that extension plus 1 for this one.
        if (profileLabel.equals("3128")) {
          extension = Integer.valueOf(PreferenceStore.getPreference(getApplicationContext(), "IMPORT_EXTENSION", Integer.valueOf(0)).toString()).intValue();
        }
        int versionNo = extension + 1;
        // A device row is inserted when none exists for the address. If the lookup by this version
        // and address still finds nothing, a second insert is made and the lookup repeated before
        // the first row is used.
        if (MeasurementService.this.measurementStore.countDevices(MeasurementService.this.deviceAddress) == 0) {
          MeasurementService.this.measurementStore.insertDevice(MeasurementService.this.deviceAddress, versionNo, profileLabel, serialNumber);
        }
        List<Frame> devices = MeasurementService.this.measurementStore.findByMac(versionNo, MeasurementService.this.deviceAddress);
        if ((devices == null) || (devices.size() == 0))
        {
          MeasurementService.this.measurementStore.insertDevice(MeasurementService.this.deviceAddress, versionNo, profileLabel, serialNumber);
          devices = MeasurementService.this.measurementStore.findByMac(versionNo, MeasurementService.this.deviceAddress);
        }
        Frame device = devices.get(0);
        String recordKey = null;
        RowSeries rowSeries = null;
        
        // With a zero index, the meter clock and the values from the result frame form a new
        // record. Otherwise the meter's current-user record 0 is read. If its three values equal
        // the measured ones it is kept and its format() string becomes recordKey; if not, a new
        // record is built as in the zero case.
        if (index == 0)
        {
          if (MeasurementService.this.session.readInfo().payload.equals(3))
          {
            // The eight-argument constructor is used when the info payload equals 3 and passes
            // whether meterType is 4; otherwise the seven-argument form gets false.
            rowSeries = new BloodPressureRecord(new ArrayList(), (Date) MeasurementService.this.session.readClock().value, systolic, diastolic, pulse, MeasurementService.this.meterType == 4, 1, 0);
          }
          else
          {
            rowSeries = new BloodPressureRecord(new ArrayList(), (Date) MeasurementService.this.session.readClock().value, systolic, diastolic, pulse, false, 1);
          }
        }
        else
        {
          rowSeries = MeasurementService.this.session.readMeasurement(0, MeterType.CurrentUser);
          BloodPressureRecord record = (BloodPressureRecord)rowSeries;
          if ((record.systolic == systolic) && (record.diastolic == diastolic) && (record.pulse == pulse)) {
            recordKey = rowSeries.format();
          } else if (MeasurementService.this.session.readInfo().payload.equals(3))
          {
            rowSeries = new BloodPressureRecord(new ArrayList(), (Date) MeasurementService.this.session.readClock().value, systolic, diastolic, pulse, MeasurementService.this.meterType == 4, 1, 0);
          }
          else
          {
            rowSeries = new BloodPressureRecord(new ArrayList(), (Date) MeasurementService.this.session.readClock().value, systolic, diastolic, pulse, false, 1);
          }
        }
        boolean isBlood = rowSeries instanceof BloodPressureRecord;
        if (isBlood)
        {
          list.add(rowSeries);
          // The AF flags come from preferences written by updateAfState. In mode 0 they and the
          // four analyzer figures are forced to zero, since the AF check runs only after mode 1
          // rounds.
          int isAf = Integer.valueOf(PreferenceStore.getPreference(getApplicationContext(), "IS_AF", "0").toString()).intValue();
          int ppisIhb = Integer.valueOf(PreferenceStore.getPreference(getApplicationContext(), "PPIS_IHB", "0").toString()).intValue();
          double confidence;
          int beatCount;
          double meanInterval;
          double intervalStdDev;
          if (this.mode != 0)
          {
            confidence = this.afAnalyzer.confidence;
            beatCount = this.afAnalyzer.beatCount;
            meanInterval = this.afAnalyzer.meanInterval;
            intervalStdDev = this.afAnalyzer.intervalStdDev;
          }
          else
          {
            isAf = 0;
            ppisIhb = 0;
            confidence = 0.0D;
            beatCount = 0;
            meanInterval = 0.0D;
            intervalStdDev = 0.0D;
          }
          // Hands every collected list to the record manager with the record and device row, so
          // the lists must still hold this attempt's data when the import runs.
          MeasurementService.this.measurementStore.saveRecords(getApplicationContext(), list, device, null, demoMode, MeasurementService.this.systolicList, MeasurementService.this.diastolicList, MeasurementService.this.pulseList, MeasurementService.this.systolicHistory, MeasurementService.this.pulseHistory, MeasurementService.this.diastolicHistory, MeasurementService.this.timeList, MeasurementService.this.markList, MeasurementService.this.extraList, isAf, ppisIhb, confidence, beatCount, meanInterval, intervalStdDev);
          // Only when this flag matches does the device blob gain a key and the last-import row
          // and summary preferences get updated.
          if (FeatureFlags.matches(1, 1))
          {
            byte[] blob = device.data;
            int blobLength = blob == null ? 0 : device.data.length;

            // Without a key (the meter's record 0 is not this reading) the marker is kept as it is.
            if (recordKey != null) {
            // The new blob is the key's bytes, then byte 46, then byte 44 and the old blob if one
            // existed. A key "AB" and a 3-byte blob give 2 + 1 + 1 + 3 = 7 bytes.
            List<Byte> bytes = new ArrayList();
            for (int i = 0; i < recordKey.getBytes().length; i++) {
              bytes.add(Byte.valueOf(recordKey.getBytes()[i]));
            }
            bytes.add(Byte.valueOf((byte)46));
            if (blobLength > 0)
            {
              bytes.add(Byte.valueOf((byte)44));
              for (int i = 0; i < blobLength; i++) {
                bytes.add(Byte.valueOf(device.data[i]));
              }
            }
            byte[] newBlob = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++) {
              newBlob[i] = bytes.get(i).byteValue();
            }
            device.data = newBlob;
            }
            
            // Writes the device row back, including any new blob.
            MeasurementService.this.measurementStore.updateLastImport(device);
            if ((rowSeries instanceof BloodPressureRecord))
            {
              BloodPressureRecord bloodPressureRecord = (BloodPressureRecord)rowSeries;
              long timestamp = bloodPressureRecord.date.getTime();
              // Stores the saved record's time and values as the latest import or measurement, and
              // sets justMeasured so the Data tab uses them.
              PreferenceStore.putPreference(MeasurementService.this.getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DATETIME", Long.valueOf(timestamp));
              PreferenceStore.putPreference(MeasurementService.this.getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_SYS", Integer.valueOf(bloodPressureRecord.systolic));
              PreferenceStore.putPreference(MeasurementService.this.getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_DIA", Integer.valueOf(bloodPressureRecord.diastolic));
              PreferenceStore.putPreference(MeasurementService.this.getApplicationContext(), "LASTED_IMPORT_OR_MEASURE_PLUSE", Integer.valueOf(bloodPressureRecord.pulse));
              MeasurementService.justMeasured = true;
            }
          }
        }
        // Message 6 is sent after every type 2 import that returns normally, and its handler may
        // start the automatic upload.
        MeasurementService.this.handler.sendEmptyMessage(6);
      }
    }

    /**
     * Runs the wave analysis on the sequence, flag and sample lists and steps a counter kept in
     * the AF_PROB_ACC preference. run() zeroes that counter only once per thread, so it carries
     * across retries. Returns true, asking for another round, while the counter is 1 or 2. For
     * example, pattern 1 in three rounds gives 1, then 2, then 0 with IS_AF set to 1, so the third
     * round imports.
     */
    public final boolean updateAfState(List<Integer> dataList, List<Integer> history, List<Integer> extra)
    {
      WaveDataSet afAnalyzer = new WaveDataSet(getApplicationContext());
      this.afAnalyzer = afAnalyzer;
      
      double prob = Double.valueOf(afAnalyzer.restorePreference(getApplicationContext(), "AF_PROB_ACC").toString()).doubleValue();
      // beatIndex starts from the stored IS_AF value and is written back, so a positive verdict
      // from an earlier round survives unless pattern 0 clears it.
      afAnalyzer.beatIndex = Integer.valueOf(afAnalyzer.restorePreference(getApplicationContext(), "IS_AF").toString()).intValue();
      afAnalyzer.detectBeats(dataList, history, extra);
      
      // With no detected beats the pattern is 0, which zeroes both the counter and the flag.
      int pattern = afAnalyzer.beatCount > 0 ? WaveDataSet.classify(afAnalyzer.smoothedPeaks) : 0;
      switch (pattern)
      {
      case 0: 
        prob = 0.0D;
        afAnalyzer.beatIndex = 0;
        break;
      case 1: 
        if (prob == 0.0D) {
          prob = 1.0D;
        } else if (prob == 1.0D) {
          prob = 2.0D;
        } else if (prob == 2.0D) {
          prob = 0.0D;
          afAnalyzer.beatIndex = 1;
        }
        break;
      // Pattern 2 counts up to 2, and on the next such round sets the flag and resets the counter.
      // Pattern 3 only drops 2 to 1, and other patterns leave both unchanged.
      case 2: 
        if (prob != 2.0D) {
          prob += 1.0D;
        } else {
          prob = 0.0D;
          afAnalyzer.beatIndex = 1;
        }
        break;
      case 3: 
        if (prob == 2.0D) {
          prob = 1.0D;
        }
        break;
      default: 
        break;
      }
      afAnalyzer.savePreference(getApplicationContext(), "AF_PROB_ACC", String.valueOf(prob));
      afAnalyzer.savePreference(getApplicationContext(), "IS_AF", String.valueOf(afAnalyzer.beatIndex));
      // PPIS_IHB reflects only the analyzer's reliable flag from this round.
      afAnalyzer.savePreference(getApplicationContext(), "PPIS_IHB", afAnalyzer.reliable ? "1" : "0");
      
      return (prob > 0.0D) && (prob < 3.0D);
    }
    
    /**
     * Loops over rounds until retry is 0. Each round clears the shared lists, checks Bluetooth,
     * connects if required, sends the measure mode once, and reads frames until a result frame is
     * followed by a closing frame. Mode 1 results pass through the AF check, which may ask for
     * another round; otherwise importRecords stores the result. The finally block chooses between
     * asking the user (message 8), finishing (message 9) or reporting the error code (message 12).
     */
    @Override
    public final void run()
    {
      Looper.prepare();
      
      // Reset the AF detection state before a new measurement.
      PreferenceStore.putPreference(MeasurementService.this.getApplicationContext(), "AF_PROB_ACC", "0");
      PreferenceStore.putPreference(MeasurementService.this.getApplicationContext(), "IS_AF", "0");
      PreferenceStore.putPreference(MeasurementService.this.getApplicationContext(), "PPIS_IHB", "0");
      
      // Demo mode and the unit are read once per thread; a PRESSURE_UNIT of "1" selects kPa
      // display text and is passed into importRecords.
      boolean demoMode = Boolean.valueOf(PreferenceStore.getPreference(MeasurementService.this.getApplicationContext(), "DEMO_MODE", Boolean.valueOf(false)).toString()).booleanValue();
      boolean pressureInKpa = String.valueOf(PreferenceStore.getPreference(MeasurementService.this.getApplicationContext(), "PRESSURE_UNIT", "0")).equals("1");
      // non-zero while another measurement round should follow
      int retry = 1;
      int systolic = 0;
      int pulse = 0;
      int diastolic = 0;
      // Set only when sampleIndex is non-zero and the start command was sent.
      boolean measuringStarted = false;
      while (retry != 0)
      {
        MeasurementService.sWorkerRunning = true;
        MeasurementService.sMeterError = -1;
        // The lists are created on the first round and cleared on later ones, so the same list
        // objects are reused across rounds.
        if (MeasurementService.this.systolicList == null)
        {
          MeasurementService.this.systolicList = new ArrayList();
          MeasurementService.this.diastolicList = new ArrayList();
          MeasurementService.this.pulseList = new ArrayList();
          MeasurementService.this.systolicHistory = new ArrayList();
          MeasurementService.this.pulseHistory = new ArrayList();
          MeasurementService.this.diastolicHistory = new ArrayList();
          MeasurementService.this.timeList = new ArrayList();
          MeasurementService.this.markList = new ArrayList();
          MeasurementService.this.extraList = new ArrayList();
        }
        else
        {
          MeasurementService.this.systolicList.clear();
          MeasurementService.this.diastolicList.clear();
          MeasurementService.this.pulseList.clear();
          MeasurementService.this.systolicHistory.clear();
          MeasurementService.this.pulseHistory.clear();
          MeasurementService.this.diastolicHistory.clear();
          MeasurementService.this.timeList.clear();
          MeasurementService.this.markList.clear();
          MeasurementService.this.extraList.clear();
        }
        if (MeasurementService.this.meter != null)
        {
          // 1 after a result frame, 2 once the records are imported
          int state = 0;
          try
          {
            // only a suspected AF asks for another round
            retry = 0;
            // A present but disabled adapter aborts the round; a null adapter skips this check.
            if ((MeasurementService.this.bluetoothAdapter != null) && (!MeasurementService.this.bluetoothAdapter.isEnabled())) {
              throw new BluetoothDisabledException();
            }
            // The wait below polls getConnectionState without sleeping until it reports 3, and
            // gives up with a timeout after 10000 ms.
            if ((MeasurementService.this.connected) && (MeasurementService.this.meter.getConnectionState() != 3))
            {
              if (TextUtils.isEmpty(MeasurementService.this.deviceAddress)) {
                throw new MeterSelectionException();
              }
              BluetoothDevice device = ValueFormatter.getRemoteDevice(MeasurementService.this.deviceAddress);
              MeasurementService.this.meter.connectLe(MeasurementService.this.getApplicationContext(), device);
              long now = System.currentTimeMillis();
              while (MeasurementService.this.meter.getConnectionState() != 3) {
                if (System.currentTimeMillis() - now > 10000L) {
                  throw new CommunicationTimeoutException();
                }
              }
              MeasurementService.this.meter.leConnected();
            }
            // handshakeDone is shared with MonitorMeterConnectionService, so the mode command goes
            // out once until a measurement ends or the AF check asks for another round.
            if ((!MeasurementService.this.running) && (!MonitorMeterConnectionService.handshakeDone))
            {
              ValueFormatter.setMeasureMode(MeasurementService.this.meter, MeasurementService.this.meterType);
              MonitorMeterConnectionService.handshakeDone = true;
            }
            // The first frame is read before the loop; later frames are read at the bottom of each
            // pass, and a null read ends the round with a timeout.
            int[] data = MeasurementService.this.meter.read();
            List<Integer> segment = new ArrayList();
            // Per-round decode state: flagBit keeps the last flag from a mode 1 frame other than
            // type 72, lastPressure and peakPressure track deflation, lastSequence detects lost
            // frames, and frameCount thins mode 0 frames.
            this.mode = -1;
            int flagBit = -1;
            systolic = 0;
            pulse = 0;
            diastolic = 0;
            boolean deflating = false;
            int lastPressure = 0;
            int lastSequence = -1;
            state = 0;
            int frameCount = 0;
            int peakPressure = 0;
            for (;;)
            {
              boolean isWaveData;
              // checkResponse separates wave frames from control frames.
              if (this.sampleIndex == 0)
              {
                isWaveData = ValueFormatter.checkResponse(data);
              }
              else
              {
                ValueFormatter.startMeasuring(MeasurementService.this.meter);
                measuringStarted = true;
                Thread.sleep(300L);
                throw new CommunicationTimeoutException();
              }
              if (!isWaveData)
              {
                // Control frames are dispatched on their second value; a null or one-value frame
                // falls through to the next read.
                if ((data != null) && (data.length > 1))
                {
                  int request = data[1];
                  if (request == 119)
                  {
                    // 'w': a new measurement starts, drop the collected data
                    MeasurementService.this.systolicList.clear();
                    MeasurementService.this.diastolicList.clear();
                    MeasurementService.this.pulseList.clear();
                    MeasurementService.this.systolicHistory.clear();
                    MeasurementService.this.pulseHistory.clear();
                    MeasurementService.this.diastolicHistory.clear();
                    MeasurementService.this.timeList.clear();
                    MeasurementService.this.markList.clear();
                    MeasurementService.this.extraList.clear();
                    Message msg = MeasurementService.this.handler.obtainMessage(5);
                    Bundle bundle = new Bundle();
                    // The seconds count is bytes 4 and 5, low byte first: 30 and 1 give 286.
                    bundle.putString("MEASUREMENT_SECOND", String.format("%d", Integer.valueOf((data[5] << 8) + data[4])));
                    msg.setData(bundle);
                    MeasurementService.this.handler.sendMessage(msg);
                    state = 0;
                    peakPressure = 0;
                    deflating = false;
                  }
                  else if (request == 67)
                  {
                    // 'C': measurement result
                    state = 1;
                    // These values are kept until the closing frame; any later wave frame resets
                    // state, so the result counts only if the closing frame comes first.
                    systolic = data[3];
                    diastolic = data[4];
                    pulse = data[5];
                  }
                  else if (request == 84)
                  {
                    // 'T': finish once a result has arrived
                    if (state == 1) {
                      // This is the only normal exit from the frame loop; every other end of a
                      // round is an exception.
                      break;
                    }
                  }
                  else if (request == 46)
                  {
                    // '.': the meter reports an error code
                    MeasurementService.sMeterError = data[2];
                    state = 0;
                    throw new CommunicationTimeoutException();
                  }
                  // A 16-value control read carries a second 8-value frame in its upper half,
                  // which is handled next without a new read.
                  if (data.length == 16)
                  {
                    data = Arrays.copyOfRange(data, 8, 16);
                  }
                  else
                  {
                    data = MeasurementService.this.meter.read();
                    if (data == null) {
                      throw new CommunicationTimeoutException();
                    }
                  }
                  continue;
                }
              }
              else
              {
                state = 0;
                Message msg = MeasurementService.this.handler.obtainMessage(4);
                Bundle bundle = new Bundle();
                int frameType = data[1];
                if (frameType == 75)
                {
                  int historyIndex;
                  int historyValue;
                  int historyTime;
                  if (this.mode == 0)
                  {
                    // In mode 0 the value and the time are 16-bit pairs from bytes 2–3 and 4–5,
                    // low byte first.
                    historyValue = (data[3] << 8) + data[2];
                    historyTime = (data[5] << 8) + data[4];
                    historyIndex = -1;
                  }
                  else
                  {
                    // In mode 1 the value is the low 4 bits of byte 3 followed by the high 4 bits
                    // of byte 4. The time is byte 5 plus the low 4 bits of byte 4 times 256. Bytes
                    // 3, 4 and 5 of 5, 50 and 10 give value 83 and time 522.
                    historyIndex = data[2] / 4;
                    int high = data[3];
                    int middle = data[4];
                    historyValue = middle / 16 + (high % 16) * 16;
                    historyTime = data[5] + (middle % 16) * 256;
                  }
                  MeasurementService.this.pulseHistory.add(Integer.valueOf(historyIndex));
                  MeasurementService.this.diastolicHistory.add(Integer.valueOf(historyValue));
                  MeasurementService.this.timeList.add(Integer.valueOf(historyTime));
                }
                else if (frameType == 76)
                {
                  // Frame type 76 takes its value from bytes 4 and 5, low byte first.
                  int extraValue = (data[5] << 8) + data[4];
                  int markValue;
                  if (this.mode != 0) {
                    markValue = data[2];
                  } else {
                    markValue = -1;
                  }
                  MeasurementService.this.markList.add(Integer.valueOf(markValue));
                  MeasurementService.this.extraList.add(Integer.valueOf(extraValue));
                }
                else
                {
                  // The first pressure frame of a round fixes the mode for the rest of that round.
                  if (this.mode == -1) {
                    this.mode = data.length == 16 ? 1 : 0;
                  }
                  int currentMode = this.mode;
                  int pressure;
                  if (currentMode != 0)
                  {
                    // In mode 1 the pressure's ninth bit is bit 0 of byte 2 and the rest is byte
                    // 3: bytes 21 and 40 give 256 + 40 = 296. Other frame types clear bit 0 of
                    // byte 3 and keep it as flagBit, so a byte 3 of 41 gives pressure 296 and flag
                    // 1.
                    if (frameType == 72)
                    {
                      pressure = (data[2] % 2) * 256 + data[3];
                    }
                    else
                    {
                      int high = (data[2] % 2) * 256;
                      int low = data[3];
                      pressure = low / 2 * 2 + high;
                      flagBit = low & 1;
                    }
                  }
                  else
                  {
                    // Mode 0 takes byte 2 plus bit 0 of byte 3 as the ninth bit: 200 and 1 give
                    // 456.
                    pressure = data[2] + ((data[3] & 1) << 8);
                  }
                  int sequence;
                  if (currentMode == 1) {
                    // The sequence number is byte 2 without its lowest bit, which belongs to the
                    // pressure.
                    sequence = data[2] >> 1;
                  } else {
                    sequence = -1;
                  }
                  int sample;
                  int gap;
                  if (currentMode == 0)
                  {
                    // Mode 0 carries one 16-bit sample from bytes 4 and 5, low byte first, and
                    // never reports gaps.
                    sample = (data[5] << 8) + data[4];
                    gap = 0;
                  }
                  else
                  {
                    // samples are packed as 10-bit values
                    sample = data[5] / 64 * 4 + data[4] * 16;
                    // Each sample comes out as its 10-bit value times 4, spliced across byte
                    // edges. Sample 1 is byte 4 then the top 2 bits of byte 5, so bytes 3 and 200
                    // give 3 × 16 + 3 × 4 = 60. Sample 2 is the low 6 bits of byte 5 then the top
                    // 4 bits of byte 6.
                    int sample2 = data[6] / 16 * 4 + (data[5] % 64) * 64;
                    int sample3 = 0;
                    int sample4 = 0;
                    // Samples 3 to 8 need a 16-value frame; shorter frames leave them 0, and gap
                    // filling can then copy those zeros.
                    if (data.length >= 16)
                    {
                      sample3 = data[7] / 4 * 4 + (data[6] % 16) * 256;
                      sample4 = data[8] * 4 + (data[7] % 4) * 1024;
                    }
                    int sample5 = 0;
                    int sample6 = 0;
                    int sample7 = 0;
                    int sample8 = 0;
                    if (data.length >= 16)
                    {
                      sample5 = data[10] / 64 * 4 + data[9] * 16;
                      sample6 = data[11] / 16 * 4 + (data[10] % 64) * 64;
                      sample7 = data[12] / 4 * 4 + (data[11] % 16) * 256;
                      sample8 = data[13] * 4 + (data[12] % 4) * 1024;
                    }
                    // segment is reused for every frame and holds exactly eight samples
                    // afterwards.
                    if (segment.size() > 0) {
                      segment.clear();
                    }
                    segment.add(Integer.valueOf(sample));
                    segment.add(Integer.valueOf(sample2));
                    segment.add(Integer.valueOf(sample3));
                    segment.add(Integer.valueOf(sample4));
                    segment.add(Integer.valueOf(sample5));
                    segment.add(Integer.valueOf(sample6));
                    segment.add(Integer.valueOf(sample7));
                    segment.add(Integer.valueOf(sample8));
                    // The gap counts the sequence numbers skipped since the previous frame. It is
                    // capped at 3 because segment holds two samples for this frame plus two for
                    // each of at most three lost frames. The first frame of a round has no gap.
                    if (lastSequence != -1)
                    {
                      gap = sequence - lastSequence - 1;
                      if (gap > 3) {
                        gap = 3;
                      }
                    }
                    else
                    {
                      gap = 0;
                    }
                    lastSequence = sequence;
                  }
                  String pressureText = String.format("%d", Integer.valueOf(pressure));
                  // In kPa mode the text is pressure divided by 7.5, truncated to one decimal: 120
                  // gives 16.0 and 125 gives 16.6.
                  String displayText = pressureInKpa ? ValueFormatter.format("#0.0", Math.floor(pressure / 7.5D * 10.0D) / 10.0D) : pressureText;
                  // Mode 1 uses every frame and mode 0 every fourth one: frameCount runs 0, 1, 2,
                  // 3, and the frame seen at 3 is processed and resets it.
                  int threshold = this.mode == 1 ? -1 : 2;
                  int nextCount = frameCount + 1;
                  if (frameCount > threshold)
                  {
                    // Samples are kept only while deflating. Deflation starts once pressure falls
                    // more than 2 below the highest value so far, so a peak of 180 followed by 177
                    // starts it.
                    if (deflating)
                    {
                      // Mode 1 adds the sequence, flag and pressure twice, once for each of the
                      // two samples it keeps, so all four lists stay the same length.
                      MeasurementService.this.systolicList.add(Integer.valueOf(sequence));
                      MeasurementService.this.diastolicList.add(Integer.valueOf(flagBit));
                      MeasurementService.this.pulseList.add(Integer.valueOf(pressure));
                      if (this.mode == 0)
                      {
                        MeasurementService.this.systolicHistory.add(Integer.valueOf(sample));
                      }
                      else
                      {
                        MeasurementService.this.systolicList.add(Integer.valueOf(sequence));
                        MeasurementService.this.diastolicList.add(Integer.valueOf(flagBit));
                        MeasurementService.this.pulseList.add(Integer.valueOf(pressure));
                        MeasurementService.this.systolicHistory.add(segment.get(0));
                        MeasurementService.this.systolicHistory.add(segment.get(1));
                        if (gap > 0)
                        {
                          // fill the frames lost between two sequence numbers
                          int offset = MeasurementService.this.systolicHistory.size() - 2;
                          // Lost frames go just before this frame's two samples, and each later
                          // insert lands in front of the earlier one. After sequence 10, a frame
                          // 13 gives a gap of 2 and sequence entries 11, 11, 12, 12, 13, 13, with
                          // samples from segment positions 4, 5, 2, 3, 0, 1.
                          int segmentIndex = 2;
                          int filled = 0;
                          while (filled < gap)
                          {
                            filled++;
                            int missingSequence = sequence - filled;
                            MeasurementService.this.systolicList.add(offset, Integer.valueOf(missingSequence));
                            MeasurementService.this.systolicList.add(offset, Integer.valueOf(missingSequence));
                            MeasurementService.this.diastolicList.add(offset, Integer.valueOf(-1));
                            MeasurementService.this.diastolicList.add(offset, Integer.valueOf(-1));
                            MeasurementService.this.pulseList.add(Integer.valueOf(pressure));
                            MeasurementService.this.pulseList.add(Integer.valueOf(pressure));
                            MeasurementService.this.systolicHistory.add(offset, segment.get(segmentIndex + 1));
                            MeasurementService.this.systolicHistory.add(offset, segment.get(segmentIndex));
                            segmentIndex += 2;
                          }
                        }
                      }
                      // A rise of more than 2 during deflation drops everything collected and
                      // returns to peak tracking: 150 after 147 resets, but 149 after 147 does
                      // not.
                      if ((lastPressure != 0) && (pressure - lastPressure > 2))
                      {
                        MeasurementService.this.systolicList.clear();
                        MeasurementService.this.diastolicList.clear();
                        MeasurementService.this.pulseList.clear();
                        MeasurementService.this.systolicHistory.clear();
                        MeasurementService.this.pulseHistory.clear();
                        MeasurementService.this.diastolicHistory.clear();
                        MeasurementService.this.timeList.clear();
                        MeasurementService.this.markList.clear();
                        MeasurementService.this.extraList.clear();
                        deflating = false;
                        peakPressure = 0;
                      }
                      lastPressure = pressure;
                    }
                    else
                    {
                      if ((peakPressure != 0) && (peakPressure - pressure > 2)) {
                        deflating = true;
                      }
                      if (pressure > peakPressure) {
                        peakPressure = pressure;
                      }
                    }
                    // The colon-separated text holds display text, raw pressure, first sample,
                    // pressure again, and 1 while deflating, such as "16.0:120:60:120:1"; only
                    // processed frames send it.
                    bundle.putString("MEASUREMENT_RECORDS", String.format("%s:%s:%d:%d:%d", displayText, pressureText, Integer.valueOf(sample), Integer.valueOf(pressure), Integer.valueOf(deflating ? 1 : 0)));
                    msg.setData(bundle);
                    MeasurementService.this.handler.sendMessage(msg);
                    frameCount = 0;
                  }
                  else
                  {
                    frameCount = nextCount;
                  }
                }
              }
              data = MeasurementService.this.meter.read();
              if (data == null) {
                throw new CommunicationTimeoutException();
              }
            }
            if (this.mode == 1)
            {
              // A true result skips the import and clears running and handshakeDone, so the next
              // round sends setMeasureMode again.
              if (updateAfState(MeasurementService.this.systolicList, MeasurementService.this.diastolicList, MeasurementService.this.systolicHistory))
              {
                MeasurementService.this.running = false;
                MonitorMeterConnectionService.handshakeDone = false;
                retry = 1;
              }
            }
            // The import runs only when no retry was requested; state 2 marks success for the
            // finally block.
            if (retry == 0)
            {
              importRecords(2, pressureInKpa, systolic, diastolic, pulse, demoMode);
              state = 2;
            }
          }
          catch (NotSupportMeterException e)
          {
            Log.e(MeasurementService.class.getSimpleName(), "NotSupportMeterException", e);
            MeasurementService.this.handler.sendEmptyMessage(11);
          }
          catch (CommunicationTimeoutException e)
          {
            Log.e(MeasurementService.class.getSimpleName(), "CommunicationTimeoutException", e);
            MeasurementService.this.handler.sendEmptyMessage(7);
          }
          catch (MeterException e)
          {
            // No message is sent here; the finally block then reports message 12, because state is
            // not 2.
            Log.e(MeasurementService.class.getSimpleName(), "MeterCmdWrongException", e);
          }
          catch (Exception e)
          {
            Log.e(MeasurementService.class.getSimpleName(), "unknown exception", e);
            MeasurementService.this.handler.sendEmptyMessage(2);
          }
          finally
          {
            // retry is non-zero here only when the AF check asked for another round, since the try
            // block zeroes it first.
            if (retry != 0)
            {
              // ask whether to measure again and wait for the answer
              MeasurementService.this.handler.sendEmptyMessage(8);
              MeasurementService.this.workState = 1;
              while (MeasurementService.this.workState == 1) {
                try
                {
                  Thread.sleep(1000L);
                }
                catch (InterruptedException interruptedException) {}
              }
              // 2 starts another round with the lists cleared at the loop top; any other answer
              // imports this round's result, with the same error messages as the main path.
              if (MeasurementService.this.workState == 2) {
                retry = 1;
              } else {
                retry = 0;
              }
              if (retry == 0)
              {
                try
                {
                  importRecords(2, pressureInKpa, systolic, diastolic, pulse, demoMode);
                  state = 2;
                }
                catch (NotSupportMeterException ex)
                {
                  Log.e(MeasurementService.class.getSimpleName(), "NotSupportMeterException", ex);
                  MeasurementService.this.handler.sendEmptyMessage(11);
                }
                catch (CommunicationTimeoutException ex)
                {
                  Log.e(MeasurementService.class.getSimpleName(), "CommunicationTimeoutException", ex);
                  MeasurementService.this.handler.sendEmptyMessage(7);
                }
                catch (MeterException ex)
                {
                  Log.e(MeasurementService.class.getSimpleName(), "MeterCmdWrongException", ex);
                }
                catch (Exception ex)
                {
                  Log.e(MeasurementService.class.getSimpleName(), "unknown exception", ex);
                  MeasurementService.this.handler.sendEmptyMessage(2);
                }
              }
            }
            // When no further round follows, the worker reports message 9 after a successful
            // import, or otherwise message 12 with sMeterError, which is -1 when the meter sent no
            // error code. handshakeDone is cleared so the next measurement sends the mode again.
            if (retry == 0)
            {
              MeasurementService.sWorkerRunning = false;
              MeasurementService.this.session = null;
              if ((state == 2) && (this.sampleIndex == 0))
              {
                MeasurementService.this.handler.sendEmptyMessage(9);
              }
              else
              {
                if ((!measuringStarted) && (MeasurementService.this.meter != null) && (MeasurementService.this.bluetoothAdapter != null)) {
                  MeasurementService.this.bluetoothAdapter.isEnabled();
                }
                Message msg = MeasurementService.this.handler.obtainMessage(12);

                Bundle bundle = new Bundle();

                bundle.putString("MEASUREMENT_ERROR", String.format("%d", Integer.valueOf(MeasurementService.sMeterError)));

                msg.setData(bundle);

                MeasurementService.this.handler.sendMessage(msg);
              }
              MonitorMeterConnectionService.handshakeDone = false;
            }
          }
        }
        else
        {
          // Without a meter link the thread ends after one pass and reports nothing.
          retry = 0;
          MeasurementService.sWorkerRunning = false;
        }
      }
      // Quitting before loop makes loop return once anything already queued has been handled.
      Looper.myLooper().quitSafely();
      Looper.loop();
    }
  }
  
  /**
   * Turns each numbered message into display text kept in lastMessage, then into a broadcast with
   * one action per number and that text as MEASUREMENT_MESSAGE. It holds the service weakly, so
   * messages arriving after the service is collected are dropped. Message 6 may bind
   * UploadRecordService for automatic upload.
   */
  public static final class MessageHandler
    extends Handler
  {
    public UploadRecordService uploadService;
    /**
     * On connection it stores the upload service, sets the shared flags and starts the upload
     * thread with this connection, so message 6 can later unbind it. Disconnection clears the
     * flags and UploadActivity's running flag.
     */
    public final ServiceConnection uploadServiceConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
        UploadRecordService service = ((UploadRecordService.LocalBinder)binder).getService();
        MessageHandler.this.uploadService = service;
        UploadRecordService.bound = true;
        UploadRecordService.connected = true;
        if (UploadRecordService.bound)
        {
          service.serviceConnection = this;
          service.startUploadThread();
        }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        UploadRecordService.bound = false;
        UploadActivity.uploadRunning = false;
        UploadRecordService.connected = false;
      }
    };
    public final WeakReference<MeasurementService> serviceRef;
    
    public MessageHandler(MeasurementService service)
    {
      this.serviceRef = new WeakReference(service);
    }
    
    @Override
    public final void handleMessage(Message msg)
    {
      if (msg == null) {
        return;
      }
      if (this.serviceRef == null) {
        return;
      }
      MeasurementService service = this.serviceRef.get();
      if (service == null) {
        return;
      }
      service.getString(R.string.import_import);
      // Messages 1 and 6 get fixed strings, while 2, 3, 7, 10 and 11 share one. Messages 4, 5 and
      // 12 take bundle values, and 8 and 9 reuse the previous text, repeating whatever was shown
      // last. Unknown numbers give empty text.
      String text = "";
      switch (msg.what)
      {
      case 1: 
        text = service.getString(R.string.import_start_import);
        break;
      case 2: 
      case 3: 
      case 7: 
      case 10: 
      case 11: 
        text = service.getString(R.string.import_makesure_bt_turn_on);
        break;
      case 4: 
        text = msg.getData().getString("MEASUREMENT_RECORDS");
        break;
      case 5: 
        text = msg.getData().getString("MEASUREMENT_SECOND");
        break;
      case 6: 
        text = service.getString(R.string.import_success);
        // With AUTO_UPLOAD on and UploadRecordService.lastState at 10, the state is reset and any
        // existing binding released. The service is then bound again if no binding remains, which
        // starts a new upload through the connection above.
        if (Boolean.valueOf(PreferenceStore.getPreference(service.getApplicationContext(), "AUTO_UPLOAD", Boolean.valueOf(false)).toString()).booleanValue())
        {
          ServiceConnection connection = this.uploadServiceConnection;
          if (UploadRecordService.lastState == 10)
          {
            UploadRecordService.lastState = 0;
            UploadRecordService.lastMessageText = "";
            if (UploadRecordService.bound)
            {
              Context uploadContext = this.uploadService;
              if (uploadContext != null)
              {
                uploadContext.getApplicationContext().unbindService(connection);
                UploadRecordService.bound = false;
                UploadRecordService.connected = false;
              }
            }
          }
          if (!UploadRecordService.bound)
          {
            Context context = this.serviceRef.get();
            Intent intent = new Intent(context, UploadRecordService.class);
            context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
          }
        }
        break;
      case 8: 
      case 9: 
        text = service.lastMessage;
        break;
      case 12: 
        text = msg.getData().getString("MEASUREMENT_ERROR");
        break;
      default: 
        break;
      }
      service.lastMessage = text;
      MeasurementService.sLastMessageWhat = msg.what;
      Intent intent = new Intent();
      String message = service.lastMessage;
      switch (msg.what)
      {
      case 1: 
        intent.setAction("com.velveria.tdlink.bp.READY_START_MEASUREMENT");
        break;
      case 2: 
        intent.setAction("com.velveria.tdlink.bp.UNKNOWN_EXCEPTION");
        break;
      case 3: 
        intent.setAction("com.velveria.tdlink.bp.EXCEED_RETRY_TIMES");
        break;
      case 4: 
        intent.setAction("com.velveria.tdlink.bp.MEASURING");
        break;
      case 5: 
        intent.setAction("com.velveria.tdlink.bp.MEASURING_SECOND");
        break;
      case 6: 
        intent.setAction("com.velveria.tdlink.bp.MEASUREMENT_SUCCESSFUL");
        break;
      case 7: 
        intent.setAction("com.velveria.tdlink.bp.COMMUICATION_TIMEOUT");
        break;
      case 8: 
        intent.setAction("com.velveria.tdlink.bp.INTENT_RETRY_MEASUREMENT");
        break;
      case 9: 
        intent.setAction("com.velveria.tdlink.bp.FINISH_MEASUREMENT");
        break;
      case 10: 
        intent.setAction("com.velveria.tdlink.bp.BT_NOT_ENABLED_EXCEPTION");
        break;
      case 11: 
        intent.setAction("com.velveria.tdlink.bp.NOT_SUPPORT_METER");
        break;
      case 12: 
        intent.setAction("com.velveria.tdlink.bp.TURN_OFF_METER");
        break;
      default: 
        break;
      }
      // Numbers without an action still send a broadcast, with no action set.
      intent.putExtra("MEASUREMENT_MESSAGE", message);
      service.getApplicationContext().sendBroadcast(intent);
      int what = msg.what;
      // Message 9 or 12 ends a measurement, so the upload binding held in uploadConnection is
      // released then.
      if (((what == 9) || (what == 12)) && (MeasurementService.sIsBound) && (service.uploadConnection != null))
      {
        service.getApplicationContext().unbindService(service.uploadConnection);
        MeasurementService.sIsBound = false;
      }
    }
  }
  
  /**
   * Handles messages on the background looper created in onCreate. It only logs message 0 queued
   * by onBind, and ignores messages once the service is collected.
   */
  public static final class WorkerHandler
    extends Handler
  {
    public final WeakReference<MeasurementService> serviceRef;
    
    public WorkerHandler(Looper looper, MeasurementService service)
    {
      super(looper);
      this.serviceRef = new WeakReference(service);
    }
    
    @Override
    public final void handleMessage(Message msg)
    {
      MeasurementService service = this.serviceRef.get();
      if (service == null) {
        return;
      }
      if (msg.what == 0)
      {
        Log.i(MeasurementService.class.getSimpleName(), "bind import service");
      }
    }
  }
}
