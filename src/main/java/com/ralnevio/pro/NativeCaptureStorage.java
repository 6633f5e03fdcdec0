/*
 * Keeps capture images in a captures folder under the app's internal files directory and decodes
 * base64 payloads into new files there. Names combine a sanitized prefix, a timestamp and an
 * extension, with a counter added when the name is taken. Deletion canonicalizes each path and
 * removes it only if it lies under that folder, or under the cache directory with one of the
 * listed name prefixes. A MediaStore helper publishes a file to a Pictures subfolder with the same
 * pending-then-publish sequence the plugin uses, reporting the outcome as a boolean. All members
 * are static, and the only state is the set of directories derived from the Context.
 */
package com.ralnevio.pro;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Manages native capture files under app-internal storage.
 */
final class NativeCaptureStorage {

    private static final String CAPTURES_DIR_NAME = "captures";

    /**
     * Name prefixes a cache file must start with before deleteCaptureFiles removes it. The match
     * is case-sensitive and checks only the file name.
     */
    private static final String[] KNOWN_CACHE_PREFIXES = {
        "SENSOR_", "MONO_", "COLOR_", "ORIG_", "EDIT_", "RAW_"
    };

    private NativeCaptureStorage() {}

    /** Internal captures directory, created if missing. */
    static File getCapturesDir(Context context) {
        File dir = new File(context.getFilesDir(), CAPTURES_DIR_NAME);
        if (!dir.exists()) {
            // The mkdirs result is not checked, so the returned File may name a folder that does
            // not exist.
            dir.mkdirs();
        }
        return dir;
    }

    static File createCaptureFile(Context context, String prefix, long timestamp, String ext) {
        File dir = getCapturesDir(context);

        // The prefix keeps only letters, digits, underscore and hyphen, so EDIT!/x becomes EDITx.
        // A prefix made entirely of stripped characters ends up empty rather than CAP.
        String safePrefix = (prefix != null && !prefix.isEmpty())
                ? prefix.replaceAll("[^a-zA-Z0-9_-]", "")
                : "CAP";
        String safeExt = (ext != null && !ext.isEmpty())
                ? ext.replaceAll("[^a-zA-Z0-9]", "")
                : "jpg";

        File out = new File(dir, safePrefix + "_" + timestamp + "." + safeExt);
        // If EDIT_123.jpg exists, the loop tries EDIT_123_1.jpg, then EDIT_123_2.jpg, and returns
        // the first free name. The file itself is not created here.
        int counter = 1;
        while (out.exists()) {
            out = new File(dir, safePrefix + "_" + timestamp + "_" + counter + "." + safeExt);
            counter++;
        }
        return out;
    }

    /** Strip optional data-URL prefix and write the base64 bytes to {@link #getCapturesDir}. */
    static File saveBase64CaptureFile(
            Context context, String prefix, long timestamp, String ext, String dataUrlOrBase64
    ) throws IOException {
        String clean = dataUrlOrBase64;
        if (clean != null) {
            int comma = clean.indexOf(',');
            // The header is removed only when the text before the first comma contains base64. For
            // example, data:image/png;base64,AAAA yields AAAA, while any other header is passed to
            // the decoder unchanged.
            if (comma >= 0 && clean.substring(0, comma).contains("base64")) {
                clean = clean.substring(comma + 1);
            }
        }
        if (clean == null || clean.isEmpty()) {
            throw new IOException("Empty capture payload");
        }

        // DEFAULT tolerates line breaks in the payload. Bad input throws IllegalArgumentException
        // before any file name is picked.
        byte[] data = Base64.decode(clean, Base64.DEFAULT);
        File outFile = createCaptureFile(context, prefix, timestamp, ext);
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            fos.write(data);
            fos.flush();
        }
        return outFile;
    }

    /**
     * Delete capture-related files. Only paths under {@code filesDir/captures/} or under
     * {@code cacheDir} with recognized capture prefixes are accepted.
     */
    static int deleteCaptureFiles(Context context, List<String> rawPaths) {
        // Empty or null input deletes nothing and returns 0.
        if (context == null || rawPaths == null || rawPaths.isEmpty()) {
            return 0;
        }

        int deleted = 0;
        String capturesRoot;
        String cacheRoot;
        try {
            // Roots are computed once, each with a trailing separator, so a path must lie inside
            // the folder rather than merely share its name as a prefix.
            capturesRoot = getCapturesDir(context).getCanonicalPath() + File.separator;
            cacheRoot = context.getCacheDir().getCanonicalPath() + File.separator;
        } catch (IOException e) {
            return 0;
        }

        for (String p : rawPaths) {
            if (p == null || p.isEmpty()) {
                continue;
            }
            try {
                // Canonicalizing first means .. segments and symlinks cannot point the checks
                // below at a different location.
                File f = new File(p).getCanonicalFile();
                if (!f.exists() || !f.isFile()) {
                    continue;
                }
                String canon = f.getCanonicalPath();
                boolean underCaptures = canon.startsWith(capturesRoot);
                boolean underCache = canon.startsWith(cacheRoot);
                boolean cachePrefixOk = false;
                if (underCache) {
                    String name = f.getName();
                    for (String pre : KNOWN_CACHE_PREFIXES) {
                        if (name.startsWith(pre)) {
                            cachePrefixOk = true;
                            break;
                        }
                    }
                }
                // Files under captures need no name check, but cache files need a known prefix.
                // cacheDir/EDIT_1.jpg is deleted and cacheDir/snapseed_share/x.jpg is not.
                // cacheDir/sub/RAW_a.dng is deleted too, because only the name is tested.
                if (!underCaptures && !cachePrefixOk) {
                    continue;
                }
                if (f.delete()) {
                    deleted++;
                }
            } catch (Exception ignored) {
            }
        }
        return deleted;
    }

    /**
     * Copy an app-private file to MediaStore (Pictures/RalneVioPro).
     */
    static boolean writeFileToMediaStore(
            Context context, File source, String displayName, String mimeType
    ) {
        // Returns false instead of throwing, including below Android 10, where RELATIVE_PATH and
        // IS_PENDING are unavailable.
        if (context == null || source == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return false;
        }
        android.content.ContentResolver resolver = context.getContentResolver();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(
                android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                android.os.Environment.DIRECTORY_PICTURES + "/RalneVioPro"
        );
        values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = resolver.insert(
                android.provider.MediaStore.Images.Media.getContentUri("external_primary"),
                values
        );
        if (uri == null) {
            return false;
        }

        try {
            try (
                    java.io.FileInputStream in = new java.io.FileInputStream(source);
                    java.io.OutputStream out = resolver.openOutputStream(uri)
            ) {
                if (out == null) {
                    throw new IllegalStateException("Null output stream");
                }
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.flush();
            }

            android.content.ContentValues done = new android.content.ContentValues();
            done.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
            return true;
        } catch (Exception e) {
            // Any failure removes the pending row and reports false.
            resolver.delete(uri, null, null);
            return false;
        }
    }
}
