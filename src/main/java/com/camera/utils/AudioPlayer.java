package com.camera.utils;

import com.camera.decode.CameraHelper;

public class AudioPlayer {
    public AudioPlayer(CameraHelper helper) { }
    public void AudioPlayStart() { }
    public void AudioPlayStop() { }
    public void setLoadRecordingWithNoVoice(boolean b) { }
}
