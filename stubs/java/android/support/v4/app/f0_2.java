// Stand-in for the support library's NotificationCompat.Builder (renamed f0_2 by R8). Its fields
// are set directly; a() builds the notification with the framework Notification.Builder on a
// notification channel, without which Android 8 and later show nothing.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class f0_2 {
    /** Id of the one channel the app's notifications are posted on. */
    public static final String CHANNEL_ID = "default";

    public final Context context;
    /** mNotification: holds the small icon (icon), the time and the flags. */
    public Notification p = new Notification();
    /** Content title and text. */
    public CharSequence d, e;
    /** Content intent. */
    public PendingIntent f;
    /** Progress maximum, progress and indeterminate flag. */
    public int j, k;
    public boolean l;

    public f0_2(Context context) {
        this.context = context;
        p.when = System.currentTimeMillis();
    }

    /** setAutoCancel(true). */
    public f0_2 d() {
        p.flags |= Notification.FLAG_AUTO_CANCEL;
        return this;
    }

    /** limitCharSequenceLength: at most 5120 characters. */
    public static CharSequence c(CharSequence text) {
        if (text != null && text.length() > 5120)
            return text.subSequence(0, 5120);
        return text;
    }

    /** build. */
    public Notification a() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is registered again on every build.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        // Only the icon, the time and the auto-cancel bit of p reach the notification; other flags
        // set on p, such as FLAG_ONGOING_EVENT, are dropped, which the support builder keeps.
        return new Notification.Builder(context, CHANNEL_ID)
                .setWhen(p.when)
                .setSmallIcon(p.icon)
                .setContentTitle(d)
                .setContentText(e)
                .setContentIntent(f)
                .setProgress(j, k, l)
                .setAutoCancel((p.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .build();
    }
}
