// Stands in for the Android system around the app under Robolectric: it launches the app from its
// launcher intent, as the home screen does, and creates a service that the app binds and hands
// its binder to the app, as the system does on bindService (Robolectric alone passes null), and
// hands the app's startService calls to the service, as the system does (Robolectric only records
// them), and ends a bound-only service the app has let go of. It also starts a new process for
// the app, which begins with the app's statics at their initial values.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import app.data.ConfigStore;
import app.data.RecordDao;
import app.data.RecordManager;
import app.meter.MeterSettingsFragment;
import app.ui.SettingFragment;
import app.util.DatabaseHelper;

import com.velveria.tdlink.bp.ImportActivity;
import com.velveria.tdlink.bp.ImportMeterRecordService;
import com.velveria.tdlink.bp.MeasurementActivity;
import com.velveria.tdlink.bp.MeasurementService;
import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.TDLinkActivity;
import com.velveria.tdlink.bp.UploadRecordService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

public final class AppHost {
    /** The services bindable() made, by class name; the latest of each class. */
    private static final Map<String, Service> services = new HashMap<String, Service>();
    private static int startId;

    /**
     * The system starting a new process for the app: the app's process-wide statics (the stores,
     * the first-run help, the meter, import, measurement and upload states) begin at the values
     * their declarations give them. The last process's measurement worker ends with it, so that
     * none of its messages sets a state of the new one.
     */
    public static void newProcess() {
        // Unlike a real new process, only the statics listed here return to their initial values
        // and only the measurement service is destroyed; other services that bindable() or
        // deliverServiceStarts() made stay in the map, and deliverServiceStarts keeps using them.
        Service measuring = services.remove(MeasurementService.class.getName());
        if (measuring != null) {
            measuring.onDestroy();
        }
        DatabaseHelper.instance = null;
        RecordManager.instance = null;
        RecordDao.instance = null;
        ConfigStore.instance = null;
        SettingFragment.helpDialogState = 0;
        MeterSettingsFragment.scanning = false;
        TDLinkActivity.bluetoothPermissionMissing = true;
        TDLinkActivity.connectionPaused = false;
        TDLinkActivity.locationState = 0;
        MonitorMeterConnectionService.meterDetected = false;
        MonitorMeterConnectionService.navigating = false;
        MonitorMeterConnectionService.handshakeDone = false;
        MonitorMeterConnectionService.finished = false;
        MonitorMeterConnectionService.lastDate = null;
        MeasurementActivity.measuring = false;
        MeasurementActivity.startPending = false;
        ImportActivity.importing = false;
        ImportMeterRecordService.bound = false;
        ImportMeterRecordService.importing = false;
        ImportMeterRecordService.lastState = 0;
        ImportMeterRecordService.lastStatusText = "";
        ImportMeterRecordService.activeThread = null;
        MeasurementService.sThread = null;
        MeasurementService.sLastMessageWhat = 0;
        MeasurementService.sMeterError = -1;
        MeasurementService.sWorkerRunning = false;
        MeasurementService.sIsBound = false;
        UploadRecordService.lastMessageText = "";
        UploadRecordService.lastState = 0;
        UploadRecordService.bound = false;
    }

    /** Creates the service and answers the app's bindService calls for it with its binder. */
    public static <T extends Service> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and its onBind run here, before the app asks for it, whereas the
        // system creates a bound service only on the first bindService.
        T service = Robolectric.setupService(type);
        ComponentName name = new ComponentName(app, type);
        Intent intent = new Intent().setComponent(name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        // unbindService does not call the client's onServiceDisconnected on a device
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        services.put(type.getName(), service);
        return service;
    }

    /** Starts the app from its launcher intent; the monitor service it binds is there to bind. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() {
        Application app = RuntimeEnvironment.getApplication();
        bindable(MonitorMeterConnectionService.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<T> type = (Class<T>) Class.forName(launcher.getComponent().getClassName());
            return Robolectric.buildActivity(type, launcher).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system's side of the last unbindService of a bound-only service: onUnbind and onDestroy
     * of the one bindable() made, and a new service for the next bind.
     */
    public static <T extends Service> T released(Class<T> type) {
        Service old = services.get(type.getName());
        if (old != null) {
            old.onUnbind(new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), type)));
            old.onDestroy();
        }
        return bindable(type);
    }

    /**
     * Delivers each service start the app asked for (startService) to onStartCommand: of the
     * service bindable() made, or of a service created for it.
     */
    public static void deliverServiceStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent().getClassName(), service);
            }
            // Starts reach onStartCommand only when a test calls this method, synchronously and
            // with flags 0; the system delivers each start by itself.
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
