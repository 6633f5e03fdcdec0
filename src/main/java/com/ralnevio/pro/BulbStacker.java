/*
 * Runs a long "bulb" exposure by stacking camera frames, either as an average in linear light or
 * as a brightest-pixel "trails" composite. startBulbCapture picks an exposure (explicit manual,
 * metered manual with flicker snapping, or auto with EV), then publishes a BulbCaptureState as
 * activeBulb, starts the gyro and the live GL composite, and arms a timeout. Each ZSL frame passes
 * through tryConsumeZslFrame into accumulateBulbFrame under bulbLock; with handheld stabilization,
 * frames are warped onto the first frame using a gyro-seeded alignment, split across a small
 * thread pool. A timeout, requestStopBulb or an elapsed duration calls triggerBulbFinalize, which
 * clears activeBulb, restores the saved exposure, and on a background task turns the sums into
 * 8-bit YUV planes for NativeFilmProcessor before resolving the PluginCall. The busy flag taken at
 * start is released either by that background task or by cancelOnSessionClose.
 */
package com.ralnevio.pro;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Handler;
import android.util.Range;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Holds at most one active capture at a time. Frame, timer and UI calls coordinate through
 * bulbLock and the volatile flags on the state.
 */
final class BulbStacker {

    /**
     * Decodes an 8-bit sRGB value to linear light scaled to 0..4095. For example, 0 maps to 0, 255
     * maps to 4095, and 128 maps to about 884.
     */
    private static final int[] SRGB_TO_LIN_12BIT = new int[256];
    /**
     * Inverse of the table above, from 12-bit linear back to 8-bit sRGB: 4095 maps to 255 and
     * about 884 maps back to about 128.
     */
    private static final byte[] LIN_12BIT_TO_SRGB = new byte[4096];

