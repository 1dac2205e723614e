package com.camera.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.renretia.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where the app keeps its pictures and videos.
 */
public class FileHelper {

    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/IPCamera/";
    public static final String IMAGE_PATH = ROOT_PATH + "image/";
    public static final String VIDEO_PATH = ROOT_PATH + "video/";

    /**
     * Writes the bitmap as a JPEG named name under IMAGE_PATH and returns its path, or null when it
     * could not be written.
     */
    public static String savePicturetoDisk(Bitmap bitmap, String name) {
        File dir = new File(IMAGE_PATH);
        FileUtil.createOrExistsDir(dir);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
