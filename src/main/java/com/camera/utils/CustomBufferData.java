package com.camera.utils;

/**
 * One chunk of a CustomBuffer: the first length bytes of data.
 */
public class CustomBufferData {
    public byte[] data;
    public int length;

    public CustomBufferData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
