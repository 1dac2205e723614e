package com.camera.decode;

public class AdpcmToPcm {
    public AdpcmToPcm(CameraHelper helper) { }
    public void AudioAACStart() { }
    public void AudioAACStop() { }
}
