package com.camera.decode;

public class RecordThread extends Thread {
    public RecordThread(String path, int type) { }
    public void initRecordFirstFrame(byte[] frame, int size) { }
    public void LocalRecordAVideo(byte[] data, int length, int type) { }
    public void stopRecord() { }
}
