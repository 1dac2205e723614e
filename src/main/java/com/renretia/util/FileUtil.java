/*
 * File helpers for paths given as strings or Files. A null or empty path gives false without
 * touching the file system.
 */
package com.renretia.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean deleteFile(String path) {
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // False for a folder or a missing path, since only a regular file is deleted.
        return file.isFile() && file.delete();
    }

    /**
     * True when the folder is there afterwards.
     */
    public static boolean createOrExistsDir(File dir) {
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. mkdirs also creates missing parent folders.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isFileExists(String path) {
        return !StringUtil.isEmpty(path) && new File(path).exists();
    }
}
