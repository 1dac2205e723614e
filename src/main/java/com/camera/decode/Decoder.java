package com.camera.decode;

import android.view.Surface;

import java.io.IOException;

public class Decoder {
    public void init() throws IOException { }
    public void configure(byte[] sps, byte[] pps, Surface surface) { }
    public void configure(byte[] sps, int width, int height, Surface surface) { }
    public void start() { }
    public boolean isAlive() { return false; }
    public int input(byte[] buf, int size, long timestamp) { return 0; }
    public int output(byte[] buf, int[] size, long[] pts, int[] width, int[] height, int[] format) { return -1; }
    public void release() { }
}
