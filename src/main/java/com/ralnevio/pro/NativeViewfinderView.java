/*
 * The OpenGL viewfinder that MainActivity puts beneath the transparent WebView. The camera draws
 * into a SurfaceTexture handed out by acquireCameraSurface; each frame is graded on the GPU with
 * FilmShaderLibrary's viewfinder shader (peaking and zebras included), or, during a bulb capture,
 * folded into a live composite that is shown instead. A small ungraded copy of the frame is read
 * back, and the sums on it (histograms, the flicker figures, the tracking match) run in plain Java
 * in analyzeFrame. Where there is no EGL, no surface is handed out and nothing is drawn.
 */
package com.ralnevio.pro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeViewfinderView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static final String TAG = "NativeViewfinderView";

    /** Width of the read-back frame that analyzeFrame works on. */
    private static final int ANALYSIS_WIDTH = 96;
    /** Banding amplitude, in 8-bit luma levels, from which flicker counts as detected. */
    static final float FLICKER_DETECT_AMP = 1.8f;
    /** Side of the square patch that tracking matches, and how far it searches each frame. */
    private static final int TRACK_PATCH = 12;
    private static final int TRACK_RADIUS = 10;

    private static final String CAMERA_VERTEX_SHADER = ""
        + "attribute vec2 aPos;\n"
        + "attribute vec2 aTex;\n"
        + "uniform mat4 uTexMatrix;\n"
        + "varying vec2 vTex;\n"
        + "varying vec2 vScreen;\n"
        + "varying vec2 vUv;\n"
        + "void main() {\n"
        + "  vUv = aTex;\n"
        + "  vTex = (uTexMatrix * vec4(aTex, 0.0, 1.0)).xy;\n"
        + "  vScreen = aPos * 0.5 + 0.5;\n"
        + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
        + "}\n";

    /** Ungraded copy of the camera frame, for the read-back. */
    private static final String COPY_FRAGMENT_SHADER = ""
        + "#extension GL_OES_EGL_image_external : require\n"
        + "precision mediump float;\n"
        + "uniform samplerExternalOES uCamTex;\n"
        + "varying vec2 vTex;\n"
        + "void main() {\n"
        + "  gl_FragColor = vec4(texture2D(uCamTex, vTex).rgb, 1.0);\n"
        + "}\n";

    /**
     * Folds the camera frame, shifted and rotated by the bulb alignment, into the previous
     * composite: the brighter of the two for trails, a running mean otherwise.
     */
    private static final String COMPOSITE_FRAGMENT_SHADER = ""
        + "#extension GL_OES_EGL_image_external : require\n"
        + "precision mediump float;\n"
        + "uniform samplerExternalOES uCamTex;\n"
        + "uniform sampler2D uPrevTex;\n"
        + "uniform mat4 uTexMatrix;\n"
        + "uniform float uTrails;\n"
        + "uniform float uWeight;\n"
        + "uniform vec2 uShift;\n"
        + "uniform float uRot;\n"
        + "varying vec2 vUv;\n"
        + "varying vec2 vScreen;\n"
        + "void main() {\n"
        + "  vec2 c = vUv - 0.5;\n"
        + "  float cs = cos(uRot);\n"
        + "  float sn = sin(uRot);\n"
        + "  vec2 q = vec2(cs * c.x - sn * c.y, sn * c.x + cs * c.y) + 0.5 + uShift;\n"
        + "  vec3 cur = texture2D(uCamTex, (uTexMatrix * vec4(q, 0.0, 1.0)).xy).rgb;\n"
        + "  vec3 prev = texture2D(uPrevTex, vScreen).rgb;\n"
        + "  vec3 outRgb = uTrails > 0.5 ? max(prev, cur) : mix(prev, cur, uWeight);\n"
        + "  gl_FragColor = vec4(outRgb, 1.0);\n"
        + "}\n";

    /** Receives the tracked point, normalised to the view, and the match confidence in 0..1. */
    public interface TrackingListener {
        void onTrackingUpdate(float normX, float normY, float confidence);
    }

    // Grading settings, written by the plugin thread and read on the GL thread.
    private volatile FilmShaderLibrary.FilterParams filterParams;
    private volatile boolean lutDirty = true;
    private volatile boolean peakingEnabled;
    private volatile float peakingThreshold = 0.168f;
    private volatile float peakingR = 0.98f, peakingG = 0.8f, peakingB = 0.08f;
    private volatile boolean zebrasEnabled;
    private volatile boolean stealthBlackout;

    // Camera input.
    private volatile SurfaceTexture cameraTexture;
    private Surface cameraSurface;
    private volatile boolean textureAttached;
    private volatile int bufferWidth = 1, bufferHeight = 1;
    private volatile boolean mirror;
    /** True when the sensor's rows run along the view's x axis, so bands are columns on screen. */
    private volatile boolean bandsAlongX;
    private final float[] texMatrix = new float[16];
    private final float[] identity = new float[16];

    // GL objects, touched only on the GL thread.
    private int viewfinderProgram, copyProgram, compositeProgram;
    private int cameraTex, lutTex;
    private final int[] analysisTex = new int[1], analysisFbo = new int[1];
    private final int[] compTex = new int[2], compFbo = new int[2];
    private int compIndex;
    private int viewWidth = 1, viewHeight = 1, analysisHeight = 1;
    private long frameCounter;

    // Live composite.
    private volatile boolean compositeActive, compositeTrails, compositePaused, compositeResetPending;
    private volatile long compositeRefreshMs;
    private volatile int compositeSettleFrames;
    private volatile float alignDx, alignDy, alignRot;
    private int compositeFrames, settleRemaining;
    private long lastCompositeMs;

    // Analysis results.
    private volatile int[] histogram, histogramR, histogramG, histogramB;
    private final Object flickerLock = new Object();
    private volatile boolean flickerScanActive;
    private float[] previousProfile;
    private volatile long flickerSeq;
    private volatile float flickerDiffAmp, flickerSpatialAmp;
    private volatile boolean flickerDetected;

    // Tracking.
    private volatile TrackingListener trackingListener;
    private volatile boolean trackingActive;
    private float trackX, trackY;
    private float[] trackTemplate;

    public NativeViewfinderView(Context context) {
        super(context);
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.setIdentityM(identity, 0);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * A Surface of surfW x surfH (the preview buffer in display orientation) for the camera to draw
     * into, or null where none can be made. The previous one, if any, is released.
     */
    public Surface acquireCameraSurface(int surfW, int surfH, int previewW, int previewH, boolean isFront) {
        try {
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(surfW, surfH);
            Surface surface = new Surface(texture);
            final SurfaceTexture oldTexture = cameraTexture;
            final Surface oldSurface = cameraSurface;
            bufferWidth = Math.max(1, surfW);
            bufferHeight = Math.max(1, surfH);
            mirror = isFront;
            // A swapped buffer means the sensor is on its side: its rows are the view's columns.
            bandsAlongX = surfW != previewW;
            texture.setOnFrameAvailableListener(st -> requestRender());
            synchronized (this) {
                cameraTexture = texture;
                cameraSurface = surface;
                textureAttached = false;
            }
            if (oldTexture != null) {
                queueEvent(() -> {
                    oldTexture.release();
                    if (oldSurface != null) oldSurface.release();
                });
            }
            synchronized (flickerLock) {
                previousProfile = null;
            }
            return surface;
        } catch (Throwable t) {
            Log.w(TAG, "camera surface unavailable: " + t);
            return null;
        }
    }

    public void updateFilterParams(FilmShaderLibrary.FilterParams params, boolean peaking, float peakingThreshold,
                                   float peakingR, float peakingG, float peakingB, boolean zebras) {
        this.filterParams = params;
        this.peakingEnabled = peaking;
        this.peakingThreshold = peakingThreshold;
        this.peakingR = peakingR;
        this.peakingG = peakingG;
        this.peakingB = peakingB;
        this.zebrasEnabled = zebras;
        lutDirty = true;
        requestRender();
    }

    public void setStealthBlackout(boolean active) {
        stealthBlackout = active;
        requestRender();
    }

    // ---- Histograms ----

    /** 256 luma bins of the newest analysed frame; null before the first one. */
    public int[] getLatestHistogram() { return histogram; }
    public int[] getLatestHistogramR() { return histogramR; }
    public int[] getLatestHistogramG() { return histogramG; }
    public int[] getLatestHistogramB() { return histogramB; }

    // ---- Flicker ----

    /** While a scan runs, every frame is analysed instead of every fourth. */
    public void setFlickerScanActive(boolean active) {
        flickerScanActive = active;
    }

    /** Forgets the last frame's profile and the figures, so the next readings are new frames only. */
    public void resetFlickerHistory() {
        synchronized (flickerLock) {
            previousProfile = null;
            flickerDiffAmp = 0f;
            flickerSpatialAmp = 0f;
            flickerDetected = false;
        }
    }

    /** Counts analysed frames. */
    public long getFlickerSeq() { return flickerSeq; }
    /** Banding that changes between two frames, in 8-bit luma levels. */
    public float getFlickerDiffAmp() { return flickerDiffAmp; }
    /** Banding within the newest frame, in 8-bit luma levels. */
    public float getFlickerSpatialAmp() { return flickerSpatialAmp; }
    public boolean isFlickerDetected() { return flickerDetected; }

    // ---- Tracking ----

    public void setTrackingListener(TrackingListener listener) {
        trackingListener = listener;
    }

    /** Follows the patch at (x, y), normalised to the view, from the next analysed frame on. */
    public synchronized void startTracking(float x, float y) {
        trackX = x;
        trackY = y;
        trackTemplate = null;
        trackingActive = true;
    }

    public synchronized void stopTracking() {
        trackingActive = false;
        trackTemplate = null;
    }

    // ---- Live composite ----

    public void startLiveComposite(boolean isTrails, long refreshIntervalMs, int settleFrames) {
        compositeTrails = isTrails;
        compositeRefreshMs = Math.max(0L, refreshIntervalMs);
        compositeSettleFrames = Math.max(0, settleFrames);
        compositePaused = false;
        alignDx = alignDy = alignRot = 0f;
        compositeResetPending = true;
        compositeActive = true;
        requestRender();
    }

    public void setLiveCompositePaused(boolean paused) {
        compositePaused = paused;
    }

    public void resetLiveComposite() {
        compositeResetPending = true;
        requestRender();
    }

    /** Shift (fractions of the view) and rotation (radians) of the newest frame against the first. */
    public void updateCompositeAlignment(float dx, float dy, float rotation) {
        alignDx = dx;
        alignDy = dy;
        alignRot = rotation;
    }

    public void stopLiveComposite() {
        compositeActive = false;
        requestRender();
    }

    // ---- GL thread ----

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        viewfinderProgram = GpuFilmRenderer.buildProgram(CAMERA_VERTEX_SHADER, FilmShaderLibrary.buildViewfinderFragmentShader());
        copyProgram = GpuFilmRenderer.buildProgram(CAMERA_VERTEX_SHADER, COPY_FRAGMENT_SHADER);
        compositeProgram = GpuFilmRenderer.buildProgram(CAMERA_VERTEX_SHADER, COMPOSITE_FRAGMENT_SHADER);
        int[] tex = new int[2];
        GLES20.glGenTextures(2, tex, 0);
        cameraTex = tex[0];
        lutTex = tex[1];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTex);
        GpuFilmRenderer.setTextureParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR);
        lutDirty = true;
        // A new context: the camera texture has to be attached again.
        SurfaceTexture texture = cameraTexture;
        if (texture != null && textureAttached) {
            try { texture.detachFromGLContext(); } catch (Throwable ignored) {}
        }
        textureAttached = false;
        compositeResetPending = true;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        analysisHeight = Math.max(1, Math.round(ANALYSIS_WIDTH * (float) viewHeight / viewWidth));
        allocateTarget(analysisTex, analysisFbo, 0, ANALYSIS_WIDTH, analysisHeight);
        compositeResetPending = true;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        SurfaceTexture texture;
        synchronized (this) {
            texture = cameraTexture;
        }
        if (texture == null || viewfinderProgram == 0) return;
        try {
            if (!textureAttached) {
                texture.attachToGLContext(cameraTex);
                textureAttached = true;
            }
            texture.updateTexImage();
            texture.getTransformMatrix(texMatrix);
        } catch (Throwable t) {
            return;
        }
        FilmShaderLibrary.FilterParams fp = filterParams;
        if (fp == null) return;
        if (lutDirty) {
            lutDirty = false;
            GpuFilmRenderer.uploadLut(lutTex, fp);
        }
        // Blacked out: frames are still taken from the camera, but nothing is shown.
        if (stealthBlackout) return;

        float[] quad = croppedQuad();
        boolean showComposite = compositeActive && stepComposite(quad);
        useProgram(0, viewfinderProgram, "uCompTex");
        GLES20.glUniform1f(GLES20.glGetUniformLocation(viewfinderProgram, "uUseCompTex"), showComposite ? 1f : 0f);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(viewfinderProgram, "uTexMatrix"), 1, false,
            showComposite ? identity : texMatrix, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(viewfinderProgram, "uPeakingEnabled"), peakingEnabled ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(viewfinderProgram, "uPeakingThreshold"), peakingThreshold);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(viewfinderProgram, "uPeakingColor"), peakingR, peakingG, peakingB);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(viewfinderProgram, "uZebrasEnabled"), zebrasEnabled ? 1f : 0f);
        GpuFilmRenderer.applyGradingUniforms(viewfinderProgram, fp, lutTex, 2,
            1f / bufferWidth, 1f / bufferHeight, (SystemClock.uptimeMillis() % 100_000L) / 1000f);
        GpuFilmRenderer.drawQuad(viewfinderProgram, showComposite ? GpuFilmRenderer.QUAD : quad);

        frameCounter++;
        if (flickerScanActive || trackingActive || frameCounter % 4 == 0) {
            readBackAndAnalyze(quad);
        }
    }

    /** The full-view quad with texture coordinates cropped to fill the view, mirrored for the front camera. */
    private float[] croppedQuad() {
        float viewAspect = viewWidth / (float) viewHeight;
        float bufferAspect = bufferWidth / (float) bufferHeight;
        float su = 1f, sv = 1f;
        if (bufferAspect > viewAspect) su = viewAspect / bufferAspect; else sv = bufferAspect / viewAspect;
        float u0 = 0.5f - su / 2f, u1 = 0.5f + su / 2f, v0 = 0.5f - sv / 2f, v1 = 0.5f + sv / 2f;
        if (mirror) { float t = u0; u0 = u1; u1 = t; }
        return new float[] {-1f, -1f, u0, v0, 1f, -1f, u1, v0, -1f, 1f, u0, v1, 1f, 1f, u1, v1};
    }

    /** Folds this frame into the composite when due; false while there is nothing to show yet. */
    private boolean stepComposite(float[] quad) {
        if (compositeProgram == 0) return false;
        if (compositeResetPending) {
            compositeResetPending = false;
            allocateTarget(compTex, compFbo, 0, viewWidth, viewHeight);
            allocateTarget(compTex, compFbo, 1, viewWidth, viewHeight);
            compositeFrames = 0;
            settleRemaining = compositeSettleFrames;
            lastCompositeMs = 0L;
        }
        long now = SystemClock.uptimeMillis();
        boolean due = !compositePaused && now - lastCompositeMs >= compositeRefreshMs;
        if (due && settleRemaining > 0) {
            settleRemaining--;
        } else if (due) {
            int next = 1 - compIndex;
            useProgram(compFbo[next], compositeProgram, "uPrevTex");
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(compositeProgram, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(compositeProgram, "uTrails"), compositeTrails ? 1f : 0f);
            // The reset cleared the target to black, so the first frame lands whole either way;
            // later ones are averaged in with weight 1/n or kept where brighter.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(compositeProgram, "uWeight"), 1f / (compositeFrames + 1));
            GLES20.glUniform2f(GLES20.glGetUniformLocation(compositeProgram, "uShift"), alignDx, alignDy);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(compositeProgram, "uRot"), alignRot);
            GpuFilmRenderer.drawQuad(compositeProgram, quad);
            compIndex = next;
            compositeFrames++;
            lastCompositeMs = now;
        }
        return compositeFrames > 0;
    }

    /**
     * Draws into the framebuffer with the program, the camera frame on unit 0 and the current
     * composite on unit 1 under the given sampler name.
     */
    private void useProgram(int framebuffer, int program, String compositeSampler) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uCamTex"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, compTex[compIndex]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, compositeSampler), 1);
    }

    private static void allocateTarget(int[] tex, int[] fbo, int i, int w, int h) {
        if (tex[i] == 0) {
            int[] t = new int[1];
            GLES20.glGenTextures(1, t, 0);
            tex[i] = t[0];
            GLES20.glGenFramebuffers(1, t, 0);
            fbo[i] = t[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[i]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GpuFilmRenderer.setTextureParams(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[i]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[i], 0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void readBackAndAnalyze(float[] quad) {
        if (copyProgram == 0 || analysisFbo[0] == 0) return;
        int w = ANALYSIS_WIDTH, h = analysisHeight;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, analysisFbo[0]);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glUseProgram(copyProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTex);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(copyProgram, "uCamTex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(copyProgram, "uTexMatrix"), 1, false, texMatrix, 0);
        GpuFilmRenderer.drawQuad(copyProgram, quad);
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // GL rows run bottom-up; analyzeFrame takes them top-down, as the view shows them.
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            buf.position((h - 1 - y) * w * 4);
            buf.get(rgba, y * w * 4, w * 4);
        }
        analyzeFrame(rgba, w, h);
    }

    // ---- Sums on the read-back frame ----

    /** Histograms, flicker figures and the tracking step for one RGBA frame, rows top-down. */
    void analyzeFrame(byte[] rgba, int w, int h) {
        int[] lumaBins = new int[256], rBins = new int[256], gBins = new int[256], bBins = new int[256];
        float[] luma = new float[w * h];
        for (int i = 0, p = 0; i < w * h; i++, p += 4) {
            int r = rgba[p] & 0xFF, g = rgba[p + 1] & 0xFF, b = rgba[p + 2] & 0xFF;
            // Rec. 709 weights in 8.8 fixed point (54 + 183 + 19 = 256).
            int y = (54 * r + 183 * g + 19 * b) >> 8;
            luma[i] = y;
            lumaBins[y]++;
            rBins[r]++;
            gBins[g]++;
            bBins[b]++;
        }
        histogram = lumaBins;
        histogramR = rBins;
        histogramG = gBins;
        histogramB = bBins;
        measureFlicker(luma, w, h);
        trackStep(luma, w, h);
    }

    /**
     * Mains flicker shows as bands along the sensor's rows. The profile of mean luma across them
     * gives the spatial amplitude (after removing the scene's slow trend), and its change since the
     * previous frame, less the overall level change, gives the difference amplitude. Both are peak
     * amplitudes of a sine with the same RMS.
     */
    private void measureFlicker(float[] luma, int w, int h) {
        boolean alongX = bandsAlongX;
        int n = alongX ? w : h;
        float[] profile = new float[n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                profile[alongX ? x : y] += luma[y * w + x];
            }
        }
        for (int i = 0; i < n; i++) profile[i] /= alongX ? h : w;

        int radius = Math.max(2, n / 8);
        double spatialSq = 0;
        for (int i = 0; i < n; i++) {
            double sum = 0;
            int count = 0;
            for (int j = Math.max(0, i - radius); j <= Math.min(n - 1, i + radius); j++) {
                sum += profile[j];
                count++;
            }
            double d = profile[i] - sum / count;
            spatialSq += d * d;
        }
        float spatial = (float) Math.sqrt(2.0 * spatialSq / n);

        synchronized (flickerLock) {
            float diff = flickerDiffAmp;
            float[] prev = previousProfile;
            if (prev != null && prev.length == n) {
                double mean = 0;
                for (int i = 0; i < n; i++) mean += profile[i] - prev[i];
                mean /= n;
                double diffSq = 0;
                for (int i = 0; i < n; i++) {
                    double d = profile[i] - prev[i] - mean;
                    diffSq += d * d;
                }
                diff = (float) Math.sqrt(2.0 * diffSq / n);
            }
            previousProfile = profile;
            flickerSpatialAmp = spatial;
            flickerDiffAmp = diff;
            // Moving bands: banded within the frame and changing between frames. A striped but
            // steady scene has no frame difference and does not count.
            flickerDetected = spatial >= FLICKER_DETECT_AMP && diff >= FLICKER_DETECT_AMP;
            flickerSeq++;
        }
    }

    /**
     * Takes the patch at the start point on the first frame, then finds it within TRACK_RADIUS of
     * the last position by the least mean absolute difference; confidence falls from 1 as that
     * difference grows. A confident match refreshes the patch a little, so slow changes are followed.
     */
    private void trackStep(float[] luma, int w, int h) {
        TrackingListener listener;
        float outX, outY, confidence;
        synchronized (this) {
            if (!trackingActive) return;
            int half = TRACK_PATCH / 2;
            if (w < TRACK_PATCH || h < TRACK_PATCH) return;
            int cx = clampInt(Math.round(trackX * w), half, w - half);
            int cy = clampInt(Math.round(trackY * h), half, h - half);
            if (trackTemplate == null) {
                trackTemplate = patch(luma, w, cx, cy);
                confidence = 1f;
            } else {
                float best = Float.MAX_VALUE;
                int bestX = cx, bestY = cy;
                for (int dy = -TRACK_RADIUS; dy <= TRACK_RADIUS; dy++) {
                    int y = cy + dy;
                    if (y < half || y > h - half) continue;
                    for (int dx = -TRACK_RADIUS; dx <= TRACK_RADIUS; dx++) {
                        int x = cx + dx;
                        if (x < half || x > w - half) continue;
                        float mad = meanAbsDiff(luma, w, x, y, trackTemplate);
                        if (mad < best || (mad == best && Math.abs(dx) + Math.abs(dy) < Math.abs(bestX - cx) + Math.abs(bestY - cy))) {
                            best = mad;
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
                cx = bestX;
                cy = bestY;
                confidence = Math.max(0f, Math.min(1f, 1f - best / 48f));
                if (confidence > 0.6f) {
                    float[] current = patch(luma, w, cx, cy);
                    for (int i = 0; i < current.length; i++) {
                        trackTemplate[i] = trackTemplate[i] * 0.8f + current[i] * 0.2f;
                    }
                }
            }
            trackX = cx / (float) w;
            trackY = cy / (float) h;
            outX = trackX;
            outY = trackY;
            listener = trackingListener;
        }
        if (listener != null) listener.onTrackingUpdate(outX, outY, confidence);
    }

    private static float[] patch(float[] luma, int w, int cx, int cy) {
        int half = TRACK_PATCH / 2;
        float[] out = new float[TRACK_PATCH * TRACK_PATCH];
        for (int y = 0; y < TRACK_PATCH; y++) {
            System.arraycopy(luma, (cy - half + y) * w + cx - half, out, y * TRACK_PATCH, TRACK_PATCH);
        }
        return out;
    }

    private static float meanAbsDiff(float[] luma, int w, int cx, int cy, float[] template) {
        int half = TRACK_PATCH / 2;
        float sum = 0f;
        for (int y = 0; y < TRACK_PATCH; y++) {
            int row = (cy - half + y) * w + cx - half;
            for (int x = 0; x < TRACK_PATCH; x++) {
                sum += Math.abs(luma[row + x] - template[y * TRACK_PATCH + x]);
            }
        }
        return sum / template.length;
    }

    private static int clampInt(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
