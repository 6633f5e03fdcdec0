/*
 * Turns the watch into a remote for a camera host on a paired phone: it finds phone nodes through
 * the capability lookup or the connected-node list, keeps their ids in phoneNodeIds, and sends
 * empty or UTF-8 JSON messages on fixed paths. State messages from the phone overwrite the shared
 * RemoteState, and ShutterView and ControlsPanel are both redrawn from it through renderAll.
 * Config changes from the panel update RemoteState locally before they are sent, so the screen
 * reacts before the phone replies. While a bulb, a countdown or a long manual exposure runs, a 250
 * ms handler tick refreshes the shutter view; ambient mode stops that tick. Message and capability
 * listeners exist only between onResume and onPause.
 */
package com.ralnevio.pro.wear;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.wear.ambient.AmbientLifecycleObserver;
import androidx.wear.ambient.AmbientLifecycleObserverKt;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity
        implements MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {

    /**
     * Paths tell the receiver what a message means; shutter, config and blackout carry a JSON
     * body, while ping, bulb pause, bulb clear and AF lock are sent with an empty body.
     */
    private static final String PATH_PING = "/ralnevio/ping";
    private static final String PATH_STATE = "/ralnevio/state";
    private static final String PATH_EVENT = "/ralnevio/event";
    private static final String PATH_SHUTTER = "/ralnevio/shutter";
    private static final String PATH_BULB_PAUSE = "/ralnevio/bulb/pause";
    private static final String PATH_BULB_CLEAR = "/ralnevio/bulb/clear";
    private static final String PATH_CONFIG = "/ralnevio/config";
    private static final String PATH_BLACKOUT = "/ralnevio/blackout";
    private static final String PATH_AF_LOCK = "/ralnevio/af/lock";
    /**
     * Capability looked up with FILTER_REACHABLE in discoverPhoneAndPing and watched through
     * onCapabilityChanged while resumed.
     */
    private static final String CAPABILITY_PHONE_HOST = "ralnevio_camera_host";
    private static final String PREFS_NAME = "ralnevio_wear_prefs";
    private static final String PREF_AUTO_BLACKOUT = "auto_blackout";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Several Task and listener callbacks add or clear ids while sendToPhone iterates; the
     * copy-on-write set lets iteration run over a snapshot, and a repeated id is stored once.
     */
    private final CopyOnWriteArraySet<String> phoneNodeIds = new CopyOnWriteArraySet<>();
    /**
     * Written both by phone state messages and by local panel edits; the next state message from
     * the phone overwrites the local edits.
     */
    private final RemoteState remoteState = new RemoteState();

    private ShutterView shutterView;
    private ControlsPanel controlsPanel;
    private FrameLayout rootLayout;
    private SharedPreferences prefs;
    /**
     * Stored in preferences with a default of true and sent with every shutter press.
     */
    private boolean autoBlackout = true;
    private AmbientLifecycleObserver ambientObserver;
    private boolean isAmbient = false;
    private Vibrator vibrator;

    /**
     * Wall-clock start of a running long exposure, or 0 when none runs; ShutterView receives it on
     * every update.
     */
    private long manualStartWallMs = 0L;

    /**
     * Re-posts itself every 250 ms while work is running and ends the chain by returning without
     * posting; its condition is repeated in scheduleUiTickIfActive, so the two have to change
     * together.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAmbient) return;

            // Example: capturing with manualExpMs 2000 keeps ticking, while manualExpMs 500 does
            // not, because the test is strictly greater than 500.
            boolean needsTick = remoteState.bulbActive
                    || remoteState.countdown > 0
                    || (remoteState.capturing && remoteState.manualExpMs > 500L);
            if (!needsTick) return;

            // The chain keeps running while the controls panel is shown, but it only redraws the
            // shutter view when that view is visible.
            if (shutterView != null && shutterView.getVisibility() == View.VISIBLE) {
                shutterView.updateState(remoteState, manualStartWallMs);
            }

            mainHandler.postDelayed(this, 250L);
        }
    };

    private final AmbientLifecycleObserver.AmbientLifecycleCallback ambientCallback =
            new AmbientLifecycleObserver.AmbientLifecycleCallback() {
                @Override
                public void onEnterAmbient(@NonNull AmbientLifecycleObserver.AmbientDetails ambientDetails) {
                    isAmbient = true;
                    // In ambient mode the per-second tick is dropped and redraws come only from
                    // onUpdateAmbient.
                    mainHandler.removeCallbacks(tickRunnable);
                    // Entering ambient hides the controls panel, so the low-power screen always
                    // shows the shutter view.
                    showShutterView();
                    if (shutterView != null) {
                        shutterView.setAmbient(true);
                    }
                }

                @Override
                public void onExitAmbient() {
                    isAmbient = false;
                    if (shutterView != null) {
                        shutterView.setAmbient(false);
                    }
                    // Restarts the tick chain that onEnterAmbient removed, if something is still
                    // running.
                    scheduleUiTickIfActive();
                }

                @Override
                public void onUpdateAmbient() {
                    if (shutterView != null) {
                        shutterView.updateState(remoteState, manualStartWallMs);
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the views are built, so the first renderAll and panel binding see the stored
        // value.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        autoBlackout = prefs.getBoolean(PREF_AUTO_BLACKOUT, true);

        // VibratorManager needs API 31; on both paths vibrator may stay null, and vibrateEffect
        // checks for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager != null ? vibratorManager.getDefaultVibrator() : null;
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }

        // The observer only delivers ambient callbacks after it is added to this activity's
        // lifecycle.
        ambientObserver = AmbientLifecycleObserverKt.AmbientLifecycleObserver(this, ambientCallback);
        getLifecycle().addObserver(ambientObserver);

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        shutterView = new ShutterView(this, new ShutterView.Listener() {
            @Override
            public void onShutterTap() {
                // A tap while disconnected retries discovery and gives a light click instead of
                // asking for a capture.
                if (!remoteState.connected) {
                    discoverPhoneAndPing();
                    vibrateEffect(VibrationEffect.EFFECT_CLICK);
                    return;
                }
                vibrateEffect(VibrationEffect.EFFECT_HEAVY_CLICK);
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("autoBlackout", autoBlackout);
                    // A JSON error is swallowed, so nothing is sent in that case.
                    sendToPhone(PATH_SHUTTER, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onBulbPause() {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                sendToPhone(PATH_BULB_PAUSE, new byte[0]);
            }

            @Override
            public void onBulbClear() {
                vibrateEffect(VibrationEffect.EFFECT_DOUBLE_CLICK);
                sendToPhone(PATH_BULB_CLEAR, new byte[0]);
            }

            @Override
            public void onToggleManualBlackout() {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                // Requests blackout off when either flag is set, otherwise on; for example,
                // blackoutActive true sends enabled false. Local state is left as it is until the
                // phone reports back.
                boolean nextEnabled = !remoteState.blackoutActive && !remoteState.manualBlackout;
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("enabled", nextEnabled);
                    sendToPhone(PATH_BLACKOUT, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onOpenControls() {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                showControlsPanel();
            }
        });

        // Most setters below write RemoteState, redraw, and then send only the changed keys on
        // PATH_CONFIG; the auto-blackout toggle sends nothing, and AF lock sends an empty toggle
        // request.
        controlsPanel = new ControlsPanel(this, new ControlsPanel.Listener() {
            @Override
            public void onBackToShutter() {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                showShutterView();
            }

            @Override
            public void onSetExposureMode(boolean bulbMode, String exposureMode) {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                remoteState.isBulbMode = bulbMode;
                // A null mode leaves the local mode unchanged; org.json drops a key that is put
                // with a null value, so the payload then carries only isBulbMode.
                if (exposureMode != null) remoteState.exposureMode = exposureMode;
                renderAll();
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("isBulbMode", bulbMode);
                    payload.put("exposureMode", exposureMode);
                    sendToPhone(PATH_CONFIG, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onSetBulbBlend(String blendMode) {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                remoteState.bulbBlendMode = blendMode;
                renderAll();
                try {
                    JSONObject payload = new JSONObject();
                    // isBulbMode true is sent together with the blend mode so the phone stays in
                    // bulb mode.
                    payload.put("isBulbMode", true);
                    payload.put("bulbBlendMode", blendMode);
                    sendToPhone(PATH_CONFIG, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onSetBulbDuration(long durationMs) {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                remoteState.bulbDurationMs = durationMs;
                renderAll();
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("isBulbMode", true);
                    payload.put("bulbDurationMs", durationMs);
                    sendToPhone(PATH_CONFIG, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onSetBulbHandheld(boolean enabled) {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                remoteState.bulbHandheld = enabled;
                renderAll();
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("bulbHandheld", enabled);
                    sendToPhone(PATH_CONFIG, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onSetTimer(int seconds) {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                remoteState.timerSeconds = seconds;
                renderAll();
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("timerSeconds", seconds);
                    sendToPhone(PATH_CONFIG, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onAdjustEv(double delta) {
                vibrateEffect(VibrationEffect.EFFECT_TICK);
                // Clamped to ±2 and then rounded to one decimal, which also clears floating-point
                // noise: 1.9 + 0.3 becomes 2.0, and 0.1 + 0.2 becomes 0.3.
                double nextEv = Math.max(-2.0, Math.min(2.0, remoteState.ev + delta));
                nextEv = Math.round(nextEv * 10.0) / 10.0;
                remoteState.ev = nextEv;
                renderAll();
                try {
                    JSONObject payload = new JSONObject();
                    // Any EV change asks the phone for auto exposure, but the local exposureMode
                    // is left unchanged.
                    payload.put("exposureMode", "auto");
                    payload.put("ev", nextEv);
                    sendToPhone(PATH_CONFIG, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onToggleAfLock() {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                sendToPhone(PATH_AF_LOCK, new byte[0]);
            }

            @Override
            public void onToggleAutoBlackout() {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                // A watch-only setting: it is stored with an asynchronous apply and reaches the
                // phone only inside the next shutter payload.
                autoBlackout = !autoBlackout;
                prefs.edit().putBoolean(PREF_AUTO_BLACKOUT, autoBlackout).apply();
                renderAll();
            }

            @Override
            public void onToggleManualBlackout() {
                vibrateEffect(VibrationEffect.EFFECT_CLICK);
                boolean nextEnabled = !remoteState.blackoutActive && !remoteState.manualBlackout;
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("enabled", nextEnabled);
                    sendToPhone(PATH_BLACKOUT, payload.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }
        });
        // Starts hidden, so the shutter view is the first screen shown.
        controlsPanel.setVisibility(View.GONE);

        // Both views fill the frame; the show methods keep only one of them visible at a time.
        rootLayout.addView(shutterView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.addView(controlsPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        renderAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are added on every resume, and discovery runs again so a phone that came back
        // is found.
        Wearable.getMessageClient(this).addListener(this);
        Wearable.getCapabilityClient(this).addListener(this, CAPABILITY_PHONE_HOST);
        discoverPhoneAndPing();
        scheduleUiTickIfActive();
    }

    @Override
    protected void onPause() {
        // The tick is removed first, so no handler redraws happen while the activity is paused.
        mainHandler.removeCallbacks(tickRunnable);
        Wearable.getMessageClient(this).removeListener(this);
        Wearable.getCapabilityClient(this).removeListener(this, CAPABILITY_PHONE_HOST);
        super.onPause();
    }

    private void showShutterView() {
        // The visibility checks skip setVisibility calls that would change nothing; renderAll runs
        // either way.
        if (controlsPanel != null && controlsPanel.getVisibility() != View.GONE) {
            controlsPanel.setVisibility(View.GONE);
        }
        if (shutterView != null && shutterView.getVisibility() != View.VISIBLE) {
            shutterView.setVisibility(View.VISIBLE);
        }
        renderAll();
    }

    private void showControlsPanel() {
        if (shutterView != null) shutterView.setVisibility(View.GONE);
        if (controlsPanel != null) {
            controlsPanel.setVisibility(View.VISIBLE);
            // Bound directly here because renderAll only rebinds the panel while it is already
            // visible.
            controlsPanel.requestFocus();
            controlsPanel.bindState(remoteState, autoBlackout);
        }
    }

    private void renderAll() {
        if (shutterView != null) {
            shutterView.updateState(remoteState, manualStartWallMs);
        }
        // A hidden panel is not rebound; showControlsPanel binds it when it becomes visible.
        if (controlsPanel != null && controlsPanel.getVisibility() == View.VISIBLE) {
            controlsPanel.bindState(remoteState, autoBlackout);
        }
    }

    private void scheduleUiTickIfActive() {
        // Removing the pending callback first stops two chains from running at once, which would
        // double the redraw rate.
        mainHandler.removeCallbacks(tickRunnable);
        if (isAmbient) return;

        boolean needsTick = remoteState.bulbActive
                || remoteState.countdown > 0
                || (remoteState.capturing && remoteState.manualExpMs > 500L);
        if (needsTick) {
            mainHandler.postDelayed(tickRunnable, 250L);
        }
    }

    private void discoverPhoneAndPing() {
        Wearable.getCapabilityClient(this).getCapability(CAPABILITY_PHONE_HOST, CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener(capabilityInfo -> {
                    // No reachable phone with the capability means falling back to every connected
                    // node.
                    if (capabilityInfo == null || capabilityInfo.getNodes() == null || capabilityInfo.getNodes().isEmpty()) {
                        fallbackConnectedNodes();
                        return;
                    }
                    // Ids are added without clearing the set; when several nodes have display
                    // names, the last one read supplies the name.
                    for (Node node : capabilityInfo.getNodes()) {
                        phoneNodeIds.add(node.getId());
                        if (node.getDisplayName() != null) {
                            remoteState.connectedNodeName = node.getDisplayName();
                        }
                    }
                    remoteState.connected = true;
                    // The ping announces the watch; the phone's state reply then arrives in
                    // onMessageReceived.
                    sendToPhone(PATH_PING, new byte[0]);
                    renderAll();
                })
                .addOnFailureListener(e -> fallbackConnectedNodes());
    }

    /**
     * Replaces the id set with all connected nodes; there is no failure listener, so on failure
     * the set and flags stay as they were.
     */
    private void fallbackConnectedNodes() {
        Wearable.getNodeClient(this).getConnectedNodes().addOnSuccessListener(nodes -> {
            phoneNodeIds.clear();
            if (nodes == null || nodes.isEmpty()) {
                remoteState.connected = false;
            } else {
                for (Node node : nodes) {
                    phoneNodeIds.add(node.getId());
                    if (node.getDisplayName() != null) {
                        remoteState.connectedNodeName = node.getDisplayName();
                    }
                }
                remoteState.connected = true;
                sendToPhone(PATH_PING, new byte[0]);
            }
            renderAll();
        });
    }

    private void sendToPhone(String path, byte[] data) {
        // With no known node, this message is not sent or queued; it only starts discovery, so for
        // example a first tap before discovery finishes does nothing remotely.
        if (phoneNodeIds.isEmpty()) {
            discoverPhoneAndPing();
            return;
        }
        MessageClient client = Wearable.getMessageClient(this);
        for (String nodeId : phoneNodeIds) {
            // Sent to every known node, and each result Task is ignored.
            client.sendMessage(nodeId, path, data);
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Rebuilds the id set from nearby nodes only, and connected follows whether any node
        // remains.
        Set<Node> nearby = capabilityInfo.getNodes();
        phoneNodeIds.clear();
        if (nearby != null) {
            for (Node node : nearby) {
                if (node.isNearby()) {
                    phoneNodeIds.add(node.getId());
                    if (node.getDisplayName() != null) {
                        remoteState.connectedNodeName = node.getDisplayName();
                    }
                }
            }
        }
        remoteState.connected = !phoneNodeIds.isEmpty();
        if (remoteState.connected) {
            sendToPhone(PATH_PING, new byte[0]);
        }
        renderAll();
    }

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        String sourceNode = messageEvent.getSourceNodeId();
        if (sourceNode != null && !sourceNode.isEmpty()) {
            // Any node that sends a message is recorded and marks the link as connected, even if
            // the capability lookup did not list it.
            phoneNodeIds.add(sourceNode);
            remoteState.connected = true;
        }

        String path = messageEvent.getPath();
        byte[] data = messageEvent.getData();
        // Empty messages are ignored, but their sender has already been recorded.
        if (data == null || data.length == 0) return;

        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (PATH_STATE.equals(path)) {
                // Edge detection: the start time is set only when capturing changes from false to
                // true with manualExpMs over 500, kept while capturing continues, and reset to 0
                // once capturing is false.
                boolean prevCapturing = remoteState.capturing;
                remoteState.applyFromJson(json);
                if (!prevCapturing && remoteState.capturing && remoteState.manualExpMs > 500L) {
                    manualStartWallMs = System.currentTimeMillis();
                } else if (!remoteState.capturing) {
                    manualStartWallMs = 0L;
                }
                renderAll();
                scheduleUiTickIfActive();
            } else if (PATH_EVENT.equals(path)) {
                // A missing type becomes an empty string, so it matches nothing; unknown types are
                // ignored.
                String type = json.optString("type", "");
                if ("countdownTick".equals(type)) {
                    vibrateEffect(VibrationEffect.EFFECT_TICK);
                } else if ("exposureStart".equals(type)) {
                    // Sets the start time whatever the exposure length, unlike the state path.
                    manualStartWallMs = System.currentTimeMillis();
                    scheduleUiTickIfActive();
                } else if ("captureSaved".equals(type)) {
                    manualStartWallMs = 0L;
                    vibrateEffect(VibrationEffect.EFFECT_DOUBLE_CLICK);
                    renderAll();
                } else if ("captureError".equals(type)) {
                    manualStartWallMs = 0L;
                    vibrateEffect(VibrationEffect.EFFECT_HEAVY_CLICK);
                    renderAll();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void vibrateEffect(int effectId) {
        // Skipped silently when there is no vibrator, and any exception while vibrating is
        // swallowed.
        if (vibrator == null || !vibrator.hasVibrator()) return;
        try {
            vibrator.vibrate(VibrationEffect.createPredefined(effectId));
        } catch (Exception ignored) {
        }
    }
}
