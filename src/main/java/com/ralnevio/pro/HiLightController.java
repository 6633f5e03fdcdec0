/*
 * Drives an LED ring through a local line-based TCP server, opening a new socket for each command
 * and reading at most one reply line. Colour helpers normalise colours to opaque ARGB with
 * brightness applied before sending. The async setters queue work on one background thread so
 * commands go out in submission order without blocking the caller, while the capture-flash methods
 * and getStatus block the calling thread.
 */
package com.ralnevio.pro;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP client for the local LED ring controller socket server (127.0.0.1:47111).
 * Commands: PING, SET <AARRGGBB>, CLEAR — one per connection, 180ms connect timeout.
 * Brightness is expressed as a multiplier; see scaleArgb.
 */
final class HiLightController {
    private static final int CONNECT_TIMEOUT_MS = 180;
    private static final int READ_TIMEOUT_MS    = 350;
    private final ExecutorService ioExec = Executors.newSingleThreadExecutor();

    /**
     * Returns the first reply line, or null on any failure such as a refused connection, a timeout
     * or a closed stream; a call can block for up to about 530 ms.
     */
    private String sendCommandSync(String cmd) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", HiLightDaemon.PORT), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
            BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
            pw.println(cmd);
            return br.readLine();
        } catch (Throwable t) {
            return null;
        }
    }

    JSObject getStatus() {
        JSObject out = new JSObject();
        String ping = sendCommandSync("PING");
        // A reply starting with OK is read as OK followed by an optional LED count; a missing or
        // unparseable count falls back to 8, and a count of 0 reports unsupported.
        if (ping != null && ping.startsWith("OK")) {
            int count = 8;
            try {
                String[] parts = ping.split("\\s+");
                if (parts.length >= 2) count = Integer.parseInt(parts[1]);
            } catch (Throwable ignored) {}
            out.put("supported", count > 0);
            out.put("connected", true);
            out.put("ledCount", count);
        } else {
            // When the server cannot be reached, the ring is still reported as supported but
            // disconnected with no LEDs.
            out.put("supported", true);
            out.put("connected", false);
            out.put("ledCount", 0);
        }
        return out;
    }

    static int scaleArgb(int argb, float scale) {
        // Scale is clamped to 0.05..1 and alpha is forced opaque: 0x80FF8000 at 0.5 becomes
        // 0xFF804000, with red rounded from 127.5 to 128.
        float s = Math.max(0.05f, Math.min(1.0f, scale));
        int a  = 0xFF;
        int r2 = Math.min(255, Math.round(((argb >> 16) & 0xFF) * s));
        int g2 = Math.min(255, Math.round(((argb >> 8)  & 0xFF) * s));
        int b2 = Math.min(255, Math.round( (argb        & 0xFF) * s));
        return (a << 24) | (r2 << 16) | (g2 << 8) | b2;
    }

    static int parseHexColor(String hex, int fallback) {
        try {
            if (hex == null || hex.isEmpty()) return fallback;
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // Six digits get an opaque alpha prepended; eight are taken as AARRGGBB; any other
            // length or non-hex text returns the fallback.
            if (h.length() == 6)       return (int)(0xFF000000L | Long.parseLong(h, 16));
            else if (h.length() == 8)  return (int) Long.parseLong(h, 16);
        } catch (Throwable ignored) {}
        return fallback;
    }

    void setRingColorAsync(int argb, float bright) {
        // Scaling and formatting run on the caller's thread; only the socket exchange is queued,
        // and its reply is ignored.
        String hex = String.format("%08X", scaleArgb(argb, bright));
        ioExec.execute(() -> sendCommandSync("SET " + hex));
    }

    void clearRingAsync() {
        ioExec.execute(() -> sendCommandSync("CLEAR"));
    }

    /** Turns the ring on for a capture and waits briefly before returning. */
    boolean beginCaptureFlash(int argb, float bright) {
        String hex = String.format("%08X", scaleArgb(argb, bright));
        String reply = sendCommandSync("SET " + hex);
        if (reply != null && reply.startsWith("OK")) {
            // The 45 ms pause runs only after the server acknowledges with OK; a missing or non-OK
            // reply returns false immediately.
            try { Thread.sleep(45); } catch (InterruptedException ignored) {}
            return true;
        }
        return false;
    }

    void endCaptureFlash() {
        sendCommandSync("CLEAR");
    }
}
