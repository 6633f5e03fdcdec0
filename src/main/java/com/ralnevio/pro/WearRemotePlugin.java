/*
 * Bridges the Capacitor web layer and paired Wear OS watches over the Wearable message API. Watch
 * messages are matched by path to a command type, merged with any JSON payload and raised to JS as
 * "wearCommand" events. JS sends state and events back through dispatchBytes to every node in
 * peerNodeIds. Peers are learned from connected-node queries, capability changes and the sender of
 * each incoming message, and a peer is dropped when a send to it fails. The last published state
 * is cached so it can be replayed when a peer appears; load registers the listeners that
 * handleOnDestroy removes.
 */
package com.ralnevio.pro;

import android.content.Context;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

@CapacitorPlugin(name = "WearRemote")
public class WearRemotePlugin extends Plugin
        implements MessageClient.OnMessageReceivedListener, CapabilityClient.OnCapabilityChangedListener {

    /**
     * Only the first seven paths are accepted as incoming commands; state and event are only ever
     * sent to the watch.
     */
    private static final String PATH_PING       = "/ralnevio/ping";
    private static final String PATH_SHUTTER    = "/ralnevio/shutter";
    private static final String PATH_BULB_PAUSE = "/ralnevio/bulb/pause";
    private static final String PATH_BULB_CLEAR = "/ralnevio/bulb/clear";
    private static final String PATH_CONFIG     = "/ralnevio/config";
    private static final String PATH_BLACKOUT   = "/ralnevio/blackout";
    private static final String PATH_AF_LOCK    = "/ralnevio/af/lock";
    private static final String PATH_STATE      = "/ralnevio/state";
    private static final String PATH_EVENT      = "/ralnevio/event";
    private static final String CAPABILITY_WATCH_REMOTE = "ralnevio_watch_remote";

    // Known watch node ids
    private final CopyOnWriteArraySet<String> peerNodeIds = new CopyOnWriteArraySet<>();
    // Latest state bytes — replayed once a peer shows up
    private volatile byte[] latestStateBytes = null;

    @Override
    public void load() {
        super.load();
        Context ctx = getContext();
        if (ctx != null) {
            try {
                // If the Wearable API throws here, loading still continues, but with no listeners
                // and no peers known.
                Wearable.getMessageClient(ctx).addListener(this);
                Wearable.getCapabilityClient(ctx)
                        .addListener(this, CAPABILITY_WATCH_REMOTE);
                // Runs after the listeners are registered, so the initial peer set is seeded while
                // later changes are still caught.
                refreshConnectedNodes();
            } catch (Throwable ignored) {}
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBlackoutListener((enabled, source) -> {
                JSObject o = new JSObject();
                o.put("enabled", enabled);
                // Forwards blackout changes made in the activity to JS, reporting a null source as
                // "remote".
                o.put("source", source == null ? "remote" : source);
                notifyListeners("blackoutChanged", o);
            });
        }
    }

    @Override
    protected void handleOnDestroy() {
        Context ctx = getContext();
        if (ctx != null) {
            try {
                Wearable.getMessageClient(ctx).removeListener(this);
                Wearable.getCapabilityClient(ctx).removeListener(this, CAPABILITY_WATCH_REMOTE);
            } catch (Throwable ignored) {}
        }
        // Clears the callback set in load so the activity no longer calls into this plugin after
        // it is destroyed.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBlackoutListener(null);
        }
        super.handleOnDestroy();
    }

    /**
     * Starts two independent async queries that only ever add ids. Only the connected-nodes result
     * replays cached state; the capability result just widens the peer set.
     */
    private void refreshConnectedNodes() {
        Context ctx = getContext();
        if (ctx == null) return;
        try {
            Wearable.getNodeClient(ctx).getConnectedNodes()
                .addOnSuccessListener(nodes -> {
                    if (nodes == null) return;
                    for (Node n : nodes) peerNodeIds.add(n.getId());
                    byte[] state = latestStateBytes;
                    // The non-empty check matters because dispatchBytes with no peers calls back
                    // into this method, which would otherwise loop between the two.
                    if (state != null && !peerNodeIds.isEmpty()) {
                        dispatchBytes(PATH_STATE, state);
                    }
                });
            Wearable.getCapabilityClient(ctx)
                .getCapability(CAPABILITY_WATCH_REMOTE, CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener(info -> {
                    if (info == null || info.getNodes() == null) return;
                    for (Node n : info.getNodes()) peerNodeIds.add(n.getId());
                });
        } catch (Throwable ignored) {}
    }

    // Sends to every known peer; with no peers known, node discovery runs instead
    // and the message is dropped. Peers whose send fails are forgotten.
    private void dispatchBytes(String path, byte[] bytes) {
        Context ctx = getContext();
        if (ctx == null || bytes == null) return;
        // Events sent while no peer is known are lost; only state is recovered, through the replay
        // in refreshConnectedNodes.
        if (peerNodeIds.isEmpty()) { refreshConnectedNodes(); return; }
        MessageClient mc = Wearable.getMessageClient(ctx);
        for (final String nodeId : peerNodeIds) {
            // Each failure listener captures its own nodeId. For example, with two peers where one
            // is out of range, only that one is removed and the other still gets the message.
            mc.sendMessage(nodeId, path, bytes)
                    .addOnFailureListener(e -> peerNodeIds.remove(nodeId));
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo info) {
        Set<Node> reachable = info.getNodes();
        if (reachable == null) return;
        for (Node n : reachable) {
            // Unlike refreshConnectedNodes, only nodes marked nearby are added here. Nodes missing
            // from the new capability set are not removed.
            if (n.isNearby()) peerNodeIds.add(n.getId());
        }
        byte[] state = latestStateBytes;
        if (state != null && !peerNodeIds.isEmpty()) {
            dispatchBytes(PATH_STATE, state);
        }
    }

    // watch buttons → JS
    @Override
    public void onMessageReceived(MessageEvent event) {
        String source = event.getSourceNodeId();
        if (source != null && !source.isEmpty()) {
            // Recording the sender lets state and events reach a watch that discovery has not
            // reported yet.
            peerNodeIds.add(source);
        }

        String path = event.getPath();
        String type;
        if      (PATH_PING.equals(path))       type = "ping";
        else if (PATH_SHUTTER.equals(path))    type = "shutter";
        else if (PATH_BULB_PAUSE.equals(path)) type = "bulbPause";
        else if (PATH_BULB_CLEAR.equals(path)) type = "bulbClear";
        else if (PATH_CONFIG.equals(path))     type = "config";
        else if (PATH_BLACKOUT.equals(path))   type = "blackout";
        else if (PATH_AF_LOCK.equals(path))    type = "afLock";
        else return;

        JSObject o = new JSObject();
        byte[] payload = event.getData();
        // Top-level payload keys are copied flat into the event. Malformed JSON is ignored, and
        // the event still fires with only its type.
        if (payload != null && payload.length > 0) {
            try {
                JSONObject obj = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    o.put(k, obj.opt(k));
                }
            } catch (Exception ignored) {}
        }
        // Set after the copy, so a payload "type" key is overwritten. For example,
        // {"type":"x","ms":500} on the shutter path becomes {type:"shutter", ms:500}.
        o.put("type", type);
        notifyListeners("wearCommand", o);
    }

    // JS → local blackout (no transport)
    @PluginMethod
    public void setScreenBlackout(PluginCall call) {
        // A missing or null "enabled" means off, and the change is always tagged "remote".
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setScreenBlackout(on, "remote");
        }
        // Resolves even when the activity is not a MainActivity and nothing happened.
        call.resolve();
    }

    // JS → watch: live state push
    @PluginMethod
    public void publishState(PluginCall call) {
        JSObject json = call.getData();
        try {
            // Copies the call data so the battery field can be added without changing the JS
            // object.
            org.json.JSONObject root = json != null ? new org.json.JSONObject(json.toString())
                                                   : new org.json.JSONObject();
            Context ctx = getContext();
            if (ctx != null) {
                BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
                if (bm != null) {
                    int pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    // Readings outside 0..100, such as an unsupported-property result, are left
                    // out instead of being sent.
                    if (pct >= 0 && pct <= 100) root.put("batteryPct", pct);
                }
            }
            byte[] payload = root.toString().getBytes(StandardCharsets.UTF_8);
            // Cached before dispatching, so that with no peers known, the refresh started by
            // dispatchBytes can replay this payload once nodes are found.
            latestStateBytes = payload;
            dispatchBytes(PATH_STATE, payload);
        } catch (Exception ignored) {}
        // The call always resolves, even if building or sending the state failed.
        call.resolve();
    }

    @PluginMethod
    public void sendEvent(PluginCall call) {
        JSObject json = call.getData();
        if (json != null) {
            // Events are not cached, unlike state, so none are replayed to a watch that connects
            // later.
            dispatchBytes(PATH_EVENT, json.toString().getBytes(StandardCharsets.UTF_8));
        }
        call.resolve();
    }

    @PluginMethod
    public void getConnectedWatch(PluginCall call) {
        Context ctx = getContext();
        if (ctx == null) {
            JSObject none = new JSObject();
            none.put("connected", false);
            none.put("nodeCount", 0);
            call.resolve(none);
            return;
        }
        // The answer comes from a fresh query, not from peerNodeIds. Its nodes are also added as
        // peers, and the reported name is the first node's.
        Wearable.getNodeClient(ctx).getConnectedNodes()
            .addOnSuccessListener(nodes -> {
                int count = nodes != null ? nodes.size() : 0;
                String name = (nodes != null && !nodes.isEmpty()) ? nodes.get(0).getDisplayName() : null;
                if (nodes != null) {
                    for (Node n : nodes) peerNodeIds.add(n.getId());
                }
                JSObject out = new JSObject();
                out.put("connected", count > 0);
                out.put("nodeCount", count);
                if (name != null) out.put("nodeName", name);
                call.resolve(out);
            })
            .addOnFailureListener(err -> {
                JSObject none = new JSObject();
                none.put("connected", false);
                none.put("nodeCount", 0);
                call.resolve(none);
            });
    }
}
