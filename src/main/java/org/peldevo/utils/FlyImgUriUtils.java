/*
 * Finds the file path behind a Uri and builds a file: Uri from it. Plain paths and file: Uris are
 * read directly; content: Uris are looked up in the provider's DATA column. Every other scheme
 * gives no path. getFileUri falls back to the Uri it was given whenever no path is found.
 */
package org.peldevo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class FlyImgUriUtils {
    /**
     * 取得Uri对应的文件路径，无法取得时返回null
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is taken as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String data = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first row is read. No row, or any scheme other than content, leaves
                    // data null.
                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                }
                cursor.close();
            }
        }
        return data;
    }

    /**
     * 转为file:形式的Uri，取不到文件路径时返回原Uri
     */
    public static Uri getFileUri(Context context, Uri uri) {
        String path = getRealFilePath(context, uri);
        return path == null ? uri : Uri.fromFile(new File(path));
    }
}
