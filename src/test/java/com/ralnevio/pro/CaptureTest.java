/*
 * Starts a live preview before each test, then reads the plugin's private preview session and its
 * bulb stacker by reflection so made frames can be fed to them directly. The still test puts one
 * frame in the session's ZSL ring under its lock and expects captureStill to save a graded JPEG in
 * the captures folder. The bulb test feeds frames while pausing, resuming and resetting, then
 * expects the saved stack to count only the frames after the reset.
 */
package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.media.Image;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Stills and bulb captures through the bridge; the camera stand-in gives no frames, so made frames
 * go to the session's ZSL frame path as the camera's reader would hand them on.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Even sizes keep the half-size chroma planes whole: 32 by 24.
     */
    private static final int W = 64, H = 48;
    private PhoneHost host;
    private BulbStacker stacker;
    private LivePreviewSession session;

    @Before
    public void startPreview() throws Exception {
        host = PhoneHost.start();
        host.call("ProCapture", "startLivePreview", new JSONObject().put("cameraId", "0"));
        Object plugin = host.activity.getBridge().getPlugin("ProCapture").getInstance();
        // "activePreview" and "bulbStacker" must match the private field names exactly; a rename
        // fails here with NoSuchFieldException.
        session = (LivePreviewSession) field(plugin, "activePreview");
        stacker = (BulbStacker) field(session, "bulbStacker");
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so the field
     * must be declared there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void stillFromTheNewestPreviewFrameIsGradedAndSaved() throws Exception {
        // The ring is changed only while holding zslLock, the lock the session exposes for it.
        synchronized (session.zslLock) {
            session.zslRing.add(new MadeImage(10));
        }
        JSONObject reply = host.call("ProCapture", "captureStill",
            new JSONObject("{\"cameraId\":\"0\",\"preferZsl\":true,\"filterSettings\":{}}"));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        File jpeg = new File(reply.getJSONObject("data").getString("jpegPath"));
        assertTrue(jpeg.isFile() && jpeg.getName().startsWith("MONO_"));
        assertEquals("captures", jpeg.getParentFile().getName());
    }

    @Test
    public void pausedFramesAreDroppedResetStartsAgainAndStopSavesTheStack() throws Exception {
        // post is used rather than call because the bulb capture replies only when it ends; the
        // returned id is awaited at the end.
        String bulb = host.post("ProCapture", "startBulbCapture",
            new JSONObject("{\"blendMode\":\"trails\",\"filterSettings\":{}}"));
        // Waits up to about half a second, in 10 ms steps, for the stacker to arm before frames
        // are fed.
        for (int i = 0; i < 50 && !stacker.hasActiveBulb(); i++) Thread.sleep(10);
        assertTrue(stacker.hasActiveBulb());

        assertTrue(stacker.tryConsumeZslFrame(new MadeImage(10)));
        assertTrue(stacker.tryConsumeZslFrame(new MadeImage(20)));
        host.call("ProCapture", "setBulbPaused", new JSONObject().put("paused", true));
        // The result is not checked: while paused the frame must simply not count.
        stacker.tryConsumeZslFrame(new MadeImage(30));
        host.call("ProCapture", "setBulbPaused", new JSONObject().put("paused", false));
        stacker.tryConsumeZslFrame(new MadeImage(40));
        // Reset discards the frames stacked so far (10, 20 and 40), so counting starts again.
        host.call("ProCapture", "resetBulbCapture", null);
        stacker.tryConsumeZslFrame(new MadeImage(50));
        stacker.tryConsumeZslFrame(new MadeImage(60));
        host.call("ProCapture", "stopBulbCapture", null);

        JSONObject reply = host.await(bulb, 20_000L);
        assertNotNull(reply);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        JSONObject data = reply.getJSONObject("data");
        // Trace: 10 and 20 are taken, 30 is dropped while paused, 40 is taken but cleared by the
        // reset, and 50 and 60 are counted, giving 2.
        assertEquals(2, data.getInt("frameCount"));
        assertTrue(new File(data.getString("jpegPath")).isFile());
    }

    /** A grey YUV_420_888 frame with a bright dot in column x, as the ZSL reader delivers it. */
    private static final class MadeImage extends Image {
        private final Plane[] planes;

        /**
         * The luma plane is level 60 with an 8-row by 4-column block at 250 in rows 20 to 27,
         * starting at column x/2; for x = 10 that is columns 5 to 8.
         */
        MadeImage(int x) {
            byte[] y = new byte[W * H];
            java.util.Arrays.fill(y, (byte) 60);
            for (int r = 20; r < 28; r++) for (int c = x / 2; c < x / 2 + 4; c++) y[r * W + c] = (byte) 250;
            // Both chroma planes sit at the neutral 128, so the frame carries no colour.
            byte[] chroma = new byte[(W / 2) * (H / 2)];
            java.util.Arrays.fill(chroma, (byte) 128);
            // U gets its own copy so the two chroma planes do not share an array; row stride equal
            // to width with pixel stride 1 means tightly packed planar data.
            planes = new Plane[] {plane(y, W), plane(chroma.clone(), W / 2), plane(chroma, W / 2)};
        }

        private static Plane plane(byte[] data, int rowStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                // Each call wraps the array afresh at position 0, so a reader that moves a
                // buffer's position does not disturb the next read.
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return W; }
        @Override public int getHeight() { return H; }
        /**
         * Timestamps come from nanoTime, so each call gives a later value.
         */
        @Override public long getTimestamp() { return System.nanoTime(); }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * close does nothing, so a frame can be handed over and closed more than once without
         * error.
         */
        @Override public void close() {}
    }
}
