package com.camera.decode;

import com.camera.utils.CustomBufferData;

/**
 * Moves the decoded PCM, only while a TF record loads, from the helper's buffer to the AAC
 * encoder of the recording on a thread of its own.
 */
public class AdpcmToPcm {
    private final CameraHelper helper;
    private Thread thread;
    private volatile boolean running = false;

    public AdpcmToPcm(CameraHelper helper) {
        this.helper = helper;
    }

    public void AudioAACStart() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    CustomBufferData data = helper.isRecordLoading() ? helper.getAudioBuffer() : null;
                    if (data != null) {
                        helper.setAudioBuffer(data);
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        thread.start();
    }

    public void AudioAACStop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
