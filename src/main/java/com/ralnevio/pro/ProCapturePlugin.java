/*
 * Exposes Camera2 to the JavaScript side as a Capacitor plugin. It lists cameras, reports the
 * capabilities of a chosen camera and runs one live preview at a time through LivePreviewSession,
 * which renders into the native GL viewfinder. Setting changes are pushed into the active session,
 * and stills are taken either through that session or through a short dedicated JPEG/RAW session.
 * The volatile activePreview, guarded by previewLock for start and stop, is the one shared session
 * that every update, bulb and capture method reads. An atomic busy flag keeps stills and
 * anti-flicker scans from overlapping, and the rotation snapped by the orientation listener is
 * read when a capture starts to orient the JPEG and DNG. Update methods only take effect after
 * startLivePreview has succeeded; before that they resolve and drop their values.
 */
package com.ralnevio.pro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ProCapture — session Camera2 native avec AE + AF TAP via MeteringRectangle.
 *
 * La Camera2 fournit un Surface YUV au pipeline OpenGL natif via NativeViewfinderView.
 */
@CapacitorPlugin(
    name = "ProCapture",
    permissions = {
        @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera")
    }
)
public class ProCapturePlugin extends Plugin implements LivePreviewSession.SessionHost {

    // Held for the whole of a still capture or anti-flicker scan, and by any SessionHost caller of
    // tryAcquireBusy; the only way in is compareAndSet(false, true), so a second request while it
    // is held is rejected with CAPTURE_IN_PROGRESS instead of opening the camera twice.
    private final AtomicBoolean busy = new AtomicBoolean(false);
    // Serializes starting, stopping and reading the live session so a start on one thread cannot
    // interleave with a stop on another; startLivePreviewAsync holds it across the whole open and
    // calls stopLivePreviewInternal, which takes it again, which works because Java monitors are
    // reentrant.
    private final Object previewLock = new Object();
    // A single instance for the plugin's lifetime, handed to each new preview session, so the ring
    // settings are kept when the session is replaced.
    private final HiLightController hiLightController = new HiLightController();
    // Volatile so that the update methods can read it without the lock; each one copies it into a
    // local and checks closed before writing, because another thread can replace or clear it at
    // any moment.
    private volatile LivePreviewSession activePreview = null;

    // Listener d'orientation du capteur (téléphone) - indépendant de la rotation UI
    // Utilise la gravitation pour détecter l'orientation physique, ignore screenOrientation
    private OrientationEventListener orientationListener = null;
    // Written only by the orientation listener and always one of 0, 90, 180 or 270; it stays 0
    // until the first reading falls inside a snap zone, and capture paths read it once at call
    // time.
    private volatile int physicalDisplayRotationDegrees = 0;  // 0, 90, 180, 270
    // These three fields are shared by startSubjectTracking and the tracking callback, and hold
    // the last point sent to autofocus and when it was sent, so that the callback can throttle
    // autofocus moves.
    private volatile long lastTrackedAfUpdateMs = 0L;
    private volatile float lastTrackedAfX = 0.5f;
    private volatile float lastTrackedAfY = 0.5f;
    
    @Override
    public void load() {
        // The parent is initialised first; if the context is still null here,
        // initOrientationListener does nothing and handleOnResume tries again.
        super.load();
        initOrientationListener();
    }
    
