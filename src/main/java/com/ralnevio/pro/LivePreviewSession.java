/*
 * Runs one Camera2 preview session that streams into the GL viewfinder surface, and where the
 * device allows, a YUV ring for zero-shutter-lag stills plus JPEG and RAW readers for full still
 * requests. start opens the device and builds the session. After that, every settings change goes
 * through postRepeatingUpdate, which rebuilds the repeating request on the camera handler thread
 * from the volatile fields. captureStillSync either renders the newest ring frame or sends a still
 * request and blocks on a latch until the images and result arrive. scanAntiFlickerSync steps the
 * preview through manual shutter times and keeps the one with the lowest flicker score. The class
 * is also BulbStacker's host, and close tears everything down after setting the closed flag that
 * the callbacks check.
 */
package com.ralnevio.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Camera2 live-preview session: GL preview + optional ZSL/still capture, plus BulbStacker sub-object.
 */
final class LivePreviewSession implements BulbStacker.BulbHost {
  /**
   * cameraId is the logical camera that gets opened. physicalCameraId, when non-empty, names a
   * lens the session streams from directly. targetPhysicalId is only the lens the repeating-result
   * callback tries to reach by nudging the base zoom.
   */
  final String cameraId;
  final String physicalCameraId;
  final String targetPhysicalId;
  final boolean isPhysicalStream;
  /**
   * Read throughout for exposure and ISO ranges, stream sizes, flash availability, orientation and
   * zoom limits.
   */
  final CameraCharacteristics chars;
  final boolean hasAf;
  final boolean isFront;
  final Size previewSize;
  /**
   * Base zoom fixed at construction. baseOpticalZoom starts equal to it and may be raised to at
   * most 1.18x by the physical-lens check, and matchesRoute accepts either value.
   */
  final double origBaseOpticalZoom;
  /**
   * Counts physical-lens checks that found the wrong lens. It is set to 6 when the target lens is
   * seen, and that value, like six failures, ends the checks.
   */
  volatile int physVerifyAttempts = 0;

  /**
   * Assigned in start. Methods copy these into locals and check the locals for null, together with
   * closed, before use.
   */
  CameraDevice cameraDevice;
  CameraCaptureSession captureSession;
  /**
   * Camera thread: device opening, session creation, still image listeners, capture callbacks and
   * every repeating-request rebuild run on its handler.
   */
  HandlerThread handlerThread;
  Handler handler;
  Surface glPreviewSurface;

  /**
   * ZSL image callbacks run on this thread, apart from the camera handler.
   */
  HandlerThread readerThread;
  Handler readerHandler;

  /**
   * Settings read on each rebuild of the repeating request and for stills. They are written from
   * other threads (plugin calls, bulb host callbacks, the flicker scan), so they are volatile and
   * the camera thread sees the writes.
   */
  volatile double baseOpticalZoom;
  volatile double zoomRatio;
  volatile double focusX;
  volatile double focusY;
  volatile String focusMode;
  volatile Float lockedFocusDistance;
  volatile String exposureMode;
  volatile long exposureTimeNs;
  volatile int iso;
  volatile double ev;
  volatile boolean liveViewBoost;
  volatile String antibandingMode;

  /**
   * Supplies the preview surface and the flicker detector readings. It is never null, because the
   * constructor rejects null.
   */
  final NativeViewfinderView glView;
  final float viewportHeightRatio;

  /**
   * Compared against on, auto and torch; on or auto with a flash unit makes stills skip the ZSL
   * path.
   */
  volatile String flashMode = "off";
  volatile int flashStrength = 0;
  /** Pulse the display in sync with still capture when true. */
  volatile boolean hiLightBurst = false;
  /** Burst tint (ARGB). */
  volatile int hiLightColorArgb = android.graphics.Color.WHITE;
  /** Burst luminance multiplier. */
  volatile float hiLightBrightness = 1f;
  /** Fire the camera frame flash together with the display burst. */
  volatile boolean hiLightPairWithWhite = false;

  /**
   * May be null. When it is set and hiLightBurst is on, captureStillSync brackets the still
   * request with beginCaptureFlash and endCaptureFlash.
   */
  HiLightController hiLightController;

  /**
   * Set first in close. Posted request rebuilds, the ZSL listener and the flicker scan stop or
   * bail out once it is true.
   */
  volatile boolean closed = false;
  /** Newest result of the repeating preview request, written by its capture callback. */
  volatile TotalCaptureResult latestPreviewResult;
  /**
   * Bulb overrides for the repeating request: AE lock under automatic exposure, and a high-FPS
   * target range. Both are cleared by restoreBulbExposureState and by close.
   */
  volatile boolean bulbAeLock = false;
  volatile boolean bulbPreferHighFps = false;

  /**
   * ZSL (zero-shutter-lag) ring buffer. An ImageReader fed by the repeating preview request keeps the most recent
   * full-resolution YUV frames; the shutter can render the newest one directly instead of issuing a new capture
   * request. Falls back to the regular still path when that frame would not match the requested capture.
   */
  ImageReader zslReader;
  /**
   * Chosen from the YUV output sizes relative to the largest JPEG size. It is null when no ring
   * reader exists.
   */
  Size zslSize;

  /** Still-capture outputs for TEMPLATE_STILL_CAPTURE requests on the same session. */
  ImageReader jpegReader;
  /**
   * The RAW reader exists only when the camera supports RAW and the session kept the stream; its
   * size is the largest RAW_SENSOR output.
   */
  ImageReader rawReader;
  Size jpegSize;
  Size rawSize;

  /**
   * Guards zslRing together with the closed check in the ZSL listener, so close cannot drain the
   * ring while a frame is being added.
   */
  final Object zslLock = new Object();
  /**
   * Newest frame at the tail. The listener keeps at most two open Images here, and a still takes
   * the tail with pollLast, which removes it from the ring.
   */
  final ArrayDeque<Image> zslRing = new ArrayDeque<>(3);
  private final LivePreviewSession.SessionHost host;
  /**
   * Owns the bulb capture state. It reads exposure settings and handlers through the BulbHost
   * methods below and gets the first claim on each ZSL frame.
   */
  private final BulbStacker bulbStacker;

  /**
   * Services the session needs from its owner: context and activity, display rotation, a busy flag
   * also passed through to bulb capture, background execution, JS events, keep-screen-on and final
   * still processing.
   */
  interface SessionHost {
    Context getContext();
    Activity getActivity();

    int getDisplayRotationDegrees();

    boolean tryAcquireBusy();

    void releaseBusy();

    void executeBackground(Runnable runnable);

    void notifyPluginEvent(String eventName, JSObject payload);

    void setKeepScreenOn(boolean enabled);

    /**
     * Called from captureStillSync with the received images. The images are closed in
     * captureStillSync's finally block right after this returns, so an implementation must finish
     * with them before returning. rawImage is null when no RAW stream was captured.
     */
    JSObject finalizeStillImages(
      Image jpegImage,
      Image rawImage,
      TotalCaptureResult stillResult,
      CameraCharacteristics chars,
      String physicalCameraId,
      Size jpegSize,
      int jpegOrientation,
      boolean produceDng,
      boolean applyWatermark,
      long shutterTimeNs,
      int shutterIso,
      double zoomRatio,
      String logTag) throws Exception;
  }

