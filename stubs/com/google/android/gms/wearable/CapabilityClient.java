/*
 * Stand-in for Play services' Wearable API: finds the reachable nodes that advertise a capability
 * and tells listeners when that set changes.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private final Wearable.LocalNode local;

    CapabilityClient(Wearable.LocalNode local) {
        this.local = local;
    }

    /**
     * This stub ignores nodeFilter and gives reachable nodes only, even for FILTER_ALL, unlike
     * Play services.
     */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return com.google.android.gms.tasks.Tasks.forResult(Wearable.capabilityInfo(local, capability));
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        return Wearable.addCapabilityListener(local, listener, capability);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        return Wearable.removeCapabilityListener(local, listener, capability);
    }
}
