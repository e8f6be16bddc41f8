// Stands in for the Android system around the app under Robolectric: it launches the app from its
// launcher intent, as the home screen does, and creates a service that the app binds and hands
// its binder to the app, as the system does on bindService (Robolectric alone passes null).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.velveria.tdlink.bp.MonitorMeterConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class AppHost {

    /** Creates the service and answers the app's bindService calls for it with its binder. */
    public static <T extends Service> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(type);
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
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
}
