/*
 * Static helpers that sit between a camera session owner and the Camera2 API. They choose which
 * camera id to open, open it, and build a capture session synchronously. They then fill
 * CaptureRequest builders with focus, exposure, zoom, antibanding and flash settings, each clamped
 * to what the device's CameraCharacteristics report. resolveCameraTarget (falling back to
 * resolveCameraId) picks the logical and optional physical lens, and resolveLogicalZoomRoute may
 * turn a physical-lens choice into a zoom ratio on the logical camera. openCameraWithRetry and
 * createSessionSync block the caller on a latch while their callbacks run on the given Handler.
 * The rest pick preview, ZSL and FPS settings, map taps to metering regions, compute orientations
 * and describe a camera as a Capacitor JSObject.
 */
package com.ralnevio.pro;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Not instantiable: the private constructor leaves only static members, and the only field is an
 * immutable precompiled pattern.
 */
final class Camera2Utils {
	/**
	 * Extracts the digits after "camera2" plus whitespace, case-insensitively, from a device label
	 * such as "Camera2 1, facing back". resolveCameraId uses only the first match.
	 */
	private static final Pattern CAMERA2_ID_PATTERN = Pattern.compile("camera2\\s+(\\d+)", Pattern.CASE_INSENSITIVE);

	private Camera2Utils() {
	}

	/**
	 * Result of resolveCameraTarget: the id to pass to openCamera, plus the characteristics of the
	 * lens the caller actually wants to drive.
	 */
	static final class CameraTarget {
		/**
		 * Id that gets opened. When a physical id is itself listed by CameraManager, it is stored
		 * here and physicalId stays null.
		 */
		final String logicalId;
		/**
		 * Non-null only when a physical sub-camera is reached through its logical parent (API
		 * 28+); it is then used to route outputs and read per-physical results.
		 */
		final String physicalId;
		/**
		 * Characteristics of the physical lens when physicalId is set, otherwise of logicalId; all
		 * clamping in the request helpers reads from this.
		 */
		final CameraCharacteristics activeChars;

		CameraTarget(String logicalId, String physicalId, CameraCharacteristics activeChars) {
			this.logicalId = logicalId;
			this.physicalId = physicalId;
			this.activeChars = activeChars;
		}
	}

	/**
	 * Describes how a requested zoom is realised: either directly on the chosen lens, or as a zoom
	 * ratio on the logical camera that lands on that lens.
	 */
	static final class LogicalZoomRoute {
		final String logicalId;
		final String physicalId;
		/**
		 * Physical lens the caller asked for. It is kept even when physicalId is cleared, so
		 * callers can still pick its per-physical capture result.
		 */
		final String targetPhysicalId;
		final CameraCharacteristics chars;
		/**
		 * Zoom ratio on the logical camera that corresponds to 1x on the target lens; it is 1 when
		 * no logical routing is used.
		 */
		final double baseOpticalZoom;
		/**
		 * Ratio to send as CONTROL_ZOOM_RATIO: the requested zoom on the fallback paths, otherwise
		 * baseOpticalZoom times the request, clamped to the logical range.
		 */
		final double effectiveZoomRatio;

		LogicalZoomRoute(
			String logicalId,
			String physicalId,
			String targetPhysicalId,
			CameraCharacteristics chars,
			double baseOpticalZoom,
			double effectiveZoomRatio
		) {
			this.logicalId = logicalId;
			this.physicalId = physicalId;
			this.targetPhysicalId = targetPhysicalId;
			this.chars = chars;
			this.baseOpticalZoom = baseOpticalZoom;
			this.effectiveZoomRatio = effectiveZoomRatio;
		}
	}

	/**
	 * Makes up to three attempts, each waiting at most 3 s for onOpened. The Handler must belong
	 * to a thread other than the caller's, or the callback cannot run until the wait times out.
	 * Only CameraAccessException is retried; any other exception from openCamera propagates at
	 * once.
	 */
	static CameraDevice openCameraWithRetry(CameraManager manager, String cameraId, Handler handler) throws Exception {
		Exception lastError = null;
		// Each attempt gets its own latch and references, so a late callback from an earlier
		// attempt cannot count down or fill the current one.
		for (int attempt = 0; attempt < 3; attempt++) {
			CountDownLatch latch = new CountDownLatch(1);
			AtomicReference<CameraDevice> deviceRef = new AtomicReference<>();
			AtomicReference<Integer> errorRef = new AtomicReference<>();
			try {
				manager.openCamera(
					cameraId,
					new CameraDevice.StateCallback() {
						@Override
						public void onOpened(CameraDevice camera) {
							// A device that opens after its attempt has given up is closed at once.
							synchronized (deviceRef) {
								if (latch.getCount() == 0) {
									camera.close();
									return;
								}
								deviceRef.set(camera);
								latch.countDown();
							}
						}

						@Override
						public void onDisconnected(CameraDevice camera) {
							camera.close();
							latch.countDown();
						}

						@Override
						public void onError(CameraDevice camera, int error) {
							camera.close();
							errorRef.set(error);
							latch.countDown();
						}
					},
					handler
				);
				// A timeout, a disconnect and an error all leave deviceRef empty and fall through to
				// the failure branch. Counting down after the wait marks the attempt given up.
				latch.await(3000, TimeUnit.MILLISECONDS);
				synchronized (deviceRef) {
					latch.countDown();
				}
				if (deviceRef.get() != null) {
					return deviceRef.get();
				}
				// The suffix is the camera error code from onError, or the text "null" after a
				// timeout or disconnect.
				lastError = new IllegalStateException("OPEN_CAMERA_ERROR_" + errorRef.get());
			} catch (CameraAccessException e) {
				lastError = e;
			}
			// The 160 ms pause also runs after the third failure, before the throw.
			Thread.sleep(160);
		}
		// Rethrows the last attempt's failure, so the caller sees the final error code or access
		// exception rather than the first.
		throw lastError != null ? lastError : new IllegalStateException("OPEN_CAMERA_FAILED");
	}

