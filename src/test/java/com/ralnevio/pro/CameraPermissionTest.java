package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionTest {

    @Test
    public void previewAsksForTheCameraAndStartsOnceItIsAllowed() throws Exception {
        PhoneHost host = PhoneHost.startWithoutCameraPermission();
        String preview = host.post("ProCapture", "startLivePreview", new JSONObject().put("cameraId", "0"));
        assertNull(host.await(preview, 500L));
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(host.activity).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        JSONObject reply = host.await(preview, 20_000L);
        assertTrue(String.valueOf(reply), reply.getBoolean("success"));
        assertEquals("gl", reply.getJSONObject("data").getString("mode"));
        host.stop();
    }
}
