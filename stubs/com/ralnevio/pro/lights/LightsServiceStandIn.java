/*
 * Stand-in for the device's system "lights" service (the LED ring's hardware is not here). It
 * serves the ILightsManager calls that HiLightDaemon makes through reflection: a ring of
 * RGB lights, sessions opened and closed by token, and the colour each light was last set to,
 * which getLightState reports. The host registers it with ServiceManager under "lights", where
 * the daemon's main looks it up.
 */
package com.ralnevio.pro.lights;

import android.hardware.lights.ILightsManager;
import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.os.IBinder;
import android.os.PermissionEnforcer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LightsServiceStandIn extends ILightsManager.Stub {
    public static final int RING_SIZE = 8;

    private final int[] colors = new int[RING_SIZE + 1];
    private final Set<IBinder> sessions = new HashSet<>();

    public LightsServiceStandIn() {
        super(new PermissionEnforcer() {});
    }

    @Override
    public synchronized List<Light> getLights() {
        List<Light> lights = new ArrayList<>();
        for (int id = 1; id <= RING_SIZE; id++) {
            lights.add(new Light(id, "ring" + id, id, Light.LIGHT_TYPE_PLAYER_ID, Light.LIGHT_CAPABILITY_COLOR_RGB));
        }
        return lights;
    }

    @Override
    public synchronized LightState getLightState(int lightId) {
        return new LightState.Builder().setColor(colors[lightId]).build();
    }

    @Override
    public synchronized void openSession(IBinder token, int priority) {
        sessions.add(token);
    }

    /** Closing the last session turns the ring off, as the device does when no client holds it. */
    @Override
    public synchronized void closeSession(IBinder token) {
        sessions.remove(token);
        if (sessions.isEmpty()) java.util.Arrays.fill(colors, 0);
    }

    @Override
    public synchronized void setLightStates(IBinder token, int[] lightIds, LightState[] states) {
        if (!sessions.contains(token)) throw new SecurityException("no open session");
        for (int i = 0; i < lightIds.length; i++) {
            colors[lightIds[i]] = states[i].getColor();
        }
    }
}
