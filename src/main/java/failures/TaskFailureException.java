/*
 * Wraps a Play services Status in an unchecked exception. Callers read its code through
 * getStatusCode, or let the user act on it with startResolutionForResult.
 */
package failures;

import android.app.Activity;

import com.google.android.gms.common.api.Status;

// A failed Play services call, with its status; Task.getResult rethrows it unchanged
@SuppressWarnings({"unused", "WeakerAccess"})
public final class TaskFailureException extends RuntimeException {

    public final Status status;

    public TaskFailureException(Status status) {
        // The message holds only the code, so a status with code 4 reads "status 4".
        super("status " + status.statusCode);
        this.status = status;
    }

    public final int getStatusCode() {
        return status.statusCode;
    }

    // Lets the user resolve the failure; the answer comes to activity.onActivityResult with
    // requestCode.
    public final void startResolutionForResult(Activity activity, int requestCode) {
        status.startResolutionForResult(activity, requestCode);
    }
}
