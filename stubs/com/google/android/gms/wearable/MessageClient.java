/*
 * Stand-in for Play services' Wearable API: sends bytes on a path to another node of the
 * in-process link, whose message listeners receive them on the main thread.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private final Wearable.LocalNode local;

    MessageClient(Wearable.LocalNode local) {
        this.local = local;
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        return Wearable.addMessageListener(local, listener);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Wearable.removeMessageListener(local, listener);
    }

    /** Fails when no node with that id is reachable. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Wearable.send(local, nodeId, path, data);
    }
}
