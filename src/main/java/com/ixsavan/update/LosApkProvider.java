/*
 * Serves one downloaded APK read-only to the system installer through content URIs shaped
 * apk/<version>/LOS.apk under the authority "<package name>.losapk". uriFor builds that
 * three-segment path from a file, and fileOf maps it back to
 * filesDir/los-update/apk/packages/android-apk/<version>/LOS.apk. allowed re-validates every
 * resolved file, whether it comes from a URI or from a caller. query reports a display name and
 * size, openFile hands out a read-only descriptor, and the write operations are rejected.
 */
package com.ixsavan.update;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Grants the system installer read access through a content:// uri for one downloaded APK.
 * Raw file:// installer handoffs are rejected on Android 7+.
 */
public final class LosApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";
    private static final String APK = "LOS.apk";

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return MIME; }
    /**
     * The display name is always LOS.apk whatever the version. When the URI does not resolve to an
     * allowed file, the result is null rather than an empty cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File f = fileOf(uri);
            MatrixCursor c = new MatrixCursor(new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            });
            c.addRow(new Object[] { APK, f.length() });
            return c;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", throws SecurityException before
        // the path is even resolved.
        if (!"r".equals(mode)) throw new SecurityException("read only");
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    /**
     * Example: apk/42/LOS.apk resolves to releases/42/LOS.apk. The version segment is not checked
     * here, because allowed() rejects it after canonicalization, including "..".
     */
    private File fileOf(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        List<String> segments = uri.getPathSegments();
        if (context == null || segments.size() != 3 || !"apk".equals(segments.get(0))
            || !APK.equals(segments.get(2))) {
            throw new FileNotFoundException();
        }
        File f = allowed(context, new File(new File(releases(context), segments.get(1)), APK));
        if (f == null) throw new FileNotFoundException();
        return f;
    }

    /**
     * Canonicalizing first resolves ".." and symlinks, so the name and parent checks see the real
     * location. Only an existing regular file at android-apk/<n>/LOS.apk passes, where n has 1–10
     * digits and no leading zero: "42" passes, "042" and "0" fail. Any IOException yields null.
     */
    static File allowed(Context context, File requested) {
        try {
            File file = requested.getCanonicalFile();
            File version = file.getParentFile();
            if (version == null || !APK.equals(file.getName())
                || !version.getName().matches("[1-9][0-9]{0,9}")) {
                return null;
            }
            File releases = version.getParentFile();
            if (releases == null
                || !releases.equals(releases(context).getCanonicalFile())
                || !file.isFile()) {
                return null;
            }
            return file;
        } catch (IOException invalid) {
            return null;
        }
    }

    /**
     * Uses the parent directory name as the version segment, so this must mirror the path layout
     * fileOf expects.
     */
    static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(context.getPackageName() + ".losapk").appendPath("apk")
            .appendPath(file.getParentFile().getName()).appendPath(APK).build();
    }

    private static File releases(Context context) {
        return new File(context.getFilesDir(), "los-update/apk/packages/android-apk");
    }
}
