package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnevio.pro.lights.LightsServiceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class HiLightTest {

    @Test
    public void ringIsLitClearedAndReportedThroughTheDaemon() throws Exception {
        // The daemon is started before the app, and the first status call expects it already
        // connected.
        LightsServiceStandIn lights = PhoneHost.startHiLightDaemon();
        PhoneHost host = PhoneHost.start();
        try {
            JSONObject status = host.call("ProCapture", "getHiLightStatus", null).getJSONObject("data");
            assertTrue(status.getBoolean("connected"));
            assertEquals(LightsServiceStandIn.RING_SIZE, status.getInt("ledCount"));

            host.call("ProCapture", "setHiLight", new JSONObject("{\"mode\":\"fill\",\"colorHex\":\"#80FF8000\",\"brightness\":0.5}"));
            // The scaled colour is opaque with each channel halved: 0xFF804000.
            awaitColor(lights, 0xFF804000);
            // Fill mode must give every LED, ids 1 to RING_SIZE, the same scaled colour.
            for (int id = 1; id <= LightsServiceStandIn.RING_SIZE; id++) {
                assertEquals(0xFF804000, lights.getLightState(id).getColor());
            }

            // After burst, the first LED is expected to return to 0, which awaitColor waits for.
            host.call("ProCapture", "setHiLight", new JSONObject("{\"mode\":\"burst\"}"));
            awaitColor(lights, 0);
            // An unknown command is answered with an error line rather than dropping the
            // connection.
            assertEquals("ERR UNKNOWN", command("BLINK"));
        } finally {
            // QUIT runs in finally so the daemon does not outlive the test even when an assertion
            // fails.
            assertEquals("OK", command("QUIT"));
            host.stop();
        }
    }

    @Test
    public void withoutTheDaemonTheRingIsSupportedButNotConnected() throws Exception {
        PhoneHost host = PhoneHost.start();
        JSONObject status = host.call("ProCapture", "getHiLightStatus", null).getJSONObject("data");
        assertTrue(status.getBoolean("supported"));
        assertFalse(status.getBoolean("connected"));
        // ledCount is 0 when nothing is connected.
        assertEquals(0, status.getInt("ledCount"));
        host.stop();
    }

    @Test
    public void coloursAreParsedAndScaledToOpaqueArgb() {
        // Six digits get alpha FF, eight digits keep their own alpha, and the "#" is optional.
        assertEquals(0xFF112233, HiLightController.parseHexColor("#112233", 0));
        assertEquals(0x80112233, HiLightController.parseHexColor("80112233", 0));
        // A wrong length or non-hex digits return the given fallback.
        assertEquals(7, HiLightController.parseHexColor("#12345", 7));
        assertEquals(7, HiLightController.parseHexColor("#GGGGGG", 7));
        // Brightness is clamped to 0.05..1.
        assertEquals(0xFFFFFFFF, HiLightController.scaleArgb(0x00FFFFFF, 3f));
        // Brightness 0 is raised to 0.05, and 255 times 0.05 is 12.75, which comes out as 13
        // (0x0D); at 3 it is cut to 1, so the channels stay FF while alpha 00 becomes FF.
        assertEquals(0xFF0D0D0D, HiLightController.scaleArgb(0xFFFFFFFF, 0f));
    }

    private static void awaitColor(LightsServiceStandIn lights, int color) throws InterruptedException {
        // Polls LED 1 up to 300 times at 10 ms, about three seconds.
        for (int i = 0; i < 300 && lights.getLightState(1).getColor() != color; i++) Thread.sleep(10);
        assertEquals(color, lights.getLightState(1).getColor());
    }

    private static String command(String line) throws Exception {
        // Each command opens its own loopback connection, sends one line and reads one reply line.
        try (Socket s = new Socket("127.0.0.1", HiLightDaemon.PORT)) {
            new PrintWriter(s.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }
}
