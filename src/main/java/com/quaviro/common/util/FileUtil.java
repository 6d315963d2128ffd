/*
 * Cache-file helpers: getDiskCacheDir picks the cache folder a named file lives in, and deleteFile
 * removes a file or a whole folder tree depth-first.
 */
package com.quaviro.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 简介：缓存文件
 */
public class FileUtil {

    /**
     * The file name in the app's external cache dir when external storage is mounted, else in its
     * internal cache dir.
     */
    public static File getDiskCacheDir(Context context, String name) {
        File dir = null;
        // The external cache is tried only while storage is mounted; getExternalCacheDir can still
        // return null, which falls through to the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, name);
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void deleteFile(File file) {
        // listFiles is null for a plain file or an unreadable folder, so children go first and the
        // folder, then empty, is deleted last.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
