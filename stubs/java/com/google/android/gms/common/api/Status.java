// Stands in for Play services' Status: a status code (0 success, 6 resolution required) and, when
// the user can resolve it, the screen that does.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;

public final class Status {

    public final int statusCode;

    public final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean isSuccess() {
        // Only code 0 succeeds here; the library's isSuccess accepts any code of 0 or less.
        return statusCode == 0;
    }

    // Opens the resolution screen; its answer comes to activity.onActivityResult with requestCode.
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(resolution, requestCode);
    }
}
