/*
 * Callbacks the measurement dialog calls on its host; getMeterInfo supplies the link it measures
 * over.
 */
package app.callback;

import app.config.MeterLink;

/**
 * Host of the measurement dialog: gives it the meter link, and is told when the measurement
 * starts, fails and ends.
 */
public interface MeasureCallback {
    void returnToMain();

    MeterLink getMeterInfo();

    void clearKeepScreenOn();

    void onMeasurementStarted();
}
