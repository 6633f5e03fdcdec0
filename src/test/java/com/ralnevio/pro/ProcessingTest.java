/*
 * Runs the still pipeline and the handheld aligner on frames built in code rather than read from a
 * camera. Each still test makes a planar YUV gradient, installs the back camera through PhoneHost,
 * and passes both to NativeFilmProcessor.processPlanarYuvToResult with a filter parsed from JSON.
 * It then checks the returned size, ISO and file names, and whether an original was saved. The
 * aligner test builds value-noise textures shifted by known amounts and checks that the estimate
 * recovers each shift.
 */
package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The still and bulb processing, on frames made here because the camera stand-in gives none. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {

    /** A luma gradient, left dark to right bright, in planar 4:2:0 with neutral chroma. */
    private static byte[][] gradientYuv(int w, int h) {
        byte[] y = new byte[w * h];
        // Each column gets c * 255 / (w - 1), so at w = 64 column 0 is 0 and column 63 is 255; w
        // must exceed 1 or this divides by zero. Values above 127 wrap negative in the byte but
        // read back as unsigned.
        for (int r = 0; r < h; r++) for (int c = 0; c < w; c++) y[r * w + c] = (byte) (c * 255 / (w - 1));
        // Chroma is subsampled by two both ways: a 64x48 frame has 32 * 24 = 768 bytes per chroma
        // plane, and odd sizes round down.
        byte[] u = new byte[(w / 2) * (h / 2)];
        byte[] v = new byte[u.length];
        // 128 is the chroma midpoint, so every pixel is grey.
        java.util.Arrays.fill(u, (byte) 128);
        java.util.Arrays.fill(v, (byte) 128);
        return new byte[][] {y, u, v};
    }

    private static android.hardware.camera2.CameraCharacteristics camera(Context context) throws Exception {
        // Installs the camera on each call, so every process call sees camera "0" whatever ran
        // before.
        PhoneHost.installCamera();
        return context.getSystemService(android.hardware.camera2.CameraManager.class).getCameraCharacteristics("0");
    }

    /**
     * Row strides are w for luma and w / 2 for chroma, with a pixel stride of 1 in all three
     * planes. The 200 passed here comes back as the result's iso.
     */
    private static JSObject process(Context context, byte[][] yuv, int w, int h, int rotation, String filter, boolean original) throws Exception {
        return NativeFilmProcessor.processPlanarYuvToResult(context, yuv[0], yuv[1], yuv[2], w, h,
            w, 1, w / 2, 1, w / 2, 1, null, camera(context), "0", rotation,
            FilmShaderLibrary.FilterParams.fromJSObject(new JSObject(filter)), original,
            null, false, true, 10_000_000L, 200, 1.0, "test", null);
    }

    @Test
    public void stillIsGradedRotatedAndSavedWithItsOriginal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[][] yuv = gradientYuv(64, 48);
        // A rotation of 90 swaps the sides, so the 64x48 input comes out 48 wide and 64 high.
        JSObject out = process(context, yuv, 64, 48, 90, "{\"outputBlack\":40}", true);
        assertEquals(48, out.getInt("width"));
        assertEquals(64, out.getInt("height"));
        assertEquals(200, out.getInt("iso"));
        File graded = new File(out.getString("jpegPath"));
        // The filter here sets no colorMode, and the file is named MONO_; the next test sets color
        // and gets COLOR_.
        assertTrue(graded.getName().startsWith("MONO_"));
        assertEquals("captures", graded.getParentFile().getName());
        assertTrue(new File(out.getString("originalPath")).isFile());
        assertTrue(out.getString("thumbnailDataUrl").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void colourGradingNamesTheFileColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The colour matrix is a 3x3 identity followed by three zeros.
        JSObject out = process(context, gradientYuv(32, 32), 32, 32, 0,
            "{\"colorMode\":\"color\",\"colorMatrix\":[1,0,0,0,1,0,0,0,1,0,0,0]}", false);
        assertTrue(new File(out.getString("jpegPath")).getName().startsWith("COLOR_"));
        // With original false, the result has no originalPath key at all.
        assertFalse(out.has("originalPath"));
    }

    @Test
    public void handheldAlignerFindsTheShiftOfAFrame() {
        int w = 1280, h = 960;
        byte[] ref = texture(w, h, 0, 0);
        // Samples are taken at (c - dx, r - dy), so the content moves 12 px right and 8 px up.
        byte[] moved = texture(w, h, 12, -8);
        HandheldAligner aligner = new HandheldAligner();
        aligner.initReference(ref, w, h, w, 1);
        float[] out = new float[4];
        // The two zeros are the starting guess for the shift. out[0] and out[1] must come back
        // near (12, -8), and out[2] near zero.
        boolean ok = aligner.estimate(moved, w, h, w, 1, 0f, 0f, out);
        assertTrue(ok);
        assertEquals(12f, out[0], 1.5f);
        assertEquals(-8f, out[1], 1.5f);
        assertEquals(0f, out[2], 0.02f);

        // A larger move pushes the anchors near the right edge out of the search window; inliers
        // of the frame before must not stay in the fit.
        assertTrue(aligner.estimate(texture(w, h, 92, -8), w, h, w, 1, 80f, 0f, out));
        // Starting from a guess of (80, 0), the fit must still land within 1.5 px of the true 92.
        assertEquals(92f, out[0], 1.5f);
        assertEquals(-8f, out[1], 1f);
        assertEquals(0f, out[2], 0.003f);
    }

    /** Smooth value noise on a 24 px grid, with no repeating pattern, shifted by (dx, dy). */
    private static byte[] texture(int w, int h, int dx, int dy) {
        byte[] y = new byte[w * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                double gx = (c - dx) / 24.0, gy = (r - dy) / 24.0;
                // floor rather than a cast keeps fx and fy in [0, 1) when c - dx or r - dy is
                // negative near the shifted edges.
                int ix = (int) Math.floor(gx), iy = (int) Math.floor(gy);
                double fx = gx - ix, fy = gy - iy;
                // Bilinear blend of the four lattice values around the point, first along x and
                // then along y, so the 0..255 result varies smoothly between grid nodes.
                double top = lattice(ix, iy) * (1 - fx) + lattice(ix + 1, iy) * fx;
                double bottom = lattice(ix, iy + 1) * (1 - fx) + lattice(ix + 1, iy + 1) * fx;
                y[r * w + c] = (byte) (int) (top * (1 - fy) + bottom * fy);
            }
        }
        return y;
    }

    private static int lattice(int x, int y) {
        // Hashes integer grid coordinates. The int products wrap on overflow, and the final mask
        // keeps the low eight bits, so the result is 0..255.
        int n = x * 374761393 + y * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return (n ^ (n >>> 16)) & 0xFF;
    }
}
