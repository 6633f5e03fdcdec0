/*
 * Stand-in for Play services' Wearable API: one message as the receiving side sees it.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
