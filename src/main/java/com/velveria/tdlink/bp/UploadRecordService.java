/*
 * Runs one background upload of stored records at a time and reports each step as a numbered state
 * to a handler on the thread that created the service. That handler turns the state into a status
 * text and saves the last upload time on success or failure. It also posts a notification while
 * UploadActivity is not visible and broadcasts the matching action string. startUploadThread
 * records the current serviceConnection and starts an UploadThread if none is running. The thread
 * posts state 9 first, then one outcome state, then always state 10, which unbinds the recorded
 * connections. Static fields share the running flag, last state, last text and broadcast switch.
 */
package com.velveria.tdlink.bp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.f0_2;
import android.support.v4.app.l0_2;
import android.util.Log;

import app.data.TelehealthUploader;

import app.util.DatabaseHelper;
import app.util.PreferenceStore;

import app.exception.ApiException;
import app.exception.NoInternetException;
import app.exception.UploadParamsException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.upload.UploadError;

public class UploadRecordService extends Service {

    /**
     * Broadcast action strings that getIntentAction picks by state code; ONE_RECORD_UPLOAD_DONE
     * and FINISH_UPLOAD are private, so outside code can refer to them only by their literal
     * values.
     */
    public static final String UPLOADING = "com.velveria.tdlink.bp.UPLOADING";
    public static final String UPLOAD_DONE = "com.velveria.tdlink.bp.UPLOAD_DONE";
    public static final String UPLOAD_FAIL = "com.velveria.tdlink.bp.UPLOAD_FAIL";
    public static final String UPLOAD_EXCEPTION = "com.velveria.tdlink.bp.UPLOAD_EXCEPTION";
    public static final String NO_INTERNET = "com.velveria.tdlink.bp.NO_INTERNET";
    public static final String NO_RECORD_TO_UPLOAD = "com.velveria.tdlink.bp.NO_RECORD_TO_UPLOAD";
    public static final String CONNECT_FAIL = "com.velveria.tdlink.bp.CONNECT_FAIL";
    public static final String UPLOAD_PARAMS_ERROR = "com.velveria.tdlink.bp.UPLOAD_PARAMS_ERROR";
    private static final String ONE_RECORD_UPLOAD_DONE = "com.velveria.tdlink.bp.ONE_RECORD_UPLOAD_DONE";
    private static final String FINISH_UPLOAD = "com.velveria.tdlink.bp.FINISH_UPLOAD";
    public static final String KEEP_SCREEN_ON = "com.velveria.tdlink.bp.KEEP_SCREEN_ON";

    private static final String TAG = "UploadRecordService";

    /**
     * Every notify call uses this one id, so each new status replaces the previous notification
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 7831;

    public final LocalBinder binder = new LocalBinder();

    /**
     * Set before startUploadThread, which copies it into connections; state 10 unbinds only when
     * this is non-null and bound is true.
     */
    public ServiceConnection serviceConnection;

    /** Every connection a binder set before starting the upload; all are unbound at the end. */
    public final ArrayList<ServiceConnection> connections = new ArrayList<ServiceConnection>();

    public TelehealthUploader uploader;

    public UploadHandler handler;

    public BindHandler bindHandler;

    public UploadThread uploadThread;

    /**
     * Text of the last handled state, reused as the text for states 9 and 10 and sent as the
     * broadcast extra.
     */
    public String lastMessage;

    public Looper looper;

    public f0_2 notificationBuilder;
    public static String lastMessageText = "";
    /**
     * Code of the last state the handler processed, kept static so it outlives any one service
     * instance.
     */
    public static int lastState = 0;
    public static boolean suppressBroadcast = false;
    public static boolean bound = false;
    /** Set by the binders while they hold the service. */
    public static boolean connected = false;

    /**指示上傳資料的過程*/
    public static boolean uploadRunning = false;

    /**
     * Passing clear as true stores 0 under LAST_UPLOAD_TIME; otherwise the current wall-clock
     * milliseconds are stored, so a failure wipes the previous success time.
     */
    public static void saveLastUploadTime(UploadRecordService service, boolean clear)
    {
        Long time = clear ? Long.valueOf(0L) : Calendar.getInstance().getTimeInMillis();
        PreferenceStore.putPreference(service.getApplicationContext(), "LAST_UPLOAD_TIME", time);
    }



