/*
 * Bridges JavaScript calls to native image storage and sharing. Each plugin method reads its
 * arguments from the PluginCall, and most of them reject missing or unsupported input right away.
 * The file and MediaStore work is then handed to getBridge().execute, which resolves or rejects
 * the call. Both gallery saves go through writeBytesToMediaStore, which takes either decoded bytes
 * or a source file, while capture files are created and deleted through NativeCaptureStorage. A
 * file path sent from JavaScript is only read after isCaptureSource confirms it resolves inside
 * the captures or cache directory. openInSnapseed copies the image into a cleared cache subfolder,
 * exposes it through FileProvider, and starts one external editor package, falling back from an
 * edit intent to a send intent.
 */
package com.ralnevio.pro;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native Capacitor Plugin for saving images to device gallery and opening in Snapseed.
 *
 * This plugin uses Android MediaStore API for saving and FileProvider for sharing.
 */
@CapacitorPlugin(name = "MediaSaver")
public class MediaSaverPlugin extends Plugin {

    /**
     * Package of the external editor app. It is used both to grant URI access and to pin both
     * intents to that one package.
     */
    private static final String SNAPSEED_PACKAGE = "com.niksoftware.snapseed";

    /**
     * Save base64 data directly to the device gallery via MediaStore.
     *
     * Parameters:
     *   - fileName: desired filename
     *   - data: base64-encoded image data
     *   - mimeType: MIME type (default: "image/jpeg")
     */
    @PluginMethod
    public void saveToGallery(PluginCall call) {
        final String fileName = call.getString("fileName");
        final String mimeType = call.getString("mimeType", "image/jpeg");
        final String data = call.getString("data");

        // Only these two are checked because mimeType always has a default.
        if (fileName == null || data == null) {
            call.reject("MISSING_PARAMETERS");
            return;
        }

        // RELATIVE_PATH and IS_PENDING, which writeBytesToMediaStore relies on, exist only from
        // Android 10 (API 29), so older devices are rejected before any work starts.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            call.reject("REQUIRES_ANDROID_Q_OR_HIGHER");
            return;
        }

        // Drops everything up to the first comma, so data:image/jpeg;base64,AAAA becomes AAAA.
        // Plain base64 has no comma and passes through unchanged.
        final String cleanBase64 = data.contains(",") ? data.substring(data.indexOf(',') + 1) : data;

        // Decoding and the MediaStore insert run on the bridge executor, and
        // writeBytesToMediaStore settles the call from there; data that is not base64 is
        // rejected.
        getBridge().execute(() -> {
            final byte[] bytes;
            try {
                bytes = Base64.decode(cleanBase64, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                call.reject("INVALID_BASE64", e);
                return;
            }
            // Passing bytes with a null file selects the byte branch of writeBytesToMediaStore.
            writeBytesToMediaStore(call, fileName, mimeType, bytes, null);
        });
    }

    /**
     * Save an existing local file directly to MediaStore.
     *
     * Parameters:
     *   - filePath: absolute path to the source file
     *   - fileName: desired filename
     *   - mimeType: MIME type (default: "image/x-adobe-dng")
     */
    @PluginMethod
    public void saveFileToGallery(PluginCall call) {
        final String filePath = call.getString("filePath");
        final String fileName = call.getString("fileName");
        final String mimeType = call.getString("mimeType", "image/x-adobe-dng");

        if (filePath == null || fileName == null) {
            call.reject("MISSING_PARAMETERS");
            return;
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            call.reject("REQUIRES_ANDROID_Q_OR_HIGHER");
            return;
        }

        final File source = new File(filePath);
        // Besides being a regular file, the path must resolve into the captures or cache
        // directory. Every failed check is reported the same way, as SOURCE_FILE_NOT_FOUND.
        if (!source.exists() || !source.isFile() || !isCaptureSource(source)) {
            call.reject("SOURCE_FILE_NOT_FOUND");
            return;
        }

        // Null bytes plus a source file make writeBytesToMediaStore stream the file in 64 KiB
        // chunks instead of loading it whole.
        getBridge().execute(() -> writeBytesToMediaStore(call, fileName, mimeType, null, source));
    }