  /**
   * Copies the initial route and settings, then derives isPhysicalStream, hasAf and isFront and
   * normalizes the antibanding string. The viewfinder check comes after the other assignments, so
   * a null view throws GL_VIEWFINDER_UNAVAILABLE and the object is never returned.
   */
  LivePreviewSession(
    LivePreviewSession.SessionHost host,
    String cameraId,
    String physicalCameraId,
    String targetPhysicalId,
    CameraCharacteristics chars,
    Size previewSize,
    double initialBaseOpticalZoom,
    double initialZoomRatio,
    double focusX,
    double focusY,
    String focusMode,
    Float lockedFocusDistance,
    String exposureMode,
    long exposureTimeNs,
    int iso,
    double ev,
    boolean liveViewBoost,
    String antibandingMode,
    NativeViewfinderView glPreviewView,
    float viewportHeightRatio
  ) {
    this.host = host;
    this.bulbStacker = new BulbStacker(this);
    this.cameraId = cameraId;
    this.physicalCameraId = physicalCameraId;
    this.targetPhysicalId = targetPhysicalId;
    // Null and empty both mean the logical camera stream.
    this.isPhysicalStream = physicalCameraId != null && !physicalCameraId.isEmpty();
    this.chars = chars;
    this.hasAf = Camera2Utils.hasAutofocus(chars);
    Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
    // A missing LENS_FACING value counts as not front-facing.
    this.isFront = (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT);
    this.previewSize = previewSize;
    this.origBaseOpticalZoom = initialBaseOpticalZoom;
    this.baseOpticalZoom = initialBaseOpticalZoom;
    this.zoomRatio = initialZoomRatio;
    this.focusX = focusX;
    this.focusY = focusY;
    this.focusMode = focusMode;
    this.lockedFocusDistance = lockedFocusDistance;
    this.exposureMode = exposureMode;
    this.exposureTimeNs = exposureTimeNs;
    this.iso = iso;
    this.ev = ev;
    this.liveViewBoost = liveViewBoost;
    this.antibandingMode = Camera2Utils.normalizeAntibandingString(antibandingMode);
    if (glPreviewView == null) {
      throw new IllegalStateException("GL_VIEWFINDER_UNAVAILABLE");
    }
    this.glView = glPreviewView;
    this.viewportHeightRatio = viewportHeightRatio;
  }

  /**
   * The BulbHost accessors below pass host services through or expose the current volatile
   * settings.
   */
  @Override
  public Context getContext() {
    return host.getContext();
  }

  @Override
  public int getDisplayRotationDegrees() {
    return host.getDisplayRotationDegrees();
  }

  @Override
  public String getExposureMode() {
    return exposureMode;
  }

  @Override
  public long getExposureTimeNs() {
    return exposureTimeNs;
  }

  @Override
  public int getIso() {
    return iso;
  }

  @Override
  public double getEv() {
    return ev;
  }

  @Override
  public NativeViewfinderView getGlView() {
    return glView;
  }

  @Override
  public String getAntibandingMode() {
    return antibandingMode;
  }

  /**
   * Replaces the preview exposure with the bulb's values and posts a rebuild. Nothing saves the
   * earlier values here; restoreBulbExposureState takes them as arguments and also clears the two
   * bulb flags.
   */
  @Override
  public void applyBulbExposureState(
    String mode,
    long exposureTimeNs,
    int iso,
    double ev,
    boolean aeLock,
    boolean preferHighFps
  ) {
    this.exposureMode = mode;
    this.exposureTimeNs = exposureTimeNs;
    this.iso = iso;
    this.ev = ev;
    this.bulbAeLock = aeLock;
    this.bulbPreferHighFps = preferHighFps;
    postRepeatingUpdate(false);
  }

  @Override
  public void restoreBulbExposureState(
    String mode,
    long exposureTimeNs,
    int iso,
    double ev
  ) {
    this.bulbAeLock = false;
    this.bulbPreferHighFps = false;
    this.exposureMode = mode;
    this.exposureTimeNs = exposureTimeNs;
    this.iso = iso;
    this.ev = ev;
    postRepeatingUpdate(false);
  }

  /**
   * Bulb progress is forwarded as the bulbProgress plugin event.
   */
  @Override
  public void notifyBulbProgress(JSObject data) {
    host.notifyPluginEvent("bulbProgress", data);
  }

  @Override
  public void executeBackground(Runnable runnable) {
    host.executeBackground(runnable);
  }

  @Override
  public void setKeepScreenOn(boolean keepOn) {
    host.setKeepScreenOn(keepOn);
  }

  @Override
  public boolean tryAcquireBusy() {
    return host.tryAcquireBusy();
  }

  @Override
  public void releaseBusy() {
    host.releaseBusy();
  }

  /**
   * The bulb entry points delegate to BulbStacker. Bulb frames reach it through
   * onZslImageAvailable, and isZslReady tells it whether that reader exists.
   */
  void startBulbCapture(
    PluginCall call,
    long exposureTimeNs,
    boolean keepAeLock,
    long intervalNs,
    boolean usePreRelease,
    boolean shouldSaveJpeg,
    String jpegQuality,
    long timeLimitNs,
    int maxFrames,
    double releaseThreshold,
    int displayRotationDegrees,
    FilmShaderLibrary.FilterParams filterParams
  ) {
    bulbStacker.startBulbCapture(
      call,
      exposureTimeNs,
      keepAeLock,
      intervalNs,
      usePreRelease,
      shouldSaveJpeg,
      jpegQuality,
      timeLimitNs,
      maxFrames,
      releaseThreshold,
      displayRotationDegrees,
      filterParams
    );
  }

  void setBulbPaused(boolean paused) {
    bulbStacker.setBulbPaused(paused);
  }

  void resetBulbCapture() {
    bulbStacker.resetBulbCapture();
  }

  void requestStopBulb() {
    bulbStacker.requestStopBulb();
  }

  /* ------------------------------------------------------------------ */
  /*  Anti-flicker (auto shutter sync) scan                               */
  /* ------------------------------------------------------------------ */