	/**
	 * Creates a session and waits up to 3 s for its callback. A configure failure and a timeout
	 * both end in the same IllegalStateException. The Handler must not run on the calling thread,
	 * because the callbacks are posted to it while this thread waits.
	 */
	static CameraCaptureSession createSessionSync(CameraDevice device, List<Surface> surfaces, String targetPhysicalId, Handler handler) throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		AtomicReference<CameraCaptureSession> sessionRef = new AtomicReference<>();
		CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {
			@Override
			public void onConfigured(CameraCaptureSession session) {
				sessionRef.set(session);
				latch.countDown();
			}

			@Override
			public void onConfigureFailed(CameraCaptureSession session) {
				latch.countDown();
			}
		};
		// On API 28+, with a physical id, every surface is bound to that physical lens through its
		// own OutputConfiguration. Otherwise the surfaces go to whatever camera the device
		// represents.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && targetPhysicalId != null && !targetPhysicalId.isEmpty()) {
			List<OutputConfiguration> configurations = new ArrayList<>(surfaces.size());
			for (Surface surface : surfaces) {
				OutputConfiguration outputConfiguration = new OutputConfiguration(surface);
				outputConfiguration.setPhysicalCameraId(targetPhysicalId);
				configurations.add(outputConfiguration);
			}
			// handler::post acts as the Executor, so callbacks land on the same Handler thread in
			// both branches.
			SessionConfiguration configuration =
				new SessionConfiguration(
					SessionConfiguration.SESSION_REGULAR,
					configurations,
					handler::post,
					callback
				);
			device.createCaptureSession(configuration);
		} else {
			device.createCaptureSession(surfaces, callback, handler);
		}
		// The session reference is read after the wait whether or not the latch reached zero; an
		// empty reference is the single failure signal.
		latch.await(3000, TimeUnit.MILLISECONDS);
		CameraCaptureSession session = sessionRef.get();
		if (session == null) {
			throw new IllegalStateException("CAPTURE_SESSION_CONFIG_FAILED");
		}
		return session;
	}

	/**
	 * True only with a positive minimum focus distance and AF_MODE_OFF listed. Camera2 reports 0
	 * for fixed-focus lenses, which cannot take LENS_FOCUS_DISTANCE.
	 */
	static boolean isManualFocusDistanceSupported(CameraCharacteristics chars) {
		if (chars == null) {
			return false;
		}
		int[] afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		Float minFocusDistance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		return minFocusDistance != null && minFocusDistance.floatValue() > 0f && containsInt(afModes, CameraCharacteristics.CONTROL_AF_MODE_OFF);
	}

	/**
	 * Case-insensitive match to one of four lowercase tokens. Null and any other string become
	 * "auto", so later equals checks never see mixed case.
	 */
	static String normalizeAntibandingString(String value) {
		if ("50hz".equalsIgnoreCase(value)) {
			return "50hz";
		}
		if ("60hz".equalsIgnoreCase(value)) {
			return "60hz";
		}
		if ("off".equalsIgnoreCase(value)) {
			return "off";
		}
		return "auto";
	}

	/**
	 * Returns a CONTROL_AE_ANTIBANDING_MODE value the camera lists, or -1, which callers treat as
	 * "do not set the key".
	 */
	static int resolveAntibandingMode(CameraCharacteristics chars, String preferredMode) {
		if (chars == null) {
			return -1;
		}
		int[] modes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
		if (modes == null || modes.length == 0) {
			return -1;
		}
		String normalized = normalizeAntibandingString(preferredMode);
		// "auto" maps to MODE_AUTO first; the three explicit tokens override it.
		int target = CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_AUTO;
		if ("off".equals(normalized)) {
			target = CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_OFF;
		} else if ("50hz".equals(normalized)) {
			target = CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ;
		} else if ("60hz".equals(normalized)) {
			target = CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_60HZ;
		}
		// The requested mode wins whenever the camera lists it, including OFF.
		if (containsInt(modes, target)) {
			return target;
		}
		// Only an unsupported "auto" degrades, to 60 Hz first and then 50 Hz. For example, modes
		// {1, 2} with "auto" give 2 (60 Hz).
		if ("auto".equals(normalized)) {
			if (containsInt(modes, CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_60HZ)) {
				return CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_60HZ;
			}
			if (containsInt(modes, CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ)) {
				return CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ;
			}
		}
		// An explicit off/50hz/60hz the camera lacks returns -1 rather than switching to another
		// frequency.
		return -1;
	}

	/**
	 * Writes focus, exposure and zoom keys onto the builder; flash is handled separately by
	 * applyFlashControls. Keys whose branch is not taken are left as the builder already had them.
	 * For example, focus keys are written only when afLocked is true, and EV compensation only
	 * when |evValue| > 0.01.
	 */
	static void applyCommonControls(
		CaptureRequest.Builder builder,
		CameraCharacteristics chars,
		boolean afLocked,
		String afMode,
		MeteringRectangle[] regions,
		boolean aeLocked,
		long exposureTimeNs,
		int isoValue,
		double evValue,
		double currentZoom,
		boolean skipZoom,
		Float manualFocusDistance,
		String antibandingMode
	) {
		// CONTROL_MODE_AUTO keeps the per-routine AF/AE modes set below in effect, including
		// AE_MODE_OFF.
		builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
		if (afLocked) {
			// A manual distance of 0 is accepted (in diopters, 0 means infinity); negative or null
			// values fall to the AF-mode branch.
			if (manualFocusDistance != null && manualFocusDistance.floatValue() >= 0f && isManualFocusDistanceSupported(chars)) {
				Float minimumFocusDistance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
				// Clamps the request to [0, minimum focus distance] in diopters. For example, min
				// 10 with a request of 12.5 gives 10, and a request of 3 gives 3.
				float clampedDistance = Math.max(0f, Math.min(minimumFocusDistance != null && minimumFocusDistance.floatValue() > 0f ? minimumFocusDistance.floatValue() : manualFocusDistance.floatValue(), manualFocusDistance.floatValue()));
				builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
				builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, clampedDistance);
			} else {
				int[] afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
				// Single-shot modes ask for AF_MODE_AUTO; everything else asks for
				// CONTINUOUS_PICTURE. If that is unlisted, AUTO is tried, and if neither is listed
				// the AF mode is not set.
				int nextMode = "single-shot".equals(afMode) || "single-shot-lock".equals(afMode)
					? CameraCharacteristics.CONTROL_AF_MODE_AUTO
					: CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
				if (containsInt(afModes, nextMode)) {
					builder.set(CaptureRequest.CONTROL_AF_MODE, nextMode);
				} else if (containsInt(afModes, CameraCharacteristics.CONTROL_AF_MODE_AUTO)) {
					builder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_AUTO);
				}

				Integer maxFocusRegions = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
				// Regions are sent only when the device advertises at least one AF region; the
				// same array is reused for AE below.
				if (regions != null && maxFocusRegions != null && maxFocusRegions.intValue() > 0) {
					builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
				}
			}
		}

		// Manual exposure: AE is turned off, and exposure time, frame duration and ISO are each
		// clamped to the sensor's published ranges. Without a range, the raw value passes through.
		if (aeLocked) {
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
			Range<Long> exposureRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
			// Example: range [100 000, 1 000 000 000] ns with 2 s requested gives 1 000 000 000.
			long safeExposureNs = exposureRange == null
				? exposureTimeNs
				: Math.max(exposureRange.getLower(), Math.min(exposureRange.getUpper(), exposureTimeNs));
			builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, safeExposureNs);
			Long maxFrameDurationNs = chars.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION);
			// The frame duration is at least 16 666 666 ns (one 60 fps frame) and never shorter
			// than the exposure. It is then capped at SENSOR_INFO_MAX_FRAME_DURATION when that is
			// positive.
			long desiredFrameDurationNs = Math.max(safeExposureNs, 16_666_666L);
			long safeFrameDurationNs = maxFrameDurationNs == null || maxFrameDurationNs.longValue() <= 0L
				? desiredFrameDurationNs
				: Math.min(maxFrameDurationNs.longValue(), desiredFrameDurationNs);
			builder.set(CaptureRequest.SENSOR_FRAME_DURATION, safeFrameDurationNs);
			Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
			int safeIso = isoRange == null
				? isoValue
				: Math.max(isoRange.getLower(), Math.min(isoRange.getUpper(), isoValue));
			builder.set(CaptureRequest.SENSOR_SENSITIVITY, safeIso);
			// A boost of 100 is the neutral value, so the sensor ISO set above is not amplified
			// further after RAW; it is skipped if the range excludes 100.
			Range<Integer> postRawRange = chars.get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE);
			if (postRawRange != null && postRawRange.contains(100)) {
				builder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100);
			}
		} else {
			builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
			// Antibanding is set only in auto exposure; resolveAntibandingMode returns -1 when
			// nothing suitable is listed.
			int antibandingRequestMode = resolveAntibandingMode(chars, antibandingMode);
			if (antibandingRequestMode >= 0) {
				builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antibandingRequestMode);
			}
			Integer maxExposureRegions = chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
			if (regions != null && maxExposureRegions != null && maxExposureRegions.intValue() > 0) {
				builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
			}
			Range<Integer> evRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
			Rational evStep = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
			// EV is converted into whole compensation steps and clamped to the step range. For
			// example, a step of 1/3 and evValue 1.0 give round(3.0) = 3 within [-12, 12].
			if (evRange != null && evStep != null && evStep.floatValue() > 0f && Math.abs(evValue) > 0.01d) {
				int requestedStep = Math.round((float) evValue / evStep.floatValue());
				int safeStep = Math.max(evRange.getLower(), Math.min(evRange.getUpper(), requestedStep));
				builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, safeStep);
			}
		}

		// The && binds tighter than ||. Without skipZoom, any ratio more than 0.01 away from 1
		// (including below 1) is applied. With skipZoom, only a ratio above 1.01 is applied, and
		// only as a crop region.
		if (!skipZoom && Math.abs(currentZoom - 1d) > 0.01d || skipZoom && currentZoom > 1.01d) {
			// On API 30+, without skipZoom, CONTROL_ZOOM_RATIO carries the zoom, clamped to the
			// camera's ratio range, so ratios below 1 are possible here.
			if (!skipZoom && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Range<Float> zoomRange = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
				if (zoomRange != null) {
					float safeZoom = Math.max(zoomRange.getLower(), Math.min(zoomRange.getUpper(), (float) currentZoom));
					builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, safeZoom);
				}
			} else if (currentZoom > 1.01d) {
				Rect activeRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
				Float maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
				if (activeRect != null && maxZoom != null && maxZoom > 1f) {
					float clamped = Math.min(maxZoom.floatValue(), (float) currentZoom);
					// Centred crop of the active array at 1/zoom size, with zoom capped at the max
					// digital zoom. For example, a 4000x3000 array at 2x gives 2000x1500, offset
					// by (1000, 750).
					int cropWidth = Math.round(activeRect.width() / clamped);
					int cropHeight = Math.round(activeRect.height() / clamped);
					int offsetX = (activeRect.width() - cropWidth) / 2;
					int offsetY = (activeRect.height() - cropHeight) / 2;
					builder.set(
						CaptureRequest.SCALER_CROP_REGION,
						new Rect(
							activeRect.left + offsetX,
							activeRect.top + offsetY,
							activeRect.left + offsetX + cropWidth,
							activeRect.top + offsetY + cropHeight
						)
					);
				}
			}
		}
	}

	/**
	 * A missing FLASH_INFO_AVAILABLE is treated as no flash.
	 */
	static boolean isFlashAvailable(CameraCharacteristics chars) {
		if (chars == null) {
			return false;
		}
		Boolean available = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		return Boolean.TRUE.equals(available);
	}

	/**
	 * Reads an Integer characteristic by its string name. Null, non-positive values and any
	 * Throwable from building or reading the key all return the fallback.
	 */
	private static int readIntCharKey(CameraCharacteristics chars, String name, int fallback) {
		if (chars == null) {
			return fallback;
		}
		try {
			CameraCharacteristics.Key<Integer> key = new CameraCharacteristics.Key<>(name, Integer.class);
			Integer value = chars.get(key);
			return value != null && value > 0 ? value : fallback;
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	/**
	 * Flash strength ceiling for single-shot flash: 0 with no flash unit, a positive named key
	 * first, then the API 33+ maximum level if above 1. Otherwise 1 means strength cannot be
	 * adjusted.
	 */
	static int getFlashSingleMaxStrength(CameraCharacteristics chars) {
		if (!isFlashAvailable(chars)) {
			return 0;
		}
		int value = readIntCharKey(chars, "android.flash.singleStrengthMaxLevel", 0);
		if (value > 0) {
			return value;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			Integer max = chars.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL);
			if (max != null && max > 1) {
				return max;
			}
		}
		return 1;
	}

	/**
	 * Same lookup order as getFlashSingleMaxStrength, but it starts from the torch-specific named
	 * key.
	 */
	static int getFlashTorchMaxStrength(CameraCharacteristics chars) {
		if (!isFlashAvailable(chars)) {
			return 0;
		}
		int value = readIntCharKey(chars, "android.flash.torchStrengthMaxLevel", 0);
		if (value > 0) {
			return value;
		}
		if (Build.VERSION.SDK_INT >= 33) {
			Integer max = chars.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL);
			if (max != null && max > 1) {
				return max;
			}
		}
		return 1;
	}

	/**
	 * Sets FLASH_MODE and, for "auto", the AE mode. It must run after applyCommonControls, because
	 * it can overwrite the CONTROL_AE_MODE written there. flashRequested marks the frame that
	 * should actually fire in "on" mode.
	 */
	static void applyFlashControls(
		CaptureRequest.Builder builder,
		CameraCharacteristics chars,
		String flashMode,
		int flashLevel,
		boolean aeLocked,
		boolean flashRequested
	) {
		boolean supported = isFlashAvailable(chars);
		// A missing flash, a null mode and "off" all force FLASH_MODE_OFF, so an earlier torch or
		// single setting on the builder is cleared.
		if (!supported || flashMode == null || "off".equals(flashMode)) {
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
			return;
		}
		// Torch stays lit regardless of flashRequested. Its strength is applied only when the
		// torch ceiling exceeds 1, clamped to [1, max]; for example, level 9 with max 5 sends 5.
		if ("torch".equals(flashMode)) {
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
			if (flashLevel > 0) {
				int maxLevel = getFlashTorchMaxStrength(chars);
				if (maxLevel > 1) {
					int clamped = Math.max(1, Math.min(maxLevel, flashLevel));
					try {
						// The strength key is built by name, and any failure to create or set it
						// is swallowed, leaving the default strength.
						CaptureRequest.Key<Integer> levelKey = new CaptureRequest.Key<>("android.flash.strengthLevel", Integer.class);
						builder.set(levelKey, clamped);
					} catch (Throwable ignored) {}
				}
			}
			return;
		}
		// "auto" hands firing to AE through ON_AUTO_FLASH, so FLASH_MODE itself stays OFF. With AE
		// locked, the mode stays at AE_MODE_OFF and no flash is fired.
		if ("auto".equals(flashMode)) {
			if (!aeLocked) {
				int[] aeModes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
				if (containsInt(aeModes, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH)) {
					builder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH);
				}
			}
			builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
		} else if ("on".equals(flashMode)) {
			// "on" fires a single flash only on requested frames; other frames get FLASH_MODE_OFF.
			builder.set(CaptureRequest.FLASH_MODE, flashRequested ? CaptureRequest.FLASH_MODE_SINGLE : CaptureRequest.FLASH_MODE_OFF);
		}
		// For "auto", "on" or any unrecognised mode string, strength is sent on requested frames
		// using the single-flash ceiling.
		if (flashRequested && flashLevel > 0) {
			int maxLevel = getFlashSingleMaxStrength(chars);
			if (maxLevel > 1) {
				int clamped = Math.max(1, Math.min(maxLevel, flashLevel));
				try {
					CaptureRequest.Key<Integer> levelKey = new CaptureRequest.Key<>("android.flash.strengthLevel", Integer.class);
					builder.set(levelKey, clamped);
				} catch (Throwable ignored) {}
			}
		}
	}

	/**
	 * Resolution order: a listed physical id opened directly, then a physical id under the
	 * requested logical camera, then the logical camera alone. If the logical id is absent or
	 * empty, resolveCameraId is used. Returns null only when no cameras exist or resolveCameraId
	 * finds none.
	 */
	static CameraTarget resolveCameraTarget(CameraManager manager, String requestedLogicalId, String requestedPhysicalId, String deviceId, String lensType) throws CameraAccessException {
		String[] ids = manager.getCameraIdList();
		if (ids.length == 0) {
			return null;
		}
		if (requestedLogicalId != null && !requestedLogicalId.isEmpty()) {
			boolean logicalExists = false;
			for (String id : ids) {
				if (id.equals(requestedLogicalId)) {
					logicalExists = true;
					break;
				}
			}
			if (logicalExists) {
				if (requestedPhysicalId != null && !requestedPhysicalId.isEmpty()) {
					boolean physicalExists = false;
					for (String id : ids) {
						if (id.equals(requestedPhysicalId)) {
							physicalExists = true;
							break;
						}
					}
					// A physical id that CameraManager lists itself is opened as its own camera,
					// so it goes in logicalId with no physical routing.
					if (physicalExists) {
						return new CameraTarget(requestedPhysicalId, null, manager.getCameraCharacteristics(requestedPhysicalId));
					}
					// On API 28+, a hidden physical id is accepted only if the logical camera
					// names it. An unknown id falls through to opening the logical camera with no
					// physical id.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						CameraCharacteristics logicalChars = manager.getCameraCharacteristics(requestedLogicalId);
						Set<String> physicalIds = logicalChars.getPhysicalCameraIds();
						if (physicalIds.contains(requestedPhysicalId)) {
							return new CameraTarget(requestedLogicalId, requestedPhysicalId, manager.getCameraCharacteristics(requestedPhysicalId));
						}
					}
				}
				return new CameraTarget(requestedLogicalId, null, manager.getCameraCharacteristics(requestedLogicalId));
			}
		}
		// Reached when no logical id was given or the given one is not listed.
		String resolved = resolveCameraId(manager, deviceId, lensType);
		if (resolved == null) {
			return null;
		}
		return new CameraTarget(resolved, null, manager.getCameraCharacteristics(resolved));
	}

	/**
	 * Converts a physical-lens request into a zoom ratio on its logical camera, so the logical
	 * camera's own lens switching can be used. Below API 30, with no physical id, or when any
	 * input is missing, the route keeps the physical lens and passes requestedZoom through
	 * unchanged.
	 */
	static LogicalZoomRoute resolveLogicalZoomRoute(CameraManager manager, CameraTarget target, double requestedZoom) {
		if (target.physicalId == null || target.physicalId.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return new LogicalZoomRoute(target.logicalId, target.physicalId, target.physicalId, target.activeChars, 1d, requestedZoom);
		}
		try {
			CameraCharacteristics logicalChars = manager.getCameraCharacteristics(target.logicalId);
			Range<Float> zoomRatioRange = logicalChars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
			double logicalFocal35 = compute35mmFocalLength(logicalChars);
			double physicalFocal35 = compute35mmFocalLength(target.activeChars);
			if (zoomRatioRange == null || logicalFocal35 <= 0d || physicalFocal35 <= 0d) {
				return new LogicalZoomRoute(target.logicalId, target.physicalId, target.physicalId, target.activeChars, 1d, requestedZoom);
			}
			// The ratio of 35 mm focal lengths gives the logical zoom at which this lens's field
			// of view begins. For example, logical 24 mm and physical 72 mm give 3.0, which
			// becomes 3.12 after the scaling below.
			double baseZoom = physicalFocal35 / logicalFocal35;
			// Only ratios above 1.3 (tele lenses) are scaled up by 4%; ultra-wide and main lenses
			// keep the plain ratio.
			if (baseZoom > 1.3d) {
				baseZoom *= 1.04d;
			}
			// A base up to 0.15 outside the logical ratio range is still accepted and then
			// clamped. Anything further away keeps the physical route.
			if (baseZoom < zoomRatioRange.getLower() - 0.15d || baseZoom > zoomRatioRange.getUpper() + 0.15d) {
				return new LogicalZoomRoute(target.logicalId, target.physicalId, target.physicalId, target.activeChars, 1d, requestedZoom);
			}
			baseZoom = clamp(baseZoom, zoomRatioRange.getLower(), zoomRatioRange.getUpper());
			double effectiveZoom = clamp(baseZoom * requestedZoom, zoomRatioRange.getLower(), zoomRatioRange.getUpper());
			// physicalId is cleared so that the logical camera is opened without physical output
			// routing, while targetPhysicalId still names the lens. For example, base 3.12 with 2x
			// requested gives 6.24 if the range allows it.
			return new LogicalZoomRoute(target.logicalId, null, target.physicalId, logicalChars, baseZoom, effectiveZoom);
		} catch (Exception ignored) {
			return new LogicalZoomRoute(target.logicalId, target.physicalId, target.physicalId, target.activeChars, 1d, requestedZoom);
		}
	}

	/**
	 * Returns the per-physical result when one exists for the id; otherwise, or below API 28, it
	 * returns the whole result, so callers always get a non-null value for a non-null input.
	 */
	static CaptureResult getPhysicalCaptureResult(TotalCaptureResult result, String physicalId) {
		if (result == null) {
			return null;
		}
		if (physicalId != null && !physicalId.isEmpty()) {
			// API 31+ uses the total-result map; API 28–30 uses the older map of partial
			// per-physical results.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				TotalCaptureResult physicalResult = result.getPhysicalCameraTotalResults().get(physicalId);
				if (physicalResult != null) {
					return physicalResult;
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				CaptureResult physicalResult = result.getPhysicalCameraResults().get(physicalId);
				if (physicalResult != null) {
					return physicalResult;
				}
			}
		}
		return result;
	}

	/**
	 * 35 mm-equivalent focal length of the first listed focal length, scaled by the ratio of
	 * diagonals. Missing data or a non-positive sensor dimension returns 0, which callers treat as
	 * unknown.
	 */
	static double compute35mmFocalLength(CameraCharacteristics chars) {
		float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
		SizeF sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
		if (focalLengths == null || focalLengths.length == 0 || sensorSize == null) {
			return 0d;
		}
		double sensorWidth = sensorSize.getWidth();
		double sensorHeight = sensorSize.getHeight();
		if (sensorWidth <= 0d || sensorHeight <= 0d) {
			return 0d;
		}
		// Example: a 6.4 x 4.8 mm sensor has a diagonal of 8.0, so a 4.0 mm lens gives 4.0 x 43.27
		// / 8.0 ≈ 21.6 mm.
		double diagonal = Math.hypot(sensorWidth, sensorHeight);
		// 43.2666153 mm is the diagonal of a 36x24 mm full-frame sensor.
		return focalLengths[0] * (43.2666153d / diagonal);
	}

	/**
	 * Builds the descriptor for one camera or physical lens. Physical entries get a composite id,
	 * never claim to be multi-camera, and take zoom limits only from digital zoom.
	 */
	static JSObject buildCameraInfo(
		String logicalCameraId,
		String physicalCameraId,
		CameraCharacteristics chars,
		double equivZoom,
		boolean isLogicalMultiCamera
	) {
		JSObject info = new JSObject();
		boolean physical = physicalCameraId != null && !physicalCameraId.isEmpty();
		// Ids take the form "logical:<id>" or "physical:<logical>:<physical>", so the same
		// physical lens under two logical cameras gets distinct ids.
		info.put("id", physical ? "physical:" + logicalCameraId + ":" + physicalCameraId : "logical:" + logicalCameraId);
		info.put("logicalCameraId", logicalCameraId);
		if (physical) {
			info.put("physicalCameraId", physicalCameraId);
		}
		// The flag is reported only on logical entries, so a physical lens is never listed as
		// multi-camera.
		info.put("isLogicalMultiCamera", isLogicalMultiCamera && !physical);
		Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
		String facing = "back";
		if (lensFacing != null) {
			facing = lensFacing == CameraCharacteristics.LENS_FACING_FRONT
				? "front"
				: lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL
					? "external"
					: "back";
		}
		info.put("facing", facing);

		StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		Size jpegSize = map != null ? maxByArea(map.getOutputSizes(ImageFormat.JPEG)) : null;
		info.put("maxWidth", jpegSize != null ? jpegSize.getWidth() : 0);
		info.put("maxHeight", jpegSize != null ? jpegSize.getHeight() : 0);
		info.put("rawSupported", supportsRawCapture(chars, map));
		info.put("supportsAutoFocus", hasAutofocus(chars));
		Float minFocus = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		// A minimum focus distance of 5 diopters or more (focusing at 20 cm or closer) marks macro
		// support; front cameras are always excluded.
		info.put("supportsMacro", !"front".equals(facing) && minFocus != null && minFocus.floatValue() >= 5f);
		
		float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
		double focalLengthMm = focalLengths != null && focalLengths.length > 0 ? focalLengths[0] : 0d;
		double focalLength35mm = compute35mmFocalLength(chars);
		// Divides this lens's 35 mm focal length by equivZoom and rounds to one decimal; for
		// example, 72 / 24 gives 3.0. It falls back to 1.0 when either value is not positive.
		double selectedEquivZoom = equivZoom > 0.0d && focalLength35mm > 0.0d 
			? Math.round((focalLength35mm / equivZoom) * 10.0d) / 10.0d 
			: 1.0d;
		
		info.put("focalLengthMm", Math.round(focalLengthMm * 100.0d) / 100.0d);
		info.put("focalLength35mm", Math.round(focalLength35mm * 10.0d) / 10.0d);
		info.put("equivZoom", selectedEquivZoom);
		
		float minZoom = 1f;
		float maxZoom = 1f;
		// The zoom-ratio range is used only for logical entries on API 30+; physical entries and
		// older devices start at 1..1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !physical) {
			Range<Float> range = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
			if (range != null) {
				minZoom = range.getLower();
				maxZoom = range.getUpper();
			}
		}
		// If no ratio range widened the maximum, the max digital zoom is used. minZoom then stays
		// 1, since cropping cannot widen the view.
		if (maxZoom <= 1f) {
			Float max = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
			if (max != null && max > 1f) {
				maxZoom = max;
			}
		}
		info.put("minZoom", minZoom);
		info.put("maxZoom", maxZoom);

		Range<Long> exposureRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
		Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
		if (exposureRange != null) {
			info.put("minExposureTimeNs", exposureRange.getLower());
			info.put("maxExposureTimeNs", exposureRange.getUpper());
		}
		if (isoRange != null) {
			info.put("minIso", isoRange.getLower());
			info.put("maxIso", isoRange.getUpper());
		}
		// Manual exposure is reported only when both exposure time and ISO ranges are published,
		// matching the ranges applyCommonControls clamps against.
		info.put("supportsManualExposure", exposureRange != null && isoRange != null);
		return info;
	}
	/**
	 * Picks a camera id from a label and lens type. An exact "camera2 N" match wins, then the
	 * first front camera if front is wanted, then a back camera chosen by focal length. Returns
	 * null only when no cameras are listed.
	 */
	static String resolveCameraId(CameraManager manager, String deviceId, String lensType) throws CameraAccessException {
		String[] ids = manager.getCameraIdList();
		if (ids.length == 0) {
			return null;
		}
		if (deviceId != null && !deviceId.isEmpty()) {
			// A matched number that is not a listed id is ignored, and selection continues with
			// facing and lens type.
			Matcher matcher = CAMERA2_ID_PATTERN.matcher(deviceId);
			if (matcher.find()) {
				String id = matcher.group(1);
				for (String candidate : ids) {
					if (candidate.equals(id)) {
						return candidate;
					}
				}
			}
		}
		// Front is preferred by lensType or by a label containing "front". The first front-facing
		// id returns immediately, without comparing lenses.
		boolean frontPreferred = "front".equals(lensType) || (deviceId != null && deviceId.toLowerCase().contains("front"));
		boolean wide = "wide".equals(lensType);
		boolean tele = "tele".equals(lensType);
		List<String> backCandidates = new ArrayList<>();
		for (String id : ids) {
			CameraCharacteristics chars = manager.getCameraCharacteristics(id);
			Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
			if (facing == null) {
				continue;
			}
			if (frontPreferred && facing == CameraCharacteristics.LENS_FACING_FRONT) {
				return id;
			}
			if (!frontPreferred && facing == CameraCharacteristics.LENS_FACING_BACK) {
				backCandidates.add(id);
			}
		}
		// Reached with no back candidates, which includes a front request on a device without a
		// front camera. The first listed id is returned whatever it faces.
		if (backCandidates.isEmpty()) {
			return ids[0];
		}
		// Any lensType other than "wide" or "tele" takes the first back camera in list order.
		if (!wide && !tele) {
			return backCandidates.get(0);
		}
		String selectedId = backCandidates.get(0);
		// Wide looks for the smallest first focal length and tele for the largest. Candidates
		// without focal lengths are skipped, and if all lack them the first back camera stays
		// selected.
		float selectedMetric = wide ? Float.MAX_VALUE : -Float.MAX_VALUE;
		for (String id : backCandidates) {
			CameraCharacteristics chars = manager.getCameraCharacteristics(id);
			float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
			if (focalLengths == null || focalLengths.length == 0) {
				continue;
			}
			float focalLength = focalLengths[0];
			if (wide && focalLength < selectedMetric) {
				selectedId = id;
				selectedMetric = focalLength;
			} else if (tele && focalLength > selectedMetric) {
				selectedId = id;
				selectedMetric = focalLength;
			}
		}
		return selectedId;
	}

	/**
	 * RAW needs three things: a stream map, the RAW capability, and at least one RAW_SENSOR output
	 * size.
	 */
	static boolean supportsRawCapture(CameraCharacteristics chars, StreamConfigurationMap map) {
		if (map == null) {
			return false;
		}
		int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
		if (!containsInt(capabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW)) {
			return false;
		}
		Size[] rawSizes = map.getOutputSizes(ImageFormat.RAW_SENSOR);
		return rawSizes != null && rawSizes.length > 0;
	}

	/**
	 * A non-positive minimum focus distance marks a fixed-focus lens and returns false. A missing
	 * value does not, so support then depends only on the AF modes listed.
	 */
	static boolean hasAutofocus(CameraCharacteristics chars) {
		Float minFocusDistance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
		if (minFocusDistance != null && minFocusDistance.floatValue() <= 0f) {
			return false;
		}
		int[] modes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		return containsInt(modes, CameraCharacteristics.CONTROL_AF_MODE_AUTO)
			|| containsInt(modes, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
	}

	/**
	 * Rotation for JPEG_ORIENTATION, with a sensor orientation of 90 assumed when unreported.
	 * Front lenses add the device rotation and others subtract it. For example, sensor 90 with
	 * device 90 gives 0 on the back and 180 on the front.
	 */
	static int computeJpegOrientation(CameraCharacteristics chars, int deviceRotation) {
		Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
		int sensorOrientation = orientation != null ? orientation : 90;
		Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
		return lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT
			? (sensorOrientation + deviceRotation) % 360
			: (sensorOrientation - deviceRotation + 360) % 360;
	}

	/**
	 * Maps a tap in normalised view coordinates to one metering rectangle on the active array:
	 * mirror for front lenses, undo display rotation, shrink toward the centre for zoom, then
	 * clamp inside the array. Returns null when the array size is unknown.
	 */
	static MeteringRectangle[] buildTapRegions(CameraCharacteristics chars, double xRatio, double yRatio, int displayRotation, boolean frontLens, double currentZoom) {
		Rect activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		if (activeArray == null) {
			return null;
		}

		double mappedX = xRatio;
		double mappedY = yRatio;
		// Mirroring is applied before rotation. The 90 and 270 cases read the mirrored x but the
		// raw y.
		if (frontLens) {
			mappedX = 1 - mappedX;
		}
		// Example at 90: a tap at (0.2, 0.7) on a back lens maps to x = 0.7, y = 0.8. Rotations
		// other than 90, 180 and 270 are treated as 0.
		switch (displayRotation) {
			case 90:
				mappedY = 1 - mappedX;
				mappedX = yRatio;
				break;
			case 180:
				mappedX = 1 - mappedX;
				mappedY = 1 - mappedY;
				break;
			case 270:
				mappedY = mappedX;
				mappedX = 1 - yRatio;
				break;
			case 0:
			default:
				break;
		}
		// Values at or below 1.01, and NaN, become exactly 1, so the divisions below cannot shrink
		// or enlarge the region.
		if (!(currentZoom > 1.01d)) {
			currentZoom = 1d;
		}
		if (currentZoom > 1.01d) {
			// At 2x zoom, x = 0.7 becomes 0.5 + 0.2 / 2 = 0.6, because the visible frame covers
			// only the centre of the sensor.
			mappedX = 0.5d + (mappedX - 0.5d) / currentZoom;
			mappedY = 0.5d + (mappedY - 0.5d) / currentZoom;
		}
		int centerX = activeArray.left + (int) Math.round(mappedX * activeArray.width());
		int centerY = activeArray.top + (int) Math.round(mappedY * activeArray.height());
		// The half-size is 1/12 of the array divided by zoom, with a minimum of 32 px. For
		// example, a width of 4000 at 2x gives 167, so the region is 334 px wide.
		int halfWidth = Math.max(32, (int) Math.round(activeArray.width() / 12d / currentZoom));
		int halfHeight = Math.max(32, (int) Math.round(activeArray.height() / 12d / currentZoom));
		// Clamping shifts the box, not its size, so a tap at the edge still yields a full-size
		// region inside the array.
		int left = Math.max(activeArray.left, Math.min(activeArray.right - halfWidth * 2, centerX - halfWidth));
		int top = Math.max(activeArray.top, Math.min(activeArray.bottom - halfHeight * 2, centerY - halfHeight));
		// The weight is one below the maximum, and the same array serves both AF and AE regions.
		return new MeteringRectangle[] {
			new MeteringRectangle(left, top, halfWidth * 2, halfHeight * 2, MeteringRectangle.METERING_WEIGHT_MAX - 1)
		};
	}

	/**
	 * Chooses an AE target range with an upper bound of 30 fps or less. The highest upper bound
	 * wins, then the highest lower bound. Returns null when nothing qualifies.
	 */
	static Range<Integer> selectPreviewFpsRange(CameraCharacteristics chars, String antibandingMode) {
		Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
		if (ranges == null || ranges.length == 0) {
			return null;
		}
		boolean prefer50hz = "50hz".equals(antibandingMode);
		// In 50 Hz mode, ranges whose lower bound is at most 25 are tried first. For example,
		// {[15,30], [30,30]} gives [15,30] instead of [30,30].
		if (prefer50hz) {
			Range<Integer> exactSafeRange = null;
			int exactSafeScore = Integer.MIN_VALUE;
			for (Range<Integer> range : ranges) {
				int lower = range.getLower();
				int upper = range.getUpper();
				if (upper <= 30 && lower <= 25) {
					int score = upper * 100 + lower;
					if (score > exactSafeScore) {
						exactSafeScore = score;
						exactSafeRange = range;
					}
				}
			}
			if (exactSafeRange != null) {
				return exactSafeRange;
			}
		}
		Range<Integer> selected = null;
		int bestScore = Integer.MIN_VALUE;
		for (Range<Integer> range : ranges) {
			int lower = range.getLower();
			int upper = range.getUpper();
			if (upper > 30) {
				continue;
			}
			// upper x 100 + lower orders by upper first: [30,30] scores 3030, beating [15,30] at
			// 3015 and [24,24] at 2424.
			int score = upper * 100 + lower;
			if (score > bestScore) {
				bestScore = score;
				selected = range;
			}
		}
		return selected;
	}

	/**
	 * Same scoring as the preview selection, but with a cap of 60 fps; it returns null if every
	 * range exceeds 60.
	 */
	static Range<Integer> selectHighFpsRange(CameraCharacteristics chars) {
		Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
		if (ranges == null || ranges.length == 0) {
			return null;
		}
		Range<Integer> selected = null;
		int bestScore = Integer.MIN_VALUE;
		for (Range<Integer> range : ranges) {
			int lower = range.getLower();
			int upper = range.getUpper();
			if (upper > 60) {
				continue;
			}
			int score = upper * 100 + lower;
			if (score > bestScore) {
				bestScore = score;
				selected = range;
			}
		}
		return selected;
	}

	/**
	 * Tiered choice of preview size. First the largest balanced size with the photo's aspect
	 * ratio, then the largest balanced size of any ratio. Next a size near 480 000 px within
	 * 800x800, with and then without a ratio match, and finally the last listed size.
	 */
	static Size selectPreviewSize(Size[] sizes, Size photoSize) {
		if (sizes == null || sizes.length == 0) {
			return null;
		}
		// Without a usable photo size, the target ratio defaults to 4:3. A match allows a
		// difference below 0.08, so 1440x1080 (1.333) matches but 1920x1080 (1.778) does not.
		double targetRatio = photoSize != null && photoSize.getHeight() > 0
			? (double) photoSize.getWidth() / photoSize.getHeight()
			: 4d / 3d;
		Size bestBalanced = null;
		Size bestBalancedFallback = null;
		Size bestFallback = null;
		Size nearestFallback = null;
		long bestBalancedArea = 0L;
		long bestBalancedFallbackArea = 0L;
		long bestFallbackDiff = Long.MAX_VALUE;
		long nearestFallbackDiff = Long.MAX_VALUE;
		for (Size size : sizes) {
			int w = size.getWidth();
			int h = size.getHeight();
			long area = (long) w * h;
			long diff = Math.abs(area - 480_000L);
			boolean ratioMatch = Math.abs((double) w / Math.max(1, h) - targetRatio) < 0.08d;
			// Balanced means a short side of at least 480 and a long side of at most 1920. For
			// example, with 4:3 wanted, 1440x1080 beats 640x480 on area.
			boolean balancedSize = Math.min(w, h) >= 480 && Math.max(w, h) <= 1920;
			if (balancedSize && ratioMatch && area > bestBalancedArea) {
				bestBalanced = size;
				bestBalancedArea = area;
			}
			if (balancedSize && area > bestBalancedFallbackArea) {
				bestBalancedFallback = size;
				bestBalancedFallbackArea = area;
			}
			// The near-fallbacks measure distance from 480 000 px, about 800x600, and need each
			// side within 480–800 wide and 360–800 high.
			if (w >= 480 && h >= 360 && w <= 800 && h <= 800 && ratioMatch && diff < nearestFallbackDiff) {
				nearestFallback = size;
				nearestFallbackDiff = diff;
			}
			if (w >= 480 && h >= 360 && w <= 800 && h <= 800 && diff < bestFallbackDiff) {
				bestFallback = size;
				bestFallbackDiff = diff;
			}
		}
		if (bestBalanced != null) {
			return bestBalanced;
		}
		if (bestBalancedFallback != null) {
			return bestBalancedFallback;
		}
		if (nearestFallback != null) {
			return nearestFallback;
		}
		if (bestFallback != null) {
			return bestFallback;
		}
		// If no tier matched, the last element of the input array is returned, whatever its size.
		return sizes[sizes.length - 1];
	}

	/**
	 * Writes the value only if it appears in the characteristic's list; a null list writes
	 * nothing.
	 */
	static void setIfSupported(CaptureRequest.Builder builder, CameraCharacteristics chars, CameraCharacteristics.Key<int[]> characteristicsKey, CaptureRequest.Key<Integer> requestKey, int value) {
		if (containsInt(chars.get(characteristicsKey), value)) {
			builder.set(requestKey, value);
		}
	}

	/**
	 * Null-tolerant linear search; a null array counts as not containing the value.
	 */
	static boolean containsInt(int[] values, int target) {
		if (values == null) {
			return false;
		}
		for (int value : values) {
			if (value == target) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Largest by width times height, computed in long to avoid overflow. On ties, the earlier size
	 * is kept.
	 */
	static Size maxByArea(Size[] sizes) {
		if (sizes == null || sizes.length == 0) {
			return null;
		}
		Size best = sizes[0];
		long bestArea = (long) best.getWidth() * best.getHeight();
		for (Size size : sizes) {
			long area = (long) size.getWidth() * size.getHeight();
			if (area > bestArea) {
				best = size;
				bestArea = area;
			}
		}
		return best;
	}

	static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Largest size whose ratio is within 0.08 of the preferred size's (default 4:3), skipping
	 * non-positive dimensions. If no size matches, it falls back to the largest overall.
	 */
	static Size selectZslYuvSize(Size[] sizes, Size preferredSize) {
		if (sizes == null || sizes.length == 0) {
			return null;
		}
		double targetRatio = preferredSize != null && preferredSize.getHeight() > 0
			? (double) preferredSize.getWidth() / preferredSize.getHeight()
			: 4d / 3d;
		Size best = null;
		long bestArea = 0L;
		for (Size size : sizes) {
			int w = size.getWidth();
			int h = size.getHeight();
			if (w <= 0 || h <= 0) {
				continue;
			}
			if (Math.abs((double) w / h - targetRatio) < 0.08d) {
				long area = (long) w * h;
				if (area > bestArea) {
					best = size;
					bestArea = area;
				}
			}
		}
		if (best == null) {
			best = maxByArea(sizes);
		}
		return best;
	}

	/**
	 * Only exact 90, 180 and 270 map to rotate tags; 0 and any other value give
	 * ORIENTATION_NORMAL.
	 */
	static int toExifOrientation(int rotation) {
		switch (rotation) {
			case 90:
				return ExifInterface.ORIENTATION_ROTATE_90;
			case 180:
				return ExifInterface.ORIENTATION_ROTATE_180;
			case 270:
				return ExifInterface.ORIENTATION_ROTATE_270;
			case 0:
			default:
				return ExifInterface.ORIENTATION_NORMAL;
		}
	}
}
