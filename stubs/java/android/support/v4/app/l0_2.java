// Stand-in for the support library's TaskStackBuilder (renamed l0_2 by R8); the framework
// TaskStackBuilder finds the parent activities and makes the PendingIntent.
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class l0_2 {
    /** mIntents: the stack, bottom first; the app adds its last intent directly. */
    public final ArrayList<Intent> a = new ArrayList<>();
    public final Context context;

    public l0_2(Context context) {
        this.context = context;
    }

    /** addParentStack: the manifest parents of the activity, outermost first. */
    public l0_2 a(Class<?> activityClass) {
        TaskStackBuilder parents = TaskStackBuilder.create(context).addParentStack(activityClass);
        for (int i = 0; i < parents.getIntentCount(); i++)
            a.add(parents.editIntentAt(i));
        return this;
    }

    /** getPendingIntent(0, flags). */
    public PendingIntent b(int flags) {
        TaskStackBuilder builder = TaskStackBuilder.create(context);
        for (Intent intent : a)
            builder.addNextIntent(intent);
        return builder.getPendingIntent(0, flags);
    }
}