  /**
   * Runs on a background thread. Measures the viewfinder's flicker detector for each candidate shutter time
   * (at roughly constant exposure) and locks the candidate with the lowest score.
   */
  void scanAntiFlickerSync(PluginCall call) throws Exception {
    // Snapshots the shared fields once. The scan fails with LIVE_PREVIEW_NOT_ACTIVE before
    // changing anything if the session is closed or incomplete.
    NativeViewfinderView glView = this.glView;
    CameraDevice device = this.cameraDevice;
    CameraCaptureSession session = this.captureSession;
    if (closed || glView == null || device == null || session == null) {
      throw new IllegalStateException("LIVE_PREVIEW_NOT_ACTIVE");
    }

    // The metered exposure comes from the latest result for the streamed lens. It defaults to
    // 16_666_667 ns and ISO 200 when a value is missing or not positive.
    CaptureResult result = Camera2Utils.getPhysicalCaptureResult(latestPreviewResult, physicalCameraId);
    Long curExpLong = result != null ? result.get(CaptureResult.SENSOR_EXPOSURE_TIME) : null;
    Integer curIsoInt = result != null ? result.get(CaptureResult.SENSOR_SENSITIVITY) : null;
    long curExp = (curExpLong != null && curExpLong > 0) ? curExpLong : 16_666_667L;
    int curIso = (curIsoInt != null && curIsoInt > 0) ? curIsoInt : 200;

    // Uses fallback ranges when the sensor reports none. minIso is never below 10, and maxIso is
    // never below minIso.
    Range<Long> expRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    long minExp = expRange != null ? expRange.getLower() : 100_000L;
    long maxExp = expRange != null ? expRange.getUpper() : 1_000_000_000L;
    int minIso = isoRange != null ? Math.max(10, isoRange.getLower()) : 50;
    int maxIso = isoRange != null ? Math.max(minIso, isoRange.getUpper()) : 6400;
    // Candidate order matters: the first usable entry seeds the winner, and the early-stop test is
    // checked after each measurement. The 50hz list begins with 20, 10 and 40 ms; the other list
    // begins with 16.7, 8.3 and 33.3 ms.
    long[] kandydaty =
      "50hz".equals(antibandingMode)
        ? new long[] { 20_000_000L, 10_000_000L, 40_000_000L, 16_666_667L, 8_333_333L, 33_333_333L, 5_000_000L, 4_166_667L }
        : new long[] { 16_666_667L, 8_333_333L, 33_333_333L, 20_000_000L, 10_000_000L, 40_000_000L, 4_166_667L, 5_000_000L };

    // Keep exposure (shutter x ISO) constant across candidates.
    double evWorth = (double) curExp * (double) curIso;
    // A candidate is kept only if it fits the sensor range and the ISO needed for equal exposure
    // lies between 0.65x minIso and 1.15x maxIso; that ISO is clamped into range later. Example:
    // 1/60 s at ISO 200 gives evWorth of about 3.33e9, so 20 ms needs ISO 167 and 40 ms needs ISO
    // 83. With minIso 50 the floor is 32.5, so both are kept.
    List<Long> dostepne = new ArrayList<>();
    for (long kand : kandydaty) {
      if (kand < minExp || kand > maxExp) continue;
      double isoNudane = evWorth / kand;
      if (isoNudane < minIso * 0.65 || isoNudane > maxIso * 1.15) continue;
      dostepne.add(kand);
    }
    // Nothing to test: the call resolves with alreadyClean, the current values and a zero score,
    // and the preview is left untouched.
    if (dostepne.isEmpty()) {
      JSObject brak = new JSObject();
      brak.put("alreadyClean", true);
      brak.put("exposureTimeNs", curExp);
      brak.put("iso", curIso);
      brak.put("residualScore", 0.0);
      call.resolve(brak);
      return;
    }

    // Save the preview state; it is restored if the scan fails while the preview is still open.
    final String wasExpMode = this.exposureMode;
    final long wasExpTime = this.exposureTimeNs;
    final int wasIso = this.iso;
    final boolean wasBoost = this.liveViewBoost;
    // Tells the viewfinder a scan is running. The finally block always turns this off.
    glView.setFlickerScanActive(true);
    boolean applied = false;
    try {
      // Seeded with the first usable candidate and its clamped ISO. The first measurement always
      // replaces the seed, since any score is below Float.MAX_VALUE.
      long najlepszyExp = dostepne.get(0);
      int najlepszyIso = Math.max(minIso, Math.min(maxIso, (int) Math.round(evWorth / najlepszyExp)));
      float bestScore = Float.MAX_VALUE;
      // Banding amplitude of the best candidate so far.
      float bestAmp = Float.MAX_VALUE;

      // Each measurement switches the live preview to that candidate. A close during the loop
      // aborts with PREVIEW_CLOSED.
      for (long kand : dostepne) {
        if (closed) throw new IllegalStateException("PREVIEW_CLOSED");
        int isoKand = Math.max(minIso, Math.min(maxIso, (int) Math.round(evWorth / (double) kand)));
        float[] pomiar = measureFlickerCandidate(kand, isoKand);
        // The lowest combined score wins, and ties keep the earlier candidate.
        if (pomiar[0] < bestScore) {
          bestScore = pomiar[0];
          bestAmp = pomiar[1];
          najlepszyExp = kand;
          najlepszyIso = isoKand;
        }
        // Stop early once a short candidate already measures clean.
        if (pomiar[1] < 0.9f && pomiar[0] < 2.0f && kand <= 22_000_000L) break;
      }

      // Still banded: try additional shutter times.
      if (bestAmp >= 1.8f && bestScore >= 2.2f) {
        // These extra times run only when the best result so far has amplitude at least 1.8 and
        // score at least 2.2. They pass the same range and ISO tolerance filters as the main list,
        // and a lower score replaces the chosen exposure and ISO.
        long[] premiaKandydata = new long[] {25_000_000L, 12_500_000L, 11_111_111L, 6_666_667L, 5_555_556L};
        for (long kand : premiaKandydata) {
          if (closed) throw new IllegalStateException("PREVIEW_CLOSED");
          long exp = kand;
          if (exp < minExp || exp > maxExp) continue;
          double isoNudane = evWorth / exp;
          if (isoNudane < minIso * 0.65 || isoNudane > maxIso * 1.15) continue;
          int isoKand = Math.max(minIso, Math.min(maxIso, (int) Math.round(isoNudane)));
          float[] pomiar = measureFlickerCandidate(exp, isoKand);
          if (pomiar[0] < bestScore) {
            bestScore = pomiar[0];
            najlepszyExp = exp;
            najlepszyIso = isoKand;
          }
        }
      }

      // Last close check before committing. After this the winner is written as a manual exposure.
      if (closed) throw new IllegalStateException("PREVIEW_CLOSED");

      // Setting applied stops the finally block from rolling back. liveViewBoost, forced off
      // during measurements, returns to its saved value.
      exposureMode = "manual";
      this.exposureTimeNs = najlepszyExp;
      this.iso = najlepszyIso;
      this.liveViewBoost = wasBoost;
      applied = true;
      // Clears detector history gathered at the last tested candidate before the winning settings
      // are posted.
      glView.resetFlickerHistory();
      postRepeatingUpdate(false);

      JSObject wynik = new JSObject();
      wynik.put("exposureTimeNs", najlepszyExp);
      wynik.put("iso", najlepszyIso);
      // The score is rounded to one decimal, so 1.6543 becomes 1.7.
      wynik.put("residualScore", Math.round(bestScore * 10.0) / 10.0);
      wynik.put("alreadyClean", false);
      call.resolve(wynik);
    } finally {
      // Runs on success, failure and close. Boost is always restored. Exposure is rolled back only
      // when nothing was applied and the session is still open; a post to a closed session would
      // be dropped anyway.
      glView.setFlickerScanActive(false);
      this.liveViewBoost = wasBoost;
      if (!applied && !closed) {
        this.exposureMode = wasExpMode;
        this.exposureTimeNs = wasExpTime;
        this.iso = wasIso;
        postRepeatingUpdate(false);
      }
    }
  }

  /**
   * Switches the preview to the given manual shutter/ISO, waits for the sensor to apply it and samples the
   * flicker detector over a few frames. Returns {score, diffAmplitude}; {999, 999} when the preview closed.
   */
  private float[] measureFlickerCandidate(long exposureTimeNs, int iso) throws InterruptedException {
    // Writes the candidate straight into the preview fields with boost off and posts a rebuild.
    // scanAntiFlickerSync later restores or replaces these values.
    exposureMode = "manual";
    this.exposureTimeNs = exposureTimeNs;
    this.iso = iso;
    liveViewBoost = false;
    postRepeatingUpdate(false);
    // Wait briefly until preview results report manual AE with the requested exposure.
    final long deadline = System.currentTimeMillis() + 130L;
    // Polls every 15 ms for at most 130 ms. The tolerance is the larger of 0.4 ms and 10%, e.g. 2
    // ms for a 20 ms candidate. When the deadline passes, sampling goes ahead anyway.
    while (!closed && System.currentTimeMillis() < deadline) {
      CaptureResult lr = Camera2Utils.getPhysicalCaptureResult(latestPreviewResult, physicalCameraId);
      if (lr != null) {
        Integer mode = lr.get(CaptureResult.CONTROL_AE_MODE);
        Long actualExp = lr.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        if (mode != null && mode == CaptureResult.CONTROL_AE_MODE_OFF &&
            actualExp != null && Math.abs(actualExp - exposureTimeNs) <= Math.max(400_000L, exposureTimeNs / 10L)) {
          break;
        }
      }
      Thread.sleep(15L);
    }
    // The 999 pair is larger than any realistic score, so a closed preview does not win.
    if (closed || glView == null) return new float[]{999f, 999f};
    // Drops readings from earlier exposures, so the sequence counter below counts only frames at
    // the candidate's settings.
    glView.resetFlickerHistory();
    // Sample the detector two and three frames after the reset and average both readings.
    long seq0 = glView.getFlickerSeq();
    // Sampling gets at most 170 ms. The first reading is taken once the sequence is at least two
    // past seq0; the second is taken at three past and ends the loop.
    final long sampleDeadline = System.currentTimeMillis() + 170L;
    // Score weights: difference amplitude counts 0.7 and spatial amplitude 0.3. Shutters of 30 ms
    // or longer carry a fixed 0.35 penalty.
    final float w1 = 0.7f;
    final float w2 = 0.3f;
    final float longExpBias = exposureTimeNs >= 30_000_000L ? 0.35f : 0.0f;
    float amp1 = 0f, spa1 = 0f, amp2 = 0f, spa2 = 0f;
    boolean got1 = false, got2 = false;
    while (!closed && System.currentTimeMillis() < sampleDeadline) {
      long seq = glView.getFlickerSeq();
      if (!got1 && seq >= seq0 + 2) {
        amp1 = glView.getFlickerDiffAmp(); spa1 = glView.getFlickerSpatialAmp(); got1 = true;
      }
      if (seq >= seq0 + 3) {
        amp2 = glView.getFlickerDiffAmp(); spa2 = glView.getFlickerSpatialAmp(); got2 = true;
        break;
      }
      Thread.sleep(15L);
    }
    // If no frame arrived in time, the detector is read as it stands.
    if (!got1) {
      amp1 = glView.getFlickerDiffAmp();
      spa1 = glView.getFlickerSpatialAmp();
    }
    // The two readings are averaged when both exist; the second implies the first, since a
    // sequence three past seq0 is also two past. Example: amps 1.0 and 1.4 with spatial 2.0 and
    // 2.2 at 40 ms give amp 1.2 and spa 2.1. The score is then 0.84 + 0.63 + 0.35 = 1.82.
    float amp = got2 ? (amp1 + amp2) * 0.5f : amp1;
    float spa = got2 ? (spa1 + spa2) * 0.5f : spa1;
    float score = w1 * amp + w2 * spa + longExpBias;
    return new float[]{score, amp};
  }

