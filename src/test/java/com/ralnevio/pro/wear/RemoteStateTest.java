/*
 * Robolectric tests of RemoteState that feed JSON messages through applyFromJson and read its
 * public fields back, and that check the static formatters and getModeSummary against exact
 * strings.
 */
package com.ralnevio.pro.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteStateTest {

    @Test
    public void aStateMessageKeepsSettingsButResetsProgressToIdle() throws Exception {
        RemoteState s = new RemoteState();
        s.applyFromJson(new JSONObject("{\"iso\":400,\"bulbActive\":true,\"bulbElapsedMs\":-5,\"countdown\":3,"
            + "\"capturing\":true,\"batteryPct\":80}"));
        // The test expects a negative bulbElapsedMs of -5 to read back as 0.
        assertEquals(0L, s.bulbElapsedMs);
        assertEquals(3, s.countdown);
        // This message has no iso, capturing or bulbActive, yet iso and capturing keep their
        // values and bulbActive drops to false. A null countdown becomes -1, and a batteryPct of
        // 140 leaves the earlier 80 in place.
        s.applyFromJson(new JSONObject("{\"countdown\":null,\"batteryPct\":140}"));
        assertEquals(400, s.iso);
        assertTrue(s.capturing);
        assertFalse(s.bulbActive);
        assertEquals(-1, s.countdown);
        assertEquals(80, s.batteryPct);
    }

    @Test
    public void screenTextFollowsTheFormattingRules() throws Exception {
        // Under a second shows tenths, so 400 ms is 0.4s. From a second on it shows mm:ss, so
        // 65000 ms is 01:05.
        assertEquals("0.4s", RemoteState.formatElapsed(400));
        assertEquals("00:05", RemoteState.formatElapsed(5000));
        assertEquals("01:05", RemoteState.formatElapsed(65000));
        assertEquals("\u221e", RemoteState.formatDuration(0));
        assertEquals("1m", RemoteState.formatDuration(90000));
        RemoteState s = new RemoteState();
        s.applyFromJson(new JSONObject("{\"ev\":0.3,\"shutterLabel\":\"1/60\"}"));
        assertEquals("AUTO \u00b7 +0.3", s.getModeSummary());
        s.applyFromJson(new JSONObject("{\"isBulbMode\":true,\"bulbBlendMode\":\"average\",\"bulbDurationMs\":30000}"));
        assertEquals("BULB \u00b7 ND 30s", s.getModeSummary());
    }
}
