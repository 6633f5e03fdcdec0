package com.ralnevio.pro;

/** Made RGBA frames, rows top-down, as the viewfinder reads them back. */
final class FrameMaker {
    private FrameMaker() {}

    /** A dark frame (level 20) with a white 12x12 square centred on (cx, cy). */
    static byte[] blob(int w, int h, int cx, int cy) {
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean in = Math.abs(x - cx + 0.5) < 6 && Math.abs(y - cy + 0.5) < 6;
                int v = in ? 250 : 20;
                int p = (y * w + x) * 4;
                rgba[p] = rgba[p + 1] = rgba[p + 2] = (byte) v;
                rgba[p + 3] = (byte) 255;
            }
        }
        return rgba;
    }

    /** A mid-grey frame with horizontal sine bands of the given amplitude, period and phase. */
    static byte[] bands(int w, int h, double amplitude, double period, double phase) {
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            int v = (int) Math.round(128 + amplitude * Math.sin(2 * Math.PI * y / period + phase));
            for (int x = 0; x < w; x++) {
                int p = (y * w + x) * 4;
                rgba[p] = rgba[p + 1] = rgba[p + 2] = (byte) v;
                rgba[p + 3] = (byte) 255;
            }
        }
        return rgba;
    }
}
