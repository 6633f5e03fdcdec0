/*
 * Stand-in for Play services' Wearable API: the reachable nodes that advertise one capability.
 */
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
