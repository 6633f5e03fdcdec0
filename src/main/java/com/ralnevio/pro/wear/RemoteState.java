/*
 * Holds the watch's copy of the phone camera's settings and capture progress, filled from JSON
 * state messages and read by the views. MainActivity also writes the settings fields directly when
 * the user changes them. effectiveElapsedMs and the static formatters turn its raw numbers into
 * screen text.
 */
package com.ralnevio.pro.wear;

import java.util.Locale;

import org.json.JSONObject;

final class RemoteState {
    boolean connected = false;
    String connectedNodeName = "";

    boolean isBulbMode = false;
    String exposureMode = "auto";
    String bulbBlendMode = "trails";
    long bulbDurationMs = 0L;
    boolean bulbHandheld = false;
    int timerSeconds = 0;
    double ev = 0.0;

    String shutterLabel = "--";
    int iso = 0;

    int countdown = -1;
    boolean capturing = false;
    long manualExpMs = 0L;

    boolean bulbActive = false;
    boolean bulbPaused = false;
    long bulbElapsedMs = 0L;
    long bulbTargetMs = 0L;
    int bulbFrameCount = 0;
    double bulbDrift = 0.0;

    boolean afLocked = false;
    boolean blackoutActive = false;
    boolean manualBlackout = false;
    int batteryPct = -1;

    long lastSyncWallMs = 0L;

    /**
     * Settings keys keep their current value when they are absent, while most progress keys
     * (countdown, manualExpMs, bulb progress, blackout) fall back to idle defaults, so a message
     * without them reads as idle; capturing and afLocked keep their old values instead.
     */
    void applyFromJson(JSONObject json) {
        if (json == null) return;

        isBulbMode = json.optBoolean("isBulbMode", isBulbMode);
        exposureMode = json.optString("exposureMode", exposureMode);
        bulbBlendMode = json.optString("bulbBlendMode", bulbBlendMode);
        bulbDurationMs = json.optLong("bulbDurationMs", bulbDurationMs);
        bulbHandheld = json.optBoolean("bulbHandheld", bulbHandheld);
        timerSeconds = json.optInt("timerSeconds", timerSeconds);
        ev = json.optDouble("ev", ev);

        shutterLabel = json.optString("shutterLabel", shutterLabel);
        iso = json.optInt("iso", iso);

        // -1 means no countdown, both when the key is null and when it is missing.
        countdown = json.isNull("countdown") ? -1 : json.optInt("countdown", -1);
        capturing = json.optBoolean("capturing", capturing);
        manualExpMs = json.optLong("manualExpMs", 0L);

        bulbActive = json.optBoolean("bulbActive", false);
        bulbPaused = json.optBoolean("bulbPaused", false);
        // Negative times and counts from the phone are clamped to 0.
        bulbElapsedMs = Math.max(0L, json.optLong("bulbElapsedMs", 0L));
        bulbTargetMs = Math.max(0L, json.optLong("bulbTargetMs", 0L));
        bulbFrameCount = Math.max(0, json.optInt("bulbFrameCount", 0));
        bulbDrift = json.optDouble("bulbDrift", 0.0);

        afLocked = json.optBoolean("afLocked", afLocked);
        blackoutActive = json.optBoolean("blackoutActive", false);
        manualBlackout = json.optBoolean("manualBlackout", false);
        int battery = json.optInt("batteryPct", -1);
        // Values outside 0 to 100 are ignored and the previous reading is kept.
        if (battery >= 0 && battery <= 100) {
            batteryPct = battery;
        }

        // Stamped on every apply; effectiveElapsedMs extrapolates from this moment.
        lastSyncWallMs = System.currentTimeMillis();
    }

    /**
     * Example: with bulbElapsedMs 5000, a sync 700 ms ago gives 5700, and a sync 3 s ago gives
     * 6200.
     */
    long effectiveElapsedMs() {
        if (!bulbActive) return 0L;
        if (bulbPaused || lastSyncWallMs <= 0L) return bulbElapsedMs;
        // Extrapolate since the last sync, capped at 1.2 s
        long drift = Math.max(0L, Math.min(1200L, System.currentTimeMillis() - lastSyncWallMs));
        return bulbElapsedMs + drift;
    }

    String getModeSummary() {
        if (isBulbMode) {
            // Only "average" is shown as ND; any other blend mode is shown as PAINT.
            String effect = "average".equals(bulbBlendMode) ? "ND" : "PAINT";
            return "BULB · " + effect + " " + formatDuration(bulbDurationMs);
        }
        if ("manual".equals(exposureMode)) {
            return "MAN · " + shutterLabel;
        }
        // EV is shown only from ±0.05 upward; for example, ev 0.3 gives "AUTO · +0.3", while ev
        // 0.0 shows the shutter label instead.
        if (Math.abs(ev) >= 0.05) {
            return String.format(Locale.US, "AUTO · %+.1f", ev);
        }
        return "AUTO · " + shutterLabel;
    }

    /**
     * Examples: 400 gives "0.4s", 0 gives "00:00", 5000 gives "00:05", and 65000 gives "01:05";
     * negative values are treated as 0.
     */
    static String formatElapsed(long ms) {
        if (ms < 0L) ms = 0L;
        if (ms < 10_000L) {
            if (ms % 1000L != 0L && ms < 1000L) {
                return String.format(Locale.US, "%.1fs", ms / 1000.0);
            }
            return String.format(Locale.US, "%02d:%02d", (ms / 1000L) / 60L, (ms / 1000L) % 60L);
        }
        long sec = ms / 1000L;
        return String.format(Locale.US, "%02d:%02d", sec / 60L, sec % 60L);
    }

    /**
     * Examples: 0 or less gives "∞", any value under one second gives "0.5s", 1500 gives "1s", and
     * 90000 gives "1m", because division truncates.
     */
    static String formatDuration(long ms) {
        if (ms <= 0L) return "∞";
        if (ms < 1000L) return "0.5s";
        if (ms < 60_000L) return (ms / 1000L) + "s";
        return (ms / 60_000L) + "m";
    }
}
