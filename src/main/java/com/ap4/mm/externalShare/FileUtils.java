/*
 * Resolves a shared Uri into a readable local file path. A file Uri passes its path straight
 * through. A content Uri is first looked up through the content resolver, and when no readable
 * file path is listed, it is streamed into a copy in the app's cache directory. When neither
 * works, the caller gets a URISyntaxException.
 */
package com.ap4.mm.externalShare;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

/**
 * Turns a shared Uri into a path on this device, for the upload.
 */
public class FileUtils {

    /**
     * file:// gives its path. content:// gives the MediaStore path when the provider has one,
     * otherwise a copy of the content in the cache dir under its display name.
     * Any other Uri, or content that cannot be read, throws URISyntaxException.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String path = null;
            String name = null;
            Cursor cursor = null;
            try {
                // Any failure of the query is swallowed and leaves path and name null, so the
                // method falls through to copying the stream.
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIndex != -1) path = cursor.getString(dataIndex);
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) name = cursor.getString(nameIndex);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
            // A DATA column can name a file this app is not able to read, so that path is used
            // only after canRead succeeds; otherwise the content is copied.
            if (path != null && new File(path).canRead()) {
                return path;
            }
            if (name == null) name = uri.getLastPathSegment();
            InputStream in = null;
            OutputStream out = null;
            try {
                // getName keeps only the final component, so a name such as a/b.pdf is written as
                // b.pdf inside the cache dir, and it replaces any earlier copy of the same name.
                File copy = new File(context.getCacheDir(), new File(name).getName());
                in = context.getContentResolver().openInputStream(uri);
                out = new FileOutputStream(copy);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The streams are closed here so the copy is complete before its path is returned.
                // Closing them again in finally does no harm.
                out.close();
                in.close();
                return copy.getAbsolutePath();
            } catch (IOException | RuntimeException e) {
            } finally {
                closeQuietly(out);
                closeQuietly(in);
            }
        }
        // Reached for any other scheme, and whenever both the lookup and the copy fail; the
        // IOException from a failed copy is not passed on.
        throw new URISyntaxException(String.valueOf(uri), "no readable file for this uri");
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
