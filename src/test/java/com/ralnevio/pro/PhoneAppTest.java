/*
 * Starts the whole phone app with PhoneHost before each test and stops it after, then drives the
 * bridge plugins as the page would. It covers plugin registration and view layout, camera queries,
 * preview controls, histogram and subject tracking from made viewfinder frames, volume keys,
 * screen blackout, and MediaSaver file handling. data() wraps host.call and fails the test on any
 * unsuccessful reply. host.pump() is called after steps whose effects land later, before their
 * results are checked.
 */
package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneAppTest {
    private PhoneHost host;

    @Before
    public void startApp() {
        host = PhoneHost.start();
    }

    @After
    public void stopApp() {
        host.stop();
    }

    /**
     * The failure message carries the whole reply; optJSONObject gives null when the reply has no
     * data object.
     */
    private JSONObject data(String plugin, String method, String options) throws Exception {
        JSONObject reply = host.call(plugin, method, new JSONObject(options));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    @Test
    public void startRegistersFourPluginsLoadsPageAndPutsViewfinderBeneathWebView() {
        for (String name : new String[] {"ProCapture", "MediaSaver", "WearRemote", "AppUpdater"}) {
            assertNotNull(name, host.activity.getBridge().getPlugin(name));
        }
        assertEquals("https://localhost", host.activity.getBridge().getWebView().getUrl());
        ViewGroup parent = (ViewGroup) host.activity.getBridge().getWebView().getParent();
        // The viewfinder must be child 0 of the WebView's parent, so it is drawn first, beneath
        // the page.
        assertSame(host.activity.getNativeViewfinderView(), parent.getChildAt(0));
    }

    @Test
    public void cameraQueriesDescribeTheCamera() throws Exception {
        // The expected values describe the emulated camera installed by PhoneHost.
        assertEquals(0, data("ProCapture", "getOrientation", "{}").getInt("degrees"));
        JSONObject camera = data("ProCapture", "listCameras", "{}").getJSONArray("cameras").getJSONObject(0);
        assertEquals("back", camera.getString("facing"));
        assertEquals(4000, camera.getInt("maxWidth"));
        assertTrue(camera.getBoolean("rawSupported"));
        JSONObject caps = data("ProCapture", "getCapabilities", "{\"cameraId\":\"0\"}");
        assertTrue(caps.getBoolean("flashAvailable"));
        assertEquals(3200, caps.getInt("maxIso"));
    }

    @Test
    public void livePreviewShowsViewfinderTakesUpdatesAndStops() throws Exception {
        JSONObject started = data("ProCapture", "startLivePreview", "{\"cameraId\":\"0\"}");
        assertEquals("gl", started.getString("mode"));
        // Pumping lets posted view changes apply before visibility is checked.
        host.pump();
        NativeViewfinderView view = host.activity.getNativeViewfinderView();
        assertEquals(View.VISIBLE, view.getVisibility());
        data("ProCapture", "updatePreviewZoom", "{\"zoomRatio\":2}");
        data("ProCapture", "updatePreviewFocus", "{\"focusX\":0.3,\"focusY\":0.4,\"focusMode\":\"auto\"}");
        data("ProCapture", "updatePreviewExposure", "{\"exposureMode\":\"manual\",\"iso\":400}");
        data("ProCapture", "updatePreviewFlash", "{\"flashMode\":\"torch\"}");
        data("ProCapture", "updatePreviewFilter", "{\"peakingEnabled\":true}");
        // Only the presence of an exposure time is checked, not its value.
        JSONObject flicker = data("ProCapture", "scanAntiFlicker", "{}");
        assertTrue(flicker.has("exposureTimeNs"));
        data("ProCapture", "stopLivePreview", "{}");
        host.pump();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void histogramAndTrackingComeFromTheViewfinderFrames() throws Exception {
        data("ProCapture", "startLivePreview", "{\"cameraId\":\"0\"}");
        host.pump();
        NativeViewfinderView view = host.activity.getNativeViewfinderView();
        // A 96 by 128 frame with a 12 by 12 white square around (40, 60): 144 pixels at 250 and
        // the rest at 20.
        view.analyzeFrame(FrameMaker.blob(96, 128, 40, 60), 96, 128);
        JSONObject histogram = data("ProCapture", "getPreviewHistogram", "{}");
        JSONArray bins = histogram.getJSONArray("bins");
        assertEquals(256, bins.length());
        // Bin 20 holds 12288 minus 144, that is 12144 dark pixels.
        assertEquals(96 * 128 - 144, bins.getInt(20));
        // The red histogram puts the square's 144 pixels in bin 250.
        assertEquals(144, histogram.getJSONArray("rBins").getInt(250));

        String updates = host.addListener("ProCapture", "trackingUpdate");
        // 0.4166 is about 40/96 and 0.46875 is 60/128, the square's centre, so tracking starts on
        // it.
        data("ProCapture", "startSubjectTracking", "{\"x\":0.4166,\"y\":0.46875}");
        view.analyzeFrame(FrameMaker.blob(96, 128, 40, 60), 96, 128);
        // The square moves by 5 pixels across and 4 down; the last event should read 45/96 (about
        // 0.469) and 64/128 (0.5), within 0.011, about one pixel across.
        view.analyzeFrame(FrameMaker.blob(96, 128, 45, 64), 96, 128);
        List<JSONObject> events = host.events(updates);
        JSONObject last = events.get(events.size() - 1);
        assertEquals(45.0 / 96, last.getDouble("normX"), 0.011);
        assertEquals(64.0 / 128, last.getDouble("normY"), 0.011);
        data("ProCapture", "stopSubjectTracking", "{}");
        // After tracking stops, the count must not grow when another frame is analysed.
        int count = host.events(updates).size();
        view.analyzeFrame(FrameMaker.blob(96, 128, 45, 64), 96, 128);
        assertEquals(count, host.events(updates).size());
    }

    @Test
    public void volumeKeysReachThePageOnlyWhenEnabled() throws Exception {
        String keys = host.addListener("ProCapture", "hardwareKey");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        host.activity.dispatchKeyEvent(down);
        // Before volume keys are enabled, a key press sends nothing to the page.
        assertTrue(host.events(keys).isEmpty());
        data("ProCapture", "setVolumeButtonsEnabled", "{\"enabled\":true}");
        // true means the activity consumed the key instead of passing it on to the system.
        assertTrue(host.activity.dispatchKeyEvent(down));
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        host.pump();
        List<JSONObject> events = host.events(keys);
        // Down and up together make one event.
        assertEquals(1, events.size());
        assertEquals("volumeDown", events.get(0).getString("key"));
    }

    @Test
    public void blackoutEndsByDoubleTapBackAndPauseAndIsReported() throws Exception {
        String changes = host.addListener("WearRemote", "blackoutChanged");
        data("WearRemote", "setScreenBlackout", "{\"enabled\":true}");
        host.pump();
        assertTrue(host.activity.isScreenBlackoutActive());
        View overlay = overlay();
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // One tap leaves blackout on; a second tap 100 ms later ends it.
        tap(overlay);
        assertTrue(host.activity.isScreenBlackoutActive());
        tap(overlay);
        host.pump();
        assertFalse(host.activity.isScreenBlackoutActive());
        assertEquals(View.GONE, overlay.getVisibility());

        host.activity.setScreenBlackout(true);
        host.pump();
        // Back is consumed while blackout is on and ends it.
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        host.pump();
        assertFalse(host.activity.isScreenBlackoutActive());

        host.activity.setScreenBlackout(true);
        host.pump();
        // Pausing the activity ends blackout with source "lifecycle".
        host.controller.pause();
        host.pump();
        assertFalse(host.activity.isScreenBlackoutActive());

        StringBuilder sources = new StringBuilder();
        for (JSONObject e : host.events(changes)) sources.append(e.getBoolean("enabled")).append(':').append(e.getString("source")).append(' ');
        // Each of the three blackouts starts from the plugin ("remote") and ends by taps, back,
        // then pause.
        assertEquals("true:remote false:phone true:remote false:phone true:remote false:lifecycle ", sources.toString());
    }

    private View overlay() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The overlay is taken to be the content view's last child, the one drawn on top.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void tap(View overlay) {
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0));
        // Spaces the taps 100 ms apart on the app's clock.
        SystemClock.sleep(100);
    }

    @Test
    public void capturesAreSavedSharedAndDeletedByMediaSaver() throws Exception {
        JSONObject saved = data("MediaSaver", "saveCaptureDataUrl",
            "{\"dataUrl\":\"data:image/png;base64,AAEC\",\"prefix\":\"EDIT\",\"ext\":\"png\"}");
        File file = new File(saved.getString("filePath"));
        assertTrue(file.getParentFile().getName().equals("captures") && file.getName().startsWith("EDIT_"));
        // "AAEC" decodes to three bytes.
        assertEquals(3, file.length());

        JSONObject gallery = data("MediaSaver", "saveFileToGallery",
            "{\"filePath\":\"" + file.getAbsolutePath() + "\",\"fileName\":\"x.png\",\"mimeType\":\"image/png\"}");
        // Only a data object is required from the gallery copy.
        assertNotNull(gallery);
        // Data that is not base64 is rejected, and the bridge goes on to serve the calls below.
        JSONObject notBase64 = host.call("MediaSaver", "saveToGallery",
            new JSONObject("{\"fileName\":\"y.jpg\",\"data\":\"abcde\"}"));
        // The error comes back as a reply, and later calls still succeed.
        assertEquals("INVALID_BASE64", notBase64.getJSONObject("error").getString("message"));

        // As on a device, starting an activity that no installed app handles fails.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        JSONObject snapseed = host.call("MediaSaver", "openInSnapseed",
            new JSONObject().put("filePath", file.getAbsolutePath()).put("mimeType", "image/png"));
        // The plugin reports this error code when no installed app takes the intent.
        assertEquals("SNAPSEED_NOT_INSTALLED", snapseed.getJSONObject("error").getString("message"));

        JSONObject deleted = data("MediaSaver", "deleteCaptureFiles",
            "{\"paths\":[\"" + file.getAbsolutePath() + "\",\"/etc/hostname\"]}");
        // /etc/hostname lies outside the captures directory, so only the capture counts.
        assertEquals(1, deleted.getInt("deleted"));
        assertFalse(file.exists());
    }
}