    /**
     * Save a base64 data URL into the app's captures directory and return the file path.
     */
    @PluginMethod
    public void saveCaptureDataUrl(PluginCall call) {
        final String dataUrl = call.getString("dataUrl");
        final String prefixArg = call.getString("prefix", "EDIT");
        final String extArg = call.getString("ext", "jpg");

        if (dataUrl == null || dataUrl.isEmpty()) {
            call.reject("MISSING_PARAMETERS");
            return;
        }

        // Second null guard so EDIT and jpg remain the fallbacks. NativeCaptureStorage then strips
        // disallowed characters from both values.
        final String prefix = prefixArg != null ? prefixArg : "EDIT";
        final String ext = extArg != null ? extArg : "jpg";
        // The millisecond timestamp goes into the file name, giving EDIT_<millis>.jpg. A name
        // collision gets a counter suffix in createCaptureFile.
        final long now = System.currentTimeMillis();

        getBridge().execute(() -> {
            try {
                // Strips a base64 data-URL header, decodes the payload and writes a new file. An
                // empty payload or a decoding error arrives as an exception and is rejected below
                // with its message.
                final File outFile = NativeCaptureStorage.saveBase64CaptureFile(getContext(), prefix, now, ext, dataUrl);

                JSObject result = new JSObject();
                result.put("filePath", outFile.getAbsolutePath());
                call.resolve(result);
            } catch (Exception e) {
                call.reject("SAVE_CAPTURE_FAILED: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Remove capture files. Only paths under {@code filesDir/captures/} or recognized
     * cache-prefixed names under {@code cacheDir} are removed.
     */
    @PluginMethod
    public void deleteCaptureFiles(PluginCall call) {
        // A missing array yields an empty list, which resolves with deleted 0 rather than
        // rejecting.
        JSArray pathsArr = call.getArray("paths");
        final List<String> paths = new ArrayList<>();
        if (pathsArr != null) {
            for (int i = 0; i < pathsArr.length(); i++) {
                // The null fallback skips entries that are not strings, and empty strings are
                // dropped as well.
                String p = pathsArr.optString(i, null);
                if (p != null && !p.isEmpty()) {
                    paths.add(p);
                }
            }
        }

        getBridge().execute(() -> {
            // The count covers only files actually removed. Paths outside the allowed locations,
            // missing files and failed deletes are skipped silently.
            int deleted = NativeCaptureStorage.deleteCaptureFiles(getContext(), paths);
            JSObject result = new JSObject();
            result.put("deleted", deleted);
            call.resolve(result);
        });
    }

    /**
     * Open an image in Snapseed.
     *
     * This method:
     * 1. Receives base64 image data from JavaScript (or optional existing filePath)
     * 2. Saves it to app cache directory
     * 3. Gets a FileProvider content:// URI
     * 4. Opens Snapseed with read/write permissions
     *
     * Parameters:
     *   - data: base64-encoded image data (may include data URL prefix)
     *   - filePath: optional absolute file path
     *   - mimeType: MIME type (default: "image/jpeg")
     *   - fileName: desired filename (default: "ViewCam_Edit.jpg")
     */
    @PluginMethod
    public void openInSnapseed(PluginCall call) {
        String fileName = call.getString("fileName", "ViewCam_Edit.jpg");
        String mimeType = call.getString("mimeType", "image/jpeg");
        String filePath = call.getString("filePath");
        String data = call.getString("data");

        final File sourceFile;
        final String cleanBase64;

        // A non-empty filePath takes precedence, and data is ignored whenever it is set.
        if (filePath != null && !filePath.isEmpty()) {
            File f = new File(filePath);
            if (!f.exists() || !f.isFile() || !isCaptureSource(f)) {
                call.reject("SOURCE_FILE_NOT_FOUND");
                return;
            }
            sourceFile = f;
            cleanBase64 = null;
        } else if (data != null && !data.isEmpty()) {
            sourceFile = null;
            cleanBase64 = data.contains(",") ? data.substring(data.indexOf(',') + 1) : data;
        } else {
            call.reject("MISSING_PARAMETERS");
            return;
        }

        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so ../My Photo.jpg turns into .._My_Photo.jpg and stays inside the share
        // folder.
        final String safeFileName = fileName.replaceAll("[^a-zA-Z0-9._-]", "_");

        getBridge().execute(() -> {
            try {
                Context context = getContext();

                // 1. Create cache directory for sharing and clear files from previous launches.
                File cacheDir = new File(context.getCacheDir(), "snapseed_share");
                // mkdirs returning false while the folder is still missing means nothing can be
                // written, so the call stops here.
                if (!cacheDir.exists()) {
                    if (!cacheDir.mkdirs()) {
                        call.reject("CACHE_DIR_CREATE_FAILED");
                        return;
                    }
                }
                // Purge old files
                File[] oldFiles = cacheDir.listFiles();
                // Only one shared image is kept, because earlier files are deleted before writing.
                // listFiles returns null on an I/O error, and subdirectories are left alone.
                if (oldFiles != null) {
                    for (File old : oldFiles) {
                        if (old.isFile()) old.delete();
                    }
                }

                // 2. Write bytes directly to the target file.
                File imageFile = new File(cacheDir, safeFileName);
                // The try-with-resources closes the stream before the URI is built, so the file is
                // complete by the time the editor opens it.
                try (FileOutputStream out = new FileOutputStream(imageFile)) {
                    if (sourceFile != null) {
                        copyFileToStream(sourceFile, out);
                    } else {
                        out.write(Base64.decode(cleanBase64, Base64.NO_WRAP));
                    }
                    out.flush();
                }

                // 3. Get FileProvider URI
                Uri contentUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    imageFile
                );

                // 4. Grant read/write permissions to Snapseed
                context.grantUriPermission(SNAPSEED_PACKAGE, contentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // 5. Create and launch Snapseed intent
                android.app.Activity act = getActivity();
                // ACTION_EDIT lets the editor write back to the content URI. The explicit grant
                // above and these flags both carry read and write access.
                Intent snapseedIntent = new Intent(Intent.ACTION_EDIT);
                snapseedIntent.setDataAndType(contentUri, mimeType);
                snapseedIntent.setPackage(SNAPSEED_PACKAGE);
                snapseedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                      Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (act == null) {
                    snapseedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                try {
                    if (act != null) {
                        act.startActivity(snapseedIntent);
                    } else {
                        context.startActivity(snapseedIntent);
                    }
                    // Resolves as soon as the intent is dispatched, not when editing finishes.
                    call.resolve();
                } catch (ActivityNotFoundException e) {
                    // Fallback: send the image to Snapseed with ACTION_SEND
                    Intent fallbackIntent = new Intent(Intent.ACTION_SEND);
                    // Used when the package accepts no ACTION_EDIT for this type. The image is
                    // sent as EXTRA_STREAM with read-only access.
                    fallbackIntent.setType(mimeType);
                    fallbackIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    fallbackIntent.setPackage(SNAPSEED_PACKAGE);
                    fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (act == null) {
                        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    try {
                        if (act != null) {
                            act.startActivity(fallbackIntent);
                        } else {
                            context.startActivity(fallbackIntent);
                        }
                        call.resolve();
                    } catch (ActivityNotFoundException ex) {
                        // Reached only when the package handles neither intent, which includes the
                        // package not being installed.
                        call.reject("SNAPSEED_NOT_INSTALLED");
                    }
                }
            } catch (Exception e) {
                // Catches I/O errors from writing the cache copy. It also catches the
                // IllegalArgumentException that FileProvider throws for a file outside its
                // configured paths.
                call.reject("SNAPSEED_OPEN_FAILED: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Insert bytes or a local file into MediaStore under Pictures/ViewCam.
     */
    private void writeBytesToMediaStore(final PluginCall call, final String fileName, final String mimeType,
                                        final byte[] imageBytes, final File sourceFile) {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();

        // The row is inserted with IS_PENDING set to 1 under a fixed Pictures subfolder, so it
        // stays hidden from other apps until the write finishes and the flag is cleared.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/ViewCam"
        );
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // external_primary targets the primary shared volume. A null Uri means the insert was
        // refused, so no row exists to clean up.
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), values);
        if (uri == null) {
            call.reject("MEDIASTORE_INSERT_FAILED");
            return;
        }

        try {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // openOutputStream can return null, and throwing here sends that case into the
                // cleanup below.
                if (out == null) {
                    throw new IllegalStateException("Null output stream from ContentResolver");
                }
                // Bytes take priority when both sources are given.
                if (imageBytes != null) {
                    out.write(imageBytes);
                } else if (sourceFile != null) {
                    copyFileToStream(sourceFile, out);
                }
                out.flush();
            }

            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the item, and its content URI string is returned to
            // JavaScript as uri.
            resolver.update(uri, done, null, null);

            JSObject result = new JSObject();
            result.put("uri", uri.toString());
            call.resolve(result);
        } catch (Exception e) {
            // Any failure deletes the pending row, so no partial entry stays in MediaStore.
            resolver.delete(uri, null, null);
            call.reject("MEDIASTORE_WRITE_FAILED: " + e.getMessage(), e);
        }
    }

    /**
     * Canonical paths resolve .. segments and symlinks before the prefix test. The trailing
     * separator stops a sibling such as captures2 from matching captures. Unlike
     * deleteCaptureFiles, any file under the cache directory passes, without a name-prefix check.
     * An IOException counts as outside, and getCapturesDir also creates the folder if it is
     * missing.
     */
    private boolean isCaptureSource(File file) {
        try {
            Context context = getContext();
            String canon = file.getCanonicalPath();
            String capturesRoot = NativeCaptureStorage.getCapturesDir(context).getCanonicalPath() + File.separator;
            String cacheRoot = context.getCacheDir().getCanonicalPath() + File.separator;
            return canon.startsWith(capturesRoot) || canon.startsWith(cacheRoot);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private static void copyFileToStream(File source, OutputStream out) throws java.io.IOException {
        // 64 KiB buffer. Only the input stream is closed here, and the caller keeps ownership of
        // out.
        byte[] buf = new byte[65536];
        try (java.io.FileInputStream in = new java.io.FileInputStream(source)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }
}