    @Override
    public final void onCreate() {

        // Background looper used only by BindHandler; onDestroy quits it.
        HandlerThread handlerThread = new HandlerThread("UploadRecordServiceArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        SQLiteDatabase database = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
        // The uploader must exist before any UploadThread is built, because the thread's
        // constructor reads uploader.configTable.
        this.uploader = new TelehealthUploader(database);

        this.looper = handlerThread.getLooper();

        this.bindHandler = new BindHandler(looper, this);

        // Created without a looper, so it binds to the looper of the thread running onCreate,
        // which for a service is the main thread; all status handling therefore runs there.
        this.handler = new UploadHandler(this);

    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The posted what 0 is handled on the background looper and only logs; the binder is
        // returned at once.
        Message msg = bindHandler.obtainMessage();
        msg.what = 0;
        bindHandler.sendMessage(msg);
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public final void onDestroy() {
        // This drops the reference to the thread and quits the bind looper. A running upload is
        // not stopped, and a thread that is still running is kept.
        if (null != uploadThread && !uploadRunning)
            uploadThread = null;
        looper.quit();

    }

    public final void startUploadThread() {
        // Adds the connection once, so a repeated start with the same connection is not unbound
        // twice later.
        if (null != serviceConnection && !connections.contains(serviceConnection))
            connections.add(serviceConnection);
        // Both checks must pass: a live thread reference or a set running flag blocks a second
        // upload, and the thread clears both in its finally block.
        if(null == uploadThread && !uploadRunning) {
            this.uploadThread = new UploadThread();
            uploadThread.start();
        }
    }

    /**
     * class for handling the message in the UI thread.
     */
    public static final class UploadHandler extends Handler {

        public final WeakReference<UploadRecordService> serviceRef;

        public UploadHandler(UploadRecordService service) {
            this.serviceRef = new WeakReference<UploadRecordService>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (null == msg || null == this.serviceRef)
                return;

            UploadRecordService service = this.serviceRef.get();
            if (null == service)
                return;

            String contentTitle = service.getString(R.string.setting_upload);
            String statusMessage = "";

            // Each state code maps to a status text; a code not listed here leaves statusMessage
            // empty.
            switch (msg.what) {
                case 1: // UPLOADING
                    statusMessage = service.getString(R.string.upload_uploading);
                    break;
                case 2: // ONE_RECORD_UPLOAD_DONE
                    // For example, UPLOAD_RECORDS of 3 selects the plural form for 3 and formats 3
                    // into it.
                    int uploadedRecords = msg.getData().getInt("UPLOAD_RECORDS");
                    statusMessage = service.getResources().getQuantityString(R.plurals.upload_message_upload_records,
                                                                      uploadedRecords, uploadedRecords);
                    break;
                case 3: // UPLOAD_DONE
                    statusMessage = service.getString(R.string.upload_success);
                    saveLastUploadTime(this.serviceRef.get(), false);
                    break;
                case 4: // UPLOAD_FAIL
                    statusMessage = service.getString(R.string.upload_fail);
                    saveLastUploadTime(this.serviceRef.get(), true);
                    break;
                case 5: // NO_RECORD_TO_UPLOAD
                    statusMessage = service.getString(R.string.upload_no_record_upload);
                    break;
                case 6: // NO_INTERNET
                    statusMessage = service.getString(R.string.common_connect_internet_first);
                    break;
                case 7:
                    statusMessage = service.getString(R.string.upload_invalid_url);
                    break;
                case 11:
                    statusMessage = service.getString(R.string.upload_connect_fail);
                    break;
                case 8:
                    // State 8 carries an ApiException. If some devices were already uploaded,
                    // msg.obj holds the exception message, which is shown as is, and the time is
                    // saved. Otherwise arg1 is the HTTP code and obj the result code.
                    boolean anyUploaded = service.uploader.uploadedDevices != null &&
                                                   service.uploader.uploadedDevices.size() > 0;
                    if (anyUploaded) {
                        statusMessage = String.valueOf(msg.obj);
                        saveLastUploadTime(this.serviceRef.get(), false);
                        break;
                    }
                    int httpCode = msg.arg1;
                    // String.valueOf turns a null obj into the text "null", so the equals call
                    // below cannot throw.
                    String code = String.valueOf(msg.obj);
                    // Worked cases: arg1 500 gives upload_fail; arg1 200 with code "2002" gives
                    // upload_no_map_result; arg1 200 with any other code gives upload_invalid_url.
                    if (httpCode != 200) {
                        statusMessage = service.getString(R.string.upload_fail);
                    } else if (code.equals("2002")) {
                        statusMessage = service.getString(R.string.upload_no_map_result);
                    } else {
                        statusMessage = service.getString(R.string.upload_invalid_url);
                    }

                    break;
                case 9: // KEEP_SCREEN_ON
                case 10: // FINISH_UPLOAD
                    // States 9 and 10 repeat the previous text, so the finish notification keeps
                    // showing the outcome that came before it.
                    statusMessage = service.lastMessage;
                    break;
            }


            // A notification is built only while UploadActivity is not visible; the broadcast
            // below is sent either way.
            if(!UploadActivity.visible) {

                int lastState = UploadRecordService.lastState;
                service.notificationBuilder = new f0_2(service);
                service.notificationBuilder.p.icon = R.drawable.ic_notification_launcher;
                
                service.notificationBuilder.d();

                Intent intent = new Intent(service, UploadActivity.class);
                intent.putExtra("START_BY_UPLOAD_SERVICE", true);
                // The state code travels with the intent, so the activity opened from the
                // notification can tell which state it came from.
                intent.putExtra("STATE", msg.what);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                l0_2 stackBuilder = new l0_2(service);

                stackBuilder.a(UploadActivity.class);
               
                stackBuilder.a.add(intent);

                // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
                // there. FLAG_UPDATE_CURRENT is used at every level.
                int pendingFlags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent = stackBuilder.b(pendingFlags);
                service.notificationBuilder.f = pendingIntent;
                service.notificationBuilder.d = f0_2.c(contentTitle);
                service.notificationBuilder.e = f0_2.c(statusMessage);

                // State 2 passes the total and uploaded counts with false; other states except 10
                // pass 0, 0 and true. State 10 sets none of the three on its fresh builder.
                if (msg.what == 2) {
                    int maxRecord = msg.getData().getInt("UPLOAD_RECORD_SIZE");
                    int currentRecord = msg.getData().getInt("UPLOAD_RECORDS");
                    service.notificationBuilder.j = maxRecord;
                    service.notificationBuilder.k = currentRecord;
                    service.notificationBuilder.l = false;
                } else if (msg.what != 10) {
                    service.notificationBuilder.j = 0;
                    service.notificationBuilder.k = 0;
                    service.notificationBuilder.l = true;
                }

                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

                // Reusing NOTIFICATION_ID updates the one visible upload notification.
                notificationManager.notify(NOTIFICATION_ID, service.notificationBuilder.a());
            }
            

            // Stored before the broadcast because the broadcast reads service.lastMessage, and
            // states 9 and 10 read it on the next message.
            service.lastMessage = statusMessage;

            UploadRecordService.lastState = msg.what;
            UploadRecordService.lastMessageText = statusMessage;

            // When suppressBroadcast is set, no broadcast goes out for any state, including 10,
            // which is where the flag is later cleared.
            if (!UploadRecordService.suppressBroadcast) {
                Intent intent = new Intent();
                String description = service.lastMessage;
                intent.setAction(getIntentAction(msg.what));
               
                intent.putExtra("UPLOAD_MESSAGE", description);
                service.getApplicationContext().sendBroadcast(intent);
            }


            // lastState stays 10 until UploadActivity or the next auto upload reads and resets it.
            // suppressBroadcast is cleared after this message's broadcast decision has already
            // been made.
            if (msg.what == 10) {
                // Unbinds every recorded connection, not just the current one, then clears the
                // list so the next upload starts with no leftover connections.
                if (UploadRecordService.bound && null != service.serviceConnection) {
                    for (ServiceConnection connection : service.connections)
                        service.getApplicationContext().unbindService(connection);
                    service.connections.clear();
                    UploadRecordService.bound = false;
                }
                if (UploadRecordService.suppressBroadcast) {
                    UploadRecordService.suppressBroadcast = false;
                }
            }
        }

        // unknown states leave the broadcast without an action
        private String getIntentAction(int input) {
            // For example, 7 maps to UPLOAD_PARAMS_ERROR and 11 to CONNECT_FAIL; this mapping must
            // stay in step with the codes the thread posts.
            switch (input) {
                case 1:
                    return UPLOADING;
                case 2:
                    return ONE_RECORD_UPLOAD_DONE;
                case 3:
                    return UPLOAD_DONE;
                case 4:
                    return UPLOAD_FAIL;
                case 5:
                    return NO_RECORD_TO_UPLOAD;
                case 6:
                    return NO_INTERNET;
                case 7:
                    return UPLOAD_PARAMS_ERROR;
                case 8:
                    return UPLOAD_EXCEPTION;
                case 9:
                    return KEEP_SCREEN_ON;
                case 10:
                    return FINISH_UPLOAD;
                case 11:
                    return CONNECT_FAIL;
                default:
                    return null;
            }
        }

    }

    /**
     * class for handling bind requests on the background looper.
     */
    public static final class BindHandler extends Handler {

        public final WeakReference<UploadRecordService> serviceRef;

        public BindHandler(Looper looper, UploadRecordService service) {
            super(looper);
            this.serviceRef = new WeakReference<UploadRecordService>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Runs on the HandlerThread looper; only what 0 is handled, and it just logs the bind.
            UploadRecordService service = this.serviceRef.get();
            if (null == service)
                return;

            switch (msg.what) {
                case 0:
                    Log.i(TAG, "bind upload service");
                    break;
            }
        }
    }

    /**
     * work thread.
     */
    public final class UploadThread extends Thread {

        /**
         * Filled in the constructor, which runs on the thread that calls startUploadThread, so
         * preferences and config URLs are read then rather than when run starts.
         */
        public final HashMap uploadParams;


        public UploadThread() {
            this.uploadParams = new HashMap();

            // The URL defaults to an empty string when the preference is missing; the validation
            // in run is what rejects unusable values.
            uploadParams.put("TELEHEALTH_URL", String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "TELEHEALTH_URL", "")));
            uploadParams.put("GATEWAY_ID", String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "GATEWAY_ID", "1122334455667788")));
            uploadParams.put("GATEWAY_TYPE", String.valueOf(PreferenceStore.getPreference(getApplicationContext(), "GATEWAY_TYPE", "TDLink")));
            uploadParams.put("TELE_HEALTH_SYSTEM_URL", uploader.configTable.queryTeleHealthUrls());
        }

        @Override
        public final void run() {

            UploadRecordService service = UploadRecordService.this;

            try {
                //flag 開啟
                UploadRecordService.uploadRunning = true;
                service.handler.sendEmptyMessage(9);

                // With no network, the thread skips validation and upload, and the catch below
                // posts state 6.
                if (!format.ValueFormatter.isOnline(service.getApplicationContext())) {
                    throw new NoInternetException();
                }

                // Any result other than UploadError.NoError becomes an UploadParamsException,
                // which posts state 7 with e.params as obj.
                UploadError error = TelehealthUploader.validateUrl(this.uploadParams);
                if (!error.equals(UploadError.NoError)) {
                    throw new UploadParamsException(error);
                }

                // The stored value is read through toString and parsed, so only a value whose text
                // is "true" (in any case) turns demo mode on; the default is false.
                boolean isDemoMode = Boolean.valueOf(PreferenceStore.getPreference(UploadRecordService.this.getApplicationContext(), "DEMO_MODE", Boolean.valueOf(false)).toString());

                // Receives the parameters, the main-thread handler, the demo flag and the
                // application context.
                service.uploader.upload(this.uploadParams, service.handler, isDemoMode, UploadRecordService.this.getApplicationContext());

                if (null != service.uploader.uploadedDevices
                        && service.uploader.uploadedDevices.size() > 0) {
                    service.handler.obtainMessage(8);
                }

            } catch (NoInternetException e) {
                service.handler.sendEmptyMessage(6);
            } catch (UploadParamsException e) {
                service.handler.obtainMessage(7, 0, 0, e.params)
                        .sendToTarget();
            } catch (ApiException e) {

                // arg1 always carries e.code. obj holds the exception message when some devices
                // were already uploaded, and e.resultCode otherwise, matching the two branches of
                // state 8 in UploadHandler.
                Message m;
                if(null != service.uploader.uploadedDevices
                        && service.uploader.uploadedDevices.size() > 0) {
                    m = service.handler.obtainMessage(8,
                                                      e.code, 0, e.getMessage());
                } else {
                    m = service.handler.obtainMessage(8,
                                                      e.code, 0, e.resultCode);
                }

                m.sendToTarget();
            } catch (IllegalArgumentException e0) {
                service.handler.sendEmptyMessage(11);
                Log.e(TAG, "connect web stie fail", e0);

            } catch (Exception e1) {

                // Any other exception posts state 4, which also sets the stored last upload time
                // to 0.
                service.handler.sendEmptyMessage(4);
                Log.e(TAG, "upload fail", e1);

            } finally {

                // Always queued after the outcome message on the same handler, so state 10 is
                // handled second and reuses the outcome text. The reference and flag are cleared
                // on this thread, possibly before the handler processes state 10.
                service.handler.sendEmptyMessage(10);
                service.uploadThread = null;
                //flag 上傳結束
                UploadRecordService.uploadRunning = false;
            }
        }

    }

    /**
     * Gives in-process clients direct access to the running service object.
     */
    public final class LocalBinder extends Binder {
        public UploadRecordService getService() {
            return UploadRecordService.this;
        }
    }

}
