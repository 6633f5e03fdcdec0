/*
 * Turns one YUV_420_888 camera frame into a graded JPEG, a base64 JPEG thumbnail, an optional
 * ungraded JPEG and a JSObject of capture metadata. An Image is first copied into byte arrays and
 * closed, then processPlanarYuvToResult tries the GPU renderer and falls back to renderYuvOnCpu
 * when no graded bitmap comes back. The CPU path converts each pixel to RGB while rotating, then
 * either grades it through a colour matrix, vibrance, per-channel LUTs and split toning, or
 * reduces it to one weighted mono value through a single LUT. Vignette and grain follow, and in
 * colour mode with halation they run again after applyHalationPass has changed the finished frame.
 * One millisecond timestamp is shared by the output file names and the grain seed.
 */
package com.ralnevio.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class NativeFilmProcessor {
  private static final String TAG = "RalneVioPro";

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private NativeFilmProcessor() {}

  /**
   * Copies the whole readable content of a plane buffer and returns reusable when it can hold it,
   * otherwise a new array, so callers must use the returned array. The length is not returned, so
   * a reused array may carry stale bytes past the copied part.
   */
  static byte[] copyPlaneToByteArray(ByteBuffer buffer, byte[] reusable) {
    ((Buffer) buffer).rewind();
    final int length = buffer.remaining();
    // Example: with 80 bytes remaining, a reusable array of 100 is filled in place, while one of
    // 60 (or null) is replaced by a new 80-byte array.
    final byte[] target = reusable == null || reusable.length < length ? new byte[length] : reusable;
    buffer.get(target, 0, length);
    return target;
  }

  /**
   * Convert a YUV Image directly to a graded film result.
   * Extracts Y/U/V planes, closes the image and delegates to processPlanarYuvToResult.
   */
  static JSObject processYuvImageToBwResult(
    Context context,
    Image image,
    TotalCaptureResult result,
    CameraCharacteristics characteristics,
    String logicalCameraId,
    int rotationDegrees,
    FilmShaderLibrary.FilterParams filterParams,
    boolean shouldReturnOriginal,
    String dngPath,
    boolean dngSaved,
    boolean rawSupported,
    long exposureTimeNs,
    int iso,
    double captureDigitalZoom,
    String logLabel
  ) throws Exception {
    final int width = image.getWidth();
    final int height = image.getHeight();
    final Image.Plane[] planes = image.getPlanes();

    // The copies must be taken before image.close() below, because a closed Image's plane buffers
    // can no longer be read.
    final byte[] yBytes = copyPlaneToByteArray(planes[0].getBuffer(), null);
    final byte[] uBytes = copyPlaneToByteArray(planes[1].getBuffer(), null);
    final byte[] vBytes = copyPlaneToByteArray(planes[2].getBuffer(), null);

    // Strides are read before closing too. A row stride can be larger than the width because of
    // padding, and a chroma pixel stride of 2 means U and V samples are interleaved, so later
    // indexing has to use these values and not the width.
    final int yRowStride = planes[0].getRowStride();
    final int yPixelStride = planes[0].getPixelStride();
    final int uRowStride = planes[1].getRowStride();
    final int uPixelStride = planes[1].getPixelStride();
    final int vRowStride = planes[2].getRowStride();
    final int vPixelStride = planes[2].getPixelStride();

    // Closing here frees the camera buffer before the slow grading work, so the capture pipeline
    // is not kept waiting for it.
    image.close();

    // Passing null for the stable exposure makes the reported exposure come from the capture
    // result or the exposureTimeNs argument.
    return processPlanarYuvToResult(
      context,
      yBytes,
      uBytes,
      vBytes,
      width,
      height,
      yRowStride,
      yPixelStride,
      uRowStride,
      uPixelStride,
      vRowStride,
      vPixelStride,
      result,
      characteristics,
      logicalCameraId,
      rotationDegrees,
      filterParams,
      shouldReturnOriginal,
      dngPath,
      dngSaved,
      rawSupported,
      exposureTimeNs,
      iso,
      captureDigitalZoom,
      logLabel,
      null
    );
  }

  /**
   * Grades already copied planes and writes every output, returning the JSObject payload for the
   * JavaScript side. Exceptions from file creation or the graded JPEG write reach the caller. A
   * failure while writing the original JPEG is caught and only leaves originalPath out.
   */
  static JSObject processPlanarYuvToResult(
    Context context,
    byte[] yBytes,
    byte[] uBytes,
    byte[] vBytes,
    int width,
    int height,
    int yRowStride,
    int yPixelStride,
    int uRowStride,
    int uPixelStride,
    int vRowStride,
    int vPixelStride,
    TotalCaptureResult result,
    CameraCharacteristics characteristics,
    String logicalCameraId,
    int rotationDegrees,
    FilmShaderLibrary.FilterParams filterParams,
    boolean shouldReturnOriginal,
    String dngPath,
    boolean dngSaved,
    boolean rawSupported,
    long exposureTimeNs,
    int iso,
    double captureDigitalZoom,
    String logLabel,
    Long stableExposureTimeNs
  ) throws Exception {
    // The active physical id needs API 29 and the zoom ratio needs API 30, so on older devices
    // these stay null; along with the AF state they are only used for the debug log.
    final String activePhysicalId =
      result != null && Build.VERSION.SDK_INT >= 29
        ? result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID)
        : null;
    final Float zoomRatioApplied =
      result != null && Build.VERSION.SDK_INT >= 30 ? result.get(CaptureResult.CONTROL_ZOOM_RATIO) : null;
    final Integer afState = result != null ? result.get(CaptureResult.CONTROL_AF_STATE) : null;
    Log.d(
      TAG,
      logLabel
        + " zoomReq="
        + captureDigitalZoom
        + " zoomApplied="
        + zoomRatioApplied
        + " activePhysId="
        + activePhysicalId
        + " physStream="
        + logicalCameraId
        + " afState="
        + afState
        + " yuv="
        + width
        + "x"
        + height
        + " color="
        + filterParams.colorMode
    );
    // When the physical camera's own result carries exposure time or ISO, it replaces the values
    // passed in. Each key is checked on its own, so one of them can still come from the arguments.
    final CaptureResult physicalResult = Camera2Utils.getPhysicalCaptureResult(result, logicalCameraId);
    long finalExposureTimeNs = exposureTimeNs;
    int finalIso = iso;
    if (physicalResult != null) {
      final Long physicalExposureTimeNs = physicalResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
      if (physicalExposureTimeNs != null) {
        finalExposureTimeNs = physicalExposureTimeNs;
      }
      final Integer physicalIso = physicalResult.get(CaptureResult.SENSOR_SENSITIVITY);
      if (physicalIso != null) {
        finalIso = physicalIso;
      }
    }
    // A positive stable exposure time takes precedence over both other sources; null, zero or
    // negative falls back to finalExposureTimeNs.
    final long resultExposureTimeNs =
      stableExposureTimeNs != null && stableExposureTimeNs > 0L ? stableExposureTimeNs : finalExposureTimeNs;

    // Folds any angle into 0..359, including negative ones: -90 gives ((-90 % 360) + 360) % 360 =
    // 270.
    final int normalizedRotation = ((rotationDegrees % 360) + 360) % 360;
    // At 90 or 270 degrees the output is the sensor frame on its side, so a 4000x3000 frame
    // becomes 3000x4000. Other angles that are not multiples of 90 keep the sensor size and fall
    // into the unrotated branch of the CPU loop.
    final boolean swapDimensions = normalizedRotation == 90 || normalizedRotation == 270;
    final int outputWidth = swapDimensions ? height : width;
    final int outputHeight = swapDimensions ? width : height;
    // Colour mode needs both the flag and a colour matrix; without the matrix the CPU renderer
    // takes the mono path and the file is named MONO.
    final boolean useColorMode = filterParams.colorMode && filterParams.colorMatrix12 != null;

    // The same timestamp names the graded and original files and seeds the grain, so both files of
    // one capture get matching names.
    final long timestampMs = System.currentTimeMillis();
    final long gpuStartMs = System.currentTimeMillis();

    // GPU path first; falls back to the CPU renderer when it yields no graded bitmap.
    final GpuFilmRenderer.RenderResult gpuResult =
      GpuFilmRenderer.renderYuvToBitmaps(
        yBytes,
        uBytes,
        vBytes,
        width,
        height,
        yRowStride,
        yPixelStride,
        uRowStride,
        uPixelStride,
        vRowStride,
        vPixelStride,
        normalizedRotation,
        filterParams,
        shouldReturnOriginal,
        timestampMs
      );

    Bitmap gradedBitmap;
    Bitmap originalBitmap;

    // The GPU result is used only when it includes a graded bitmap; a null result, or one without
    // the graded bitmap, sends the frame through the CPU renderer.
    if (gpuResult != null && gpuResult.gradedBitmap != null) {
      gradedBitmap = gpuResult.gradedBitmap;
      originalBitmap = gpuResult.originalBitmap;
      Log.d(TAG, "GPU film export " + outputWidth + "x" + outputHeight + " in " + (System.currentTimeMillis() - gpuStartMs) + "ms");
    } else {
      // CPU fallback
      final CpuRenderBitmaps cpuOut =
        renderYuvOnCpu(
          yBytes,
          uBytes,
          vBytes,
          width,
          height,
          yRowStride,
          yPixelStride,
          uRowStride,
          uPixelStride,
          vRowStride,
          vPixelStride,
          normalizedRotation,
          outputWidth,
          outputHeight,
          filterParams,
          useColorMode,
          shouldReturnOriginal,
          timestampMs
        );
      gradedBitmap = cpuOut.gradedBitmap;
      originalBitmap = cpuOut.originalBitmap;
    }

    // Quality 96 for the graded JPEG. The try-with-resources closes the stream even if compress
    // throws, and the exception still propagates.
    final File videoFile = NativeCaptureStorage.createCaptureFile(context, useColorMode ? "COLOR" : "MONO", timestampMs, "jpg");
    try (FileOutputStream outputStream = new FileOutputStream(videoFile)) {
      gradedBitmap.compress(Bitmap.CompressFormat.JPEG, 96, outputStream);
      outputStream.flush();
    }

    // 320 px thumbnail
    final double thumbScale = Math.min(1, 320.0 / Math.max(outputWidth, outputHeight));
    final Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(
      gradedBitmap,
      Math.max(1, (int) Math.round(outputWidth * thumbScale)),
      Math.max(1, (int) Math.round(outputHeight * thumbScale)),
      true
    );
    final ByteArrayOutputStream thumbBufferStream = new ByteArrayOutputStream(16384);
    thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 82, thumbBufferStream);
    final String thumbnailDataUrl =
      "data:image/jpeg;base64," + Base64.encodeToString(thumbBufferStream.toByteArray(), Base64.NO_WRAP);
    // Both bitmaps are recycled once the full-size JPEG and the thumbnail have been encoded;
    // gradedBitmap must not be used after this line.
    thumbnailBitmap.recycle();
    gradedBitmap.recycle();

    String originalFilePath = null;
    // The original exists only when it was asked for and the renderer returned one. It is recycled
    // whether or not the write succeeds.
    if (originalBitmap != null) {
      final File originalFile = NativeCaptureStorage.createCaptureFile(context, "ORIG", timestampMs, "jpg");
      try (FileOutputStream originalOutputStream = new FileOutputStream(originalFile)) {
        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 92, originalOutputStream);
        originalOutputStream.flush();
        originalFilePath = originalFile.getAbsolutePath();
      } catch (Exception ignored) {
        originalFilePath = null;
      }
      originalBitmap.recycle();
    }

    // A null aperture in the capture result falls back to the first aperture the lens lists, which
    // is the only one on a fixed-aperture lens.
    final Float dngAperture = result != null ? result.get(CaptureResult.LENS_APERTURE) : null;
    Float aperture = dngAperture;
    if (aperture == null) {
      final float[] availApertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
      if (availApertures != null && availApertures.length > 0) {
        aperture = availApertures[0];
      }
    }
    // Scales the lens's 35 mm equivalent by the requested digital zoom and rounds it: 26 mm at
    // 2.0x zoom is reported as 52. A base of zero or less leaves it at 0, and the key is then left
    // out of the payload.
    final double baseFocalLength35mm = Camera2Utils.compute35mmFocalLength(characteristics);
    final double focalLength35mm =
      baseFocalLength35mm > 0 ? Math.round(baseFocalLength35mm * captureDigitalZoom) : 0;

    final JSObject payload = new JSObject();
    payload.put("jpegPath", videoFile.getAbsolutePath());
    // Width and height are the rotated output size, not the sensor frame size.
    payload.put("width", outputWidth);
    payload.put("height", outputHeight);
    payload.put("exposureTimeNs", resultExposureTimeNs);
    payload.put("iso", finalIso);
    if (aperture != null && aperture > 0) {
      // Rounds to one decimal place: f/1.78 becomes 1.8.
      payload.put("aperture", (double) (Math.round(aperture * 10.0) / 10.0));
    }
    if (focalLength35mm > 0) {
      payload.put("focalLength35mm", focalLength35mm);
    }
    payload.put("rawSupported", rawSupported);
    payload.put("bwProcessed", true);
    payload.put("thumbnailDataUrl", thumbnailDataUrl);
    if (originalFilePath != null) {
      payload.put("originalPath", originalFilePath);
    }
    // DNG fields are added only when the caller passes a path; dngSaved is reported as given.
    if (dngPath != null) {
      payload.put("dngPath", dngPath);
      payload.put("dngSavedToGallery", dngSaved);
    }
    return payload;
  }

  // ── Inner result types ────────────────────────────────────────────────
  private static final class CpuRenderBitmaps {
    final Bitmap gradedBitmap;
    final Bitmap originalBitmap;

    CpuRenderBitmaps(Bitmap gradedBitmap, Bitmap originalBitmap) {
      this.gradedBitmap = gradedBitmap;
      this.originalBitmap = originalBitmap;
    }
  }

  /**
   * Renders the rotated, graded frame into an int ARGB array row by row, then wraps it in bitmaps.
   * The source is read in sensor order and the destination is filled in output order, so each
   * output pixel looks up the sensor pixel it comes from.
   */
  private static CpuRenderBitmaps renderYuvOnCpu(
    byte[] yBytes,
    byte[] uBytes,
    byte[] vBytes,
    int width,
    int height,
    int yRowStride,
    int yPixelStride,
    int uRowStride,
    int uPixelStride,
    int vRowStride,
    int vPixelStride,
    int normalizedRotation,
    int outputWidth,
    int outputHeight,
    FilmShaderLibrary.FilterParams filterParams,
    boolean useColorMode,
    boolean shouldReturnOriginal,
    long timestampMs
  ) {
    final int[] outputPixels = new int[outputWidth * outputHeight];
    // The ungraded buffer is allocated only when the original is requested; a null array switches
    // off its writes in the loop.
    final int[] originalPixels = shouldReturnOriginal ? new int[outputWidth * outputHeight] : null;
    final float weightRedBase = filterParams.wr;
    final float weightGreenBase = filterParams.wg;
    final float weightBlueBase = filterParams.wb;
    final float[] filterLutTable = filterParams.getCpuLut();
    final int filterLutLastIndex = filterLutTable.length - 1;
    // Maps 0..255 onto the LUT's index range: a 256-entry LUT gives scale 1, and a 1024-entry LUT
    // gives 1023/255 ≈ 4.01, so a value of 128 reads index 514.
    final float filterLutInputScale = filterLutLastIndex / 255.0f;
    final float grainIntensity = filterParams.grain;
    final float vignetteIntensity = filterParams.vignette;
    // Strengths at or below 0.005 count as off, which skips the per-pixel work entirely.
    final boolean applyVignette = vignetteIntensity > 0.005f;
    final boolean applyGrain = grainIntensity > 0.005f;
    final float centerX = outputWidth * 0.5f;
    final float centerY = outputHeight * 0.5f;
    // Scales distances from the centre so the corner is at radius 1 and the edge midpoints are
    // below it.
    final float invHalfDiag = 1.0f / (float) Math.hypot(centerX, centerY);
    // The seed depends on the low 16 bits of the capture time, and OR with 1 makes it odd and
    // therefore nonzero.
    final int grainSeed = (int) (timestampMs & 0xFFFF) | 1;

    // Pre-extract color matrix components to avoid re-reading every pixel
    final float[] mat = filterParams.colorMatrix12;
    // In mono mode the coefficients default to an identity matrix with zero offsets, so the unread
    // mat array is never indexed when it may be null.
    final float cm00 = useColorMode ? mat[0] : 1, cm01 = useColorMode ? mat[1] : 0, cm02 = useColorMode ? mat[2] : 0;
    final float cm10 = useColorMode ? mat[3] : 0, cm11 = useColorMode ? mat[4] : 1, cm12 = useColorMode ? mat[5] : 0;
    final float cm20 = useColorMode ? mat[6] : 0, cm21 = useColorMode ? mat[7] : 0, cm22 = useColorMode ? mat[8] : 1;
    // Matrix offsets are given on a 0..1 scale and are multiplied to the 0..255 scale of the pixel
    // values.
    final float cmOffR = useColorMode ? mat[9] * 255.0f : 0, cmOffG = useColorMode ? mat[10] * 255.0f : 0, cmOffB = useColorMode ? mat[11] * 255.0f : 0;

    // Per-channel LUTs
    final float[] lutR = filterParams.getCpuLutR();
    final float[] lutG = filterParams.getCpuLutG();
    final float[] lutB = filterParams.getCpuLutB();

    // Vibrance parameters
    final float vibrance = filterParams.vibrance;
    final boolean applyVibrance = useColorMode && Math.abs(vibrance) > 0.005f;

    // Split toning parameters
    final float stR = filterParams.shadowR * 255.0f, stG = filterParams.shadowG * 255.0f, stB = filterParams.shadowB * 255.0f;
    final float htR = filterParams.highlightR * 255.0f, htG = filterParams.highlightG * 255.0f, htB = filterParams.highlightB * 255.0f;
    // Split toning runs only in colour mode, and only when the six tints together add up to more
    // than half a level.
    final boolean applySplitTone = useColorMode && (Math.abs(stR) + Math.abs(stG) + Math.abs(stB) +
      Math.abs(htR) + Math.abs(htG) + Math.abs(htB)) > 0.5f;

    // Halation parameters
    final boolean applyHal = useColorMode && filterParams.halation > 0.005f;

    // Chroma grain parameter
    final float chromaGrainAmt = filterParams.chromaGrain;

    for (int rowY = 0; rowY < outputHeight; rowY += 1) {
      final float dy = rowY - centerY;
      final float dy2 = dy * dy;
      final int outOffset = rowY * outputWidth;
      for (int colX = 0; colX < outputWidth; colX += 1) {
        final int sensorX;
        final int sensorY;
        // Inverse rotation mapping. With a 4x3 sensor frame at 90 degrees the output is 3 wide and
        // 4 tall, and output (colX 0, rowY 0) reads sensor (x 0, y 2), the bottom-left sensor
        // pixel.
        switch (normalizedRotation) {
          case 90:
            sensorX = rowY;
            sensorY = height - 1 - colX;
            break;
          case 180:
            sensorX = width - 1 - colX;
            sensorY = height - 1 - rowY;
            break;
          case 270:
            sensorX = width - 1 - rowY;
            sensorY = colX;
            break;
          default:
            sensorX = colX;
            sensorY = rowY;
            break;
        }
        final int yIndex = sensorY * yRowStride + sensorX * yPixelStride;
        // Halving both coordinates addresses the 4:2:0 chroma planes, where one U and one V sample
        // cover a 2x2 block of luma pixels.
        final int uvIndex = (sensorY >> 1) * uRowStride + (sensorX >> 1) * uPixelStride;
        final int vvIndex = (sensorY >> 1) * vRowStride + (sensorX >> 1) * vPixelStride;

        final int yValue = yBytes[yIndex] & 0xFF;
        final int uValue = (uBytes[uvIndex] & 0xFF) - 128;
        final int vValue = (vBytes[vvIndex] & 0xFF) - 128;

        // Fixed-point BT.601 full-range YUV to RGB: 359/256 ≈ 1.402, 88/256 ≈ 0.344, 183/256 ≈
        // 0.714 and 454/256 ≈ 1.772. The results can fall outside 0..255, so they are clamped
        // next.
        final int redChannel = (yValue + ((359 * vValue) >> 8));
        final int greenChannel = (yValue - ((88 * uValue + 183 * vValue) >> 8));
        final int blueChannel = (yValue + ((454 * uValue) >> 8));

        final int rClamp = redChannel < 0 ? 0 : redChannel > 255 ? 255 : redChannel;
        final int gClamp = greenChannel < 0 ? 0 : greenChannel > 255 ? 255 : greenChannel;
        final int bClamp = blueChannel < 0 ? 0 : blueChannel > 255 ? 255 : blueChannel;

        final int pixelIndex = outOffset + colX;
        if (originalPixels != null) {
          // The original keeps the converted and rotated RGB with no grading, vignette or grain.
          originalPixels[pixelIndex] = 0xff000000 | (rClamp << 16) | (gClamp << 8) | bClamp;
        }

        if (useColorMode) {
          // Apply full 3x4 color matrix
          float cr = cm00 * rClamp + cm01 * gClamp + cm02 * bClamp + cmOffR;
          float cg = cm10 * rClamp + cm11 * gClamp + cm12 * bClamp + cmOffG;
          float cb = cm20 * rClamp + cm21 * gClamp + cm22 * bClamp + cmOffB;

          // Vibrance
          if (applyVibrance) {
            final float nr = cr < 0 ? 0 : cr > 255 ? 1 : cr / 255.0f;
            final float ng = cg < 0 ? 0 : cg > 255 ? 1 : cg / 255.0f;
            final float nb = cb < 0 ? 0 : cb > 255 ? 1 : cb / 255.0f;
            final float mx = Math.max(nr, Math.max(ng, nb));
            final float mn = Math.min(nr, Math.min(ng, nb));
            // Low-saturation pixels get the largest push because (1 - (mx - mn)) shrinks as
            // saturation grows. Pixels ordered red > green > blue get only 65% of it, and a
            // negative vibrance pulls colours toward luminance.
            final float vibAmt = (1.0f - (mx - mn)) * vibrance * (nr > ng && ng > nb ? 0.65f : 1.0f);
            final float vibScale = 1.0f + vibAmt;
            final float vibLum = cr * 0.2126f + cg * 0.7152f + cb * 0.0722f;
            cr = vibLum + (cr - vibLum) * vibScale;
            cg = vibLum + (cg - vibLum) * vibScale;
            cb = vibLum + (cb - vibLum) * vibScale;
          }

          // Per-channel film LUT
          int idxR = (int) (cr * filterLutInputScale + 0.5f);
          int idxG = (int) (cg * filterLutInputScale + 0.5f);
          int idxB = (int) (cb * filterLutInputScale + 0.5f);
          if (idxR < 0) idxR = 0; else if (idxR > filterLutLastIndex) idxR = filterLutLastIndex;
          if (idxG < 0) idxG = 0; else if (idxG > filterLutLastIndex) idxG = filterLutLastIndex;
          if (idxB < 0) idxB = 0; else if (idxB > filterLutLastIndex) idxB = filterLutLastIndex;
          cr = lutR[idxR];
          cg = lutG[idxG];
          cb = lutB[idxB];

          // Split toning — parabolic shadow/highlight weighting
          if (applySplitTone) {
            // Shadow weight (1-L)² and highlight weight L² add the two tints: at L = 0.25, wS =
            // 0.5625 and wH = 0.0625, so shadows take most of the shadow tint.
            final float splitLum = (cr * 0.2126f + cg * 0.7152f + cb * 0.0722f) / 255.0f;
            final float sLum = splitLum < 0 ? 0 : splitLum > 1 ? 1 : splitLum;
            final float wS = (1.0f - sLum) * (1.0f - sLum);
            final float wH = sLum * sLum;
            cr += stR * wS + htR * wH;
            cg += stG * wS + htG * wH;
            cb += stB * wS + htB * wH;
          }

          // Halation — handled as a post-pass below

          // Vignette and grain; deferred until after the halation pass when halation is active
          if (!applyHal) {
            if (applyVignette) {
              final float dx = colX - centerX;
              // Vignetting starts at radius 0.44 and uses a smoothstep of the fade; at the corner
              // fade = 1, so the factor is 1 - 0.88 × intensity, which is 0.12 at full intensity.
              final float radius = (float) Math.sqrt(dx * dx + dy2) * invHalfDiag;
              if (radius > 0.44f) {
                final float fade = Math.min(1.0f, (radius - 0.44f) / 0.56f);
                final float vf = 1.0f - 0.88f * vignetteIntensity * (fade * fade * (3.0f - fade * 2.0f));
                cr *= vf;
                cg *= vf;
                cb *= vf;
              }
            }
            if (applyGrain) {
              // An integer hash of the pixel index and seed gives repeatable per-pixel noise with
              // no random generator; the multiplications rely on int wrap-around.
              int hash = pixelIndex * 374761393 + grainSeed * 668265263;
              hash = (hash ^ (hash >>> 13)) * 1274126177;
              hash = (hash ^ (hash >>> 16));
              // The sum of two bytes each scaled to 0..1, minus 1, gives noise in -1..1 that
              // clusters near zero.
              final float n1 = (hash & 0xff) / 255.0f + (hash >>> 8 & 0xff) / 255.0f - 1.0f;
              final float lm = (cr * 0.2126f + cg * 0.7152f + cb * 0.0722f) / 255.0f;
              // Grain peaks in midtones: at lm = 0.5 the factor is 1, so amplitude is up to 24 ×
              // grain levels, while pure black or white keeps 0.35 of it.
              final float amt = grainIntensity * 24.0f * (0.35f + (4.0f * lm * (1.0f - lm)) * 0.65f);

              if (chromaGrainAmt > 0.02f) {
                // Separate color-dependent chroma noise
                final float n2 = (hash >>> 16 & 0xff) / 255.0f - 0.5f;
                final float n3 = (hash >>> 24 & 0xff) / 255.0f - 0.5f;
                final float chromaAmt = amt * chromaGrainAmt * 0.55f;
                final float lumNoise = n1 * amt * (1.0f - chromaGrainAmt * 0.45f);
                cr += n2 * 2.0f * chromaAmt + lumNoise;
                // Green takes the negative average of the red and blue chroma noise, so chroma
                // grain pushes green against red and blue.
                cg += (-(n2 * 2.0f + n3 * 2.0f) * 0.5f) * chromaAmt + lumNoise;
                cb += n3 * 2.0f * chromaAmt + lumNoise;
              } else {
                // Synced grain — same grain on all channels
                final float grainVal = n1 * amt;
                cr += grainVal;
                cg += grainVal;
                cb += grainVal;
              }
            }
          }

          // Rounds to nearest, then clamps to 0..255 before packing the opaque ARGB pixel.
          final int outR = (int) (cr + 0.5f);
          final int outG = (int) (cg + 0.5f);
          final int outB = (int) (cb + 0.5f);
          final int oR = outR < 0 ? 0 : outR > 255 ? 255 : outR;
          final int oG = outG < 0 ? 0 : outG > 255 ? 255 : outG;
          final int oB = outB < 0 ? 0 : outB > 255 ? 255 : outB;
          outputPixels[pixelIndex] = 0xff000000 | (oR << 16) | (oG << 8) | oB;
        } else {
          // Mono mode — single LUT lookup on weighted sum
          int lutIndex = (int) ((weightRedBase * rClamp + weightGreenBase * gClamp + weightBlueBase * bClamp) * filterLutInputScale + 0.5f);
          if (lutIndex < 0) lutIndex = 0; else if (lutIndex > filterLutLastIndex) lutIndex = filterLutLastIndex;
          float mono = filterLutTable[lutIndex];

          if (applyVignette) {
            final float dx = colX - centerX;
            final float radius = (float) Math.sqrt(dx * dx + dy2) * invHalfDiag;
            if (radius > 0.44f) {
              final float fade = Math.min(1.0f, (radius - 0.44f) / 0.56f);
              mono *= 1.0f - 0.88f * vignetteIntensity * (fade * fade * (3.0f - fade * 2.0f));
            }
          }

          if (applyGrain) {
            int hash = pixelIndex * 374761393 + grainSeed * 668265263;
            hash = (hash ^ (hash >>> 13)) * 1274126177;
            hash = (hash ^ (hash >>> 16));
            final float noise = (hash & 0xff) / 255.0f + (hash >>> 8 & 0xff) / 255.0f - 1.0f;
            final float lm = mono / 255.0f;
            mono += noise * grainIntensity * 24.0f * (0.35f + (4.0f * lm * (1.0f - lm)) * 0.65f);
          }

          final int outval = (int) (mono + 0.5f);
          final int o = outval < 0 ? 0 : outval > 255 ? 255 : outval;
          outputPixels[pixelIndex] = 0xff000000 | (o << 16) | (o << 8) | o;
        }
      }
    }

    // Halation post-pass on the already graded frame.
    if (applyHal) {
      applyHalationPass(outputPixels, outputWidth, outputHeight, filterParams.halation);
      // Re-apply vignette and grain after halation
      if (applyVignette || applyGrain) {
        for (int rowY = 0; rowY < outputHeight; rowY += 1) {
          final float dy2 = (rowY - centerY) * (rowY - centerY);
          final int outOffset = rowY * outputWidth;
          for (int colX = 0; colX < outputWidth; colX += 1) {
            final int pixelIndex = outOffset + colX;
            final int pixel = outputPixels[pixelIndex];
            // The values come back from packed 8-bit pixels, so this pass works on results already
            // clamped and rounded by the first pass.
            float pr = (pixel >> 16) & 0xff;
            float pg = (pixel >> 8) & 0xff;
            float pb = pixel & 0xff;

            if (applyVignette) {
              final float dx = colX - centerX;
              final float radius = (float) Math.sqrt(dx * dx + dy2) * invHalfDiag;
              if (radius > 0.44f) {
                final float fade = Math.min(1.0f, (radius - 0.44f) / 0.56f);
                final float vf = 1.0f - vignetteIntensity * 0.88f * (fade * fade * (3.0f - fade * 2.0f));
                pr *= vf; pg *= vf; pb *= vf;
              }
            }
            if (applyGrain) {
              int hash = pixelIndex * 374761393 + grainSeed * 668265263;
              hash = (hash ^ (hash >>> 13)) * 1274126177;
              hash = (hash ^ (hash >>> 16));
              final float n1 = (hash & 0xff) / 255.0f + (hash >>> 8 & 0xff) / 255.0f - 1.0f;
              final float lm = (pr * 0.2126f + pg * 0.7152f + pb * 0.0722f) / 255.0f;
              final float amt = grainIntensity * 24.0f * (0.35f + (4.0f * lm * (1.0f - lm)) * 0.65f);
              if (chromaGrainAmt > 0.02f) {
                final float n2 = (hash >>> 16 & 0xff) / 255.0f - 0.5f;
                final float n3 = (hash >>> 24 & 0xff) / 255.0f - 0.5f;
                final float chromaAmt = amt * chromaGrainAmt * 0.55f;
                final float lumNoise = n1 * amt * (1.0f - chromaGrainAmt * 0.45f);
                pr += n2 * 2.0f * chromaAmt + lumNoise;
                pg += (-(n2 * 2.0f + n3 * 2.0f) * 0.5f) * chromaAmt + lumNoise;
                pb += n3 * 2.0f * chromaAmt + lumNoise;
              } else {
                final float gv = n1 * amt;
                pr += gv; pg += gv; pb += gv;
              }
            }
            // Out-of-range values are clamped; in-range values are rounded to nearest.
            final int r = pr < 0 ? 0 : pr > 255 ? 255 : (int) (pr + 0.5f);
            final int g = pg < 0 ? 0 : pg > 255 ? 255 : (int) (pg + 0.5f);
            final int b = pb < 0 ? 0 : pb > 255 ? 255 : (int) (pb + 0.5f);
            outputPixels[pixelIndex] = 0xff000000 | (r << 16) | (g << 8) | b;
          }
        }
      }
    }

    // ARGB_8888 matches the packed 0xAARRGGBB ints written above.
    final Bitmap bitmap = Bitmap.createBitmap(outputPixels, outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
    Bitmap originalBitmap = null;
    if (originalPixels != null) {
      originalBitmap = Bitmap.createBitmap(originalPixels, outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
      // The original is capped at 1600 px on its longer side: 4000x3000 gives 0.4 and 1600x1200,
      // after which the full-size copy is recycled.
      final double scale = Math.min(1, 1600.0 / Math.max(outputWidth, outputHeight));
      if (scale < 1) {
        Bitmap scaled = Bitmap.createScaledBitmap(
          originalBitmap,
          Math.max(1, (int) Math.round(outputWidth * scale)),
          Math.max(1, (int) Math.round(outputHeight * scale)),
          true
        );
        originalBitmap.recycle();
        originalBitmap = scaled;
      }
    }
    return new CpuRenderBitmaps(bitmap, originalBitmap);
  }

  // ── Halation post-pass — highlight smear ──────────────────────────────

  private static void applyHalationPass(int[] pixels, int width, int height, float halationAmt) {
    // Downscale highlight map into coarse blocks, blur the blocks, then expand
    // back to per-pixel by bilinear interpolation.
    final int blockSize = Math.max(4, Math.min(12, Math.round(Math.max(width, height) / 240.0f)));
    // Ceiling division covers partial edge blocks: 4000 wide with 12 px blocks gives (4000 + 11) /
    // 12 = 334 blocks.
    final int blockWidth = Math.max(1, (width + blockSize - 1) / blockSize);
    final int blockHeight = Math.max(1, (height + blockSize - 1) / blockSize);
    final int blockCount = blockWidth * blockHeight;
    final float[] source = new float[blockCount];
    final float[] temp = new float[blockCount];
    final int[] counts = new int[blockCount];
    // Only light above 194 counts; a highlight of 255 adds 1 after normalising by 255 - 194.
    final float threshold = 194.0f;

    for (int rowY = 0; rowY < height; rowY += 1) {
      final int srcRow = Math.min(blockHeight - 1, rowY / blockSize);
      final int srcOffset = rowY * width;
      final int blockRowOffset = srcRow * blockWidth;
      for (int colX = 0; colX < width; colX += 1) {
        final int pixel = pixels[srcOffset + colX];
        final float pr = (pixel >> 16) & 0xff;
        final float pg = (pixel >> 8) & 0xff;
        final float pb = pixel & 0xff;
        final float lum = pr * 0.2126f + pg * 0.7152f + pb * 0.0722f;
        // Highlight strength mixes luminance with the brightest channel, so a saturated red
        // reaches the threshold sooner than its luminance alone would.
        final float highlight = lum * 0.55f + Math.max(pr, Math.max(pg, pb)) * 0.45f;
        final int blockIndex = blockRowOffset + Math.min(blockWidth - 1, colX / blockSize);
        if (highlight > threshold) {
          source[blockIndex] += (highlight - threshold) / (255.0f - threshold);
        }
        counts[blockIndex]++;
      }
    }

    // Dividing by the pixel count turns each block's sum into the mean strength over that block,
    // so a partial edge block is not weaker just for having fewer pixels.
    for (int i = 0; i < blockCount; i += 1) {
      final int c = counts[i];
      if (c > 0) {
        source[i] /= c;
      }
    }

    // Blur radius in blocks grows with the amount and is at least 2: halation 0.5 gives round(4.5)
    // = 5.
    final int blurRadius = Math.max(2, Math.round(2.0f + halationAmt * 5.0f));
    float[] src = source;
    float[] dst = temp;
    // Each pass blurs rows then columns, swapping src and dst after each direction, so when the
    // loop ends src holds the final map; both source and temp are overwritten.
    for (int pass = 0; pass < 2; pass += 1) {
      for (int rowY = 0; rowY < blockHeight; rowY += 1) {
        final int rowStart = rowY * blockWidth;
        for (int colX = 0; colX < blockWidth; colX += 1) {
          final int left = Math.max(0, colX - blurRadius);
          final int right = Math.min(blockWidth - 1, colX + blurRadius);
          float sum = 0, weightSum = 0;
          for (int sx = left; sx <= right; sx += 1) {
            // Triangular weights: the centre gets radius + 1, falling by one per block to 1 at the
            // edge. Near borders fewer blocks are summed, and dividing by weightSum renormalises
            // them.
            final float w = (blurRadius + 1 - Math.abs(sx - colX));
            sum += src[rowStart + sx] * w; weightSum += w;
          }
          dst[rowStart + colX] = weightSum > 0 ? sum / weightSum : 0;
        }
      }
      final float[] tmp = src;
      src = dst;
      dst = tmp;

      for (int rowY = 0; rowY < blockHeight; rowY += 1) {
        final int top = Math.max(0, rowY - blurRadius);
        final int bottom = Math.min(blockHeight - 1, rowY + blurRadius);
        final int rowStart = rowY * blockWidth;
        for (int colX = 0; colX < blockWidth; colX += 1) {
          float sum = 0, weightSum = 0;
          for (int sy = top; sy <= bottom; sy += 1) {
            final float w = (blurRadius + 1 - Math.abs(sy - rowY));
            sum += src[sy * blockWidth + colX] * w; weightSum += w;
          }
          dst[rowStart + colX] = weightSum > 0 ? sum / weightSum : 0;
        }
      }
      final float[] tmp2 = src;
      src = dst;
      dst = tmp2;
    }

    // Maps pixel 0 to block 0 and the last pixel to the last block; with a single block, or a
    // frame one pixel wide, the scale is 0 and every pixel samples block 0.
    final float xScale = (blockWidth - 1) / (float) Math.max(1, width - 1);
    final float yScale = (blockHeight - 1) / (float) Math.max(1, height - 1);
    for (int rowY = 0; rowY < height; rowY += 1) {
      final float sampleY = rowY * yScale;
      final int y0 = (int) sampleY;
      final int y1 = Math.min(blockHeight - 1, y0 + 1);
      final float ty = sampleY - y0;
      final int rowIndex = rowY * width;
      for (int colX = 0; colX < width; colX += 1) {
        final float sampleX = colX * xScale;
        final int x0 = (int) sampleX;
        final int x1 = Math.min(blockWidth - 1, x0 + 1);
        final float tx = sampleX - x0;
        final float top = (src[y0 * blockWidth + x0] * (1.0f - tx) + src[y0 * blockWidth + x1] * tx) * (1.0f - ty);
        final float bottom = (src[y1 * blockWidth + x0] * (1.0f - tx) + src[y1 * blockWidth + x1] * tx) * ty;
        final float amt = top + bottom;
        // Pixels with almost no glow are left unchanged, which skips most of the frame away from
        // highlights.
        if (amt <= 0.002f) {
          continue;
        }

        final int idx = rowIndex + colX;
        final int c = pixels[idx];
        final float r = (c >> 16) & 0xff;
        final float g = (c >> 8) & 0xff;
        final float b = c & 0xff;

        final float glow = amt * halationAmt;
        // Screen-style lift toward white, strongest in red, weaker in green and weakest in blue.
        // With glow 0.5 a red of 100 becomes 255 - 155 × (1 - 0.475) ≈ 173.6.
        final float red = 255.0f - (255.0f - r) * (1.0f - Math.min(1.0f, 0.95f * glow));
        final float green = 255.0f - (255.0f - g) * (1.0f - Math.min(1.0f, glow * 0.28f));
        final float blue = 255.0f - (255.0f - b) * (1.0f - Math.min(1.0f, glow * 0.06f));

        final int or = red < 0 ? 0 : red > 255 ? 255 : (int) (red + 0.5f);
        final int og = green < 0 ? 0 : green > 255 ? 255 : (int) (green + 0.5f);
        final int ob = blue < 0 ? 0 : blue > 255 ? 255 : (int) (blue + 0.5f);
        pixels[idx] = 0xff000000 | (or << 16) | (og << 8) | ob;
      }
    }
  }
}
