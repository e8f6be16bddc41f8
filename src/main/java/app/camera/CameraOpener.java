/*
 * Opens an Android camera and returns it together with its id, a value looked up from its facing,
 * and its orientation. A non-negative id opens exactly that camera. Otherwise the cameras are
 * searched in id order for the first one whose facing maps to 1, and the code falls back to camera
 * 0 if none does. It returns null when the device has no cameras, when a requested id is out of
 * range, or when no camera is opened.
 */
package app.camera;

import android.hardware.Camera;
import android.support.v4.app.i_2;
import android.util.Log;

import flags.FeatureFlags;

/**
 * {@link Camera} opener helper class.
 */
public final class CameraOpener {

    public static OpenedCamera openCamera(final int requestedCameraId) {
        final int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 0) {
            Log.w("CameraOpener", "No cameras!");
            return null;
        }

        // Any negative id, such as -1, selects the automatic search instead of a specific camera.
        final boolean explicitRequest = (requestedCameraId >= 0);
        int cameraId;
        Camera.CameraInfo cameraInfo;

        if (explicitRequest) {
            cameraId = requestedCameraId;
            cameraInfo = new Camera.CameraInfo();
            // An out-of-range id leaves cameraInfo unfilled, but that camera is never opened
            // because the check below rejects the id.
            if (cameraId < cameraCount) {
                Camera.getCameraInfo(cameraId, cameraInfo);
            }
        } else {
            // first camera whose facing maps to 1; cameraId ends at cameraCount if none does
            cameraId = 0;
            cameraInfo = null;
            while (cameraId < cameraCount) {
                Camera.CameraInfo camera = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, camera);
                if (FeatureFlags.valuesOf(2)[camera.facing] == 1) {
                    cameraInfo = camera;
                    break;
                }
                cameraId++;
            }
        }

        final Camera theCamera;
        // With two cameras where neither maps to 1, the search leaves cameraId at 2, so it falls
        // to the explicit or fallback branch.
        if (cameraId < cameraCount) {
            Log.i("CameraOpener", "Opening camera #" + cameraId);
            theCamera = Camera.open(cameraId);
        } else if (explicitRequest) {
            Log.w("CameraOpener", "Requested camera does not exist: " + requestedCameraId);
            theCamera = null;
        } else {
            Log.i("CameraOpener", "No camera facing " + i_2.facingName(1) + "; returning camera #0");
            // The fallback fills cameraInfo for camera 0, so every opened camera has its info set
            // before it is read below.
            cameraId = 0;
            theCamera = Camera.open(0);
            cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
        }

        if (null != theCamera) {
            // The hint is looked up with the same table and index as the search test, so a camera
            // found by that search always gets 1 here.
            final int hint = FeatureFlags.valuesOf(2)[cameraInfo.facing];
            final int degree = cameraInfo.orientation;
            return new OpenedCamera(cameraId, theCamera, hint, degree);
        }

        return null;
    }
}
