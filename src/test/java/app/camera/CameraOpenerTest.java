/*
 * Registers cameras in Robolectric's ShadowCamera and checks which camera
 * CameraOpener.openCamera(-1) opens and what it reports. The back camera with the lowest id wins,
 * and camera 0 is used when there is no back camera.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** J39: opening the scanner's camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraOpenerTest {

    /**
     * Registers one camera under this id in the shadow, with a fresh CameraInfo holding only
     * facing and orientation.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void opensTheFirstBackCameraAndReportsItsFacingAndOrientation() {
        // With no camera registered, the call gives null instead of an OpenedCamera.
        assertNull(CameraOpener.openCamera(-1));

        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK, 180);
        // Camera 0 faces front, so the search passes over it, and camera 2 is never chosen because
        // camera 1 is also a back camera and comes first.
        OpenedCamera opened = CameraOpener.openCamera(-1);
        assertNotNull(opened.camera);
        assertEquals(1, opened.cameraId);
        // The reported facing is Android's constant plus one: back (0) is reported as 1, and front
        // (1) as 2 in the fallback test.
        assertEquals(1, opened.facing);
        assertEquals(90, opened.orientation);
    }

    @Test
    public void fallsBackToCameraZeroWithoutABackCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        OpenedCamera opened = CameraOpener.openCamera(-1);
        assertNotNull(opened.camera);
        assertEquals(0, opened.cameraId);
        assertEquals(2, opened.facing);
        assertEquals(270, opened.orientation);
    }
}
