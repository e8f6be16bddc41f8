/*
 * Callbacks the import dialog calls on its host; getMeterInfo supplies the link the import runs
 * over.
 */
package app.callback;

import app.config.MeterLink;

/**
 * Host of the import dialog: gives it the meter link, and is told when the import starts, fails
 * and ends.
 */
public interface ImportCallback {
    void returnToMain();

    MeterLink getMeterInfo();

    void clearKeepScreenOn();

    void onImportStarted();
}
