package com.camera.utils;

public class CustomBuffer {
    public void ClearAll() { }
    public CustomBufferData RemoveData() { return null; }
}
