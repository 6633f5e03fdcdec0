/*
 * Hosts the Capacitor web bridge in a black, edge-to-edge window that keeps the screen on, and
 * adds two native layers: a NativeViewfinderView inserted beneath the WebView and a hidden
 * full-screen black overlay used for a blackout mode. Plugins registered in onCreate reach the
 * activity through public setters to show or size the viewfinder, toggle blackout, and subscribe
 * to volume-key and blackout-change callbacks. screenBlackoutActive is written only inside
 * setScreenBlackout's UI-thread runnable. Blackout can end from a double-tap on the overlay, the
 * Back key, onPause or a remote caller, and each change is reported with its source.
 */
package com.ralnevio.pro;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private NativeViewfinderView nativeViewfinderView;
    /**
     * These fields are volatile so values set through the public setters are seen by
     * dispatchKeyEvent and by the UI-thread runnables without locking.
     */
    private volatile boolean volumeButtonsEnabled = false;
    private volatile HardwareKeyListener hardwareKeyListener = null;
    private volatile boolean screenBlackoutActive = false;
    /**
     * Brightness in effect before a blackout; -1 is the window's "follow system brightness" value
     * and also marks that nothing is saved.
     */
    private float savedScreenBrightness = -1f;
    private View blackoutOverlay;
    private volatile BlackoutListener blackoutListener = null;
    /** Time of the last tap on the blackout overlay, used to detect a double-tap. */
    private long lastBlackoutTapMs = 0;

    public interface HardwareKeyListener {
        void onVolumeKey(String direction);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(MediaSaverPlugin.class);
        registerPlugin(com.ralnevio.pro.ProCapturePlugin.class);
        registerPlugin(com.ralnevio.pro.AppUpdaterPlugin.class);
        registerPlugin(com.ralnevio.pro.WearRemotePlugin.class);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.getDecorView().setBackgroundColor(Color.BLACK);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Lets content draw under the status and navigation bars, which are then made
            // transparent.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                // On API 28 and later, the layout extends into short-edge display cutouts.
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attrs);
            }
        }
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
            if (getBridge().getWebView().getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getBridge().getWebView().getParent();
                parent.setBackgroundColor(Color.BLACK);
                nativeViewfinderView = new NativeViewfinderView(this);
                nativeViewfinderView.setVisibility(View.GONE);
                // Added at index 0 so the view sits behind the transparent WebView and shows
                // through wherever the web content is transparent.
                parent.addView(nativeViewfinderView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
        }

        // Full-screen black overlay, hidden by default. A double-tap on it ends the blackout.
        ViewGroup content = findViewById(android.R.id.content);
        if (content != null) {
            blackoutOverlay = new View(this);
            blackoutOverlay.setBackgroundColor(Color.BLACK);
            blackoutOverlay.setVisibility(View.GONE);
            // Clickable and focusable so touches stop at the overlay instead of reaching the
            // WebView underneath.
            blackoutOverlay.setClickable(true);
            blackoutOverlay.setFocusable(true);
            blackoutOverlay.setKeepScreenOn(true);
            blackoutOverlay.setOnTouchListener((v, event) -> {
                // Only ACTION_DOWN counts as a tap, but every other event is still consumed so
                // nothing reaches the views below.
                if (event == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                long now = SystemClock.uptimeMillis();
                // Two downs within 400 ms end the blackout. Taps at 1000 and 1350 ms exit, but a
                // second tap at 1500 ms just becomes the new first tap. Resetting to 0 makes a
                // third quick tap start a new pair.
                if (lastBlackoutTapMs > 0 && now - lastBlackoutTapMs <= 400) {
                    lastBlackoutTapMs = 0;
                    setScreenBlackout(false, "phone");
                } else {
                    lastBlackoutTapMs = now;
                }
                return true;
            });
            // Added after the bridge's views so it draws above them when made visible.
            content.addView(blackoutOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
    }

    public void setNativeViewfinderVisible(boolean visible, float heightFraction) {
        // The work is posted to the UI thread, so callers on any thread may use this method.
        runOnUiThread(() -> {
            Window window = getWindow();
            if (window != null) {
                // While the viewfinder shows, the window, decor and parent backgrounds turn
                // transparent so it is visible through the WebView; hiding it turns them black
                // again.
                window.setBackgroundDrawable(new ColorDrawable(visible ? Color.TRANSPARENT : Color.BLACK));
                window.getDecorView().setBackgroundColor(visible ? Color.TRANSPARENT : Color.BLACK);
            }
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().setBackgroundColor(Color.TRANSPARENT);
                getBridge().getWebView().invalidate();
            }
            if (nativeViewfinderView != null) {
                if (nativeViewfinderView.getParent() instanceof View) {
                    View parent = (View) nativeViewfinderView.getParent();
                    parent.setBackgroundColor(visible ? Color.TRANSPARENT : Color.BLACK);
                    // A fraction of 0.1 or less, or above 1, leaves the current height unchanged.
                    if (visible && heightFraction > 0.1f && heightFraction <= 1f) {
                        int parentHeight = parent.getHeight();
                        if (parentHeight > 0) {
                            ViewGroup.LayoutParams params = nativeViewfinderView.getLayoutParams();
                            // For example, a 2000 px parent with a fraction of 0.75 gives a height
                            // of 1500, and the layout params are reset only when that differs.
                            int target = Math.round(parentHeight * heightFraction);
                            if (params.height != target) {
                                params.height = target;
                                nativeViewfinderView.setLayoutParams(params);
                            }
                        } else {
                            // Before the first layout the parent's height is 0, so the resize is
                            // deferred with post and skipped if the height is still 0 when it
                            // runs.
                            parent.post(() -> {
                                int h = parent.getHeight();
                                if (h > 0 && nativeViewfinderView != null) {
                                    ViewGroup.LayoutParams p = nativeViewfinderView.getLayoutParams();
                                    p.height = Math.round(h * heightFraction);
                                    nativeViewfinderView.setLayoutParams(p);
                                }
                            });
                        }
                    }
                }
                nativeViewfinderView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setScreenBlackout(boolean active) {
        // A call without a source is reported to the listener as "remote".
        setScreenBlackout(active, "remote");
    }

    /** Notified whenever the blackout state changes, with the source of the change. */
    public interface BlackoutListener {
        void onBlackoutChanged(boolean active, String source);
    }

    public void setScreenBlackout(boolean active, String source) {
        runOnUiThread(() -> {
            // A request for the current state is ignored, so the saved brightness is never
            // overwritten by the dimmed value and the listener only hears real changes.
            if (active == screenBlackoutActive) {
                return;
            }
            screenBlackoutActive = active;
            if (active) {
                // Clears any pending first tap so the first tap after entering blackout is not
                // paired with an older one.
                lastBlackoutTapMs = 0;
            }
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                if (active) {
                    // Dim to near-minimum brightness, remembering the previous value.
                    savedScreenBrightness = attrs.screenBrightness;
                    attrs.screenBrightness = 0.004f;
                } else {
                    // Restores the saved value, which is -1 (follow system) if nothing was saved.
                    attrs.screenBrightness = savedScreenBrightness;
                    savedScreenBrightness = -1f;
                }
                window.setAttributes(attrs);

                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                if (controller != null) {
                    if (active) {
                        // Hidden bars can be revealed by a swipe and hide again on their own.
                        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        controller.hide(WindowInsetsCompat.Type.systemBars());
                    } else {
                        controller.show(WindowInsetsCompat.Type.systemBars());
                    }
                }
            }
            if (blackoutOverlay != null) {
                if (active) {
                    blackoutOverlay.setVisibility(View.VISIBLE);
                    // bringToFront keeps the overlay above any views added to the content after
                    // it.
                    blackoutOverlay.bringToFront();
                } else {
                    blackoutOverlay.setVisibility(View.GONE);
                }
            }
            if (nativeViewfinderView != null) {
                nativeViewfinderView.setStealthBlackout(active);
            }
            BlackoutListener listener = blackoutListener;
            if (listener != null) {
                // The listener runs on the UI thread; a null source is reported as "remote".
                listener.onBlackoutChanged(active, source == null ? "remote" : source);
            }
        });
    }

    /** Leaving the activity always ends an active blackout. */
    @Override
    public void onPause() {
        // onPause runs on the UI thread, so runOnUiThread executes the restore at once, before
        // super.onPause.
        if (screenBlackoutActive) {
            setScreenBlackout(false, "lifecycle");
        }
        super.onPause();
    }

    public void setBlackoutListener(BlackoutListener blackoutListener) {
        this.blackoutListener = blackoutListener;
    }

    public void setHardwareKeyListener(HardwareKeyListener hardwareKeyListener) {
        this.hardwareKeyListener = hardwareKeyListener;
    }

    public void setVolumeButtonsEnabled(boolean enabled) {
        this.volumeButtonsEnabled = enabled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While blacked out, Back ends the blackout and is consumed instead of reaching the
        // bridge.
        if (screenBlackoutActive && event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setScreenBlackout(false, "phone");
            return true;
        }
        if (volumeButtonsEnabled && event != null) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Only the first down of a press is reported; key repeats and up events are
                // consumed without a callback.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    HardwareKeyListener listener = hardwareKeyListener;
                    if (listener != null) {
                        listener.onVolumeKey(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? "volumeDown" : "volumeUp");
                    }
                }
                // Consuming both volume keys keeps the system from changing the volume while the
                // buttons are captured.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public NativeViewfinderView getNativeViewfinderView() {
        return nativeViewfinderView;
    }

    public boolean isScreenBlackoutActive() {
        // Readable from any thread; the value reflects the last update applied on the UI thread,
        // not calls still queued.
        return screenBlackoutActive;
    }
}