    // Idempotent: once a listener exists it is neither replaced nor re-enabled here, which keeps
    // repeated calls from stacking sensor listeners.
    private void initOrientationListener() {
        // Utilise le listener d'orientation basé sur les capteurs : détecte l'orientation physique
        // du téléphone en ignorant la rotation UI (screenOrientation lock)
        // Seulement 4 orientations majeures : 0°, 90°, 180°, 270° (snap au plus proche)
        if (orientationListener == null && getContext() != null) {
            orientationListener = new OrientationEventListener(getContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // The unknown value is reported when the phone lies flat; returning keeps the
                    // last snapped rotation instead of dropping back to 0.
                    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
                    
                    // Snap aux 4 orientations discrètes avec zones de tolérance ±30° ;
                    // entre ces zones, l'orientation précédente est conservée
                    int newDegrees = physicalDisplayRotationDegrees;
                    
                    // Worked cases: a reading of 45 falls in the 30–60 gap and keeps the previous
                    // value, 75 gives 270 and 255 gives 90, so the sensor angle is turned into its
                    // counter-rotation; the gaps give hysteresis so the value does not flicker
                    // near 45°.
                    if (orientation >= 330 || orientation < 30) {
                        // 0° : portrait (0-30° et 330-360°)
                        newDegrees = 0;
                    } else if (orientation >= 60 && orientation < 120) {
                        // 270° : landscape gauche
                        newDegrees = 270;
                    } else if (orientation >= 150 && orientation < 210) {
                        // 180° : portrait inversé
                        newDegrees = 180;
                    } else if (orientation >= 240 && orientation < 300) {
                        // 90° : landscape droite
                        newDegrees = 90;
                    }
                    
                    // JS is notified only when the snapped value changes, so a shaking phone
                    // inside one zone sends no events.
                    if (newDegrees != physicalDisplayRotationDegrees) {
                        physicalDisplayRotationDegrees = newDegrees;
                        // Notifier la couche JS du changement d'orientation physique
                        JSObject data = new JSObject();
                        data.put("degrees", newDegrees);
                        notifyListeners("orientationChanged", data);  // Notifier tous les listeners JS
                    }
                }
            };
            // On a phone without a usable sensor the listener is created but never enabled, and
            // physicalDisplayRotationDegrees stays at 0 for every capture.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        }
    }
    
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // A listener is created here when load ran without a context; otherwise the existing one
        // is re-enabled after pause disabled it.
        if (orientationListener == null) {
            initOrientationListener();
        } else if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }
    
    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // While paused the rotation value is frozen at whatever it was last snapped to.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // Libère la preview dans un thread séparé pour ne pas bloquer onPause.
        new Thread(this::stopLivePreviewInternal, "RalneVioPreviewPauseStop").start();
    }
    
    @Override
    protected void handleOnDestroy() {
        // The listener is cleared so a later resume would build a new one; the preview is then
        // stopped on this thread, waiting for release, before the parent teardown runs.
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        stopLivePreviewInternal();
        super.handleOnDestroy();
    }

    // Reports the UI display rotation, which can differ from the physical rotation when the screen
    // orientation is locked; it returns 0 when no activity or window manager is available, and
    // startLivePreviewAsync uses it only to size the preview it reports.
    @Override
    public int getDisplayRotationDegrees() {
        if (getActivity() == null || getActivity().getWindowManager() == null) return 0;
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            case Surface.ROTATION_0:
            default: return 0;
        }
    }

    @Override
    public void notifyPluginEvent(String eventName, JSObject data) {
        // SessionHost hook that lets the session emit plugin events through the same listener
        // channel the JS side subscribes to.
        notifyListeners(eventName, data);
    }

    @Override
    public void executeBackground(Runnable runnable) {
        // Runs the task on Capacitor's bridge executor, off the UI thread.
        getBridge().execute(runnable);
    }

    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (getActivity() == null) return;
        // Window flags must be changed on the UI thread; the activity is checked again inside the
        // task because it can be gone by the time the task runs, and any exception is swallowed.
        getActivity().runOnUiThread(() -> {
            try {
                if (getActivity() == null || getActivity().getWindow() == null) return;
                if (keepScreenOn) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {}
        });
    }

    @Override
    public boolean tryAcquireBusy() {
        // Uses the same flag as stills and anti-flicker scans, so the session cannot start its own
        // exclusive work during a capture; a true result obliges the caller to call releaseBusy.
        return busy.compareAndSet(false, true);
    }

    @Override
    public void releaseBusy() {
        busy.set(false);
    }

    @PluginMethod
    public void getOrientation(PluginCall call) {
        JSObject result = new JSObject();
        result.put("degrees", physicalDisplayRotationDegrees);
        call.resolve(result);
    }

    // ===============================================================
    // API plugin publique
    // ===============================================================

    @PluginMethod
    public void listCameras(PluginCall call) {
        try {
            // Builds the list in two passes: the first finds a reference focal length, and the
            // second emits one entry per usable logical camera plus its distinct physical lenses.
            CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                call.reject("CAMERA_MANAGER_UNAVAILABLE");
                return;
            }

            // First pass: the first back-facing camera in list order supplies the 35 mm focal used
            // as reference for every non-front entry; the value stays 0 when there is no back
            // camera.
            String[] cameraIds = manager.getCameraIdList();
            double backMainFocal35 = 0;
            for (String id : cameraIds) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    backMainFocal35 = Camera2Utils.compute35mmFocalLength(chars);
                    break;
                }
            }

            JSArray cameras = new JSArray();
            for (String id : cameraIds) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Cameras that report no stream map or no JPEG sizes are left out of the result
                // entirely, along with their physical lenses.
                if (map == null) continue;

                Size[] jpeg = map.getOutputSizes(ImageFormat.JPEG);
                if (jpeg == null || jpeg.length == 0) continue;

                double primaryFocal35 = Camera2Utils.compute35mmFocalLength(chars);

                // Calcul de la focale réelle (mm) depuis LENS_INFO_AVAILABLE_FOCAL_LENGTHS
                double dynamicFocal = 0;
                // Real focal length in millimetres from the first listed value, or 0; it is used
                // only to drop physical lenses that duplicate this camera.
                float[] flens = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                if (flens != null && flens.length > 0) {
                    dynamicFocal = flens[0]; // Prendre la première focale disponible
                }

                Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
                // A front camera keeps its own 35 mm focal as reference, while back or
                // unknown-facing cameras use backMainFocal35 so that all rear lenses share one
                // reference.
                double fl = primaryFocal35;
                // Hors caméra frontale, la focale de référence est celle de la caméra arrière principale
                if (lensFacing == null || lensFacing != CameraCharacteristics.LENS_FACING_FRONT) {
                    fl = backMainFocal35;
                }
                // The logical entry is added with no physical id and the flag true; the physical
                // entries added below carry the logical id and the flag false.
                cameras.put(Camera2Utils.buildCameraInfo(id, null, chars, fl, true));

                // getPhysicalCameraIds needs API 28, so older devices list logical cameras only.
                if (Build.VERSION.SDK_INT >= 28) {
                    // Une erreur sur les caméras physiques n'ajoute aucune d'entre elles
                    try {
                        // The three maps share one key per focal length; LinkedHashMap keeps the
                        // order in which each key was first inserted, so output follows the
                        // enumeration order of the first lens found at each focal.
                        Map<Long, String> bestIdPerFocal = new LinkedHashMap<>();
                        Map<Long, CameraCharacteristics> bestCharsPerFocal = new LinkedHashMap<>();
                        Map<Long, Double> bestAreaPerFocal = new LinkedHashMap<>();

                        for (String physId : chars.getPhysicalCameraIds()) {
                            // A physical id equal to the logical id would duplicate the entry
                            // already added.
                            if (physId.equals(id)) continue;
                            CameraCharacteristics physChars = manager.getCameraCharacteristics(physId);
                            StreamConfigurationMap pm = physChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            if (pm == null) continue;
                            Size[] pJpeg = pm.getOutputSizes(ImageFormat.JPEG);
                            Size[] pYuv = pm.getOutputSizes(ImageFormat.YUV_420_888);
                            // A physical lens is kept only if it offers both JPEG and YUV outputs.
                            if (pJpeg == null || pJpeg.length == 0 || pYuv == null || pYuv.length == 0) continue;
                            
                            // Calcul de la focale réelle pour le flux physique (pas seulement le JPEG)
                            double physFocal = 0;
                            // Lenses with no focal are skipped, then any within 15% of the logical
                            // camera's first focal: with 5.6 mm the band 4.76–6.44 mm is dropped;
                            // the band check is off when dynamicFocal is 0.
                            float[] physFlens = physChars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                            if (physFlens != null && physFlens.length > 0) {
                                physFocal = physFlens[0];
                            }
                            
                            // Ignorer si pas de focale valide
                            if (physFocal <= 0) continue;
                            
                            // Filtrage pour éviter les doublons de lentilles :
                            // ignorer uniquement si très proche du grand-angle primaire (±15%)
                            if (dynamicFocal > 0 && Math.abs(physFocal - dynamicFocal) <= 0.15 * dynamicFocal) continue;

                            SizeF phySize = physChars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                            // Sensor area in mm², or 0 when the size is unknown, so any lens with
                            // a known size beats one without.
                            double area = (phySize != null) ? (double) phySize.getWidth() * phySize.getHeight() : 0;
                            // Clé de dédoublonnage : par focale (arrondie à 0.05mm) pour garder le meilleur capteur par focale
                            long focalKey = Math.round(physFocal * 20); // mm*20 → résolution 0.05mm
                            // Key example: 6.86 mm × 20 = 137.2 rounds to 137 and 6.88 mm gives
                            // 138; lenses in the same 0.05 mm step compete, the larger sensor wins
                            // and, because the test is strict, a tie keeps the first one seen.
                            Double existing = bestAreaPerFocal.get(focalKey);
                            if (existing == null || area > existing) {
                                bestIdPerFocal.put(focalKey, physId);
                                bestCharsPerFocal.put(focalKey, physChars);
                                bestAreaPerFocal.put(focalKey, area);
                            }
                        }
                        for (Map.Entry<Long, String> e : bestIdPerFocal.entrySet()) {
                            // Each surviving physical lens is reported with the reference focal of
                            // its logical camera.
                            cameras.put(Camera2Utils.buildCameraInfo(id, e.getValue(), bestCharsPerFocal.get(e.getKey()), fl, false));
                        }
                    } catch (Exception ignored) {}
                }
            }

            JSObject ret = new JSObject();
            ret.put("cameras", cameras);
            call.resolve(ret);
        } catch (Exception e) {
            // Any exception outside the physical-lens block rejects the whole listing, including
            // cameras already collected.
            call.reject("LIST_CAMERAS_ERROR: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        // Lens selection is delegated to resolveCameraTarget from these four inputs; the same
        // inputs drive selection in capture and preview, so results here describe the camera those
        // paths would open.
        String deviceLabel = call.getString("deviceLabel", "");
        String lensHint = call.getString("lensHint", "main");
        String requestedCameraId = call.getString("cameraId", null);
        String requestedPhysicalCameraId = call.getString("physicalCameraId", null);

        try {
            CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                call.reject("CAMERA_MANAGER_UNAVAILABLE");
                return;
            }

            Camera2Utils.CameraTarget target = Camera2Utils.resolveCameraTarget(manager, requestedCameraId, requestedPhysicalCameraId, deviceLabel, lensHint);
            if (target == null) {
                call.reject("NO_CAMERA_FOUND");
                return;
            }

            CameraCharacteristics chars = target.activeChars;
            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Largest JPEG size by area; the result reports 0 × 0 when the stream map is missing.
            Size max = map != null ? Camera2Utils.maxByArea(map.getOutputSizes(ImageFormat.JPEG)) : null;
            boolean rawSupported = Camera2Utils.supportsRawCapture(chars, map);

            float minZoom = 1.0f;
            float maxZoom = 1.0f;
            // The zoom ratio range is read only on API 30+ and only for a logical target, e.g. a
            // range of 0.6–10 gives minZoom 0.6 and maxZoom 10.
            if (Build.VERSION.SDK_INT >= 30 && target.physicalId == null) {
                Range<Float> zr = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (zr != null) {
                    minZoom = zr.getLower();
                    maxZoom = zr.getUpper();
                }
            }
            // Otherwise maxZoom falls back to the maximum digital zoom when it exceeds 1, while
            // minZoom stays 1.0.
            if (maxZoom <= 1.0f) {
                Float digitalZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                if (digitalZoom != null && digitalZoom > 1.0f) {
                    maxZoom = digitalZoom;
                }
            }

            // Détecter le vrai zoom optique (téléphotos physiques) :
            // comparer la focale 35mm du meilleur téléobjectif physique au grand-angle.
            // Le ratio donne le zoom hybride réel (ex: 48mm tele / 24mm main = 2×).
            // Seuls les ratios > 1.8 et ne dépassant pas maxZoom + 0.5 sont retenus.
            // Une erreur interrompt la recherche en gardant le meilleur ratio déjà trouvé.
            double physicalTeleZoom = 0.0;
            // Example: a main lens at 24 mm and a physical lens at 72 mm give a ratio of 3.0,
            // which is kept when maxZoom is at least 2.5; a 36 mm lens (1.5) is ignored, and the
            // largest qualifying ratio wins.
            if (Build.VERSION.SDK_INT >= 28 && target.physicalId == null) {
                try {
                    double mainFocal35 = Camera2Utils.compute35mmFocalLength(chars);
                    if (mainFocal35 > 0) {
                        for (String physId : chars.getPhysicalCameraIds()) {
                            CameraCharacteristics pc = manager.getCameraCharacteristics(physId);
                            double tFocal35 = Camera2Utils.compute35mmFocalLength(pc);
                            if (tFocal35 > 0) {
                                double ratio = tFocal35 / mainFocal35;
                                if (ratio > 1.8 && ratio > physicalTeleZoom && ratio <= maxZoom + 0.5) {
                                    physicalTeleZoom = ratio;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            JSObject ret = new JSObject();
            ret.put("cameraId", target.logicalId);
            if (target.physicalId != null) ret.put("physicalCameraId", target.physicalId);
            ret.put("maxWidth", max != null ? max.getWidth() : 0);
            ret.put("maxHeight", max != null ? max.getHeight() : 0);
            ret.put("rawSupported", rawSupported);
            ret.put("minZoom", minZoom);
            ret.put("maxZoom", maxZoom);
            ret.put("supportsAutoFocus", Camera2Utils.hasAutofocus(chars));
            ret.put("flashAvailable", Camera2Utils.isFlashAvailable(chars));
            ret.put("flashSingleMaxStrength", Camera2Utils.getFlashSingleMaxStrength(chars));
            ret.put("flashTorchMaxStrength", Camera2Utils.getFlashTorchMaxStrength(chars));
            if (physicalTeleZoom > 0) {
                // Example: 2.93 × 10 = 29.3 rounds to 29 and is reported as 2.9; the key is left
                // out when no lens qualified.
                ret.put("physicalTeleZoom", Math.round(physicalTeleZoom * 10) / 10.0); // arrondi à 0.1x
            }

            // Exposure and ISO ranges are reported only when the camera publishes them, so JS must
            // treat these keys as optional.
            Range<Long> exposureRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
            if (exposureRange != null) {
                ret.put("minExposureTimeNs", exposureRange.getLower());
                ret.put("maxExposureTimeNs", exposureRange.getUpper());
            }

            Range<Integer> isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            if (isoRange != null) {
                ret.put("minIso", isoRange.getLower());
                ret.put("maxIso", isoRange.getUpper());
            }

            call.resolve(ret);
        } catch (Exception e) {
            call.reject("CAPABILITIES_ERROR: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void startLivePreview(PluginCall call) {
        // The permission prompt is shown only when both the Android check and Capacitor's state
        // say not granted; the callback is found by the method name given as a string, so renaming
        // previewPermissionCallback breaks the flow.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
            getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "previewPermissionCallback");
            return;
        }
        startLivePreviewAsync(call);
    }

    @PermissionCallback
    private void previewPermissionCallback(PluginCall call) {
        // After the prompt the call is rejected only if both checks still fail; otherwise the
        // preview starts as if permission had been present.
        if (getPermissionState("camera") != PermissionState.GRANTED &&
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            call.reject("CAMERA_PERMISSION_DENIED");
            return;
        }
        startLivePreviewAsync(call);
    }

    @PluginMethod
    public void stopLivePreview(PluginCall call) {
        getBridge().execute(() -> {
            // The focus distance is read under the lock before closing, so it comes from the
            // session being stopped; JS can send it back as lockedFocusDistance on the next start.
            Float lockedDist = null;
            synchronized (previewLock) {
                if (activePreview != null && !activePreview.closed) {
                    lockedDist = activePreview.getCurrentFocusDistance();
                }
            }
            // This variant waits for release, so the call resolves only after the camera has been
            // let go.
            stopLivePreviewInternal();
            JSObject ret = new JSObject();
            // The key is added only for a non-null, non-negative distance.
            if (lockedDist != null && lockedDist >= 0) {
                ret.put("lockedFocusDistance", (double) lockedDist);
            }
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void updatePreviewZoom(PluginCall call) {
        Double zoomBoxed = call.getDouble("zoomRatio", 1.0);
        // Example: a request of 2.0 on a session whose baseOpticalZoom is 0.5 sets zoomRatio to
        // 1.0; requests are clamped to 0.4–30 first, and with no live session the value is dropped
        // and the call still resolves.
        double zoomRatio = Camera2Utils.clamp(zoomBoxed != null ? zoomBoxed : 1.0, 0.4, 30.0);
        LivePreviewSession preview = activePreview;
        if (preview == null || preview.closed) {
            call.resolve();
            return;
        }
        preview.zoomRatio = preview.baseOpticalZoom * zoomRatio;
        preview.postRepeatingUpdate(false);
        call.resolve();
    }

    @PluginMethod
    public void updatePreviewFocus(PluginCall call) {
        Double focusXBoxed = call.getDouble("focusX", 0.5);
        Double focusYBoxed = call.getDouble("focusY", 0.5);
        String focusMode = call.getString("focusMode", "continuous");
        // A missing cancelAf counts as false, which makes the update below run its first flag true
        // and its second false.
        boolean cancelAf = Boolean.TRUE.equals(call.getBoolean("cancelAf", false));
        LivePreviewSession preview = activePreview;
        if (preview == null || preview.closed) {
            call.resolve();
            return;
        }
        // The point is clamped to 0.05–0.95 so that a metering region built around it stays inside
        // the frame, e.g. a tap at 0.99 becomes 0.95.
        preview.focusX = Camera2Utils.clamp(focusXBoxed != null ? focusXBoxed : 0.5, 0.05, 0.95);
        preview.focusY = Camera2Utils.clamp(focusYBoxed != null ? focusYBoxed : 0.5, 0.05, 0.95);
        preview.focusMode = focusMode != null ? focusMode : "continuous";
        // On repart toujours en non-verrouillé pour un retap
        preview.lockedFocusDistance = null;
        // The two flags passed here are always opposite.
        preview.postRepeatingUpdate(!cancelAf, cancelAf);
        call.resolve();
    }

    /**
     * Récupère un long param depuis le payload du call.
     * Gère correctement Int et Long venant de TypeScript (évite ClassCastException).
     */
    private static long getLongParam(PluginCall call, String key, long defaultVal) {
        // opt returns the raw JSON value; any Number is accepted, so Integer and Long both work
        // and a Double is truncated (1.9 gives 1), while a missing key, null data or a string
        // returns the default.
        if (call != null && call.getData() != null) {
            Object val = call.getData().opt(key);
            if (val instanceof Number) {
                return ((Number) val).longValue();
            }
        }
        return defaultVal;
    }

    @PluginMethod
    public void updatePreviewExposure(PluginCall call) {
        String exposureMode = call.getString("exposureMode", "auto");
        // Read as a long because nanosecond times pass the int range: 3 s is 3,000,000,000 ns.
        long exposureTimeNs = getLongParam(call, "exposureTimeNs", 0L);
        Integer isoBoxed = call.getInt("iso", 0);
        Double evBoxed = call.getDouble("exposureCompensationEv", 0.0);
        Boolean liveViewBoostBoxed = call.getBoolean("liveViewBoost", null);
        String antibandingMode = call.getString("antibandingMode", null);
        LivePreviewSession preview = activePreview;
        if (preview == null || preview.closed) {
            call.resolve();
            return;
        }
        // Mode, time, ISO and EV are always overwritten, so a call that omits iso resets the
        // session's ISO to 0.
        preview.exposureMode = exposureMode != null ? exposureMode : "auto";
        preview.exposureTimeNs = exposureTimeNs;
        preview.iso = isoBoxed != null ? isoBoxed : 0;
        preview.ev = evBoxed != null ? evBoxed : 0.0;
        // Boost and antibanding change only when the call supplies them, so omitting either keeps
        // the session's current value.
        if (liveViewBoostBoxed != null) {
            preview.liveViewBoost = liveViewBoostBoxed;
        }
        if (antibandingMode != null) {
            preview.antibandingMode = Camera2Utils.normalizeAntibandingString(antibandingMode);
        }
        preview.postRepeatingUpdate(false);
        call.resolve();
    }

    @PluginMethod
    public void updatePreviewFlash(PluginCall call) {
        String flashMode = call.getString("flashMode", "off");
        Integer flashStrengthBoxed = call.getInt("flashStrength", 0);
        LivePreviewSession preview = activePreview;
        if (preview == null || preview.closed) {
            call.resolve();
            return;
        }
        // Both flash fields are always overwritten; an omitted strength becomes 0.
        preview.flashMode = flashMode != null ? flashMode : "off";
        preview.flashStrength = flashStrengthBoxed != null ? flashStrengthBoxed : 0;
        preview.postRepeatingUpdate(false);
        call.resolve();
    }

    @PluginMethod
    public void getHiLightStatus(PluginCall call) {
        // The status is gathered and resolved on the bridge executor, not on the plugin call
        // thread.
        executeBackground(() -> call.resolve(hiLightController.getStatus()));
    }

    @PluginMethod
    public void setHiLight(PluginCall call) {
        String mode = call.getString("mode", "off");
        String colorHex = call.getString("colorHex", "#FFFFFF");
        Double brightnessBoxed = call.getDouble("brightness", 1.0);
        Boolean pairWhiteBoxed = call.getBoolean("pairWithWhiteFlash", false);
        float brightness = brightnessBoxed != null ? (float) brightnessBoxed.doubleValue() : 1f;
        // A colour string that cannot be parsed yields the fallback 0xFFFFFFFF passed here.
        int colorArgb = HiLightController.parseHexColor(colorHex, 0xFFFFFFFF);
        boolean pairWhiteFlash = Boolean.TRUE.equals(pairWhiteBoxed);

        LivePreviewSession preview = activePreview;
        // Burst settings are stored on the session only while a preview is live; otherwise they
        // are dropped.
        if (preview != null && !preview.closed) {
            preview.hiLightBurst = "burst".equals(mode);
            preview.hiLightColorArgb = colorArgb;
            preview.hiLightBrightness = brightness;
            preview.hiLightPairWithWhite = pairWhiteFlash;
        }
        // The ring is lit only in fill mode; any other mode, burst included, clears it whether or
        // not a preview is running.
        if ("fill".equals(mode)) {
            hiLightController.setRingColorAsync(colorArgb, brightness);
        } else {
            hiLightController.clearRingAsync();
        }
        call.resolve();
    }

    @PluginMethod
    public void scanAntiFlicker(PluginCall call) {
        LivePreviewSession preview = activePreview;
        // The scan needs a live session that renders to the GL view.
        if (preview == null || preview.closed || preview.glView == null) {
            call.reject("ANTI_FLICKER_REQUIRES_GL_PREVIEW");
            return;
        }
        // The busy flag is shared with stills, so a scan and a capture cannot run at the same
        // time.
        if (!busy.compareAndSet(false, true)) {
            call.reject("CAPTURE_IN_PROGRESS");
            return;
        }
        getBridge().execute(() -> {
            try {
                // The session method resolves or rejects the call itself; the finally block clears
                // busy even when it throws.
                preview.scanAntiFlickerSync(call);
            } catch (Throwable e) {
                call.reject("ANTI_FLICKER_SCAN_FAILED: " + e.getMessage(), new Exception(e));
            } finally {
                busy.set(false);
            }
        });
    }

    @PluginMethod
    public void updatePreviewFilter(PluginCall call) {
        // The whole payload is forwarded, so filter and overlay settings can sit at the top level
        // or under filterSettings.
        JSObject data = call.getData();
        applyFilterToNativeViewfinder(data);
        call.resolve();
    }

    private void applyFilterToNativeViewfinder(JSObject data) {
        // Each missing piece (host activity, data or view) ends the update silently, and the
        // caller still resolves.
        if (!(getActivity() instanceof MainActivity)) return;
        if (data == null) return;
        NativeViewfinderView glView = ((MainActivity) getActivity()).getNativeViewfinderView();
        if (glView == null) return;
        // Nested filterSettings win; without them the top-level payload is parsed, and a null
        // result leaves the view unchanged.
        JSObject filterSettings = data.getJSObject("filterSettings");
        FilmShaderLibrary.FilterParams fp = FilmShaderLibrary.FilterParams.fromJSObject(
            filterSettings != null ? filterSettings : data);
        if (fp == null) return;
        boolean glPeakingEnabled = data.optBoolean("peakingEnabled", false);
        // Example: the default intensity of 55 gives 0.30 − 0.55 × 0.24 = 0.168; 100 gives 0.06
        // and 10 gives 0.276, and values outside 10–100 are clamped first.
        double peakingIntensity = Camera2Utils.clamp(
            data.optDouble("peakingIntensity", 55), 10, 100);
        // Convertit l'intensité (10-100) en seuil de gradient.
        // Intensité 100 → seuil bas (détecte des contours faibles), 10 → seuil haut.
        float glPeakingThreshold = (float)(0.30 - (peakingIntensity / 100.0) * 0.24);
        String peakingColor = data.optString("peakingColor", "yellow");
        float pkR, pkG, pkB;
        // RGB components are in the 0–1 range the GL view expects; any unrecognised name gets
        // yellow.
        if ("red".equals(peakingColor)) { pkR = 0.94f; pkG = 0.27f; pkB = 0.27f; }
        else if ("cyan".equals(peakingColor)) { pkR = 0.13f; pkG = 0.83f; pkB = 0.93f; }
        else if ("green".equals(peakingColor)) { pkR = 0.29f; pkG = 0.87f; pkB = 0.5f; }
        else if ("white".equals(peakingColor)) { pkR = 1.0f; pkG = 1.0f; pkB = 1.0f; }
        else /* yellow (défaut) */ { pkR = 0.98f; pkG = 0.8f; pkB = 0.08f; }
        boolean glZebrasEnabled = data.optBoolean("zebrasEnabled", false);
        glView.updateFilterParams(fp, glPeakingEnabled, glPeakingThreshold, pkR, pkG, pkB, glZebrasEnabled);
    }

    @PluginMethod
    public void getPreviewHistogram(PluginCall call) {
        // An empty object, not a rejection, is returned when there is no host activity or the view
        // is absent or hidden.
        if (!(getActivity() instanceof MainActivity)) {
            call.resolve(new JSObject());
            return;
        }
        NativeViewfinderView glView = ((MainActivity) getActivity()).getNativeViewfinderView();
        if (glView == null || glView.getVisibility() != android.view.View.VISIBLE) {
            call.resolve(new JSObject());
            return;
        }

        int[] luma  = glView.getLatestHistogram();
        int[] hisR  = glView.getLatestHistogramR();
        int[] hisG  = glView.getLatestHistogramG();
        int[] hisB  = glView.getLatestHistogramB();

        JSObject ret = new JSObject();
        // Each key appears only when its array exists; RGB bins are sent only when all three
        // channels are present.
        if (luma != null) {
            JSArray arr = new JSArray();
            for (int v : luma) arr.put(v);
            ret.put("bins", arr);
        }
        if (hisR != null && hisG != null && hisB != null) {
            JSArray rA = new JSArray(); JSArray gA = new JSArray(); JSArray bA = new JSArray();
            // The loop runs over the length of the red array, so the green and blue arrays must be
            // at least as long.
            for (int i = 0; i < hisR.length; i++) {
                rA.put(hisR[i]); gA.put(hisG[i]); bA.put(hisB[i]);
            }
            ret.put("rBins", rA);
            ret.put("gBins", gA);
            ret.put("bBins", bA);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void startSubjectTracking(PluginCall call) {
        if (!(getActivity() instanceof MainActivity)) { call.resolve(); return; }
        NativeViewfinderView glView = ((MainActivity) getActivity()).getNativeViewfinderView();
        if (glView == null) { call.resolve(); return; }
        Double xBoxed = call.getDouble("x", 0.5);
        Double yBoxed = call.getDouble("y", 0.5);
        // The start point is clamped like the tap focus, and it is stored with the current time so
        // the first tracking update must move at least 2.5% and wait 180 ms before it moves
        // autofocus.
        float x = (float) Camera2Utils.clamp(xBoxed != null ? xBoxed : 0.5, 0.05, 0.95);
        float y = (float) Camera2Utils.clamp(yBoxed != null ? yBoxed : 0.5, 0.05, 0.95);
        this.lastTrackedAfX = x;
        this.lastTrackedAfY = y;
        this.lastTrackedAfUpdateMs = System.currentTimeMillis();
        // Brancher les mises à jour de suivi vers le JS
        glView.setTrackingListener((nx, ny, conf) -> {
            JSObject data = new JSObject();
            // Percent coordinates are sent for the UI, e.g. nx 0.42 becomes 42.0, with the
            // normalised values alongside.
            data.put("x", (double) nx * 100.0);
            data.put("y", (double) ny * 100.0);
            // Coordonnées normalisées (0-1) en plus des pourcentages
            data.put("normX", nx);
            data.put("normY", ny);
            data.put("confidence", conf);
            notifyListeners("trackingUpdate", data);

            LivePreviewSession preview = activePreview;
            // En AF continu, le point d'AF suit le sujet suivi
            if (preview != null && !preview.closed && "continuous".equals(preview.focusMode)) {
                long now = System.currentTimeMillis();
                float dx = nx - lastTrackedAfX;
                float dy = ny - lastTrackedAfY;
                // Example: the threshold 0.000625 is 0.025²; a move of dx = dy = 0.02 gives 0.0008
                // and passes, while dx = dy = 0.015 gives 0.00045 and is ignored.
                double distSq = dx * dx + dy * dy;
                // ~2.5% d'image minimum et 180ms entre deux mises à jour (évite le retrigger constant)
                if (distSq > 0.000625f && now - lastTrackedAfUpdateMs >= 180L) {
                    lastTrackedAfX = nx;
                    lastTrackedAfY = ny;
                    lastTrackedAfUpdateMs = now;
                    // The tracked point is clamped to the same 0.05–0.95 range as a tap before it
                    // is sent to the session.
                    preview.focusX = Camera2Utils.clamp(nx, 0.05, 0.95);
                    preview.focusY = Camera2Utils.clamp(ny, 0.05, 0.95);
                    preview.postRepeatingUpdate(false);
                }
            }
        });
        glView.startTracking(x, y);
        call.resolve();
    }

    @PluginMethod
    public void stopSubjectTracking(PluginCall call) {
        if (getActivity() instanceof MainActivity) {
            // Only tracking is stopped; the call resolves even when no view is present.
            NativeViewfinderView glView = ((MainActivity) getActivity()).getNativeViewfinderView();
            if (glView != null) {
                glView.stopTracking();
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void setVolumeButtonsEnabled(PluginCall call) {
        Boolean enabledBoxed = call.getBoolean("enabled", false);
        // A missing value disables the buttons; when enabled, each hardware key is sent to JS as a
        // hardwareKey event with its key value.
        boolean enabled = Boolean.TRUE.equals(enabledBoxed);
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            if (enabled) {
                activity.setHardwareKeyListener(key -> {
                    JSObject data = new JSObject();
                    data.put("key", key);
                    notifyListeners("hardwareKey", data);
                });
            }
            activity.setVolumeButtonsEnabled(enabled);
        }
        call.resolve();
    }

    @PluginMethod
    public void startBulbCapture(PluginCall call) {
        LivePreviewSession preview = activePreview;
        // Unlike the update methods, bulb capture rejects when no preview is live, because it
        // records from the session's frames.
        if (preview == null || preview.closed) {
            call.reject("LIVE_PREVIEW_NOT_ACTIVE");
            return;
        }
        // Negative durations and refresh intervals are raised to 0; only the blend name trails
        // selects the lighten blend, and any other name gives false.
        long targetDurationMs = Math.max(0L, getLongParam(call, "targetDurationMs", 0L));
        String blendMode = call.getString("blendMode", "trails");
        long refreshIntervalMs = Math.max(0L, getLongParam(call, "refreshIntervalMs", 0L));
        Boolean includeOriginalBoxed = call.getBoolean("captureOriginalCopy", false);
        Boolean stabilizeHandheldBoxed = call.getBoolean("handheldStabilize", false);
        String exposureMode = call.getString("exposureMode", "auto");
        long exposureTimeNs = getLongParam(call, "exposureTimeNs", 0L);
        Integer isoBoxed = call.getInt("iso", 0);
        Double evBoxed = call.getDouble("exposureCompensationEv", 0.0);
        boolean bulbBlendLighten = "trails".equals(blendMode);
        boolean includeOriginalCopy = Boolean.TRUE.equals(includeOriginalBoxed);
        boolean stabilizeHandheld = Boolean.TRUE.equals(stabilizeHandheldBoxed);
        int iso = isoBoxed != null ? isoBoxed : 0;
        double ev = evBoxed != null ? evBoxed : 0d;
        String manualExposureMode = exposureMode != null ? exposureMode : "auto";
        // Rotation is read once here so later turns of the phone do not change this exposure.
        int captureRotationDegrees = physicalDisplayRotationDegrees;

        FilmShaderLibrary.FilterParams filterParams = FilmShaderLibrary.FilterParams.fromJSObject(
            call.getObject("filterSettings", null)
        );
        // Bulb requires valid filter settings and rejects without them; on success the call is
        // handed to the session, which resolves it.
        if (filterParams == null) {
            call.reject("INVALID_FILTER_SETTINGS");
            return;
        }

        preview.startBulbCapture(call, targetDurationMs, bulbBlendLighten, refreshIntervalMs, includeOriginalCopy, stabilizeHandheld,
            manualExposureMode, exposureTimeNs, iso, ev, captureRotationDegrees, filterParams);
    }

    @PluginMethod
    public void stopBulbCapture(PluginCall call) {
        LivePreviewSession preview = activePreview;
        // Stop, pause and reset resolve immediately whether or not a session exists; the session
        // finishes the bulb call itself.
        if (preview != null && !preview.closed) {
            preview.requestStopBulb();
        }
        call.resolve();
    }

    @PluginMethod
    public void setBulbPaused(PluginCall call) {
        LivePreviewSession preview = activePreview;
        Boolean pausedBoxed = call.getBoolean("paused", false);
        boolean paused = Boolean.TRUE.equals(pausedBoxed);
        if (preview != null && !preview.closed) {
            preview.setBulbPaused(paused);
        }
        call.resolve();
    }

    @PluginMethod
    public void resetBulbCapture(PluginCall call) {
        LivePreviewSession preview = activePreview;
        if (preview != null && !preview.closed) {
            preview.resetBulbCapture();
        }
        call.resolve();
    }

    @PluginMethod
    public void captureStill(PluginCall call) {
        // Same two-check permission pattern as startLivePreview; the callback is found by its
        // string name.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED &&
            getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermissionCallback");
            return;
        }
        startCaptureAsync(call);
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED &&
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            call.reject("CAMERA_PERMISSION_DENIED");
            return;
        }
        startCaptureAsync(call);
    }

    // ===============================================================
    // Capture Camera2 — session dédiée JPEG/RAW
    // ===============================================================

    private void startCaptureAsync(final PluginCall call) {
        // Busy is taken on the calling thread before any parameter is read, and the background
        // task always clears it in its finally block, including after an early rejection inside
        // performCamera2Capture.
        if (!busy.compareAndSet(false, true)) {
            call.reject("CAPTURE_IN_PROGRESS");
            return;
        }

        final String deviceLabel = call.getString("deviceLabel", "");
        final String lensHint = call.getString("lensHint", "main");
        final String requestedCameraId = call.getString("cameraId", null);
        final String requestedPhysicalCameraId = call.getString("physicalCameraId", null);
        final boolean captureRaw = Boolean.TRUE.equals(call.getBoolean("captureRaw", false));
        final boolean autoSaveRaw = Boolean.TRUE.equals(call.getBoolean("autoSaveRaw", false));

        // Zero shutter lag is preferred unless JS sends false; it is used only on the live-session
        // path.
        final boolean preferZsl = Boolean.TRUE.equals(call.getBoolean("preferZsl", true));
        final Double focusXBoxed = call.getDouble("focusX", 0.5);
        final Double focusYBoxed = call.getDouble("focusY", 0.5);
        final double focusX = Camera2Utils.clamp(focusXBoxed != null ? focusXBoxed : 0.5, 0.05, 0.95);
        final double focusY = Camera2Utils.clamp(focusYBoxed != null ? focusYBoxed : 0.5, 0.05, 0.95);
        final String focusMode = call.getString("focusMode", "continuous");
        final String exposureMode = call.getString("exposureMode", "auto");
        final long exposureTimeNs = getLongParam(call, "exposureTimeNs", 0L);
        final Integer isoBoxed = call.getInt("iso", 0);
        final Double evBoxed = call.getDouble("exposureCompensationEv", 0.0);
        final Double zoomBoxed = call.getDouble("zoomRatio", 1.0);
        final int iso = isoBoxed != null ? isoBoxed : 0;
        final double ev = evBoxed != null ? evBoxed : 0.0;
        final double zoomRatio = Camera2Utils.clamp(zoomBoxed != null ? zoomBoxed : 1.0, 0.4, 30.0);
        // The antibanding value is normalised once and used by both capture paths.
        final String antibandingMode = Camera2Utils.normalizeAntibandingString(call.getString("antibandingMode", "auto"));
        // Rotation physique du téléphone, utilisée pour orienter le JPEG
        final int captureRotationDegrees = physicalDisplayRotationDegrees;
        // May be null when no filterSettings were sent; it is passed only to the live-session
        // path.
        final FilmShaderLibrary.FilterParams filterParams = FilmShaderLibrary.FilterParams.fromJSObject(
            call.getObject("filterSettings", null)
        );

        getBridge().execute(() -> {
            try {
                // The live session is reused only when it is open, the target resolves, RAW is not
                // requested or the session has a RAW reader, and the session matches the resolved
                // logical id, physical id and base zoom.
                LivePreviewSession preview = activePreview;
                boolean sameLogicalZoomPreview = false;
                if (preview != null && !preview.closed) {
                    CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
                    if (manager != null) {
                        Camera2Utils.CameraTarget target = Camera2Utils.resolveCameraTarget(
                            manager, requestedCameraId, requestedPhysicalCameraId, deviceLabel, lensHint
                        );
                        if (target != null) {
                            Camera2Utils.LogicalZoomRoute route = Camera2Utils.resolveLogicalZoomRoute(manager, target, zoomRatio);
                            if ((!captureRaw || preview.rawReader != null) &&
                                preview.matchesRoute(route.logicalId, route.physicalId, route.baseOpticalZoom)) {
                                sameLogicalZoomPreview = true;
                            }
                        }
                    }
                }
                if (sameLogicalZoomPreview) {
                    // Exposure settings are written into the session before capture, so they stay
                    // in effect on the live preview afterwards; focus and zoom values from this
                    // call are used only to pick the route.
                    preview.exposureMode = exposureMode != null ? exposureMode : "auto";
                    preview.exposureTimeNs = exposureTimeNs;
                    preview.iso = iso;
                    preview.ev = ev;
                    preview.antibandingMode = antibandingMode;
                    preview.captureStillSync(call, captureRaw, autoSaveRaw, preferZsl, captureRotationDegrees, filterParams);
                } else {
                    Float lockedDist = null;
                    // The current focus distance is carried over only in single-shot-lock mode, so
                    // the dedicated session can reproduce the focus the user locked.
                    if (preview != null && !preview.closed && "single-shot-lock".equals(focusMode)) {
                        lockedDist = preview.getCurrentFocusDistance();
                    }
                    // The preview is stopped without waiting for release, and it is not restarted
                    // here; the result tells JS with previewStopped.
                    stopLivePreviewInternal(false);
                    performCamera2Capture(call, requestedCameraId, requestedPhysicalCameraId, deviceLabel, lensHint, captureRaw, autoSaveRaw, focusX, focusY, focusMode, lockedDist, exposureMode, exposureTimeNs, iso, ev, zoomRatio, antibandingMode, captureRotationDegrees);
                }
            } catch (Throwable e) {
                // Throwable is caught so Errors as well as exceptions reject the call instead of
                // leaving it pending.
                call.reject("CAMERA2_CAPTURE_FAILED: " + e.getMessage(), new Exception(e));
            } finally {
                busy.set(false);
            }
        });
    }

    /**
     * Effectue la capture JPEG + DNG via une session Camera2 dédiée.
     * Packé avec le flux YUV pour l'analyse AE/AF (tap-to-focus, scène-luma).
     *
     * @param exposureMode    "auto" | "manual"
     * @param exposureTimeNs  Temps d'exposition en ns (exposition manuelle si > 0 avec un ISO > 0)
     * @param iso             ISO (exposition manuelle si > 0 avec un temps d'exposition > 0)
     * @param ev              EV compensation pour AE auto
     * @param manualRotation  Rotation physique (0|90|180|270) pour orienter le JPEG
     */
    private void performCamera2Capture(
        final PluginCall call,
        final String requestedCameraId,
        final String requestedPhysicalCameraId,
        final String deviceLabel,
        final String lensHint,
        final boolean captureRaw,
        final boolean autoSaveRaw,
        final double focusX,
        final double focusY,
        final String focusMode,
        final Float lockedFocusDistance,
        final String exposureMode,
        final long exposureTimeNs,
        final int iso,
        final double ev,
        final double zoomRatio,
        final String antibandingMode,
        final int manualRotation
    ) throws Exception {
        // Validation failures reject and return before the camera is opened, so nothing needs
        // cleanup; after the open, every exit passes through the finally block below.
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            call.reject("CAMERA_MANAGER_UNAVAILABLE");
            return;
        }

        Camera2Utils.CameraTarget target = Camera2Utils.resolveCameraTarget(manager, requestedCameraId, requestedPhysicalCameraId, deviceLabel, lensHint);
        if (target == null) {
            call.reject("NO_CAMERA_FOUND");
            return;
        }

        // Résout la caméra logique + le zoom effectif à partir du zoom demandé
        Camera2Utils.LogicalZoomRoute route = Camera2Utils.resolveLogicalZoomRoute(manager, target, zoomRatio);
        final String logicalId = route.logicalId;
        final String physicalId = route.physicalId;
        // An empty physical id counts as absent, like null.
        final boolean usePhysicalStreamTarget = (physicalId != null && !physicalId.isEmpty());
        final CameraCharacteristics chars = route.chars;
        final double effectiveZoomRatio = route.effectiveZoomRatio;

        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            call.reject("STREAM_MAP_UNAVAILABLE");
            return;
        }

        // The largest JPEG size by area is always used for the still.
        final Size jpegSize = Camera2Utils.maxByArea(map.getOutputSizes(ImageFormat.JPEG));
        if (jpegSize == null) {
            call.reject("NO_JPEG_SIZE_AVAILABLE");
            return;
        }

        // RAW is used only when requested, supported and a RAW_SENSOR size exists; otherwise the
        // capture goes on JPEG-only and reports rawSupported false.
        boolean rawAvailable = captureRaw && Camera2Utils.supportsRawCapture(chars, map);
        Size rawSize = rawAvailable ? Camera2Utils.maxByArea(map.getOutputSizes(ImageFormat.RAW_SENSOR)) : null;
        if (rawSize == null) rawAvailable = false;

        // A private callback thread for this one capture; it is quit at the end of the finally
        // block.
        final HandlerThread thread = new HandlerThread("MonoLensCamera2Capture");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());

        // Atomic holders let the finally block close whatever was opened, even when a later step
        // throws.
        AtomicReference<CameraDevice> deviceRef = new AtomicReference<>();
        AtomicReference<CameraCaptureSession> sessionRef = new AtomicReference<>();
        AtomicReference<Image> jpegRef = new AtomicReference<>();
        AtomicReference<Image> rawRef = new AtomicReference<>();
        ImageReader analysisReader = null;
        ImageReader jpegReader = null;
        ImageReader rawReader = null;

        try {
            // If this throws, the finally block still quits the thread.
            CameraDevice device = Camera2Utils.openCameraWithRetry(manager, logicalId, handler);
            deviceRef.set(device);

            // Surface YUV petite pour analyse AE/AF (tap-to-focus, scene luma).
            analysisReader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 3);
            // Analysis frames are drained and closed at once so that the three-image queue never
            // fills and stalls the repeating request.
            analysisReader.setOnImageAvailableListener(r -> {
                // On ignore les images d'analyse : elles servent seulement à alimenter l'AE/AF.
                // La capture JPEG finale se fait sur son propre flux full-res.
                Image img = r.acquireLatestImage();
                if (img != null) img.close();
            }, handler);
            final Surface analysisSurface = analysisReader.getSurface();

            // Surface JPEG full-res
            jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            // Two buffers each, enough for the one still plus a spare.
            rawReader = rawAvailable ? ImageReader.newInstance(rawSize.getWidth(), rawSize.getHeight(), ImageFormat.RAW_SENSOR, 2) : null;

            // Every surface must be listed when the session is created, because outputs cannot be
            // added afterwards.
            List<Surface> outputs = new ArrayList<>();
            outputs.add(analysisSurface);
            outputs.add(jpegReader.getSurface());
            if (rawReader != null) outputs.add(rawReader.getSurface());

            // The physical id is passed so the session can bind its streams to that lens.
            CameraCaptureSession session = Camera2Utils.createSessionSync(device, outputs, physicalId, handler);
            sessionRef.set(session);

            final boolean afAvailable = Camera2Utils.hasAutofocus(chars);
            // Si on a une distance de mise au point capturée (mode "single-shot-lock") ET que le device
            // supporte MANUAL_LENS, on passe en AF_MODE_OFF avec LENS_FOCUS_DISTANCE verrouillé.
            // Sinon fallback sur AF auto (avec ou sans tap-to-focus).
            final boolean useManualFocusDistance =
                afAvailable &&
                lockedFocusDistance != null &&
                lockedFocusDistance >= 0.0f &&
                Camera2Utils.isManualFocusDistanceSupported(chars);
            // Exposition manuelle seulement si mode manuel avec temps d'exposition et ISO valides
            final boolean isManualExposure = "manual".equals(exposureMode) && exposureTimeNs > 0L && iso > 0;
            final Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
            // The front-camera flag lets the tap regions be mirrored to match the displayed image.
            final boolean isFrontCamera = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;

            // Calcul orientation JPEG basé sur la rotation manuelle (orientation téléphone physique)
            // plutôt que la rotation de l'écran UI, car screenOrientation peut être verrouillé
            int jpegOrientation = Camera2Utils.computeJpegOrientation(chars, manualRotation);
            // Regions are built from the tap point, the JPEG orientation, front mirroring and
            // effective zoom so the metered area lands where the user tapped after rotation and
            // crop.
            MeteringRectangle[] aeRegions = Camera2Utils.buildTapRegions(chars, focusX, focusY, jpegOrientation, isFrontCamera, effectiveZoomRatio);

            // Phase 1 : convergence AE/AF sur le flux YUV.
            // On regarde l'état 3A via CaptureCallback et on capture dès la convergence
            // (3 frames minimum, timeout de 1.6 s).
            final CountDownLatch metering3aLatch = new CountDownLatch(1);
            // Guards the latch so it is released exactly once even if several frames see
            // convergence.
            final AtomicBoolean metering3aDone = new AtomicBoolean(false);
            // Pendant la convergence, le temps d'exposition manuel est plafonné à ~1/15 s
            long meteringExposureTimeNs = isManualExposure ? Math.min(exposureTimeNs, 66666666L) : exposureTimeNs;

            // Example of the cap: a manual 1 s exposure (1,000,000,000 ns) meters at 66,666,666
            // ns, while 1/100 s (10,000,000 ns) is unchanged; the still request later uses the
            // full time.
            CaptureRequest.Builder previewBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(analysisSurface);
            // Si AF verrouillé, l'AF s'aligne sur la position capturée. Sinon AF auto standard.
            Float effectiveLockDist = useManualFocusDistance ? lockedFocusDistance : null;
            Camera2Utils.applyCommonControls(previewBuilder, chars, afAvailable, focusMode, aeRegions, isManualExposure, meteringExposureTimeNs, iso, ev, effectiveZoomRatio, usePhysicalStreamTarget, effectiveLockDist, antibandingMode);
            final boolean actuallyUsingManualFocusDist = useManualFocusDistance;
            CameraCaptureSession.CaptureCallback convergenceCallback = new CameraCaptureSession.CaptureCallback() {
                // One counter shared by the repeating and trigger requests, since both use this
                // callback; the first two frames are always ignored.
                private int frameCount = 0;
                @Override
                public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult result) {
                    if (metering3aDone.get()) return;
                    frameCount++;
                    if (frameCount < 3) return;
                    // Si on est en manual focus distance, l'AF ne convergera pas (AF_MODE_OFF) → on le considère converged.
                    boolean afConv = !afAvailable || actuallyUsingManualFocusDist;
                    if (!afConv) {
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        afConv = afState == null ||
                            afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                            (frameCount >= 10 && afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
                    }
                    // With manual exposure, auto-exposure is not running, so it counts as
                    // converged at once.
                    boolean aeConv = isManualExposure;
                    if (!aeConv) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        aeConv = aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                            aeState == CaptureResult.CONTROL_AE_STATE_LOCKED;
                    }
                    // Only the first frame to see both conditions counts down; later frames return
                    // at the top.
                    if (afConv && aeConv && metering3aDone.compareAndSet(false, true)) {
                        metering3aLatch.countDown();
                    }
                }
            };
            // The repeating request starts first so frames keep flowing while the triggers take
            // effect.
            session.setRepeatingRequest(previewBuilder.build(), convergenceCallback, handler);

            // Déclenche l'AE/AF si besoin
            CaptureRequest.Builder precapBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            precapBuilder.addTarget(analysisSurface);
            Camera2Utils.applyCommonControls(precapBuilder, chars, afAvailable, focusMode, aeRegions, isManualExposure, meteringExposureTimeNs, iso, ev, effectiveZoomRatio, usePhysicalStreamTarget, effectiveLockDist, antibandingMode);
            // The autofocus trigger is sent only when autofocus is running, and the precapture
            // trigger only for auto-exposure.
            if (afAvailable && !actuallyUsingManualFocusDist) {
                precapBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            }
            if (!isManualExposure) {
                precapBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            }
            session.capture(precapBuilder.build(), convergenceCallback, handler);

            // Timeout convergence : 1.6s cap. Souvent moins car on sort dès la convergence.
            metering3aLatch.await(1600, TimeUnit.MILLISECONDS);
            // The wait result is ignored, so after 1.6 s the capture goes ahead unconverged;
            // repeating stops before the still so its frames do not compete.
            try { session.stopRepeating(); } catch (Exception ignored) {}

            // Phase 2 : capture still (synchrone avec timeout prolongé)
            int requiredCount = rawAvailable ? 3 : 2;
            // The latch waits for the JPEG image and the completed result, plus the RAW image when
            // RAW is on: 2 or 3 counts.
            final CountDownLatch stillLatch = new CountDownLatch(requiredCount);
            final AtomicReference<TotalCaptureResult> resultRef = new AtomicReference<>();
            final AtomicReference<String> captureErrorRef = new AtomicReference<>();

            jpegReader.setOnImageAvailableListener(r -> {
                // The first image is kept and any later one closed; the count drops even when no
                // image was acquired so the wait cannot hang on a missing frame.
                Image image = r.acquireLatestImage();
                if (image != null) {
                    if (!jpegRef.compareAndSet(null, image)) image.close();
                }
                stillLatch.countDown();
            }, handler);

            if (rawReader != null) {
                rawReader.setOnImageAvailableListener(r -> {
                    Image image = r.acquireLatestImage();
                    if (image != null) {
                        if (!rawRef.compareAndSet(null, image)) image.close();
                    }
                    stillLatch.countDown();
                }, handler);
            }

            // The still targets only the JPEG and RAW readers, not the analysis surface.
            CaptureRequest.Builder stillBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            stillBuilder.addTarget(jpegReader.getSurface());
            if (rawReader != null) stillBuilder.addTarget(rawReader.getSurface());
            // Pendant la capture finale : on garde la position lockée si manual focus distance,
            // sinon on garde l'AF auto (utile si pas verrouillé, l'AF peut ré-aligner).
            Float finalLockDist = actuallyUsingManualFocusDist ? lockedFocusDistance : null;
            // The uncapped manual exposure time applies here, unlike during metering.
            Camera2Utils.applyCommonControls(stillBuilder, chars, afAvailable, focusMode, aeRegions, isManualExposure, exposureTimeNs, iso, ev, effectiveZoomRatio, usePhysicalStreamTarget, finalLockDist, antibandingMode);
            stillBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            // The cast is needed because JPEG_QUALITY is a Byte key.
            stillBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 98); // Qualité JPEG 98%
            // Réduction de bruit, netteté et correction d'aberration en haute qualité si supportées
            Camera2Utils.setIfSupported(stillBuilder, chars, CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
                CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
            Camera2Utils.setIfSupported(stillBuilder, chars, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES,
                CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
            Camera2Utils.setIfSupported(stillBuilder, chars, CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES,
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);

            session.capture(stillBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult res) {
                    resultRef.set(res);
                    stillLatch.countDown();
                }
                // The reason code is kept for the error message, and the latch is drained so the
                // waiting thread wakes at once.
                @Override public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure f) {
                    captureErrorRef.set("STILL_CAPTURE_FAILED_REASON_" + f.getReason());
                    // décompte tout pour débloquer le await
                    while (stillLatch.getCount() > 0) stillLatch.countDown();
                }
            }, handler);

            // Example: a manual 30 s exposure gives 30,000 + 12,000 = 42,000 ms; short or auto
            // exposures keep 8,000 ms.
            long stillTimeoutMs = 8000L;
            if (isManualExposure && exposureTimeNs > 0L) {
                stillTimeoutMs = Math.max(8000L, (exposureTimeNs / 1_000_000L) + 12000L);
            }

            boolean ok = stillLatch.await(stillTimeoutMs, TimeUnit.MILLISECONDS);
            // A timeout or capture failure throws into the caller's catch, which rejects the call;
            // the finally block still releases everything.
            if (!ok || captureErrorRef.get() != null) {
                throw new IllegalStateException(captureErrorRef.get() != null ? captureErrorRef.get() : "STILL_CAPTURE_TIMEOUT");
            }

            Image jpegImage = jpegRef.get();
            if (jpegImage == null) throw new IllegalStateException("JPEG_IMAGE_NULL");
            // The RAW image may be null even when RAW was on; finalizeStillImages then skips the
            // DNG.
            Image rawImage = rawRef.get();

            // The caller name only tags the log line.
            JSObject finalResult = finalizeStillImages(jpegImage, rawImage, resultRef.get(), chars, physicalId, jpegSize, jpegOrientation, rawAvailable, autoSaveRaw, exposureTimeNs, iso, effectiveZoomRatio, "performCamera2Capture");
            // Tells JS the live preview was closed for this capture and must be restarted.
            finalResult.put("previewStopped", true);
            call.resolve(finalResult);

        } finally {
            // Cleanup complet : close images, session, device, readers, thread
            try { if (jpegRef.get() != null) jpegRef.get().close(); } catch (Exception ignored) {}
            // Images are closed before the session and device, readers after them and the thread
            // last; each step is wrapped so one failure does not skip the rest.
            try { if (rawRef.get() != null) rawRef.get().close(); } catch (Exception ignored) {}
            try { if (sessionRef.get() != null) sessionRef.get().close(); } catch (Exception ignored) {}
            try { if (deviceRef.get() != null) deviceRef.get().close(); } catch (Exception ignored) {}
            if (jpegReader != null) try { jpegReader.close(); } catch (Exception ignored) {}
            if (rawReader != null) try { rawReader.close(); } catch (Exception ignored) {}
            if (analysisReader != null) {
                try {
                    analysisReader.setOnImageAvailableListener(null, null);
                    analysisReader.close();
                } catch (Exception ignored) {}
            }
            thread.quitSafely();
        }
    }

    // Implements the SessionHost hook; here it runs at the end of performCamera2Capture, writing
    // the files and building the result object for JS.
    @Override
    public JSObject finalizeStillImages(Image jpegImage, Image rawImage, TotalCaptureResult captureResult, CameraCharacteristics chars, String activePhysicalCameraId, Size jpegSize, int jpegOrientation, boolean rawAvailable, boolean autoSaveRaw, long exposureTimeNs, int iso, double zoomRatio, String callerName) throws Exception {
        // DEBUG: tracer ce qui a été VRAIMENT appliqué par les CaptureRequests
        String physStream = activePhysicalCameraId;
        // The active physical id needs API 29 and the applied zoom API 30, so either may be logged
        // as null.
        String activePhysId = captureResult != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? captureResult.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID) : null;
        Float appliedZoom = captureResult != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? captureResult.get(CaptureResult.CONTROL_ZOOM_RATIO) : null;
        Integer afState = captureResult != null ? captureResult.get(CaptureResult.CONTROL_AF_STATE) : null;
        Log.d("RalneVioPro",
            callerName + " zoomReq=" + zoomRatio + " zoomApplied=" + appliedZoom +
            " activePhysId=" + activePhysId + " physStream=" + physStream +
            " afState=" + afState + " jpeg=" + jpegSize.getWidth() + "x" + jpegSize.getHeight());

        // One timestamp names both the JPEG and the DNG so the pair can be matched.
        long timestamp = System.currentTimeMillis();
        File jpegFile = NativeCaptureStorage.createCaptureFile(getContext(), "SENSOR", timestamp, "jpg");

        // Plane 0 of a JPEG image holds the encoded file; a write failure propagates and fails the
        // capture.
        ByteBuffer jpegBuffer = jpegImage.getPlanes()[0].getBuffer();
        byte[] jpegBytes = new byte[jpegBuffer.remaining()];
        jpegBuffer.get(jpegBytes);
        try (FileOutputStream fos = new FileOutputStream(jpegFile)) {
            fos.write(jpegBytes);
            fos.flush();
        }

        // When a per-lens or overall result exists, the exposure time and ISO the sensor actually
        // used replace the requested values, which matters most in auto mode, where the request
        // held 0.
        CaptureResult physResult = Camera2Utils.getPhysicalCaptureResult(captureResult, activePhysicalCameraId);
        if (physResult != null) {
            Long et = physResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            exposureTimeNs = et != null ? et : exposureTimeNs;
            Integer rawIso = physResult.get(CaptureResult.SENSOR_SENSITIVITY);
            iso = rawIso != null ? rawIso : iso;
        }

        String dngPath = null;
        boolean dngSavedToGallery = false;
        // A DNG needs the RAW image and a capture result for DngCreator; without either the JPEG
        // is still returned.
        if (rawAvailable && rawImage != null && physResult != null) {
            File dngFile = NativeCaptureStorage.createCaptureFile(getContext(), "RAW", timestamp, "dng");
            try {
                DngCreator dngCreator = new DngCreator(chars, physResult);
                try (FileOutputStream dngOutputStream = new FileOutputStream(dngFile)) {
                    // Orientation must be set before writeImage to be stored in the DNG.
                    dngCreator.setOrientation(Camera2Utils.toExifOrientation(jpegOrientation));
                    dngCreator.writeImage(dngOutputStream, rawImage);
                    dngOutputStream.flush();
                    dngPath = dngFile.getAbsolutePath();
                    // The gallery copy is made only on API 29+ and when autoSaveRaw is set.
                    if (autoSaveRaw && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        dngSavedToGallery = NativeCaptureStorage.writeFileToMediaStore(getContext(), dngFile, "RAW_" + timestamp + ".dng", "image/x-adobe-dng");
                    }
                } finally {
                    dngCreator.close();
                }
            } catch (Exception ignored) {
                // Le DNG n'est pas rapporté en cas d'échec
                dngPath = null;
            }
        }

        // Example: a 4000 × 3000 JPEG with orientation 90 is reported as 3000 × 4000, matching the
        // rotated image.
        int outputWidth = jpegOrientation == 90 || jpegOrientation == 270 ? jpegSize.getHeight() : jpegSize.getWidth();
        int outputHeight = jpegOrientation == 90 || jpegOrientation == 270 ? jpegSize.getWidth() : jpegSize.getHeight();
        // The aperture from the result is preferred; otherwise the first listed aperture is used.
        Float aperture = captureResult != null ? captureResult.get(CaptureResult.LENS_APERTURE) : null;
        if (aperture == null) {
            float[] apertures = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);
            if (apertures != null && apertures.length > 0) aperture = apertures[0];
        }

        double base35 = Camera2Utils.compute35mmFocalLength(chars);
        // Example: a 24 mm equivalent at zoom 2.0 gives 48; the key is omitted when the base focal
        // is unknown.
        double focalLength35mm = base35 > 0 ? Math.round(base35 * zoomRatio) : 0;

        JSObject obj = new JSObject();
        obj.put("jpegPath", jpegFile.getAbsolutePath());
        obj.put("width", outputWidth);
        obj.put("height", outputHeight);
        obj.put("exposureTimeNs", exposureTimeNs);
        obj.put("iso", iso);
        // Example: 1.79 × 10 = 17.9 rounds to 18 and is reported as 1.8.
        if (aperture != null && aperture > 0) obj.put("aperture", Math.round(aperture * 10.0) / 10.0);
        if (focalLength35mm > 0) obj.put("focalLength35mm", focalLength35mm);
        obj.put("rawSupported", rawAvailable);
        // The DNG keys appear only when the file was written.
        if (dngPath != null) {
            obj.put("dngPath", dngPath);
            obj.put("dngSavedToGallery", dngSavedToGallery);
        }
        return obj;
    }


    private void startLivePreviewAsync(final PluginCall call) {
        // All call values are read on the calling thread, before the background hop.
        final String deviceLabel = call.getString("deviceLabel", "");
        final String lensHint = call.getString("lensHint", "main");
        final String requestedCameraId = call.getString("cameraId", null);
        final String requestedPhysicalCameraId = call.getString("physicalCameraId", null);
        final Double focusXBoxed = call.getDouble("focusX", 0.5);
        final Double focusYBoxed = call.getDouble("focusY", 0.5);
        final double focusX = Camera2Utils.clamp(focusXBoxed != null ? focusXBoxed : 0.5, 0.05, 0.95);
        final double focusY = Camera2Utils.clamp(focusYBoxed != null ? focusYBoxed : 0.5, 0.05, 0.95);
        final String focusMode = call.getString("focusMode", "continuous");
        // Distance de focus déjà verrouillée (depuis un précédent mode single-shot-lock).
        final Double lockedFocusDistBoxed = call.getDouble("lockedFocusDistance", -1.0);
        // The default of −1 marks no lock; any non-negative distance is kept as a Float for the
        // session.
        final Float lockedFocusDist = (lockedFocusDistBoxed != null && lockedFocusDistBoxed >= 0.0)
            ? lockedFocusDistBoxed.floatValue()
            : null;
        final String exposureMode = call.getString("exposureMode", "auto");
        final long exposureTimeNs = getLongParam(call, "exposureTimeNs", 0L);
        final Integer isoBoxed = call.getInt("iso", 0);
        final Double evBoxed = call.getDouble("exposureCompensationEv", 0.0);
        final Double zoomBoxed = call.getDouble("zoomRatio", 1.0);
        final Double viewportBoxed = call.getDouble("viewportHeightRatio", 1.0);
        final int iso = isoBoxed != null ? isoBoxed : 0;
        final double ev = evBoxed != null ? evBoxed : 0;
        final boolean liveViewBoostEnabled = Boolean.TRUE.equals(call.getBoolean("liveViewBoost", false));
        final String antibandingMode = Camera2Utils.normalizeAntibandingString(call.getString("antibandingMode", "auto"));
        final double zoomRatio = Camera2Utils.clamp(zoomBoxed != null ? zoomBoxed : 1.0, 0.4, 30.0);
        // The viewport ratio is clamped to 0.25–1.0.
        final float viewportHeightRatio = (float) Camera2Utils.clamp(viewportBoxed != null ? viewportBoxed : 1.0, 0.25, 1.0);
        // Données du call, réutilisées pour appliquer le filtre depuis le thread de travail
        final JSObject callDataSnapshot = call.getData();

        getBridge().execute(() -> {
            // The whole start runs under the lock, so concurrent starts run one after another and
            // each replaces the previous session.
            synchronized (previewLock) {
                // The old session is closed without waiting for release before the new camera is
                // opened.
                stopLivePreviewInternal(false);

                LivePreviewSession session = null;
                try {
                    CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
                    // Every early rejection leaves activePreview null, because the old session was
                    // already cleared above.
                    if (manager == null) {
                        call.reject("CAMERA_MANAGER_UNAVAILABLE");
                        return;
                    }

                    Camera2Utils.CameraTarget target = Camera2Utils.resolveCameraTarget(manager, requestedCameraId, requestedPhysicalCameraId, deviceLabel, lensHint);
                    if (target == null) {
                        call.reject("NO_CAMERA_FOUND");
                        return;
                    }

                    Camera2Utils.LogicalZoomRoute route = Camera2Utils.resolveLogicalZoomRoute(manager, target, zoomRatio);
                    String logicalId = route.logicalId;
                    String activePhysicalId = route.physicalId;
                    String physicalId = route.targetPhysicalId;
                    double baseOpticalZoom = route.baseOpticalZoom;
                    double effectiveZoomRatio = route.effectiveZoomRatio;
                    CameraCharacteristics chars = route.chars;
                    StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        call.reject("STREAM_MAP_UNAVAILABLE");
                        return;
                    }

                    NativeViewfinderView glView = null;
                    if (getActivity() instanceof MainActivity) {
                        glView = ((MainActivity) getActivity()).getNativeViewfinderView();
                    }
                    if (glView == null) {
                        call.reject("GL_VIEWFINDER_UNAVAILABLE");
                        return;
                    }

                    if (callDataSnapshot != null) {
                        // The filter is applied before the session starts so the first frames
                        // already use these settings.
                        applyFilterToNativeViewfinder(callDataSnapshot);
                    }

                    Size jpegSize = Camera2Utils.maxByArea(map.getOutputSizes(ImageFormat.JPEG));
                    // The preview size is chosen from the YUV sizes against the largest JPEG size;
                    // a null result rejects the start.
                    Size previewSize = Camera2Utils.selectPreviewSize(map.getOutputSizes(ImageFormat.YUV_420_888), jpegSize);
                    if (previewSize == null) {
                        call.reject("NO_PREVIEW_SIZE_AVAILABLE");
                        return;
                    }

                    session = new LivePreviewSession(
                        this, logicalId, activePhysicalId, physicalId, chars, previewSize,
                        baseOpticalZoom, effectiveZoomRatio, focusX, focusY, focusMode != null ? focusMode : "continuous",
                        lockedFocusDist,
                        exposureMode != null ? exposureMode : "auto", exposureTimeNs, iso, ev, liveViewBoostEnabled, antibandingMode, glView, viewportHeightRatio);
                    // Assigned after construction and before start, so the session has the shared
                    // controller from its first frame.
                    session.hiLightController = hiLightController;
                    session.start(manager);
                    // The session is published only after start returns, so update methods never
                    // see a half-started session.
                    activePreview = session;

                    // Reported sizes use the UI rotation: a 1920 × 1080 preview with orientation
                    // 90 is reported as 1080 × 1920.
                    int jpegOrientation = Camera2Utils.computeJpegOrientation(chars, getDisplayRotationDegrees());
                    boolean rotated = jpegOrientation == 90 || jpegOrientation == 270;
                    int outWidth = rotated ? previewSize.getHeight() : previewSize.getWidth();
                    int outHeight = rotated ? previewSize.getWidth() : previewSize.getHeight();
                    JSObject result = new JSObject();
                    result.put("mode", "gl");
                    result.put("width", outWidth);
                    result.put("height", outHeight);
                    call.resolve(result);
                } catch (Throwable e) {
                    // A partly started session is closed and the field cleared so no update
                    // targets it.
                    if (session != null) session.close();
                    activePreview = null;
                    call.reject("LIVE_PREVIEW_START_FAILED: " + e.getMessage(), new Exception(e));
                }
            }
        });
    }

    private void stopLivePreviewInternal() {
        // The no-argument form waits for release; it is used by pause, destroy and
        // stopLivePreview.
        stopLivePreviewInternal(true);
    }

    private void stopLivePreviewInternal(boolean waitForRelease) {
        // Arrête le suivi de sujet avant de fermer la preview
        if (getActivity() instanceof MainActivity) {
            NativeViewfinderView glView = ((MainActivity) getActivity()).getNativeViewfinderView();
            if (glView != null) {
                glView.stopTracking();
            }
        }
        synchronized (previewLock) {
            LivePreviewSession previous = activePreview;
            // The field is cleared before close so concurrent readers see null rather than a
            // closing session.
            activePreview = null;
            if (previous != null) previous.close(waitForRelease);
        }
    }

}