  /**
   * Current focus distance: the locked manual distance if set, otherwise the last preview result's value.
   * Null without AF or when unknown.
   */
  Float getCurrentFocusDistance() {
    // Without AF this returns null even if a distance is locked. A negative locked distance falls
    // through to the metered value.
    if (!hasAf) return null;
    Float locked = lockedFocusDistance;
    if (locked != null && locked >= 0f) {
      return locked;
    }
    // Reads the value from the logical result directly, while the exposure paths pick the physical
    // camera's sub-result.
    TotalCaptureResult results = latestPreviewResult;
    if (results != null) {
      Float f = results.get(CaptureResult.LENS_FOCUS_DISTANCE);
      if (f != null && f >= 0f) return f;
    }
    return null;
  }

  /**
   * Decides whether this session already serves a requested route. It needs the same logical ID,
   * the same physical ID (null and empty treated alike), and a base zoom within 0.08 of either the
   * original or the nudged value. Example: original 2.0 nudged to 2.12 matches any request
   * strictly between 1.92 and 2.20.
   */
  boolean matchesRoute(String cameraId, String physicalCameraId, double baseOpticalZoom) {
    boolean camMatch = (this.cameraId != null && this.cameraId.equals(cameraId));
    String thisPhy = this.physicalCameraId != null ? this.physicalCameraId : "";
    String otherPhy = physicalCameraId != null ? physicalCameraId : "";
    boolean physMatch = thisPhy.equals(otherPhy);
    boolean zoomMatch =
      Math.abs(this.origBaseOpticalZoom - baseOpticalZoom) < 0.08d ||
        Math.abs(this.baseOpticalZoom - baseOpticalZoom) < 0.08d;
    return camMatch && physMatch && zoomMatch;
  }

  /**
   * Runs on the reader thread for each ZSL frame. acquireLatestImage drops older queued frames,
   * and BulbStacker keeps the frame when it returns true. Otherwise the frame joins the ring.
   */
  private void onZslImageAvailable(ImageReader reader) {
    Image image = null;
    try {
      image = reader.acquireLatestImage();
      if (image == null) return;
      // BulbStacker gets the first chance to take the frame.
      if (bulbStacker.tryConsumeZslFrame(image)) return;
      // The closed check under zslLock pairs with close draining the ring under the same lock, so
      // a late frame is closed rather than left in a drained ring.
      synchronized (zslLock) {
        if (closed) {
          image.close();
          return;
        }
        // Closes the oldest frames until at most one remains, so the ring holds no more than two
        // after the add.
        while (zslRing.size() >= 2) {
          Image oldest = zslRing.pollFirst();
          if (oldest != null) oldest.close();
        }
        zslRing.addLast(image);
      }
    } catch (Throwable t) {
      // Any exception, including one from BulbStacker, closes the acquired frame so its reader
      // buffer is returned.
      if (image != null) {
        try {
          image.close();
        } catch (Exception ignore) {}
      }
    }
  }

  /**
   * Must run once before any other camera work. It creates both threads, opens the device, sizes
   * and acquires the viewfinder surface, creates the readers, builds the session with fallbacks,
   * then issues the first repeating request directly on the calling thread.
   */
  void start(CameraManager manager) throws Exception {
    handlerThread = new HandlerThread("RalneVioLivePreview");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());

    readerThread = new HandlerThread("RalneVioYuvReader");
    readerThread.start();
    readerHandler = new Handler(readerThread.getLooper());

    cameraDevice = Camera2Utils.openCameraWithRetry(manager, cameraId, handler);

    // Compute buffer dims accounting for display rotation: swap width/height for 90/270 degree orientations.
    int jpegEarlyOrientation = Camera2Utils.computeJpegOrientation(chars, host.getDisplayRotationDegrees());
    // Example: a 1920x1080 preview at orientation 90 gives a 1080x1920 surface buffer. The
    // unswapped preview size is passed as well.
    boolean jpegEarlySwap = jpegEarlyOrientation == 90 || jpegEarlyOrientation == 270;
    final int surfW = jpegEarlySwap ? previewSize.getHeight() : previewSize.getWidth();
    final int surfH = jpegEarlySwap ? previewSize.getWidth() : previewSize.getHeight();
    final Activity activity = host.getActivity();
    // Viewfinder visibility is set only when the activity is MainActivity.
    if (activity instanceof MainActivity) {
      ((MainActivity) activity).setNativeViewfinderVisible(true, viewportHeightRatio);
    }
    glPreviewSurface = glView.acquireCameraSurface(surfW, surfH, previewSize.getWidth(), previewSize.getHeight(), isFront);

    // ZSL (zero-shutter-lag) queue: a deep YUV ImageReader on the same preview stream(s).
    StreamConfigurationMap streamMap =
      chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    if (streamMap != null) {
      // The JPEG reader uses the largest JPEG size, and the ZSL size is picked from the YUV sizes
      // relative to it.
      jpegSize = Camera2Utils.maxByArea(streamMap.getOutputSizes(ImageFormat.JPEG));
      zslSize = Camera2Utils.selectZslYuvSize(
        streamMap.getOutputSizes(ImageFormat.YUV_420_888),
        jpegSize
      );
      if (zslSize != null) {
        // Up to six YUV images can be open at once, and the ring keeps at most two of them.
        zslReader = ImageReader.newInstance(
          zslSize.getWidth(),
          zslSize.getHeight(),
          ImageFormat.YUV_420_888,
          6
        );
        zslReader.setOnImageAvailableListener(this::onZslImageAvailable, readerHandler);
      }
      if (jpegSize != null) {
        // Two JPEG buffers. The still listener keeps the first image and closes any extra.
        jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
      }
      // No RAW stream on a logical multi-camera session (API 28+) unless a physical camera is streamed directly.
      boolean skipHalRaw22 = !isPhysicalStream
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && chars.getPhysicalCameraIds() != null
        && !chars.getPhysicalCameraIds().isEmpty();
      // The RAW reader is created only when the check above allows it and the camera reports RAW
      // support.
      if (!skipHalRaw22 && Camera2Utils.supportsRawCapture(chars, streamMap)) {
        rawSize = Camera2Utils.maxByArea(streamMap.getOutputSizes(ImageFormat.RAW_SENSOR));
        if (rawSize != null) {
          rawReader = ImageReader.newInstance(
            rawSize.getWidth(),
            rawSize.getHeight(),
            ImageFormat.RAW_SENSOR,
            2
          );
        }
      }
    }

    // Session outputs: the viewfinder always, plus each reader that was created.
    List<Surface> targets = new ArrayList<>();
    targets.add(glPreviewSurface);
    if (zslReader != null) targets.add(zslReader.getSurface()); // continuous preview→YUV ring (zero-shutter-lag)
    if (jpegReader != null) targets.add(jpegReader.getSurface());
    if (rawReader != null) targets.add(rawReader.getSurface());

