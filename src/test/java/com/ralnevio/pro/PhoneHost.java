package com.ralnevio.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.lights.ILightsManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import com.getcapacitor.MessageHandler;
import com.ralnevio.pro.lights.LightsServiceStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part for the phone app under Robolectric: a back camera in the CameraManager
 * stand-in, the camera permission granted, MainActivity started, and plugin calls posted to the
 * WebView's androidBridge interface as the page's native-bridge.js posts them. Replies and events
 * are the messages that the bridge evaluates in the page.
 */
final class PhoneHost {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler bridgeInterface;
    private final ShadowWebView webView;
    /** Every message the bridge sent to the page, in order. */
    final List<JSONObject> messages = new ArrayList<>();
    private String lastScript;
    private final AtomicInteger callbackIds = new AtomicInteger();

    private PhoneHost() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
        bridgeInterface = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    static PhoneHost start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return startWithoutCameraPermission();
    }

    /** As start, but the user has not yet allowed the camera. */
    static PhoneHost startWithoutCameraPermission() {
        installCamera();
        Application app = RuntimeEnvironment.getApplication();
        // The device's system WebView, which the bridge checks for its minimum version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new PhoneHost();
    }

    /**
     * Runs HiLightDaemon's main on its own thread over the lights service stand-in, and waits
     * until it answers on its port.
     */
    static LightsServiceStandIn startHiLightDaemon() throws Exception {
        LightsServiceStandIn lights = new LightsServiceStandIn();
        ShadowServiceManager.addBinderService("lights", ILightsManager.class, lights);
        Thread daemon = new Thread(() -> {
            try {
                HiLightDaemon.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "HiLightDaemon");
        daemon.setDaemon(true);
        daemon.start();
        for (int i = 0; i < 200; i++) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", HiLightDaemon.PORT)) {
                return lights;
            } catch (java.io.IOException e) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("HiLightDaemon did not start");
    }

    /** A back camera with a 4000x3000 sensor, AF, flash, RAW and the usual ranges. */
    static void installCamera() {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 1_000_000_000L));
        s.set(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, 1_000_000_000L);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.7f});
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, new float[] {1.8f});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
            CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_AUTO,
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {0, 1, 2, 3});
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[] {0, 1, 2, 3});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW});
        // The builder takes HAL formats: JPEG is the BLOB format 0x21, the others share their numbers.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(0x21, new Size(4000, 3000))
            .addOutputSize(ImageFormat.YUV_420_888, new Size(4000, 3000))
            .addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1440))
            .addOutputSize(ImageFormat.RAW_SENSOR, new Size(4000, 3000))
            .addOutputSize(new Size(1440, 1080))
            .build());
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", c);
    }

    /** Ends the activity, which unloads the plugins. */
    void stop() {
        controller.pause().stop().destroy();
        pump();
    }

    /** Posts a call as the page does and returns the bridge's reply to it. */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = post(plugin, method, options);
        JSONObject reply = await(callbackId, 20_000L);
        if (reply == null) throw new AssertionError("no reply to " + plugin + "." + method);
        return reply;
    }

    /** The reply to an earlier post, or null when none came within the time. */
    JSONObject await(String callbackId, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            pump();
            for (JSONObject m : messages) {
                if (callbackId.equals(m.optString("callbackId"))) return m;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Posts a call as the page does; returns its callback id. */
    String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(callbackIds.incrementAndGet());
        JSONObject message = new JSONObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", options != null ? options : new JSONObject());
        bridgeInterface.postMessage(message.toString());
        return callbackId;
    }

    /**
     * Registers a page listener, which the bridge keeps without replying; its events arrive as
     * messages with the returned callback id.
     */
    String addListener(String plugin, String eventName) throws Exception {
        String id = post(plugin, "addListener", new JSONObject().put("eventName", eventName));
        // The bridge runs plugin calls on its own thread; the listener is in place once a later
        // call on the same thread has been answered.
        call(plugin, "checkPermissions", null);
        return id;
    }

    /** The data of each event sent so far to the listener with this callback id. */
    List<JSONObject> events(String listenerId) {
        pump();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages) {
            if (listenerId.equals(m.optString("callbackId"))) out.add(m.optJSONObject("data"));
        }
        return out;
    }

    /** Runs the main looper's due tasks one at a time, keeping each script the bridge evaluates. */
    void pump() {
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            collect();
        }
        collect();
    }

    private void collect() {
        String script = webView.getLastEvaluatedJavascript();
        if (script == null || script == lastScript) return;
        lastScript = script;
        String prefix = "window.Capacitor.fromNative(";
        if (!script.startsWith(prefix)) return;
        try {
            messages.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
        } catch (Exception ignored) {
        }
    }
}
