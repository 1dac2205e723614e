package com.camera.decode;

import com.zendenia.libs.Mp4v2Helper;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes the H.264 of one recording through Mp4v2Helper, in the order it was queued, until
 * stopRecord.
 */
public class RecordThread extends Thread {
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
    private volatile boolean running = true;
    private boolean firstFrameChecked = false;

    /**
     * path and type are those of the recording Mp4v2Helper has open; nothing here needs them.
     */
    public RecordThread(String path, int type) {
    }

    /**
     * Only the first call counts: when it has a cached frame (size > 0), the recording starts
     * with it, so it starts with the SPS, PPS and a key frame.
     */
    public void initRecordFirstFrame(byte[] frame, int size) {
        if (firstFrameChecked) {
            return;
        }
        firstFrameChecked = true;
        if (size > 0) {
            queue.add(Arrays.copyOf(frame, size));
        }
    }

    /**
     * Queues length bytes of H.264; type is 0 (video) in every call.
     */
    public void LocalRecordAVideo(byte[] data, int length, int type) {
        queue.add(Arrays.copyOf(data, length));
    }

    /**
     * Returns once everything queued so far is written.
     */
    public void stopRecord() {
        running = false;
        try {
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            while (running || !queue.isEmpty()) {
                byte[] data = queue.poll(20, TimeUnit.MILLISECONDS);
                if (data != null) {
                    Mp4v2Helper.mp4VEncode(data, data.length);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