    /**
     * Static pool of four daemon worker threads shared by every instance. It runs all warp strips
     * but the last, and being daemon threads they do not keep the process alive.
     */
    private static final ExecutorService BULB_WARP_POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "RalneVioBulbWarp");
        t.setDaemon(true);
        return t;
    });

    static {
        // Standard sRGB decode: a linear segment up to 0.04045, then a 2.4 power curve, rounded
        // and clamped to the 12-bit range.
        for (int i = 0; i < 256; i++) {
            double s = i / 255.0;
            double l = (s <= 0.04045) ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
            SRGB_TO_LIN_12BIT[i] = Math.max(0, Math.min(4095, (int) Math.round(l * 4095.0)));
        }
        // Standard sRGB encode, with a linear segment below 0.0031308 and a 1/2.4 power above it.
        for (int i = 0; i < 4096; i++) {
            double l = i / 4095.0;
            double s = (l <= 0.0031308)
                ? l * 12.92
                : 1.055 * Math.pow(l, 1.0 / 2.4) - 0.055;
            // The byte cast keeps the bit pattern, so an encoded 200 is stored as -56 and reads
            // back as 200 once masked with 0xFF.
            LIN_12BIT_TO_SRGB[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(s * 255.0)));
        }
    }

    /** Callbacks the bulb stacker needs from its owning camera host. */
    interface BulbHost {
        Handler getCameraHandler();
        /**
         * startBulbCapture calls this once. The matching releaseBusy comes from the finalize
         * background task or from cancelOnSessionClose.
         */
        boolean tryAcquireBusy();
        void releaseBusy();
        CameraCharacteristics getChars();
        String getPhysicalCameraId();
        /**
         * Read for metering in startBulbCapture, for the metadata snapshot on the first
         * accumulated frame, and as a fallback in finalize.
         */
        TotalCaptureResult getLatestPreviewResult();
        Context getContext();
        NativeViewfinderView getGlView();
        String getAntibandingMode();
        boolean isZslReady();
        boolean isPreviewClosed();
        int getDisplayRotationDegrees();
        boolean isFront();
        double getZoomRatio();
        /**
         * Runs the YUV conversion and film processing in triggerBulbFinalize, off the caller's
         * thread.
         */
        void executeBackground(Runnable runnable);
        void setKeepScreenOn(boolean keep);
        // Exposure save/apply/restore.
        String getExposureMode();
        long getExposureTimeNs();
        int getIso();
        double getEv();
        /**
         * Callers in startBulbCapture pass the auto-exposure lock and the set-compensation flag as
         * the last two booleans.
         */
        void applyBulbExposureState(String exposureMode, long exposureTimeNs, int iso,
                                    double currentEv, boolean aeLock, boolean setCompensation);
        /**
         * Called from triggerBulbFinalize with the mode, shutter, ISO and EV that were saved in
         * BulbCaptureState when the capture started.
         */
        void restoreBulbExposureState(String prevExposureMode, long prevExposureTimeNs,
                                      int prevIso, double prevEv);
        /**
         * Receives the elapsedMs, targetMs, frameCount, paused, refreshIntervalMs, drift and
         * droppedFrames keys built by emitBulbProgress.
         */
        void notifyBulbProgress(JSObject payload);
    }

    /**
     * Mutable state for a single capture. Accumulation fields are written under the owner's
     * bulbLock, gyro angles under gyroLock, and the volatile flags are also read without a lock.
     */
    static final class BulbCaptureState {
        final PluginCall call;
        /**
         * Not final, because resetBulbCapture moves the start to the reset time.
         */
        long startTimeMs;
        final long targetDurationMs;
        final boolean isTrails;
        final long refreshIntervalMs;
        final boolean includeColorCopy;
        final boolean handheldStabilize;

        /**
         * Counts accumulated frames only; settle frames and frames that fail tracking are not
         * counted. A value of 0 makes the next frame initialize the buffers.
         */
        int frameCount = 0;
        int width;
        int height;

        /**
         * Per-pixel sums of linear 12-bit luma, with half-resolution sums of raw 8-bit U and V.
         * Each frame adds at most 4095 to an accY entry.
         */
        int[] accY;
        int[] accU;
        int[] accV;
        /**
         * Per-pixel contribution counts used when stabilizing, read as unsigned 16-bit. They start
         * at 1 because the initializing frame is added unwarped to every pixel.
         */
        short[] covY;
        short[] covC;
        /**
         * Trails buffers: the brightest luma seen at each pixel, plus the chroma taken from the
         * source pixel that produced it.
         */
        byte[] maxY;
        byte[] maxU;
        byte[] maxV;

        int droppedFrames = 0;
        /**
         * The fourth value returned by the aligner for the last tracked frame, reported as
         * "drift".
         */
        float lastDriftNorm = 0f;
        final FilmShaderLibrary.FilterParams filterConfig;
        final int jpegOrientation;
        final String prevExposureMode;
        final long prevExposureTimeNs;
        final int prevIso;
        final double prevEv;
        /**
         * Preview capture result taken when buffers initialize. Finalize prefers it over the
         * latest result.
         */
        TotalCaptureResult metaSnapshot;
        /**
         * Reusable plane copies. Each frame passes them back to copyPlaneToByteArray and stores
         * the array it returns.
         */
        byte[] tmpY;
        byte[] tmpU;
        byte[] tmpV;

        SensorManager sensorManager;
        SensorEventListener gyroListener;
        /**
         * Guards lastGyroNs, both integrated angles and both seed markers, which the sensor thread
         * and the frame path share.
         */
        final Object gyroLock = new Object();
        long lastGyroNs = 0L;
        /**
         * Angles integrated since the last reset. The prevSeed pair records the angles at the
         * previous frame, so their difference is the rotation between frames.
         */
        float gyroYawRad = 0f;
        float gyroPitchRad = 0f;
        float prevSeedYawRad = 0f;
        float prevSeedPitchRad = 0f;
        /**
         * Placeholder until startBulbCapture sets the 35 mm-equivalent focal length used to turn
         * gyro angles into pixel shifts.
         */
        double focal35Mm = 26.0;

        /**
         * Number of incoming frames to discard before accumulating. startBulbCapture passes its
         * mode value 0, 1 or 2 here.
         */
        int settleFramesRemaining = 0;

        long lastProgressMs = 0L;
        /**
         * Wall time when the current pause began, or 0 when not paused.
         */
        long pausedSinceMs = 0L;
        long totalPausedMs = 0L;
        /**
         * Volatile so the camera thread, the timeout runnable and UI callers see updates without
         * holding bulbLock.
         */
        volatile boolean paused = false;
        volatile boolean resetRequested = false;
        volatile boolean stopRequested = false;
        volatile boolean finalized = false;

        /**
         * The pending timeout posted on the camera handler, kept so it can be removed on pause,
         * reschedule or finalize.
         */
        Runnable timeoutRunnable;
        HandheldAligner aligner;

        /**
         * Starts the clock at construction and clamps a negative refresh interval and settle count
         * to 0. An aligner is created only when stabilizing.
         */
        BulbCaptureState(PluginCall call, long targetDurationMs, boolean isTrails,
                         long refreshIntervalMs, boolean includeColorCopy,
                         boolean handheldStabilize, int settleFrames,
                         FilmShaderLibrary.FilterParams filterConfig,
                         int jpegOrientation,
                         String prevExposureMode, long prevExposureTimeNs,
                         int prevIso, double prevEv) {
            this.call = call;
            this.startTimeMs = System.currentTimeMillis();
            this.targetDurationMs = targetDurationMs;
            this.isTrails = isTrails;
            this.refreshIntervalMs = Math.max(0L, refreshIntervalMs);
            this.includeColorCopy = includeColorCopy;
            this.handheldStabilize = handheldStabilize;
            this.settleFramesRemaining = Math.max(0, settleFrames);
            this.filterConfig = filterConfig;
            this.jpegOrientation = jpegOrientation;
            this.prevExposureMode = prevExposureMode;
            this.prevExposureTimeNs = prevExposureTimeNs;
            this.prevIso = prevIso;
            this.prevEv = prevEv;
            if (handheldStabilize) {
                this.aligner = new HandheldAligner();
            }
        }

        /**
         * Integrates gyroscope rates into pitch and yaw. It does nothing unless stabilizing, and
         * any failure or missing sensor leaves the angles at zero.
         */
        void registerGyro(Context context) {
            if (!handheldStabilize || context == null) return;
            try {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                Sensor gyro = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
                if (sensorManager != null && gyro != null) {
                    gyroListener = new SensorEventListener() {
                        @Override
                        public void onSensorChanged(SensorEvent event) {
                            // Ignores events from any other sensor type.
                            if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
                                return;
                            }
                            synchronized (gyroLock) {
                                // The first event only records its timestamp, since a time step
                                // needs two samples.
                                if (lastGyroNs != 0L) {
                                    // Converts the nanosecond gap to seconds. Gaps of 250 ms or
                                    // more, or non-increasing timestamps, are skipped, so a stall
                                    // adds no jump. For example, 0.5 rad/s over 10 ms adds 0.005
                                    // rad.
                                    float dt = (event.timestamp - lastGyroNs) * 1.0e-9f;
                                    if (dt > 0f && dt < 0.25f) {
                                        // On Android, values[0] is the rotation rate about the
                                        // device x axis, taken as pitch here, and values[1] is the
                                        // rate about the y axis, taken as yaw.
                                        gyroPitchRad += event.values[0] * dt;
                                        gyroYawRad += event.values[1] * dt;
                                    }
                                }
                                lastGyroNs = event.timestamp;
                            }
                        }
                        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                    };
                    sensorManager.registerListener(gyroListener, gyro, SensorManager.SENSOR_DELAY_GAME);
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Clears both fields before unregistering, so a second call finds nulls and does nothing.
         */
        void unregisterGyro() {
            SensorManager sm = sensorManager;
            SensorEventListener listener = gyroListener;
            sensorManager = null;
            gyroListener = null;
            if (sm != null && listener != null) {
                try {
                    sm.unregisterListener(listener);
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Zeros both the integrated angles and the seed markers, so the next frame's rotation is
         * measured from this point.
         */
        void resetGyro() {
            synchronized (gyroLock) {
                gyroYawRad = 0f;
                gyroPitchRad = 0f;
                prevSeedYawRad = 0f;
                prevSeedPitchRad = 0f;
            }
        }

        /**
         * Wall time since start minus all completed pauses, frozen at the pause start while
         * paused. For example, start 1,000, 500 ms paused in total and now 4,000 gives 2,500.
         */
        long computeElapsedMs(long nowMs) {
            long effectiveNow = paused && pausedSinceMs > 0L ? pausedSinceMs : nowMs;
            return Math.max(0L, effectiveNow - startTimeMs - totalPausedMs);
        }
    }

    private final BulbHost host;
    /**
     * Guards activeBulb and the transitions of each state (finalized, paused, reset,
     * accumulation).
     */
    private final Object bulbLock = new Object();
    /**
     * Volatile so hasActiveBulb and the fast path in tryConsumeZslFrame can read it without the
     * lock.
     */
    private volatile BulbCaptureState activeBulb = null;

    BulbStacker(BulbHost host) {
        this.host = host;
    }

    /**
     * Detaches the active capture under the lock and marks it finalized, so pending frames,
     * timeouts and finalize calls return early. It then rejects the call and releases busy. With
     * no active capture, it only stops the GL composite.
     */
    void cancelOnSessionClose() {
        BulbCaptureState toCancel;
        synchronized (bulbLock) {
            toCancel = activeBulb;
            activeBulb = null;
            if (toCancel != null) toCancel.finalized = true;
        }
        NativeViewfinderView glView = host.getGlView();
        if (glView != null) glView.stopLiveComposite();
        if (toCancel != null) {
            toCancel.unregisterGyro();
            host.setKeepScreenOn(false);
            host.releaseBusy();
            try { toCancel.call.reject("BULB_CANCELLED"); } catch (Exception ignored) {}
        }
    }

    // Consumes a ZSL frame while a bulb capture is active. Returns true if it consumed and closed the frame.
    boolean tryConsumeZslFrame(Image image) {
        // Unlocked fast check; the same conditions are checked again under bulbLock before
        // touching buffers.
        BulbCaptureState bulb = activeBulb;
        if (bulb == null || bulb.finalized) return false;
        synchronized (bulbLock) {
            // While paused, the frame is still closed and reported as consumed but adds nothing.
            if (!bulb.finalized && activeBulb == bulb && !bulb.paused) {
                // Settle frames are dropped before any accumulation, and the first real frame then
                // initializes the buffers.
                if (bulb.settleFramesRemaining > 0) {
                    bulb.settleFramesRemaining--;
                } else {
                    accumulateBulbFrame(bulb, image);
                }
            }
        }
        // Closed after the lock is released. accumulateBulbFrame has already copied the planes
        // into the tmp arrays.
        image.close();

        long now = System.currentTimeMillis();
        long elapsed = bulb.computeElapsedMs(now);
        // Progress is throttled to one update per 250 ms, except that the first accumulated frame
        // always reports.
        if (now - bulb.lastProgressMs >= 250L || bulb.frameCount == 1) {
            emitBulbProgress(bulb, now);
        }

        boolean forceStop = bulb.stopRequested;
        // Duration-based stop needs the capture unpaused and at least one frame. A stop request
        // alone finalizes even with no frames, which then rejects with BULB_NO_FRAMES.
        boolean durationElapsed = !bulb.paused
            && bulb.targetDurationMs > 0L
            && elapsed >= bulb.targetDurationMs
            && bulb.frameCount > 0;
        if (forceStop || durationElapsed) {
            triggerBulbFinalize(bulb);
        }
        return true;
    }

    /**
     * Removes any pending timeout before posting a new one, so only one is ever queued. A delay of
     * zero or less just cancels.
     */
    private void scheduleBulbTimeout(BulbCaptureState state, long delayMs) {
        Handler handler = host.getCameraHandler();
        if (handler == null) return;
        if (state.timeoutRunnable != null) {
            handler.removeCallbacks(state.timeoutRunnable);
            state.timeoutRunnable = null;
        }
        if (delayMs <= 0L) return;
        state.timeoutRunnable = () -> {
            synchronized (bulbLock) {
                if (state.finalized || activeBulb != state || state.paused) return;
                state.stopRequested = true;
            }
            // With no frames yet, only the stop flag is set, and the next consumed frame performs
            // the finalize.
            if (state.frameCount > 0) triggerBulbFinalize(state);
        };
        handler.postDelayed(state.timeoutRunnable, delayMs);
    }

    private void emitBulbProgress(BulbCaptureState state, long nowMs) {
        // Updating lastProgressMs here feeds the 250 ms throttle in tryConsumeZslFrame.
        state.lastProgressMs = nowMs;
        JSObject payload = new JSObject();
        payload.put("elapsedMs", state.computeElapsedMs(nowMs));
        payload.put("targetMs", state.targetDurationMs);
        payload.put("frameCount", state.frameCount);
        payload.put("paused", state.paused);
        payload.put("refreshIntervalMs", state.refreshIntervalMs);
        payload.put("drift", state.lastDriftNorm);
        payload.put("droppedFrames", state.droppedFrames);
        host.notifyBulbProgress(payload);
    }

    void startBulbCapture(PluginCall call, long targetDurationMs, boolean isTrails,
                          long refreshIntervalMs, boolean includeColorCopy, boolean handheldStabilize,
                          String bulbExposureMode, long bulbManualExposureNs, int bulbManualIso,
                          double bulbManualEv, int displayRotationDegrees,
                          FilmShaderLibrary.FilterParams filterConfig) {
        // Rejects early when preview is closed or ZSL frames are not available, before taking the
        // busy flag.
        if (host.isPreviewClosed() || !host.isZslReady()) {
            call.reject("BULB_UNAVAILABLE"); return;
        }
        // No early returns follow this point, so the busy flag stays held until finalize or cancel
        // releases it.
        if (!host.tryAcquireBusy()) { call.reject("CAPTURE_IN_PROGRESS"); return; }
        CameraCharacteristics chars = host.getChars();
        String cameraId = host.getPhysicalCameraId();
        String antibanding = host.getAntibandingMode();
        int jpegOrientation = Camera2Utils.computeJpegOrientation(chars, displayRotationDegrees);
        // Explicit manual requires mode "manual" and a positive ISO. A non-positive shutter
        // becomes 500 ms and longer values are capped at 2 s, so 3,000,000,000 ns becomes
        // 2,000,000,000 ns.
        boolean explicitManual = "manual".equals(bulbExposureMode) && bulbManualIso > 0;
        long selectedExposureNs = explicitManual
            ? (bulbManualExposureNs > 0L ? Math.min(bulbManualExposureNs, 2_000_000_000L) : 500_000_000L)
            : 0L;
        int selectedIso = bulbManualIso;
        boolean usedMetered = false;
        // Metering runs only for non-trails captures without explicit manual. It moves the
        // preview's exposure, times 2^EV, to the sensor's lowest ISO.
        if (!isTrails && !explicitManual) {
            CaptureResult src = Camera2Utils.getPhysicalCaptureResult(
                host.getLatestPreviewResult(), cameraId);
            Long baseExposure = src != null ? src.get(CaptureResult.SENSOR_EXPOSURE_TIME) : null;
            Integer baseIso = src != null ? src.get(CaptureResult.SENSOR_SENSITIVITY) : null;
            Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            Range<Long> exposureRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (baseExposure != null && baseExposure > 0 && baseIso != null && baseIso > 0
                    && isoRange != null && exposureRange != null) {
                // The lowest ISO is floored at 10, and maxIso is kept no lower than minIso.
                int minIso = Math.max(10, isoRange.getLower());
                int maxIso = Math.max(minIso, isoRange.getUpper());
                // For example, preview at 5 ms and ISO 400 with EV 0 and a minimum ISO of 100
                // gives an equivalent of 20 ms at ISO 100.
                double matchedExposure = baseExposure * (double) baseIso.intValue()
                    * Math.pow(2.0, bulbManualEv) / (double) minIso;
                // Used only if the equivalent fits in 33.3 ms; otherwise the capture stays on the
                // auto path below.
                if (matchedExposure <= 33_333_333d) {
                    long shutterNs = Math.max(exposureRange.getLower(),
                        Math.min(exposureRange.getUpper(), Math.round(matchedExposure)));
                    Integer flicker = src.get(CaptureResult.STATISTICS_SCENE_FLICKER);
                    long periodNs = 0L;
                    // The flicker period is half the mains period: 8,333,333 ns for 60 Hz and
                    // 10,000,000 ns for 50 Hz. It is chosen from the set antibanding mode, or from
                    // the detected flicker in auto.
                    if ("60hz".equals(antibanding)
                            || ("auto".equals(antibanding) && flicker != null
                                && flicker == CaptureResult.STATISTICS_SCENE_FLICKER_60HZ)) {
                        periodNs = 1_000_000_000L / 120L;
                    } else if ("50hz".equals(antibanding)
                            || ("auto".equals(antibanding) && flicker != null
                                && flicker == CaptureResult.STATISTICS_SCENE_FLICKER_50HZ)) {
                        periodNs = 1_000_000_000L / 100L;
                    }
                    // For exposures of at least three quarters of a period, the shutter is snapped
                    // to whole flicker periods, with at most as many as fit in 33.3 ms (4 at 60
                    // Hz, 3 at 50 Hz).
                    if (periodNs > 0L && matchedExposure >= periodNs * 0.75d) {
                        long cycles = Math.max(1L, Math.min(33_333_333L / periodNs,
                            Math.round(matchedExposure / periodNs)));
                        long flickerSafeExposureNs = cycles * periodNs;
                        if (flickerSafeExposureNs >= exposureRange.getLower()
                                && flickerSafeExposureNs <= exposureRange.getUpper()) {
                            shutterNs = flickerSafeExposureNs;
                            // ISO scales by matched/snapped exposure. For 20 ms at 60 Hz, 2 cycles
                            // give 16,666,666 ns and ISO becomes round(100×20/16.67) = 120.
                            int safeIso = (int) Math.round(
                                ((double) minIso * matchedExposure) / (double) flickerSafeExposureNs);
                            // ISO can only rise here, up to maxIso. If snapping rounds up, for
                            // example 16 ms at 50 Hz to 20 ms, ISO stays at minIso and the frame
                            // gets brighter.
                            minIso = Math.max(minIso, Math.min(maxIso, safeIso));
                        }
                    }
                    selectedExposureNs = shutterNs;
                    selectedIso = minIso;
                    usedMetered = true;
                }
            }
        }
        // Mode 1 is metered manual, mode 2 is explicit manual longer than 66.7 ms, and 0 is
        // everything else. The same value sets the settle frame count and goes to
        // startLiveComposite.
        int bulbManualMode = usedMetered ? 1 : (explicitManual && selectedExposureNs > 66_666_666L ? 2 : 0);
        BulbCaptureState state = new BulbCaptureState(
            call, targetDurationMs, isTrails, refreshIntervalMs, includeColorCopy,
            handheldStabilize, bulbManualMode, filterConfig, jpegOrientation,
            host.getExposureMode(), host.getExposureTimeNs(), host.getIso(), host.getEv());
        // The 35 mm-equivalent focal length times the zoom ratio, with zoom below 1 treated as 1
        // and the result floored at 12 mm.
        state.focal35Mm = Math.max(12.0, Camera2Utils.compute35mmFocalLength(chars)
            * Math.max(1.0, host.getZoomRatio()));
        // Once published, tryConsumeZslFrame starts taking frames for this capture.
        synchronized (bulbLock) {
            activeBulb = state;
        }
        host.setKeepScreenOn(true);
        state.registerGyro(host.getContext());

        // Explicit manual applies the shutter and ISO without compensation, and metered manual
        // sets compensation. Auto locks AE at bulbManualEv, with compensation only when not
        // trails.
        if (explicitManual) {
            host.applyBulbExposureState("manual", selectedExposureNs, selectedIso,
                host.getEv(), false, false);
        } else if (usedMetered) {
            host.applyBulbExposureState("manual", selectedExposureNs, selectedIso,
                host.getEv(), false, true);
        } else {
            host.applyBulbExposureState("auto", host.getExposureTimeNs(), host.getIso(),
                bulbManualEv, true, !isTrails);
        }

        NativeViewfinderView glView = host.getGlView();
        if (glView != null) {
            glView.startLiveComposite(isTrails, refreshIntervalMs, bulbManualMode);
        }
        // Sends an initial progress update with zero frames right away.
        emitBulbProgress(state, System.currentTimeMillis());
        // A target of zero or less arms no timeout, so the capture runs until requestStopBulb or
        // cancel.
        if (targetDurationMs > 0L) {
            scheduleBulbTimeout(state, targetDurationMs);
        }
    }

    /**
     * Does nothing when there is no capture, the capture is finalized, or it is already in the
     * requested state. Pausing removes the timeout, and resuming re-arms it with the remaining
     * time.
     */
    void setBulbPaused(boolean paused) {
        long now = System.currentTimeMillis();
        BulbCaptureState state;
        Handler handler = host.getCameraHandler();
        synchronized (bulbLock) {
            state = activeBulb;
            if (state == null || state.finalized || state.paused == paused) return;
            if (paused) {
                state.paused = true;
                state.pausedSinceMs = now;
                if (state.timeoutRunnable != null && handler != null) {
                    handler.removeCallbacks(state.timeoutRunnable);
                    state.timeoutRunnable = null;
                }
            } else {
                if (state.pausedSinceMs > 0L) {
                    // For example, paused at 5,000 and resumed at 7,000 adds 2,000 ms to
                    // totalPausedMs, which computeElapsedMs subtracts.
                    state.totalPausedMs += Math.max(0L, now - state.pausedSinceMs);
                }
                state.pausedSinceMs = 0L;
                state.paused = false;
                if (state.targetDurationMs > 0L) {
                    // The remaining time is at least 100 ms, so a target of 10,000 with 9,950
                    // elapsed re-arms 100 ms.
                    long remaining = Math.max(100L,
                        state.targetDurationMs - state.computeElapsedMs(now));
                    scheduleBulbTimeout(state, remaining);
                }
            }
        }
        // The GL call and progress update happen outside the lock.
        NativeViewfinderView glView = host.getGlView();
        if (glView != null) glView.setLiveCompositePaused(paused);
        emitBulbProgress(state, now);
    }

    /**
     * Restarts the exposure without new allocations. resetRequested makes the next accumulated
     * frame reinitialize, zeroing the sums, resetting coverage and taking a new alignment
     * reference; in trails mode that frame overwrites every pixel.
     */
    void resetBulbCapture() {
        long now = System.currentTimeMillis();
        BulbCaptureState state;
        synchronized (bulbLock) {
            state = activeBulb;
            if (state == null || state.finalized) return;
            state.resetRequested = true;
            state.frameCount = 0;
            state.droppedFrames = 0;
            state.lastDriftNorm = 0f;
            // Zeroed so a reset does not skip frames again.
            state.settleFramesRemaining = 0;
            state.startTimeMs = now;
            state.totalPausedMs = 0L;
            // When reset while paused, the pause start moves to now, so elapsed stays 0 until
            // resume.
            state.pausedSinceMs = state.paused ? now : 0L;
            state.resetGyro();
            if (state.aligner != null) state.aligner.resetTracking();
            if (state.targetDurationMs > 0L && !state.paused) {
                // Re-arms the full duration from the new start, replacing any pending timeout.
                scheduleBulbTimeout(state, state.targetDurationMs);
            }
        }
        NativeViewfinderView glView = host.getGlView();
        if (glView != null) {
            glView.updateCompositeAlignment(0f, 0f, 0f);
            glView.resetLiveComposite();
        }
        emitBulbProgress(state, now);
    }

    /**
     * Sets the stop flag, then finalizes at once only if frames exist; otherwise the next consumed
     * frame finalizes.
     */
    void requestStopBulb() {
        BulbCaptureState state;
        synchronized (bulbLock) {
            state = activeBulb;
        }
        if (state == null) return;
        state.stopRequested = true;
        if (state.frameCount > 0) triggerBulbFinalize(state);
    }

    // Guarded by `finalized` flag under bulbLock.
    private void triggerBulbFinalize(BulbCaptureState state) {
        synchronized (bulbLock) {
            if (state.finalized) return;
            state.finalized = true;
            if (activeBulb == state) activeBulb = null;
        }
        state.unregisterGyro();
        NativeViewfinderView glView = host.getGlView();
        if (glView != null) glView.stopLiveComposite();
        Handler handler = host.getCameraHandler();
        if (state.timeoutRunnable != null && handler != null) {
            handler.removeCallbacks(state.timeoutRunnable);
            state.timeoutRunnable = null;
        }
        host.restoreBulbExposureState(state.prevExposureMode, state.prevExposureTimeNs,
            state.prevIso, state.prevEv);
        host.setKeepScreenOn(false);

        // Wall-clock exposure, at least 100 ms, taken before the background task starts.
        final long elapsedMsForProcessing = Math.max(100L, state.computeElapsedMs(System.currentTimeMillis()));
        host.executeBackground(() -> {
            try {
                int frames = state.frameCount;
                // Rejects when nothing was accumulated; the finally block still releases busy.
                if (frames <= 0 || state.width <= 0 || state.height <= 0) {
                    state.call.reject("BULB_NO_FRAMES");
                    return;
                }
                int w = state.width;
                int h = state.height;
                int chromaWidth = w / 2;
                int chromaHeight = h / 2;
                byte[] finalY;
                byte[] finalU;
                byte[] finalV;
                // Trails output is the max buffers as they stand.
                if (state.isTrails) {
                    finalY = state.maxY;
                    finalU = state.maxU;
                    finalV = state.maxV;
                } else {
                    int totalPixels = w * h;
                    int chromaPixels = chromaWidth * chromaHeight;
                    finalY = new byte[totalPixels];
                    finalU = new byte[chromaPixels];
                    finalV = new byte[chromaPixels];
                    int[] accY = state.accY;
                    int[] accU = state.accU;
                    int[] accV = state.accV;
                    short[] covY = state.handheldStabilize ? state.covY : null;
                    short[] covC = state.handheldStabilize ? state.covC : null;
                    // Stabilized averaging divides each pixel by its own coverage with rounding.
                    // For example, accY 3,000 over coverage 4 gives (3,000+2)/4 = 750, which
                    // encodes to about 119.
                    if (covY != null && covC != null) {
                        for (int p = 0; p < totalPixels; p++) {
                            int coverage = Math.max(1, covY[p] & 0xFFFF);
                            int lin = (accY[p] + (coverage >> 1)) / coverage;
                            if (lin < 0) lin = 0; else if (lin > 4095) lin = 4095;
                            finalY[p] = LIN_12BIT_TO_SRGB[lin];
                        }
                        for (int p = 0; p < chromaPixels; p++) {
                            int coverage = Math.max(1, covC[p] & 0xFFFF);
                            int u = (accU[p] + (coverage >> 1)) / coverage;
                            int v = (accV[p] + (coverage >> 1)) / coverage;
                            if (u < 0) u = 0; else if (u > 255) u = 255;
                            if (v < 0) v = 0; else if (v > 255) v = 255;
                            finalU[p] = (byte) u;
                            finalV[p] = (byte) v;
                        }
                    } else {
                        // Without stabilization, every pixel got every counted frame, so the
                        // rounding divisor is frameCount.
                        int half = frames >> 1;
                        for (int p = 0; p < totalPixels; p++) {
                            int lin = (accY[p] + half) / frames;
                            if (lin < 0) lin = 0; else if (lin > 4095) lin = 4095;
                            finalY[p] = LIN_12BIT_TO_SRGB[lin];
                        }
                        for (int p = 0; p < chromaPixels; p++) {
                            int u = (accU[p] + half) / frames;
                            int v = (accV[p] + half) / frames;
                            if (u < 0) u = 0; else if (u > 255) u = 255;
                            if (v < 0) v = 0; else if (v > 255) v = 255;
                            finalU[p] = (byte) u;
                            finalV[p] = (byte) v;
                        }
                    }
                }

                // Drops the large arrays before film processing to lower peak memory; the state is
                // not accumulated into after finalize.
                state.accY = null;
                state.accU = null;
                state.accV = null;
                state.covY = null;
                state.covC = null;
                state.aligner = null;

                Context ctx = host.getContext();
                // Prefers the metadata snapshot from the first accumulated frame, falling back to
                // the latest preview result.
                TotalCaptureResult meta = state.metaSnapshot != null
                    ? state.metaSnapshot
                    : host.getLatestPreviewResult();
                CameraCharacteristics chars = host.getChars();
                String physicalCameraId = host.getPhysicalCameraId();
                int orientationDeg = state.jpegOrientation;
                FilmShaderLibrary.FilterParams cfg = state.filterConfig;

                // Reports the wall-clock duration as the exposure, so 12,000 ms becomes
                // 12,000,000,000 ns.
                long capturedExposureNs = elapsedMsForProcessing * 1_000_000L;
                // The planes are passed tightly packed: luma row stride w, chroma row stride
                // chromaWidth, and a pixel stride of 1.
                JSObject result = NativeFilmProcessor.processPlanarYuvToResult(ctx, finalY, finalU, finalV,
                    w, h, w, 1, chromaWidth, 1, chromaWidth, 1,
                    meta, chars, physicalCameraId, orientationDeg, cfg, state.includeColorCopy,
                    null, false, false, capturedExposureNs, state.prevIso, host.getZoomRatio(),
                    state.isTrails ? "BulbLightPaint" : "BulbSmooth", capturedExposureNs);
                result.put("frameCount", frames);
                state.call.resolve(result);
            } catch (Throwable t) {
                state.call.reject("BULB_FINALIZE_FAILED: " + t.getMessage(), new Exception(t));
            } finally {
                host.releaseBusy();
            }
        });
    }

    // Per-frame YUV accumulation while a bulb capture is active.
    private void accumulateBulbFrame(BulbCaptureState state, Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Chroma size uses integer halving, so an odd width or height drops the last luma column
        // or row from chroma.
        int chromaWidth = w / 2;
        int chromaHeight = h / 2;

        Image.Plane[] planes = image.getPlanes();

        ByteBuffer yBuf = planes[0].getBuffer();
        // The copies are read below with the planes' row and pixel strides, after the Image is
        // closed by the caller.
        state.tmpY = NativeFilmProcessor.copyPlaneToByteArray(yBuf, state.tmpY);
        ByteBuffer uBuf = planes[1].getBuffer();
        state.tmpU = NativeFilmProcessor.copyPlaneToByteArray(uBuf, state.tmpU);
        ByteBuffer vBuf = planes[2].getBuffer();
        state.tmpV = NativeFilmProcessor.copyPlaneToByteArray(vBuf, state.tmpV);

        final int yRowStride = planes[0].getRowStride();
        final int yPixelStride = planes[0].getPixelStride();
        final int uRowStride = planes[1].getRowStride();
        final int uPixelStride = planes[1].getPixelStride();
        final int vRowStride = planes[2].getRowStride();
        final int vPixelStride = planes[2].getPixelStride();

        // Initialization runs on the first frame and on the frame after a reset, and the reset
        // flag is cleared here.
        boolean init = (state.frameCount == 0 || state.resetRequested);
        state.resetRequested = false;
        NativeViewfinderView glView = host.getGlView();
        if (init) {
            state.width = w;
            state.height = h;
            state.metaSnapshot = host.getLatestPreviewResult();
            if (state.isTrails) {
                // Trails buffers are reallocated only on a size change and not cleared, because
                // the init frame writes every pixel.
                if (state.maxY == null || state.maxY.length != w * h) {
                    state.maxY = new byte[w * h];
                    int chromaPixels = chromaWidth * chromaHeight;
                    state.maxU = new byte[chromaPixels];
                    state.maxV = new byte[chromaPixels];
                }
            } else {
                // Averaging sums are reallocated on a size change and zeroed otherwise.
                if (state.accY == null || state.accY.length != w * h) {
                    state.accY = new int[w * h];
                    int chromaPixels = chromaWidth * chromaHeight;
                    state.accU = new int[chromaPixels];
                    state.accV = new int[chromaPixels];
                } else {
                    Arrays.fill(state.accY, 0);
                    Arrays.fill(state.accU, 0);
                    Arrays.fill(state.accV, 0);
                }
                if (state.handheldStabilize) {
                    if (state.covY == null || state.covY.length != w * h) {
                        state.covY = new short[w * h];
                        state.covC = new short[chromaWidth * chromaHeight];
                    }
                    // Coverage starts at 1 for the reference frame that is about to be added
                    // unwarped.
                    Arrays.fill(state.covY, (short) 1);
                    Arrays.fill(state.covC, (short) 1);
                }
            }
            // The reference is this frame's luma. Resetting the gyro makes later seeds measure
            // rotation from this frame.
            if (state.handheldStabilize && state.aligner != null) {
                state.resetGyro();
                state.aligner.initReference(state.tmpY, w, h, yRowStride, yPixelStride);
                if (glView != null) glView.updateCompositeAlignment(0f, 0f, 0f);
            }
        }

        // A frame whose size differs from the initialized size is skipped and not counted.
        if (w != state.width || h != state.height) {
            return;
        }

        byte[] yData = state.tmpY;
        byte[] uData = state.tmpU;
        byte[] vData = state.tmpV;

        // The warp path runs for every stabilized frame except the initializing one.
        if (state.handheldStabilize && state.aligner != null && !init) {
            float gdy;
            float gdp;
            synchronized (state.gyroLock) {
                // Yaw and pitch since the previous frame, read and re-marked atomically against
                // the sensor thread.
                gdy = state.gyroYawRad - state.prevSeedYawRad;
                gdp = state.gyroPitchRad - state.prevSeedPitchRad;
                state.prevSeedYawRad = state.gyroYawRad;
                state.prevSeedPitchRad = state.gyroPitchRad;
            }
            // Focal length in pixels: long side × f35/36. For example, 4,000 px at 26 mm is about
            // 2,889 px, so 0.01 rad of yaw seeds about 29 px.
            double focalPx = Math.max(w, h) * (state.focal35Mm / 36.0);
            // Normalizes the orientation to 0..359, so -90 becomes 270.
            int deg = ((state.jpegOrientation % 360) + 360) % 360;
            float seedDx = (float) (gdy * focalPx);
            float seedDy = (float) (-gdp * focalPx);
            float seedTmp;
            // Rotates the sensor-axis seed into image axes for 90, 180 or 270 degrees; at 90, (dx,
            // dy) becomes (dy, -dx).
            if (deg == 90)       { seedTmp = seedDy; seedDy = -seedDx; seedDx = seedTmp; }
            else if (deg == 180) { seedDx = -seedDx; seedDy = -seedDy; }
            else if (deg == 270) { seedTmp = -seedDy; seedDy = seedDx; seedDx = seedTmp; }
            // The seed is limited to 64 px on each axis.
            seedDx = (float) Camera2Utils.clamp(seedDx, -64.0, 64.0);
            seedDy = (float) Camera2Utils.clamp(seedDy, -64.0, 64.0);

            // Filled by the aligner with x shift, y shift, rotation in radians and a drift value.
            float[] out = new float[4];
            boolean trackOk = state.aligner.estimate(yData, w, h, yRowStride, yPixelStride,
                seedDx, seedDy, out);
            // A failed track drops the frame: nothing is added and frameCount is unchanged.
            if (!trackOk) {
                state.droppedFrames++;
                return;
            }
            float tdx = out[0], tdy = out[1], rot = out[2];
            state.lastDriftNorm = out[3];

            // The preview shift is normalized by frame size and mapped to display orientation with
            // y flipped. For the front camera, x and the rotation are mirrored.
            if (glView != null) {
                float shRdx;
                float shRdy;
                if (deg == 90)       { shRdx = -tdy / h; shRdy = -tdx / w; }
                else if (deg == 180) { shRdx = -tdx / w; shRdy = tdy / h; }
                else if (deg == 270) { shRdx = tdy / h;  shRdy = tdx / w; }
                else                 { shRdx = tdx / w;  shRdy = -tdy / h; }
                float shRrot = -rot;
                if (host.isFront()) {
                    shRdx = -shRdx;
                    shRrot = -shRrot;
                }
                glView.updateCompositeAlignment(shRdx, shRdy, shRrot);
            }

            // Rotation about the frame centre plus translation, in 16.16 fixed point.
            double cos = Math.cos(rot);
            double sin = Math.sin(rot);
            // Each output step along x moves the source by (cos, sin) and each step along y by
            // (-sin, cos). Source = R·(out − centre) + centre + (tdx, tdy); with rot 0 and tdx
            // 1.5, output x 10 samples source 11.5.
            int cs16 = (int) Math.round(cos * 65536.0);
            int invSn16 = (int) Math.round(-sin * 65536.0);
            int sn16 = (int) Math.round(sin * 65536.0);
            int invCos16 = (int) Math.round(cos * 65536.0);
            double cx = w * 0.5;
            double cy = h * 0.5;
            double invTx = -cos * cx + sin * cy + cx + tdx;
            double invTy = -sin * cx - cos * cy + cy + tdy;
            int invStartX = (int) Math.round(invTx * 65536.0);
            int invStartY = (int) Math.round(invTy * 65536.0);
            final int iStartX = invStartX;
            final int iStartY = invStartY;
            final int iCos16 = cs16;
            final int iSin16 = sn16;
            // Bounds at w−2 and h−2 keep the 2×2 bilinear taps (x0+1, y0+1) inside the image.
            final int xLimit16 = (w - 2) << 16;
            final int yLimit16 = (h - 2) << 16;

            final int[] srgbToLin = SRGB_TO_LIN_12BIT;

            // Split rows into strips with even boundaries; the last strip runs on this thread.
            int strips = 4;
            // Strip boundaries are rounded down to even rows so both luma rows of a chroma row
            // fall in one strip. For h 1,078 they are 268, 538 and 808.
            List<Future<?>> bulbFutures = new ArrayList<>(Math.max(1, strips - 1));
            int[] stripEnd = new int[strips + 1];
            stripEnd[0] = 0;
            stripEnd[strips] = h;
            for (int s = 1; s < strips; s++) {
                int boundary = (h * s) / strips;
                stripEnd[s] = boundary & ~1;
            }
            // Strips write disjoint output rows and only read the shared source copies, so the
            // workers need no locking.
            for (int s = 0; s < strips; s++) {
                final int rowStart = stripEnd[s];
                final int rowEnd = stripEnd[s + 1];
                Runnable warpStrip = () -> {
                    if (state.isTrails) {
                        byte[] mY = state.maxY;
                        byte[] mU = state.maxU;
                        byte[] mV = state.maxV;
                        for (int y = rowStart; y < rowEnd; y++) {
                            int rowBase = y * w;
                            // Source position at the start of row y, stepped per pixel by iCos16
                            // and iSin16 below.
                            int sx16 = iStartX + y * invSn16;
                            int sy16 = iStartY + y * invCos16;
                            int chromaRowBase = (y >> 1) * chromaWidth;
                            boolean evenOutputRow = ((y & 1) == 0);
                            for (int x = 0; x < w; x++) {
                                // Samples falling outside the bounds leave the output pixel
                                // untouched: no max update in trails and no added coverage when
                                // averaging.
                                if (sx16 >= 0 && sx16 < xLimit16 && sy16 >= 0 && sy16 < yLimit16) {
                                    int x0 = sx16 >>> 16;
                                    int y0 = sy16 >>> 16;
                                    // The top 8 fraction bits become weights 0..255. For example,
                                    // 11.5 in 16.16 gives x0 11 and fx 128.
                                    int fx = (sx16 >>> 8) & 0xFF;
                                    int fy = (sy16 >>> 8) & 0xFF;
                                    int idx00 = y0 * yRowStride + x0 * yPixelStride;
                                    int idx10 = idx00 + yRowStride;
                                    int p00 = yData[idx00] & 0xFF;
                                    int p01 = yData[idx00 + yPixelStride] & 0xFF;
                                    int p10 = yData[idx10] & 0xFF;
                                    int p11 = yData[idx10 + yPixelStride] & 0xFF;
                                    // Bilinear blend scaled by 65536, with +32768 for rounding.
                                    // For p00 100, p01 200, fx 128 and fy 0, top is 38,400 and lum
                                    // is 150.
                                    int top = (p00 << 8) + (p01 - p00) * fx;
                                    int bot = (p10 << 8) + (p11 - p10) * fx;
                                    int lum = (top << 8) + (bot - top) * fy;
                                    lum = (lum + 32768) >>> 16;
                                    if (lum > 255) lum = 255;
                                    int outIdx = rowBase + x;
                                    // Only a brighter sample replaces the stored max. Chroma is
                                    // copied nearest-neighbour only at even row and column, and
                                    // only when that pixel's luma rises.
                                    if (lum > (mY[outIdx] & 0xFF)) {
                                        mY[outIdx] = (byte) lum;
                                        if (evenOutputRow && ((x & 1) == 0)) {
                                            int cx0 = x0 >> 1;
                                            int cy0 = y0 >> 1;
                                            int chromaOut = chromaRowBase + (x >> 1);
                                            mU[chromaOut] = uData[cy0 * uRowStride + cx0 * uPixelStride];
                                            mV[chromaOut] = vData[cy0 * vRowStride + cx0 * vPixelStride];
                                        }
                                    }
                                }
                                sx16 += iCos16;
                                sy16 += iSin16;
                            }
                        }
                    } else {
                        int[] aY = state.accY;
                        int[] aU = state.accU;
                        int[] aV = state.accV;
                        short[] cY = state.covY;
                        short[] cC = state.covC;
                        for (int y = rowStart; y < rowEnd; y++) {
                            int rowBase = y * w;
                            int sx16 = iStartX + y * invSn16;
                            int sy16 = iStartY + y * invCos16;
                            int chromaRowBase = (y >> 1) * chromaWidth;
                            boolean evenOutputRow = ((y & 1) == 0);
                            for (int x = 0; x < w; x++) {
                                if (sx16 >= 0 && sx16 < xLimit16 && sy16 >= 0 && sy16 < yLimit16) {
                                    int x0 = sx16 >>> 16;
                                    int y0 = sy16 >>> 16;
                                    int fx = (sx16 >>> 8) & 0xFF;
                                    int fy = (sy16 >>> 8) & 0xFF;
                                    int idx00 = y0 * yRowStride + x0 * yPixelStride;
                                    int idx10 = idx00 + yRowStride;
                                    int p00 = yData[idx00] & 0xFF;
                                    int p01 = yData[idx00 + yPixelStride] & 0xFF;
                                    int p10 = yData[idx10] & 0xFF;
                                    int p11 = yData[idx10 + yPixelStride] & 0xFF;
                                    int top = (p00 << 8) + (p01 - p00) * fx;
                                    int bot = (p10 << 8) + (p11 - p10) * fx;
                                    int lum = (top << 8) + (bot - top) * fy;
                                    lum = (lum + 32768) >>> 16;
                                    if (lum > 255) lum = 255;
                                    int outIdx = rowBase + x;
                                    // Coverage stops at 65535 to fit an unsigned short, which also
                                    // keeps accY below about 268 million, inside int.
                                    int covA = cY[outIdx] & 0xFFFF;
                                    if (covA < 65535) {
                                        aY[outIdx] += srgbToLin[lum];
                                        cY[outIdx] = (short) (covA + 1);
                                    }
                                    // Chroma is sampled once per 2×2 output block,
                                    // nearest-neighbour from the source chroma, with its own
                                    // coverage count.
                                    if (evenOutputRow && ((x & 1) == 0)) {
                                        int chromaOut = chromaRowBase + (x >> 1);
                                        int covB = cC[chromaOut] & 0xFFFF;
                                        if (covB < 65535) {
                                            int cx0 = x0 >> 1;
                                            int cy0 = y0 >> 1;
                                            aU[chromaOut] += uData[cy0 * uRowStride + cx0 * uPixelStride] & 0xFF;
                                            aV[chromaOut] += vData[cy0 * vRowStride + cx0 * vPixelStride] & 0xFF;
                                            cC[chromaOut] = (short) (covB + 1);
                                        }
                                    }
                                }
                                sx16 += iCos16;
                                sy16 += iSin16;
                            }
                        }
                    }
                };
                // The last strip runs on this thread while the pool handles the others.
                if (s < strips - 1) {
                    bulbFutures.add(BULB_WARP_POOL.submit(warpStrip));
                } else {
                    warpStrip.run();
                }
            }
            // Waits for every strip before counting the frame; exceptions from strips are ignored.
            for (Future<?> future : bulbFutures) {
                try { future.get(); } catch (Exception ignored) {}
            }
            state.frameCount++;
            return;
        }

        // Unwarped path, used for the initializing frame and for every frame when not stabilizing.
        if (state.isTrails) {
            byte[] mY = state.maxY;
            byte[] mU = state.maxU;
            byte[] mV = state.maxV;
            for (int y = 0; y < h; y++) {
                int rowBase = y * w;
                int srcRowY = y * yRowStride;
                int cy = y >> 1;
                int chromaRowBase = cy * chromaWidth;
                int srcRowU = cy * uRowStride;
                int srcRowV = cy * vRowStride;
                for (int x = 0; x < w; x++) {
                    int lum = yData[srcRowY + x * yPixelStride] & 0xFF;
                    int outIdx = rowBase + x;
                    // On init, every pixel is written, which clears the old trails. Chroma is
                    // written for each updated x, so the last updating pixel of a 2×2 block
                    // decides it.
                    if (init || lum > (mY[outIdx] & 0xFF)) {
                        mY[outIdx] = (byte) lum;
                        int cx = x >> 1;
                        int chromaOut = chromaRowBase + cx;
                        mU[chromaOut] = uData[srcRowU + cx * uPixelStride];
                        mV[chromaOut] = vData[srcRowV + cx * vPixelStride];
                    }
                }
            }
        } else {
            int[] aY = state.accY;
            int[] aU = state.accU;
            int[] aV = state.accV;
            final int[] srgbToLin = SRGB_TO_LIN_12BIT;
            // With a pixel stride of 1 the inner loop skips the multiply; the result matches the
            // general loop below.
            if (yPixelStride == 1) {
                for (int y = 0; y < h; y++) {
                    int rowBase = y * w;
                    int srcRowY = y * yRowStride;
                    for (int x = 0; x < w; x++) {
                        aY[rowBase + x] += srgbToLin[yData[srcRowY + x] & 0xFF];
                    }
                }
            } else {
                for (int y = 0; y < h; y++) {
                    int rowBase = y * w;
                    int srcRowY = y * yRowStride;
                    for (int x = 0; x < w; x++) {
                        aY[rowBase + x] += srgbToLin[yData[srcRowY + x * yPixelStride] & 0xFF];
                    }
                }
            }
            // Chroma is summed as raw 8-bit values without linearizing, and finalize divides it by
            // the same frame count.
            for (int y = 0; y < chromaHeight; y++) {
                int chromaRowBase = y * chromaWidth;
                int srcRowU = y * uRowStride;
                int srcRowV = y * vRowStride;
                for (int x = 0; x < chromaWidth; x++) {
                    int chromaOut = chromaRowBase + x;
                    aU[chromaOut] += uData[srcRowU + x * uPixelStride] & 0xFF;
                    aV[chromaOut] += vData[srcRowV + x * vPixelStride] & 0xFF;
                }
            }
        }
        state.frameCount++;
    }

    /**
     * A lock-free read of the volatile field, so the answer can change right after it returns.
     */
    boolean hasActiveBulb() {
        return activeBulb != null;
    }
}
