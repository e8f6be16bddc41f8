/*
 * Host hooks the upload screen calls; each is a void action, so the screen gets nothing back from
 * them.
 */
package app.callback;

/**
 * Host of the upload screen: lets the screen sleep, marks the upload as running and leaves for the
 * main screen.
 */
public interface UploadCallback {
    void allowScreenSleep();

    void markUploadRunning();

    void finishAndReturnToMain();
}
