/*
 * Stand-in for the watch's system library com.google.android.wearable (the watch device is not
 * here): the ambient controller that androidx.wear's AmbientLifecycleObserver drives. The system's
 * part, putting the watch into ambient mode and out of it, is setAmbient, which the host calls.
 */
package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class WearableActivityController {
    public abstract static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {}

        public void onUpdateAmbient() {}

        public void onExitAmbient() {}

        public void onInvalidateAmbientOffload() {}
    }

    private final AmbientCallback callback;
    private boolean ambientEnabled;
    private boolean resumed;
    private boolean ambient;

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        this.callback = callback;
    }

    public void onCreate() {}

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        setAmbient(false);
    }

    public void onDestroy() {}

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public void setAutoResumeEnabled(boolean enabled) {}

    public void setAmbientOffloadEnabled(boolean enabled) {}

    public boolean isAmbient() {
        return ambient;
    }

    /** The system's move into or out of ambient mode, for a resumed activity that enabled it. */
    public void setAmbient(boolean enter) {
        if (enter == ambient || (enter && !(ambientEnabled && resumed))) return;
        ambient = enter;
        if (enter) callback.onEnterAmbient(new Bundle()); else callback.onExitAmbient();
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(prefix + "ambient=" + ambient);
    }
}
