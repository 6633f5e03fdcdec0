/*
 * Stand-in for Play services' Wearable API (a paired device and its host are not here): a node of
 * the in-process link that Wearable keeps. Only the members that the project calls.
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
