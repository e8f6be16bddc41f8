/*
 * Tells whether MonitorMeterConnectionService from this app's package is among the services that
 * ActivityManager reports as running.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;

import com.velveria.tdlink.bp.MonitorMeterConnectionService;

import java.util.List;

public final class ServiceChecker {
    public static boolean isServiceRunning(Context c) {
        List<ActivityManager.RunningServiceInfo> infos;

        String packageName;
        String className;
        boolean result;

        // Integer.MAX_VALUE asks for every running service the system will report, so no limit
        // cuts the search short.
        infos = ((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

        packageName = c.getPackageName();
        className = MonitorMeterConnectionService.class.getName();
        result = false;
        for (ActivityManager.RunningServiceInfo info:infos) {
            // Both the package and the class must match, so a class with the same name in another
            // package does not count.
            if (packageName.equals(info.service.getPackageName()) && className.equals(info.service.getClassName())) {
                result = true;
                break;
            }
        }

        return result;
    }
}
