/*
 * Stand-in for the watch's system library com.google.android.wearable (the watch device is not
 * here): only the version that androidx.wear checks before it uses the ambient controller.
 */
package com.google.android.wearable;

public final class WearableSharedLib {
    private WearableSharedLib() {}

    public static int version() {
        return 1;
    }
}
