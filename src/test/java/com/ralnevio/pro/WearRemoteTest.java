/*
 * Starts the phone app through PhoneHost and the watch app side by side in one Robolectric
 * process, linked by the in-process Wearable layer. Each test checks one direction of the link.
 * Watch gestures and control clicks must arrive as wearCommand events on the phone's listener.
 * Calls from the page must show up in the watch's fields, which are read by reflection. Ambient
 * mode must stop and restart the watch's tick. The listener is registered before the watch starts,
 * so the watch's ping is always event 0 and a test's own commands start at index 1.
 */
package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.wearable.compat.WearableActivityController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearRemoteTest {
    private PhoneHost phone;
    private String commands;
    private ActivityController<com.ralnevio.pro.wear.MainActivity> watchController;
    private com.ralnevio.pro.wear.MainActivity watch;

    @Before
    public void startBoth() throws Exception {
        phone = PhoneHost.start();
        // Registered before the watch activity exists, so the watch's opening ping is caught too.
        commands = phone.addListener("WearRemote", "wearCommand");
        watchController = Robolectric.buildActivity(com.ralnevio.pro.wear.MainActivity.class).setup();
        watch = watchController.get();
        // Delivers whatever the watch sent during setup to the phone's message list.
        phone.pump();
    }

    /** Both apps end, so the in-process link holds no listener of theirs for the next test. */
    @After
    public void stopBoth() {
        watchController.pause().stop().destroy();
        phone.stop();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Object state(String name) throws Exception {
        return field(field(watch, "remoteState"), name);
    }

    private List<JSONObject> commands() {
        return phone.events(commands);
    }

    @Test
    public void watchFindsPhoneShowsItsNameAndPhoneSeesWatch() throws Exception {
        assertEquals(true, state("connected"));
        // The watch shows the phone's node name, which in this single process is Build.MODEL; the
        // phone sees the watch as "Wear " plus the same model.
        assertEquals(android.os.Build.MODEL, state("connectedNodeName"));
        assertEquals("ping", commands().get(0).getString("type"));
        JSONObject watchInfo = phone.call("WearRemote", "getConnectedWatch", null).getJSONObject("data");
        assertTrue(watchInfo.getBoolean("connected"));
        assertEquals("Wear " + android.os.Build.MODEL, watchInfo.getString("nodeName"));

        // Pausing the watch alone is enough for the phone to report it as disconnected.
        watchController.pause();
        watchInfo = phone.call("WearRemote", "getConnectedWatch", null).getJSONObject("data");
        assertFalse(watchInfo.getBoolean("connected"));
    }

    @Test
    public void watchControlsReachThePageAsWearCommands() throws Exception {
        shutter("onShutterTap");
        shutter("onBulbPause");
        shutter("onBulbClear");
        shutter("onOpenControls");
        // Read after onOpenControls; the control clicks below search this panel.
        ViewGroup panel = (ViewGroup) field(watch, "controlsPanel");
        click(panel, "Bulb");
        click(panel, "AF-L Center: OFF");
        phone.pump();

        List<JSONObject> got = commands();
        // onOpenControls sends no command: the four gestures and two clicks fill indices 1 to 5
        // after the ping.
        assertEquals("shutter", got.get(1).getString("type"));
        assertTrue(got.get(1).getBoolean("autoBlackout"));
        assertEquals("bulbPause", got.get(2).getString("type"));
        assertEquals("bulbClear", got.get(3).getString("type"));
        assertEquals("config", got.get(4).getString("type"));
        assertTrue(got.get(4).getBoolean("isBulbMode"));
        assertEquals("afLock", got.get(5).getString("type"));
    }

    @Test
    public void blackoutFromTheWatchBlacksOutThePhone() throws Exception {
        shutter("onToggleManualBlackout");
        phone.pump();
        JSONObject command = commands().get(1);
        assertEquals("blackout", command.getString("type"));
        assertTrue(command.getBoolean("enabled"));
        // The page answers a blackout command by turning the phone's blackout on.
        phone.call("WearRemote", "setScreenBlackout", new JSONObject().put("enabled", command.getBoolean("enabled")));
        phone.pump();
        // The phone's own call is what sets the blackout; the watch's command only reports the
        // request.
        assertTrue(phone.activity.isScreenBlackoutActive());
    }

    @Test
    public void stateAndEventsFromThePageRedrawTheWatch() throws Exception {
        phone.call("WearRemote", "publishState",
            new JSONObject("{\"iso\":800,\"shutterLabel\":\"1/30\",\"bulbActive\":true,\"bulbElapsedMs\":5000}"));
        phone.pump();
        assertEquals(800, state("iso"));
        assertEquals("1/30", state("shutterLabel"));
        assertEquals(true, state("bulbActive"));

        phone.call("WearRemote", "sendEvent", new JSONObject().put("type", "exposureStart"));
        phone.pump();
        // exposureStart sets the wall-clock start to a non-zero value, and captureSaved clears it
        // back to 0.
        assertNotEquals(0L, field(watch, "manualStartWallMs"));
        phone.call("WearRemote", "sendEvent", new JSONObject().put("type", "captureSaved"));
        phone.pump();
        assertEquals(0L, field(watch, "manualStartWallMs"));
    }

    @Test
    public void ambientModeStopsAndRestartsTheTick() throws Exception {
        // An active bulb exposure is what schedules the watch's tick.
        phone.call("WearRemote", "publishState", new JSONObject().put("bulbActive", true));
        phone.pump();
        assertTrue(tickScheduled());
        // Searches up to four field hops from the observer to reach the controller.
        WearableActivityController controller = findController(field(watch, "ambientObserver"), 4);
        controller.setAmbient(true);
        assertTrue((Boolean) field(watch, "isAmbient"));
        // Entering ambient mode drops the pending tick but keeps the shutter view visible.
        assertFalse(tickScheduled());
        assertEquals(View.VISIBLE, ((View) field(watch, "shutterView")).getVisibility());
        controller.setAmbient(false);
        assertTrue(tickScheduled());
    }

    private boolean tickScheduled() throws Exception {
        Runnable tick = (Runnable) field(watch, "tickRunnable");
        android.os.Handler handler = (android.os.Handler) field(watch, "mainHandler");
        // Handler.hasCallbacks needs API 29 or later; it is true while the tick Runnable is still
        // queued.
        return handler.hasCallbacks(tick);
    }

    /** The system's ambient controller, reached through the androidx.wear observer that holds it. */
    private static WearableActivityController findController(Object from, int depth) throws Exception {
        // A depth-first search through instance fields, returning the first match in declaration
        // order. Primitive and static fields are skipped. The depth limit stops reference cycles
        // and returns null when nothing is found within it.
        if (from instanceof WearableActivityController) return (WearableActivityController) from;
        if (from == null || depth == 0) return null;
        for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                WearableActivityController found = findController(f.get(from), depth - 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A gesture on the watch's ShutterView, as its onTouchEvent reports it to the activity. */
    private void shutter(String gesture) throws Exception {
        Object listener = field(field(watch, "shutterView"), "listener");
        // getMethod finds only public methods, and setAccessible lets invoke run one on a listener
        // class that is itself not public.
        java.lang.reflect.Method m = listener.getClass().getMethod(gesture);
        m.setAccessible(true);
        m.invoke(listener);
    }

    private static void click(ViewGroup root, String text) {
        View found = find(root, text);
        // Fails the test and names the missing text, instead of quietly passing with no click.
        if (found == null) throw new AssertionError("no control " + text);
        found.performClick();
    }

    private static View find(View v, String text) {
        // contentEquals needs the exact label text. The search walks children in order, so the
        // first match wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
