/*
 * Stand-in for Play services' Wearable API. A paired watch and the Play services host are not
 * here, so this joins the phone app and the watch app inside one process: each side is a node,
 * reachable while it has a message listener registered, and messages go from one side's
 * MessageClient to the other side's listeners on the main thread. A component that names its own
 * capabilities in the manifest (meta-data CAPABILITIES_META_DATA, as the watch activity does) is the
 * watch node; the rest of the app is the phone node, which advertises the capabilities of the
 * app's android_wear_capabilities array resource.
 */
package com.google.android.gms.wearable;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Wearable {
    static final String CAPABILITIES_META_DATA = "com.google.android.gms.wearable.capabilities";
    private static final String PHONE_NODE_ID = "phone";
    private static final String WATCH_NODE_ID = "watch";

    private static final Map<String, LocalNode> NODES = new LinkedHashMap<>();
    private static final AtomicInteger REQUEST_IDS = new AtomicInteger();
    private static Handler mainHandler;

    private Wearable() {}

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(localNode(context));
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(localNode(context));
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(localNode(context));
    }

    /** One side of the link and the listeners registered on it. */
    static final class LocalNode implements Node {
        private final String id;
        private final String displayName;
        private final Set<String> capabilities;
        final List<MessageClient.OnMessageReceivedListener> messageListeners = new CopyOnWriteArrayList<>();
        final Map<CapabilityClient.OnCapabilityChangedListener, String> capabilityListeners = new ConcurrentHashMap<>();

        LocalNode(String id, String displayName, Set<String> capabilities) {
            this.id = id;
            this.displayName = displayName;
            this.capabilities = capabilities;
        }

        boolean isReachable() {
            return !messageListeners.isEmpty();
        }

        @Override public String getId() { return id; }
        @Override public String getDisplayName() { return displayName; }
        /**
         * This stub always answers true, while in Play services isNearby depends on whether the
         * node is connected directly or only through the cloud.
         */
        @Override public boolean isNearby() { return true; }
    }

    private static synchronized LocalNode localNode(Context context) {
        String[] own = componentCapabilities(context);
        String id = own != null ? WATCH_NODE_ID : PHONE_NODE_ID;
        LocalNode node = NODES.get(id);
        if (node == null) {
            String[] caps = own != null ? own : appCapabilities(context);
            String name = own != null ? "Wear " + Build.MODEL : Build.MODEL;
            node = new LocalNode(id, name, new LinkedHashSet<>(Arrays.asList(caps)));
            NODES.put(id, node);
        }
        return node;
    }

    private static String[] componentCapabilities(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) return null;
        try {
            ActivityInfo info = context.getPackageManager()
                    .getActivityInfo(((Activity) context).getComponentName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String caps = meta != null ? meta.getString(CAPABILITIES_META_DATA) : null;
            return caps != null ? caps.split("\\s*,\\s*") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String[] appCapabilities(Context context) {
        int id = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
        return id != 0 ? context.getResources().getStringArray(id) : new String[0];
    }

    private static synchronized void post(Runnable r) {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    /** The other reachable nodes; with a capability, only those that advertise it. */
    static synchronized Set<Node> reachableNodes(LocalNode local, String capability) {
        Set<Node> out = new LinkedHashSet<>();
        for (LocalNode n : NODES.values()) {
            if (n != local && n.isReachable() && (capability == null || n.capabilities.contains(capability))) {
                out.add(n);
            }
        }
        return out;
    }

    static CapabilityInfo capabilityInfo(LocalNode local, String capability) {
        Set<Node> nodes = reachableNodes(local, capability);
        return new CapabilityInfo() {
            @Override public String getName() { return capability; }
            @Override public Set<Node> getNodes() { return nodes; }
        };
    }

    static Task<Void> addMessageListener(LocalNode local, MessageClient.OnMessageReceivedListener listener) {
        boolean wasReachable = local.isReachable();
        if (!local.messageListeners.contains(listener)) local.messageListeners.add(listener);
        if (!wasReachable) reachabilityChanged(local);
        return Tasks.forResult(null);
    }

    static Task<Boolean> removeMessageListener(LocalNode local, MessageClient.OnMessageReceivedListener listener) {
        boolean removed = local.messageListeners.remove(listener);
        if (removed && !local.isReachable()) reachabilityChanged(local);
        return Tasks.forResult(removed);
    }

    static Task<Void> addCapabilityListener(LocalNode local, CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        // Listeners are keyed by the listener alone here, so adding the same listener for a second
        // capability replaces the first, unlike Play services, where one listener can be
        // registered for several capabilities.
        local.capabilityListeners.put(listener, capability);
        return Tasks.forResult(null);
    }

    static Task<Boolean> removeCapabilityListener(LocalNode local, CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        return Tasks.forResult(local.capabilityListeners.remove(listener, capability));
    }

    /** Tells the other nodes' listeners of each capability that the changed node advertises. */
    private static synchronized void reachabilityChanged(LocalNode changed) {
        for (LocalNode n : NODES.values()) {
            if (n == changed) continue;
            Map<CapabilityClient.OnCapabilityChangedListener, String> listeners = new HashMap<>(n.capabilityListeners);
            for (Map.Entry<CapabilityClient.OnCapabilityChangedListener, String> e : listeners.entrySet()) {
                if (changed.capabilities.contains(e.getValue())) {
                    CapabilityInfo info = capabilityInfo(n, e.getValue());
                    post(() -> e.getKey().onCapabilityChanged(info));
                }
            }
        }
    }

    static synchronized Task<Integer> send(LocalNode from, String nodeId, String path, byte[] data) {
        LocalNode to = NODES.get(nodeId);
        if (to == null || to == from || !to.isReachable()) {
            // A failed send is an IllegalStateException in this stub, where Play services fails
            // the task with an ApiException.
            return Tasks.forException(new IllegalStateException("Node not reachable: " + nodeId));
        }
        byte[] copy = data != null ? data.clone() : new byte[0];
        MessageEvent event = new MessageEvent() {
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return copy; }
            @Override public String getSourceNodeId() { return from.getId(); }
        };
        for (MessageClient.OnMessageReceivedListener listener : to.messageListeners) {
            post(() -> listener.onMessageReceived(event));
        }
        return Tasks.forResult(REQUEST_IDS.incrementAndGet());
    }
}
