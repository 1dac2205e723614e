package com.camera.decode;

import java.nio.ByteBuffer;

public class AvcUtils {
    public static int byteArrayToInt(byte[] b) { return 0; }
    public static int findHead(byte[] buf, int start, int end) { return -1; }
    public static boolean isHead(byte[] buf, int index) { return false; }
    public static boolean goToPrefix(ByteBuffer buf) { return false; }
    public static int getNalType(ByteBuffer buf) { return 0; }
    public static boolean parseSPS(byte[] sps, int[] width, int[] height) { return false; }
    public static void YV12toNV21(byte[] yv12, byte[] nv21, int width, int height) { }
    public static void swapYV12toI420(byte[] yv12, byte[] i420, int width, int height) { }
    public static void swapNV12toYV12(byte[] nv12, int size, byte[] yv12, int width, int height) { }
    public static int YUV420SPToRGB565(byte[] yuv, int[] rgb, int width, int height, int stride) { return 0; }
}
