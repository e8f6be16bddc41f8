/*
 * One method carries all three outcomes, so implementations must branch on the two flags; the
 * fragment argument names the dialog concerned.
 */
package i2;

import app.ui.ThemedDialogFragment;

/**
 * The record dialogs' way back to their page: the pulse detail, wave and record-detail dialogs
 * ask it to open the wave dialog (showWave), the record detail (showDetail), or, with neither,
 * to close the dialog passed.
 */
public interface NavigationCallback {
    void onNavigate(ThemedDialogFragment fragment, boolean showWave, boolean showDetail);
}
