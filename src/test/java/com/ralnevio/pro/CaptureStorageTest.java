/*
 * Checks NativeCaptureStorage naming and deletion rules. Punctuation is stripped from prefixes and
 * extensions, and a name already taken gets a numbered suffix. Deletion removes only files under
 * the captures directory and known cache files, while shared-cache files, paths that climb out
 * with "..", null and empty entries are left alone.
 */
package com.ralnevio.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureStorageTest {

    @Test
    public void namesAreSanitisedAndNeverReused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File first = NativeCaptureStorage.saveBase64CaptureFile(context, "EDIT!/x", 123L, "j.p-g", "data:image/jpeg;base64,AAEC");
        // "EDIT!/x" loses "!" and "/" to give "EDITx", and "j.p-g" loses "." and "-" to give
        // "jpg".
        assertEquals("EDITx_123.jpg", first.getName());
        File second = NativeCaptureStorage.createCaptureFile(context, "EDIT!/x", 123L, "jpg");
        // Same prefix, timestamp and extension collide with the first file, so "_1" is appended
        // before the extension.
        assertEquals("EDITx_123_1.jpg", second.getName());
    }

    @Test
    public void onlyCapturesAndKnownCacheFilesAreDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File capture = NativeCaptureStorage.createCaptureFile(context, "CAP", 1L, "jpg");
        File cacheKnown = new File(context.getCacheDir(), "RAW_1.dng");
        File shared = new File(context.getCacheDir(), "snapseed_share/x.jpg");
        File outside = new File(context.getFilesDir(), "notes.txt");
        shared.getParentFile().mkdirs();
        for (File f : new File[] {capture, cacheKnown, shared, outside}) assertTrue(f.createNewFile());
        // This path starts inside the captures directory but resolves to notes.txt in the files
        // directory, which must survive.
        String escape = NativeCaptureStorage.getCapturesDir(context) + "/../notes.txt";
        int deleted = NativeCaptureStorage.deleteCaptureFiles(context, Arrays.asList(
            capture.getPath(), cacheKnown.getPath(), shared.getPath(), escape, null, ""));
        // Only the capture and RAW_1.dng count; the share folder file, the escaping path, null and
        // "" are skipped without throwing.
        assertEquals(2, deleted);
        assertFalse(capture.exists());
        assertFalse(cacheKnown.exists());
        assertTrue(shared.exists());
        assertTrue(outside.exists());
    }
}
