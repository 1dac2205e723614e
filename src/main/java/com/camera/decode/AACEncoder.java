package com.camera.decode;

import com.camera.utils.CustomBufferData;

public class AACEncoder {
    private static final AACEncoder instance = new AACEncoder();
    public static AACEncoder getInstance() { return instance; }
    public void putPCMData(CustomBufferData data) { }
}