    // Three attempts: all outputs, then without RAW, then viewfinder plus JPEG only. A failure of
    // the last attempt propagates out of start with the threads and device still open; close
    // releases them.
    try {
      captureSession = Camera2Utils.createSessionSync(cameraDevice, targets, physicalCameraId, handler);
    } catch (Exception sessionErr) {
      // Fallback: drop the RAW reader if the device rejects this stream combination
      if (rawReader != null) {
        try {
          rawReader.close();
        } catch (Exception ignored) {}
        // Clearing rawReader makes later RAW requests produce JPEG-only stills.
        rawReader = null;
        rawSize = null;
      }
      targets.clear();
      targets.add(glPreviewSurface);
      if (zslReader != null) targets.add(zslReader.getSurface());
      if (jpegReader != null) targets.add(jpegReader.getSurface());
      try {
        captureSession = Camera2Utils.createSessionSync(cameraDevice, targets, physicalCameraId, handler);
      } catch (Exception sessionErr2) {
        // Last-resort fallback: drop ZSL YUV reader (GL preview + JPEG only)
        if (zslReader != null) {
          try {
            zslReader.close();
          } catch (Exception ignored) {}
          // With zslReader null, isZslReady reports false, the repeating request stops targeting
          // the ring, and stills always use the capture request path.
          zslReader = null;
          zslSize = null;
        }
        targets.clear();
        targets.add(glPreviewSurface);
        if (jpegReader != null) targets.add(jpegReader.getSurface());
        captureSession = Camera2Utils.createSessionSync(cameraDevice, targets, physicalCameraId, handler);
      }
    }

