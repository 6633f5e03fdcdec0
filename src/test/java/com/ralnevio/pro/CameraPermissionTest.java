/*
 * Checks two camera-access paths under Robolectric's camera shadows. In the first, a live preview
 * requested without the camera permission has to wait for a permission request, then start once
 * the grant reaches the activity. In the second, Camera2Utils.openCameraWithRetry has to close a
 * device that opens only after its first wait has given up, and keep the device from the retry.
 */
package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionTest {

    @Test
    public void previewAsksForTheCameraAndStartsOnceItIsAllowed() throws Exception {
        PhoneHost host = PhoneHost.startWithoutCameraPermission();
        String preview = host.post("ProCapture", "startLivePreview", new JSONObject().put("cameraId", "0"));
        // With no reply after half a second, the call is shown to be waiting on the permission
        // prompt rather than failing outright.
        assertNull(host.await(preview, 500L));
        // The shadow records the most recent requestPermissions call; its request code is handed
        // back below so the activity can match the result to its pending request.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // Granting on the shadow first makes later permission checks see the grant; delivering the
        // result alone would not change what a check reports.
        shadowOf(host.activity).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        // The long wait covers opening the camera and setting up the preview once the grant
        // arrives.
        JSONObject reply = host.await(preview, 20_000L);
        assertTrue(String.valueOf(reply), reply.getBoolean("success"));
        assertEquals("gl", reply.getJSONObject("data").getString("mode"));
        host.stop();
    }

    @Test
    public void aCameraThatOpensAfterTheWaitIsClosed() throws Exception {
        // The test expects installCamera to make camera "0" known to the shadow CameraManager, so
        // the id opened below exists.
        PhoneHost.installCamera();
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        HandlerThread thread = new HandlerThread("camera");
        thread.start();
        // Open callbacks are delivered on this handler's thread, so the sleep posted next holds
        // them back.
        Handler handler = new Handler(thread.getLooper());
        // The camera thread is busy past the first attempt's three seconds, so that device opens late.
        handler.post(() -> {
            try { Thread.sleep(3300); } catch (InterruptedException ignored) {}
        });
        // The test expects the first attempt to time out while the thread sleeps and the retry to
        // return a second device.
        CameraDevice device = Camera2Utils.openCameraWithRetry(manager, "0", handler);
        // ShadowCameraManager keeps every device it created in a static set; two entries mean the
        // late first device plus the returned one.
        Set<CameraDevice> opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        assertEquals(2, opened.size());
        for (CameraDevice late : opened) {
            if (late != device) {
                // A closed CameraDevice throws IllegalStateException when asked to build a
                // request, which is how the test tells that the late device was closed.
                assertThrows(IllegalStateException.class, () -> late.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
            }
        }
        device.close();
        thread.quitSafely();
    }
}
