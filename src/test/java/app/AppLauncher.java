/*
 * Runs TDLinkActivity once under Robolectric, on a device set up in code. It then waits in three
 * polling loops: for the monitor service to open its listening socket, for the meter to connect
 * through that socket, and for the service to bring the activity forward. Each loop sleeps and
 * then idles the main looper, because posted main-thread work runs only when the looper is idled.
 * Finally it may switch tab, prints the visible texts and saves the window as a PNG.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.PreferenceStore;

import com.velveria.tdlink.bp.MonitorMeterConnectionService;
import com.velveria.tdlink.bp.TDLinkActivity;

import host.AppHost;
import host.BpMeter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app from its launcher intent, with the stand-in meter
 * bonded and paired, prints what the screen shows and writes a PNG of it. Its name keeps it out of
 * the test run; it runs only when named (-Dtest=AppLauncher). -Dtab=TAB_DATA (TAB_HOME, TAB_DATA,
 * TAB_ANALYSIS, TAB_FAQ, TAB_SETTING) picks the tab to look at after the start, -Dscreen=FILE the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a device where the user has allowed the app, Bluetooth and location are on, and the
        // stand-in meter is bonded and paired
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BpMeter meter = new BpMeter("00:11:22:33:44:55", "VELVERIA TD3140");
        // These entries repeat the meter's name and address, so they must be changed together with
        // the BpMeter arguments.
        PreferenceStore.putPreference(context, "BLE_PAIRED_METER_NAME_0", "VELVERIA TD3140");
        PreferenceStore.putPreference(context, "BLE_PAIRED_METER_ADDR_0", "00:11:22:33:44:55");

        ActivityController<TDLinkActivity> controller = AppHost.launch();
        TDLinkActivity activity = controller.get();
        // the system hands the app's startService to the monitor service, which starts listening
        AppHost.deliverServiceStarts();
        MonitorMeterConnectionService service = activity.monitorService;
        // At most 100 rounds of 50 ms, about 5 s; the loop ends early once the service's accept
        // thread holds a server socket.
        for (int i = 0; i < 100 && !listening(service); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the meter reaches the app's listening socket; the Home tab follows the link
        if (listening(service)) {
            meter.connectTo(service.meterConnection.acceptThread.serverSocket);
        }
        for (int i = 0; i < 100 && !connected(activity); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the service, having found the meter, brings the app to the front (the system's onNewIntent)
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && TDLinkActivity.class.getName().equals(next.getComponent().getClassName())) {
                controller.pause().newIntent(next).resume();
            }
        }
        // An empty tab property keeps whichever tab the start left current.
        String tab = System.getProperty("tab", "");
        if (!tab.isEmpty()) {
            activity.tabHost.setCurrentTabByTag(tab);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("Meter " + meter.device.getAddress() + (connected(activity) ? " connected" : " not connected")
                + "; tab " + activity.tabHost.getCurrentTabTag() + " shows:");
        printTexts(decor);
        // The decor view must have been laid out, because a width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The default path is relative to the working directory; the absolute path is printed
        // below.
        File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + png);
        meter.close();
    }

    private static boolean listening(MonitorMeterConnectionService service) {
        // Every link of the chain is null-checked, since any of them may not exist yet while the
        // loops poll.
        return service.meterConnection != null && service.meterConnection.acceptThread != null
                && service.meterConnection.acceptThread.serverSocket != null;
    }

    private static boolean connected(TDLinkActivity activity) {
        return activity.monitorService != null && activity.monitorService.meterConnection != null
                && activity.monitorService.meterConnection.isConnected();
    }

    /** The texts a user sees, in tree order. */
    private static void printTexts(View view) {
        // isShown is false when the view or any of its ancestors is not visible, so a hidden
        // subtree is skipped whole. The walk is depth-first, visiting each parent before its
        // children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