    // Called directly rather than posted, so it runs on the thread that called start.
    applyRepeatingRequest(false, false);
  }

  /**
   * Captures one still on this live session: either the newest ZSL frame, or a TEMPLATE_STILL_CAPTURE request
   * producing JPEG (+ optional RAW).
   */
  void captureStillSync(
    PluginCall call,
    boolean includeRaw,
    boolean allowWatermark,
    boolean allowZsl,
    int displayRotationDegrees,
    FilmShaderLibrary.FilterParams filterParams
  ) throws Exception {
    // Blocks the calling thread. Device and session are copied once, and the session must be open.
    final CameraDevice device = cameraDevice;
    final CameraCaptureSession session = captureSession;
    if (closed || device == null || session == null) {
      throw new IllegalStateException("LIVE_PREVIEW_STILL_UNAVAILABLE");
    }

    // Orientation from the rotation passed in; it is used for the JPEG, the ZSL render and the tap
    // regions.
    final int orientation = Camera2Utils.computeJpegOrientation(chars, displayRotationDegrees);
    final boolean manualShutter =
      "manual".equals(exposureMode) && exposureTimeNs > 0 && iso > 0;
    // With live-view boost the preview runs without EV; apply EV to the still as manual exposure instead.
    final boolean evCompensated = !manualShutter && liveViewBoost
      && Math.abs(ev) > 0.05 && !bulbStacker.hasActiveBulb();
    // These are the shutter values sent with the still. They differ from the fields only when EV
    // compensation succeeds. If computeEvCompensatedManual returns null, the still stays on
    // automatic exposure with EV.
    long shutterTimeNs = exposureTimeNs;
    int shutterIso = iso;
    boolean lockManual = manualShutter;
    if (evCompensated) {
      long[] compensated = computeEvCompensatedManual(ev);
      if (compensated != null) {
        shutterTimeNs = compensated[0];
        shutterIso = (int) compensated[1];
        lockManual = true;
      }
    }
    // ZSL frames are only usable when they already show the requested exposure.
    boolean zslSafe = !evCompensated;
    // Under manual exposure the ring is used only if the latest result shows AE off, exposure
    // within max(0.5 ms, 10%) and ISO within max(10, 10%) of the request. Example: a 20 ms, ISO
    // 400 request metered as 21.5 ms at ISO 445 fails on ISO, since 45 exceeds 40.
    if (manualShutter) {
      CaptureResult r = Camera2Utils.getPhysicalCaptureResult(latestPreviewResult, physicalCameraId);
      Long physExp = r != null ? r.get(CaptureResult.SENSOR_EXPOSURE_TIME) : null;
      Integer physIso = r != null ? r.get(CaptureResult.SENSOR_SENSITIVITY) : null;
      Integer aeModeNow = r != null ? r.get(CaptureResult.CONTROL_AE_MODE) : null;
      if (physExp == null || physIso == null || aeModeNow == null ||
          aeModeNow != CaptureResult.CONTROL_AE_MODE_OFF ||
          Math.abs(physExp - exposureTimeNs) > Math.max(500_000L, exposureTimeNs / 10L) ||
          Math.abs(physIso - iso) > Math.max(10, iso / 10)) {
        zslSafe = false;
      }
    }
    // True whenever a Hi-Light burst is requested, or when the camera has a flash set to on or
    // auto. Here it only decides whether the ring may be used.
    final boolean stillWillUseFrameFlash =
      (Camera2Utils.isFlashAvailable(chars) && ("on".equals(flashMode) || "auto".equals(flashMode)) && (!hiLightBurst || hiLightPairWithWhite))
        || hiLightBurst;

    // ── Instant shutter via Zero-Shutter-Lag ─────────────────────────────────────────────────────────────────
    // Take the newest frame the preview stream already delivered and render it directly. Not used with flash
    // (the ring has no flash frames) or RAW (RAW needs a real RAW_SENSOR capture).
    if (allowZsl && !stillWillUseFrameFlash && !includeRaw && filterParams != null
        && zslReader != null && zslSafe) {
      // The frame is removed from the ring under the lock, so ring trimming and close no longer
      // touch it.
      Image zslImg;
      synchronized (zslLock) {
        zslImg = zslRing.pollLast(); // newest frame
      }
      // An empty ring falls through to the regular still request.
      if (zslImg != null) {
        // Pass the preview capture result along with the frame.
        TotalCaptureResult zslResult = latestPreviewResult;
        // The requested exposure and ISO fields are passed, not the metered values, along with the
        // latest preview result.
        JSObject zslOut = NativeFilmProcessor.processYuvImageToBwResult(
          host.getContext(), zslImg, zslResult, chars, physicalCameraId, orientation,
          filterParams, false,
          null,
          false, false,
          exposureTimeNs, iso, zoomRatio, "LivePreviewSession-ZSL"
        );
        call.resolve(zslOut);
        return;
      }
    }

    // Regular path: a JPEG reader is required even when RAW is requested.
    final ImageReader jpeg = jpegReader;
    if (jpeg == null || jpegSize == null) {
      throw new IllegalStateException("LIVE_PREVIEW_STILL_UNAVAILABLE");
    }

    // RAW requested without a RAW reader yields a JPEG-only still, with produceDng false.
    final ImageReader raw = includeRaw && rawReader != null ? rawReader : null;
    final boolean needRawOut = raw != null;

    // One count per image plus one for the capture result.
    final int frameCount = needRawOut ? 3 : 2;
    final CountDownLatch latch = new CountDownLatch(frameCount);
    // Each reference keeps the first item that arrives, and the listeners close any later image.
    final AtomicReference<Image> jpegImgRef = new AtomicReference<>();
    final AtomicReference<Image> rawImgRef = new AtomicReference<>();
    final AtomicReference<TotalCaptureResult> stillResultRef = new AtomicReference<>();
    // The arrays let callbacks flip flags from the camera thread. usedStillPrecapture tells the
    // outer finally to restore the repeating request.
    final boolean[] usedStillPrecapture = { false };
    final AtomicReference<String> captureFailureRef = new AtomicReference<>();

    try {
      // The listeners run on the camera handler. They count down even when acquireLatestImage
      // returns null, so an empty callback still advances the latch.
      jpeg.setOnImageAvailableListener(reader -> {
        Image img = reader.acquireLatestImage();
        if (img != null) {
          if (!jpegImgRef.compareAndSet(null, img)) img.close();
        }
        latch.countDown();
      }, handler);
      if (raw != null) {
        raw.setOnImageAvailableListener(reader -> {
          Image img = reader.acquireLatestImage();
          if (img != null) {
            if (!rawImgRef.compareAndSet(null, img)) img.close();
          }
          latch.countDown();
        }, handler);
      }

      // Metering regions come from the stored tap point, built the same way as for the preview.
      MeteringRectangle[] tapRegions =
        Camera2Utils.buildTapRegions(chars, focusX, focusY, orientation, isFront, zoomRatio);

      // The still request targets only the readers, not the viewfinder surface.
      CaptureRequest.Builder frame = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
      frame.addTarget(jpeg.getSurface());
      if (raw != null) frame.addTarget(raw.getSurface());
      Camera2Utils.applyCommonControls(
        frame, chars, hasAf, focusMode, tapRegions, lockManual, shutterTimeNs, shutterIso, ev, zoomRatio, isPhysicalStream, lockedFocusDistance, antibandingMode
      );
      // Hi-Light burst alone disables the camera flash unless paired with white or in torch mode.
      final String captureFlashMode =
        hiLightBurst && !hiLightPairWithWhite && !"torch".equals(flashMode) ? "off" : flashMode;
      Camera2Utils.applyFlashControls(
        frame,
        chars,
        captureFlashMode,
        flashStrength,
        lockManual,
        true
      );
      // JPEG orientation and quality are fixed per still. Noise reduction, edge and aberration
      // modes are set to FAST only when the camera lists them.
      frame.set(CaptureRequest.JPEG_ORIENTATION, orientation);
      frame.set(CaptureRequest.JPEG_QUALITY, (byte) 98);
      Camera2Utils.setIfSupported(frame, chars,
        CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
        CaptureRequest.NOISE_REDUCTION_MODE,
        CaptureRequest.NOISE_REDUCTION_MODE_FAST);
      Camera2Utils.setIfSupported(frame, chars,
        CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES,
        CaptureRequest.EDGE_MODE,
        CaptureRequest.EDGE_MODE_FAST);
      Camera2Utils.setIfSupported(frame, chars,
        CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES,
        CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
        CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_FAST);

      // Auto flash: run an AE precapture sequence on the preview before the still.
      final boolean frameFlash = !lockManual && Camera2Utils.isFlashAvailable(chars) && "auto".equals(captureFlashMode) && glPreviewSurface != null;
      // Precapture replaces the repeating request with a viewfinder-only AE request that carries
      // the flash settings, then sends a single trigger. While it runs, the ZSL ring and
      // latestPreviewResult receive nothing, because this callback only counts frames and watches
      // AE state.
      if (frameFlash) {
        usedStillPrecapture[0] = true;
        final CountDownLatch precaptureDone = new CountDownLatch(1);
        final boolean[] seenPrecapture = { false };
        final int[] frames = { 0 };
        CaptureRequest.Builder aePrecapture = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        aePrecapture.addTarget(glPreviewSurface);
        Camera2Utils.applyCommonControls(
          aePrecapture, chars, hasAf, focusMode, tapRegions, false,
          shutterTimeNs, shutterIso, ev, zoomRatio, isPhysicalStream, lockedFocusDistance, antibandingMode
        );
        Camera2Utils.applyFlashControls(aePrecapture, chars, captureFlashMode, flashStrength, false, false);
        CameraCaptureSession.CaptureCallback precapCallback = new CameraCaptureSession.CaptureCallback() {
          @Override
          public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult result) {
            // AE counts as settled once it reports converged, flash required or locked, either
            // after a precapture or searching state or after eight results.
            frames[0]++;
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            if (aeState == null) return;
            if (aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING) {
              seenPrecapture[0] = true;
              return;
            }
            boolean aeSettled = aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
              aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
              aeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
            if ((seenPrecapture[0] || frames[0] >= 8) && aeSettled) {
              precaptureDone.countDown();
            }
          }
        };
        session.setRepeatingRequest(aePrecapture.build(), precapCallback, handler);
        CaptureRequest.Builder triggerPrecapture = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        triggerPrecapture.addTarget(glPreviewSurface);
        Camera2Utils.applyCommonControls(
          triggerPrecapture, chars, hasAf, focusMode, tapRegions, false,
          shutterTimeNs, shutterIso, ev, zoomRatio, isPhysicalStream, lockedFocusDistance, antibandingMode
        );
        Camera2Utils.applyFlashControls(triggerPrecapture, chars, captureFlashMode, flashStrength, false, false);
        triggerPrecapture.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureResult.CONTROL_AE_PRECAPTURE_TRIGGER_START);
        session.capture(triggerPrecapture.build(), precapCallback, handler);
        // Waits at most 1.8 s. The await result is not checked, so the still proceeds even if AE
        // never settles.
        precaptureDone.await(1_800L, TimeUnit.MILLISECONDS);
      }

      // Long manual exposures stop the repeating preview before the still; it is restarted afterwards.
      if (lockManual && shutterTimeNs > 500_000_000L) {
        // Any failure to stop repeating is ignored, and the still is sent anyway.
        try {
          session.stopRepeating();
        } catch (Exception ignore) {}
      }

      // beginCaptureFlash's return records whether the burst started. Only then is endCaptureFlash
      // called, in a finally, so a failed or timed-out capture still ends the burst.
      HiLightController controller = hiLightController;
      boolean burstWaiting = false;
      if (hiLightBurst && controller != null) {
        burstWaiting =
          controller.beginCaptureFlash(hiLightColorArgb, hiLightBrightness);
      }
      final String stillFailKey = "STILL_CAPTURE_FAILED";
      try {
        // A capture failure records a reason key and drains the latch, so the await returns at
        // once instead of waiting out the timeout.
        session.capture(frame.build(), new CameraCaptureSession.CaptureCallback() {
          @Override
          public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest request, TotalCaptureResult r) {
            stillResultRef.set(r);
            latch.countDown();
          }

          @Override
          public void onCaptureFailed(
            CameraCaptureSession s,
            CaptureRequest request,
            CaptureFailure failure
          ) {
            captureFailureRef.set(stillFailKey + "_REASON_" + failure.getReason());
            while (latch.getCount() > 0) latch.countDown();
          }
        }, handler);
        // Automatic stills wait 8 s. Manual ones wait the shutter time in ms plus 15 s, with a 10
        // s minimum; a 2 s shutter waits 17 s.
        long awaitMs = 8_000L;
        if (lockManual && shutterTimeNs > 0L) {
          awaitMs = Math.max(10_000L, shutterTimeNs / 1_000_000L + 15_000L);
        }
        boolean captured = latch.await(awaitMs, TimeUnit.MILLISECONDS);
        String failKey = captureFailureRef.get();
        // Timeout and failure both throw. The outer finally still restores the preview and closes
        // any images received.
        if (!captured || failKey != null) {
          throw new IllegalStateException(
            failKey != null
              ? failKey
              : "STILL_CAPTURE_TIMEOUT"
          );
        }
      } finally {
        if (burstWaiting && controller != null) {
          controller.endCaptureFlash();
        }
      }

      // The JPEG can be missing when its listener fired without an image; that case is reported as
      // JPEG_IMAGE_NULL.
      Image jpegImg = jpegImgRef.get();
      if (jpegImg == null) {
        throw new IllegalStateException("JPEG_IMAGE_NULL");
      }
      // Image ownership stays here: both images are closed in the finally below whether
      // finalizeStillImages returns or throws.
      JSObject out = host.finalizeStillImages(
        jpegImg,
        rawImgRef.get(),
        stillResultRef.get(),
        chars,
        physicalCameraId,
        jpegSize,
        orientation,
        needRawOut,
        allowWatermark,
        shutterTimeNs,
        shutterIso,
        zoomRatio,
        "LivePreviewSession"
      );
      call.resolve(out);
    } finally {
      // Restore the normal repeating preview after a precapture sequence or a stopped long exposure.
      if ((usedStillPrecapture[0] || lockManual && shutterTimeNs > 500_000_000L) && !closed) {
        postRepeatingUpdate(false);
      }
      // Detaching the listeners stops later images from reaching this call's latch or references.
      try {
        jpeg.setOnImageAvailableListener(null, null);
      } catch (Exception ignore) {}
      if (raw != null) {
        try {
          raw.setOnImageAvailableListener(null, null);
        } catch (Exception ignore) {}
      }
      // Closes whichever images were received, on success and on every failure path.
      try {
        if (jpegImgRef.get() != null) jpegImgRef.get().close();
      } catch (Exception ignore) {}
      try {
        if (rawImgRef.get() != null) rawImgRef.get().close();
      } catch (Exception ignore) {}
    }
  }

  /**
   * EV compensation as manual exposure: target product {@code meteredNs × iso × 2^evStops}. Brightening lengthens
   * the shutter first (up to about 1/30 s), then raises ISO; darkening lowers ISO first. Null without a valid
   * metering frame.
   */
  private long[] computeEvCompensatedManual(double evStops) {
    // Meters from the latest physical result. It returns null when shutter or ISO is missing or
    // not positive, and the still then keeps automatic exposure.
    CaptureResult r = Camera2Utils.getPhysicalCaptureResult(latestPreviewResult, physicalCameraId);
    Long expLong = r != null ? r.get(CaptureResult.SENSOR_EXPOSURE_TIME) : null;
    Integer isoInt = r != null ? r.get(CaptureResult.SENSOR_SENSITIVITY) : null;
    if (expLong == null || isoInt == null || expLong <= 0 || isoInt <= 0) return null;
    Range<Long> expRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
    Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
    long minExp = expRange != null ? expRange.getLower() : 100_000L;
    long maxExp = expRange != null ? expRange.getUpper() : 1_000_000_000L;
    // Unlike the scan, the ISO bounds here come straight from the sensor range.
    int minIso = isoRange != null ? isoRange.getLower() : 50;
    int maxIso = isoRange != null ? isoRange.getUpper() : 6400;
    // Example: 10 ms at ISO 100 with +3 EV targets 8e9. The shutter may lift only to 33.3 ms, so
    // ISO becomes 240 and the returned exposure is 33.3 ms.
    double targetProduct = (double) expLong * (double) isoInt * Math.pow(2.0, evStops);
    int newIso;
    if (evStops >= 0) {
      // Brighter: shutter first, up to about 1/30 s, then ISO.
      long expLift = Math.min(maxExp, Math.max(expLong, 33_333_333L));
      // With +1 EV from the same start the target is 2e9. 20 ms fits under the lift, so ISO stays
      // 100.
      long expTarget = Math.max(minExp, (long) Math.min(expLift, targetProduct / isoInt));
      newIso = (int) Math.round(targetProduct / expTarget);
    } else {
      // Darker: lower ISO first.
      newIso = (int) Math.max(minIso, Math.round(targetProduct / expLong));
    }
    // Darkening example: -2 EV from 10 ms at ISO 100 targets 2.5e8. ISO would be 25 but is held at
    // a minimum of 50, so the shutter drops to 5 ms.
    int clampedIso = Math.max(minIso, Math.min(maxIso, newIso));
    // The shutter is recomputed from the clamped ISO, so the product stays on target unless the
    // exposure range clamps too.
    long newExp = Math.max(minExp, Math.min(maxExp, Math.round(targetProduct / clampedIso)));
    return new long[] { newExp, clampedIso };
  }

  /* ------------------------------------------------------------------ */
  /*  repeating preview                                                   */
  /* ------------------------------------------------------------------ */

  void postRepeatingUpdate(boolean triggerAf) {
    postRepeatingUpdate(triggerAf, false);
  }

  /**
   * Every settings change reaches the camera through here. The rebuild is posted to the camera
   * handler, which runs it in order with the capture callbacks, and closed is checked both when
   * posting and when the task runs.
   */
  void postRepeatingUpdate(boolean triggerAf, boolean cancelAf) {
    Handler h = handler;
    if (h == null || closed) return;
    h.post(() -> {
      if (closed) return;
      applyRepeatingRequest(triggerAf, cancelAf);
    });
  }

  /**
   * Builds a fresh TEMPLATE_PREVIEW request from the current fields and replaces the repeating
   * request. Any exception is swallowed.
   */
  private void applyRepeatingRequest(boolean triggerAf, boolean cancelAf) {
    CameraDevice device = cameraDevice;
    CameraCaptureSession session = captureSession;
    Surface surface = glPreviewSurface;
    if (closed || device == null || session == null || surface == null) return;
    try {
      // An active bulb changes three things: manual exposure is honored despite live-view boost,
      // EV is not zeroed, and long shutters are not shortened.
      boolean bulbLivePreview = bulbStacker.hasActiveBulb();
      int orientation = Camera2Utils.computeJpegOrientation(chars, host.getDisplayRotationDegrees());
      boolean manualShutter =
        "manual".equals(exposureMode) && exposureTimeNs > 0 && iso > 0 &&
          (!liveViewBoost || bulbLivePreview);
      // Live-view boost previews without EV compensation (except during bulb).
      double effectiveEv = (liveViewBoost && !bulbLivePreview) ? 0.0 : ev;
      // Manual shutters longer than 1/15 s preview at 1/15 s with ISO raised to keep the same brightness.
      long sceneExpNs = exposureTimeNs;
      int sceneIso = iso;
      // Example: 250 ms at ISO 100 gives a ratio of 3.75, so the preview runs at 66_666_666 ns and
      // ISO 375. That ISO is capped by the sensor's top ISO and never falls below the set ISO.
      if (manualShutter && !bulbLivePreview && exposureTimeNs > 66_666_666L) {
        double ratio = exposureTimeNs / 66_666_666d;
        Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        int isoCap = isoRange != null ? isoRange.getUpper() : 6400;
        sceneIso = (int) Math.min(isoCap, Math.max((long) iso, Math.round(iso * ratio)));
        sceneExpNs = 66_666_666L;
      }
      MeteringRectangle[] tapRegions =
        Camera2Utils.buildTapRegions(chars, focusX, focusY, orientation, isFront, zoomRatio);

      CaptureRequest.Builder previewReq =
        device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
      previewReq.addTarget(surface);
      // The repeating request also feeds the ZSL ring.
      if (zslReader != null) previewReq.addTarget(zslReader.getSurface());
      // The preview uses the scene-adjusted shutter and ISO, and the flash controls get the same
      // manual flag.
      Camera2Utils.applyCommonControls(previewReq, chars, hasAf, focusMode, tapRegions, manualShutter, sceneExpNs, sceneIso, effectiveEv, zoomRatio, isPhysicalStream, lockedFocusDistance, antibandingMode);
      Camera2Utils.applyFlashControls(previewReq, chars, flashMode, flashStrength, manualShutter, false);
      // Under automatic exposure, bulb may ask for the high FPS range and AE lock. Under manual
      // exposure the high range is set only during an active bulb.
      if (!manualShutter) {
        Range<Integer> fps = bulbPreferHighFps
          ? Camera2Utils.selectHighFpsRange(chars)
          : Camera2Utils.selectPreviewFpsRange(chars, antibandingMode);
        if (fps != null) previewReq.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
        if (bulbAeLock) previewReq.set(CaptureRequest.CONTROL_AE_LOCK, true);
      } else if (bulbPreferHighFps && bulbLivePreview) {
        Range<Integer> fps = Camera2Utils.selectHighFpsRange(chars);
        if (fps != null) previewReq.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
      }

      // A new callback object is created per rebuild, so lastTelemetryMs starts at zero and the
      // first result after each rebuild is always reported.
      session.setRepeatingRequest(previewReq.build(), new CameraCaptureSession.CaptureCallback() {
        private long lastTelemetryMs = 0;
        @Override
        public void onCaptureCompleted(
          CameraCaptureSession s,
          CaptureRequest r,
          TotalCaptureResult result
        ) {
          // Stored for the scan, stills, EV compensation, focus distance and BulbStacker, which
          // read it from other threads without a lock.
          latestPreviewResult = result;
          boolean bulbProbe = bulbStacker.hasActiveBulb();
          // On a logical camera, check that the requested physical lens is active; if not, nudge the base zoom
          // up in small steps (at most 6 attempts) so the camera switches to it.
          if (Build.VERSION.SDK_INT >= 29 &&
            targetPhysicalId != null && !targetPhysicalId.isEmpty() &&
            !isPhysicalStream &&
            physVerifyAttempts < 6 &&
            origBaseOpticalZoom > 1.3d &&
            !bulbProbe) {
            // The check runs only on API 29+, for a logical stream with a target lens, an original
            // base zoom above 1.3, no active bulb and fewer than six attempts.
            String activePhy = result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID);
            if (activePhy != null && !activePhy.isEmpty()) {
              if (activePhy.equals(targetPhysicalId)) {
                physVerifyAttempts = 6;
              } else {
                physVerifyAttempts++;
                // Example: original base 2.0 at zoom 3.0 steps the base to 2.12, 2.24 and 2.36,
                // keeping zoom/base at 1.5. Zoom becomes 3.18, 3.36 and 3.54 before range
                // clamping. Later mismatches still count attempts but change nothing.
                double currentBase = baseOpticalZoom;
                // Capped at 1.18x the original base zoom.
                double targetBase = Math.min(origBaseOpticalZoom * 1.18, currentBase + 0.12d);
                if (targetBase > currentBase + 0.005d) {
                  double smoothness = currentBase > 0 ? zoomRatio / currentBase : 1.0d;
                  baseOpticalZoom = targetBase;
                  CameraCharacteristics.Key<Range<Float>> zKey = CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE;
                  Range<Float> zRange = chars.get(zKey);
                  zoomRatio = zRange != null ? Camera2Utils.clamp(targetBase * smoothness, zRange.getLower(), zRange.getUpper()) : targetBase * smoothness;
                  postRepeatingUpdate(false);
                }
              }
            }
          }
          // Exposure telemetry: real shutter/ISO (+aperture, flicker) to JS, throttled to ~4Hz.
          long nowTs = System.currentTimeMillis();
          // At most one event per 250 ms per callback. An event is sent only when exposure or ISO
          // is positive.
          if (nowTs - lastTelemetryMs >= 250L) {
            lastTelemetryMs = nowTs;
            Long expNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Integer isoVal = result.get(CaptureResult.SENSOR_SENSITIVITY);
            if ((expNs != null && expNs > 0) || (isoVal != null && isoVal > 0)) {
              JSObject payload = new JSObject();
              if (expNs != null && expNs > 0) payload.put("exposureTimeNs", expNs);
              if (isoVal != null && isoVal > 0) payload.put("iso", isoVal);
              Float ap = result.get(CaptureResult.LENS_APERTURE);
              // Aperture is rounded to one decimal, so 1.78 becomes 1.8.
              if (ap != null && ap > 0f) payload.put("aperture", Math.round(ap * 10.0) / 10.0);
              Integer sceneFlicker = result.get(CaptureResult.STATISTICS_SCENE_FLICKER);
              if (sceneFlicker != null && sceneFlicker == CaptureResult.STATISTICS_SCENE_FLICKER_50HZ) {
                payload.put("sceneFlicker", "50hz");
              } else if (sceneFlicker != null && sceneFlicker == CaptureResult.STATISTICS_SCENE_FLICKER_60HZ) {
                payload.put("sceneFlicker", "60hz");
              } else {
                payload.put("sceneFlicker", "none");
              }
              // Flicker values are not reported during bulb capture.
              if (glView != null && !bulbProbe) {
                payload.put("flickerDetected", glView.isFlickerDetected());
                payload.put("flickerScore", Math.round(glView.getFlickerDiffAmp() * 10.0) / 10.0);
              }
              host.notifyPluginEvent("exposureTelemetry", payload);
            }
          }
        }
      }, handler);

      // One-shot AF trigger (start or cancel) unless focus is locked.
      if ((triggerAf || cancelAf) && hasAf && lockedFocusDistance == null) {
        // The trigger is a single capture sent after the new repeating request. It passes true for
        // AF and null for the locked distance, and it uses ev itself rather than effectiveEv.
        CaptureRequest.Builder fAf = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        fAf.addTarget(surface);
        Camera2Utils.applyCommonControls(fAf, chars, true, focusMode, tapRegions, manualShutter, sceneExpNs, sceneIso, ev, zoomRatio, isPhysicalStream, null, antibandingMode);
        if (!manualShutter) {
          Range<Integer> fps = Camera2Utils.selectPreviewFpsRange(chars, antibandingMode);
          if (fps != null) fAf.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps);
        }
        fAf.set(CaptureRequest.CONTROL_AF_TRIGGER,
          cancelAf ? CaptureRequest.CONTROL_AF_TRIGGER_CANCEL : CaptureRequest.CONTROL_AF_TRIGGER_START);
        // No callback is attached; the AF outcome appears in later repeating results.
        session.capture(fAf.build(), null, handler);
      }
    } catch (Exception ignore) {}
  }

  void close() {
    close(true);
  }

  /**
   * Marks closed before anything else so posted tasks, the ZSL listener and the scan stop. It then
   * cancels bulb work, clears the bulb flags and hides the viewfinder only when notifyJsClosed is
   * true. Finally it closes the session before the device, drains the ring, closes the readers and
   * quits both threads.
   */
  void close(boolean notifyJsClosed) {
    closed = true;
    bulbStacker.cancelOnSessionClose();
    bulbPreferHighFps = false;
    bulbAeLock = false;
    if (notifyJsClosed && host.getActivity() instanceof MainActivity) {
      ((MainActivity) host.getActivity()).setNativeViewfinderVisible(false, 1.0f);
    }
    try {
      if (captureSession != null) captureSession.close();
    } catch (Exception ignore) {}
    try {
      if (cameraDevice != null) cameraDevice.close();
    } catch (Exception ignore) {}
    // Uses the same lock as the ZSL listener, which closes frames that arrive after closed is set.
    synchronized (zslLock) {
      while (!zslRing.isEmpty()) {
        Image im = zslRing.pollFirst();
        if (im != null) {
          try {
            im.close();
          } catch (Exception ignore) {}
        }
      }
    }
    try { if (zslReader != null) zslReader.close(); } catch (Exception ignore) {}
    // Nulled so that isZslReady reports false after close.
    zslReader = null;
    try { if (jpegReader != null) jpegReader.close(); } catch (Exception ignore) {}
    jpegReader = null;
    try { if (rawReader != null) rawReader.close(); } catch (Exception ignore) {}
    rawReader = null;
    // quitSafely lets already-queued messages run first. Posted rebuilds among them see closed and
    // return.
    try {
      if (readerThread != null) readerThread.quitSafely();
    } catch (Exception ignore) {}
    try {
      if (handlerThread != null) handlerThread.quitSafely();
    } catch (Exception ignore) {}
  }

  /**
   * Exposed to BulbStacker; it is null before start.
   */
  @Override
  public Handler getCameraHandler() {
    return handler;
  }

  @Override
  public TotalCaptureResult getLatestPreviewResult() {
    return latestPreviewResult;
  }

  @Override
  public CameraCharacteristics getChars() {
    return chars;
  }

  @Override
  public String getPhysicalCameraId() {
    return physicalCameraId;
  }

  @Override
  public double getZoomRatio() {
    return zoomRatio;
  }

  @Override
  public boolean isFront() {
    return isFront;
  }

  /**
   * True only while a ZSL reader exists: after start has kept the ZSL stream, and before close.
   */
  @Override
  public boolean isZslReady() {
    return zslReader != null;
  }

  @Override
  public boolean isPreviewClosed() {
    return closed;
  }
}
