/*
 * Runs as a standalone process that looks up the system "lights" binder service through
 * reflection, keeps the ids of RGB-capable lights, and then serves one-line text commands on a
 * loopback TCP socket. main resolves the manager proxy and its openSession, setLightStates and
 * closeSession methods once, then hands them to serve, which loops over connections. Each
 * connection carries a single command: SET opens a session on first use and paints every kept
 * light one color, while CLEAR and QUIT close that session. The session token is the shared state,
 * and every method that touches it is synchronized.
 */
package com.ralnevio.pro;

import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class HiLightDaemon {
    static final int PORT = 47111;

    private final Object mgr;
    private final Method openSession;
    private final Method setLightStates;
    private final Method closeSession;
    private final int[] ringIds;
    /**
     * Token of the open lights session; null means no session is held. ensureSession sets it and
     * clear resets it.
     */
    private Binder activeToken = null;

    private HiLightDaemon(Object mgr, Method openSession, Method setLightStates, Method closeSession, int[] ringIds) {
        this.mgr = mgr;
        this.openSession = openSession;
        this.setLightStates = setLightStates;
        this.closeSession = closeSession;
        this.ringIds = ringIds;
    }

    public static void main(String[] args) throws Exception {
        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class).invoke(null, "lights");
        if (binder == null) {
            System.err.println("HiLightDaemon: lights binder is null");
            return;
        }

        Class<?> stub = Class.forName("android.hardware.lights.ILightsManager$Stub");
        Object mgr = stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        Class<?> manager = mgr.getClass();

        @SuppressWarnings("unchecked")
        List<Light> lights = (List<Light>) manager.getMethod("getLights").invoke(mgr);
        List<Integer> ids = new ArrayList<>();
        if (lights != null) {
            for (Light light : lights) {
                // Only lights with RGB control and an id of 1 or more are kept; if none qualify,
                // ringIds is empty and SET does nothing.
                if (light.hasRgbControl() && light.getId() >= 1) {
                    ids.add(light.getId());
                }
            }
        }
        int[] ringIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            ringIds[i] = ids.get(i);
        }

        // Resolved on the proxy's runtime class, so a missing method throws here, before any
        // socket is opened.
        Method openSession = manager.getMethod("openSession", IBinder.class, int.class);
        Method setLightStates = manager.getMethod("setLightStates", IBinder.class, int[].class, LightState[].class);
        Method closeSession = manager.getMethod("closeSession", IBinder.class);
        new HiLightDaemon(mgr, openSession, setLightStates, closeSession, ringIds).serve();
    }

    private synchronized void ensureSession() throws Exception {
        if (activeToken == null) {
            // The token is created once and reused by later setLightStates and closeSession calls
            // until clear drops it. It is kept only once the session opens, so a refused open is
            // tried again on the next SET.
            Binder token = new Binder();
            openSession.invoke(mgr, token, 0);
            activeToken = token;
        }
    }

    private synchronized void setColor(int color) throws Exception {
        if (ringIds.length == 0) {
            return;
        }
        ensureSession();
        LightState[] states = new LightState[ringIds.length];
        for (int i = 0; i < ringIds.length; i++) {
            // Every light gets its own LightState with the same color, so states lines up index by
            // index with ringIds.
            states[i] = new LightState.Builder().setColor(color).build();
        }
        setLightStates.invoke(mgr, activeToken, ringIds, states);
    }

    private synchronized void clear() {
        if (activeToken == null) {
            return;
        }
        try {
            closeSession.invoke(mgr, activeToken);
        } catch (Throwable ignored) {
        } finally {
            // The token is dropped even if closeSession throws, so the next SET opens a fresh
            // session.
            activeToken = null;
        }
    }

    private void serve() throws Exception {
        // The backlog is 8 and the socket is bound to loopback, so only processes on the device
        // can connect.
        try (ServerSocket server = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("HiLightDaemon listening on 127.0.0.1:" + PORT + " leds=" + ringIds.length);
            while (true) {
                try (Socket socket = server.accept();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                     PrintWriter writer = new PrintWriter(socket.getOutputStream(), true)) {
                    // One line is read per connection; a client that closes without sending
                    // anything yields null and is skipped.
                    String command = reader.readLine();
                    if (command == null) {
                        continue;
                    }
                    command = command.trim();
                    if ("PING".equals(command)) {
                        writer.println("OK " + ringIds.length);
                    } else if (command.startsWith("SET ")) {
                        // The argument is hex, and parsing as long and then casting keeps the low
                        // 32 bits. For example, SET FFFF0000 becomes the negative int 0xFFFF0000,
                        // which is opaque red as an Android ARGB color. A parse error lands in the
                        // catch below, and no reply is sent.
                        long value = Long.parseLong(command.substring(4).trim(), 16);
                        setColor((int) value);
                        writer.println("OK");
                    } else if ("CLEAR".equals(command)) {
                        clear();
                        writer.println("OK");
                    } else if ("QUIT".equals(command)) {
                        clear();
                        writer.println("OK");
                        // QUIT closes the session and replies, then leaves the loop, which closes
                        // the server socket and lets main return.
                        break;
                    } else {
                        writer.println("ERR UNKNOWN");
                    }
                } catch (Throwable ignored) {
                    // A failed client connection doesn't stop the daemon.
                }
            }
        } finally {
            // Runs however serve ends, closing any session that is still open.
            clear();
        }
    }
}
