/*
 * Value holder for an opened camera: the handle and its numbers are final fields set once in the
 * constructor, so readers never see them reassigned.
 */
package app.camera;

import android.hardware.Camera;

/**
 * A camera opened by CameraOpener, with its id, its facing (1 back, 2 front) and the orientation
 * of its image.
 */
public final class OpenedCamera {
    public final int cameraId;
    public final Camera camera;
    public final int facing;
    public final int orientation;

    public OpenedCamera(int cameraId, Camera camera, int facing, int orientation) {
        this.cameraId = cameraId;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }
}
