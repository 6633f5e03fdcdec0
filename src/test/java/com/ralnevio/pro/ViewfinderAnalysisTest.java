/*
 * Feeds frames from FrameMaker straight into NativeViewfinderView.analyzeFrame and reads back its
 * flicker figures and tracking callbacks. Frames use four bytes per pixel. Flicker is scored from
 * two measures: the band amplitude within one frame, and the amplitude of the difference from the
 * previous frame. A new view is made before each test, so no flicker history or tracking state
 * carries over between tests.
 */
package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The viewfinder's sums on read-back frames: flicker figures and the tracking match. */
@RunWith(RobolectricTestRunner.class)
public class ViewfinderAnalysisTest {
    private static final int W = 96, H = 128;
    private NativeViewfinderView view;

    @Before
    public void makeView() {
        view = new NativeViewfinderView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void rollingBandsAreFlickerAndSteadyStripesAreNot() {
        // The sequence counts analysed frames, which is why two calls raise it by exactly 2.
        long seq0 = view.getFlickerSeq();
        view.analyzeFrame(FrameMaker.bands(W, H, 6, 32, 0), W, H);
        // One frame has no difference yet.
        assertEquals(0f, view.getFlickerDiffAmp(), 0f);
        // The spatial amplitude tracks the band amplitude of 6 passed to FrameMaker.
        assertEquals(6f, view.getFlickerSpatialAmp(), 1.5f);
        view.analyzeFrame(FrameMaker.bands(W, H, 6, 32, Math.PI / 2), W, H);
        assertEquals(seq0 + 2, view.getFlickerSeq());
        // Two sines a quarter period apart differ by a sine of amplitude 6 * sqrt(2).
        assertEquals(8.5f, view.getFlickerDiffAmp(), 1.5f);
        assertTrue(view.isFlickerDetected());

        // Clearing the history drops the detection until new frames arrive.
        view.resetFlickerHistory();
        assertFalse(view.isFlickerDetected());
        view.analyzeFrame(FrameMaker.bands(W, H, 6, 32, Math.PI / 2), W, H);
        view.analyzeFrame(FrameMaker.bands(W, H, 6, 32, Math.PI / 2), W, H);
        // Identical banded frames keep the spatial amplitude above the threshold, yet detection
        // stays off because nothing moves between them.
        assertTrue(view.getFlickerSpatialAmp() > NativeViewfinderView.FLICKER_DETECT_AMP);
        assertEquals(0f, view.getFlickerDiffAmp(), 0.1f);
        assertFalse(view.isFlickerDetected());
    }

    @Test
    public void aWholeFrameGettingBrighterIsNoFlicker() {
        view.analyzeFrame(FrameMaker.blob(W, H, 48, 64), W, H);
        byte[] brighter = FrameMaker.blob(W, H, 48, 64);
        for (int i = 0; i < brighter.length; i += 4) {
            // Adds 5 to the first three bytes of each pixel, capped at 255. A uniform offset
            // carries no bands, so the difference amplitude stays near 0.
            for (int c = 0; c < 3; c++) brighter[i + c] = (byte) Math.min(255, (brighter[i + c] & 0xFF) + 5);
        }
        view.analyzeFrame(brighter, W, H);
        assertEquals(0f, view.getFlickerDiffAmp(), 0.1f);
        assertFalse(view.isFlickerDetected());
    }

    @Test
    public void onASidewaysSensorTheBandsRunAcrossTheView() {
        // A 1440x1080 preview drawn into a 1080x1440 buffer: the sensor's rows are the view's columns.
        view.acquireCameraSurface(1080, 1440, 1440, 1080, false);
        // With the sideways surface set above, these horizontal bands lie along the sensor's
        // columns, so no spatial amplitude is found.
        view.analyzeFrame(FrameMaker.bands(W, H, 6, 32, 0), W, H);
        view.analyzeFrame(FrameMaker.bands(W, H, 6, 32, Math.PI / 2), W, H);
        assertEquals(0f, view.getFlickerSpatialAmp(), 0.1f);
        assertFalse(view.isFlickerDetected());
    }

    @Test
    public void trackingFollowsThePatchAndReportsLowConfidenceWhenItIsGone() {
        // Holds x, y and confidence from the latest callback; positions are fractions of W and H.
        float[] last = new float[3];
        view.setTrackingListener((x, y, c) -> { last[0] = x; last[1] = y; last[2] = c; });
        assertNull(view.getLatestHistogram());
        // Starts tracking at pixel (30, 40), given as fractions of the frame.
        view.startTracking(30f / W, 40f / H);
        view.analyzeFrame(FrameMaker.blob(W, H, 30, 40), W, H);
        // The first frame after startTracking reports a confidence of exactly 1.
        assertEquals(1f, last[2], 0f);
        // The blob moves by (+6, -6) px; the reported position must be within half a pixel of it.
        view.analyzeFrame(FrameMaker.blob(W, H, 36, 34), W, H);
        assertEquals(36f / W, last[0], 0.5f / W);
        assertEquals(34f / H, last[1], 0.5f / H);
        assertTrue(last[2] > 0.9f);
        // Beyond the search radius the patch is lost: the best match is poor.
        view.analyzeFrame(FrameMaker.blob(W, H, 80, 110), W, H);
        assertTrue(last[2] < 0.5f);
    }
}
