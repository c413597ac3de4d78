/*
 * Tests the read-only content provider that serves release APKs to the installer. It maps
 * apk/<version>/LOS.apk under its authority to the same file in the release folder. It answers
 * nothing for other names, padded versions or paths that leave that folder.
 */
package com.ixsavan.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LosApkProviderTest {
    private static final Uri APK = Uri.parse("content://com.ixsavan.game.losapk/apk/42/LOS.apk");
    private ContentResolver resolver;

    @Before
    public void release() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LosAndroidTest.apk(context, "los-update/apk/packages/android-apk/42/LOS.apk");
        // A second APK just outside the release folder gives the encoded traversal case a real
        // file to reach.
        LosAndroidTest.apk(context, "los-update/apk/7/LOS.apk");
        resolver = context.getContentResolver();
    }

    @Test
    public void queryGivesTheNameAndSize() {
        try (Cursor cursor = resolver.query(APK, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("LOS.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // A size of 3 is the byte count that the test helper writes.
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Unknown file names and zero-padded versions give a null cursor rather than an empty one.
        assertNull(resolver.query(Uri.parse("content://com.ixsavan.game.losapk/apk/42/other.apk"), null, null, null, null));
        assertNull(resolver.query(Uri.parse("content://com.ixsavan.game.losapk/apk/042/LOS.apk"), null, null, null, null));
    }

    @Test
    public void openFileReadsTheApkOnly() throws Exception {
        try (InputStream in = resolver.openInputStream(APK)) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        // Write mode is refused outright; the percent-encoded ../ path is reported as not found
        // even though the file it points at exists.
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(APK, "w"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(
                Uri.parse("content://com.ixsavan.game.losapk/apk/..%2F..%2F7/LOS.apk"), "r"));
    }

    @Test
    public void onlyTheTypeIsGivenAndNothingChanges() {
        assertEquals("application/vnd.android.package-archive", resolver.getType(APK));
        // Every change throws, so the provider only reads.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(APK, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(APK, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(APK, new ContentValues(), null, null));
    }
}
