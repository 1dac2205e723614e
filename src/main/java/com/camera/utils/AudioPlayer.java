/*
 * AudioPlayStart builds a streaming AudioTrack at the minimum buffer size and starts a loop that
 * takes chunks from the helper and writes them, sleeping 10 ms whenever there is none.
 * AudioPlayStop clears the flag and joins that loop before stopping and releasing the track. It
 * needs a prior AudioPlayStart, since it uses playThread and audioTrack directly.
 */
package com.camera.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.camera.decode.CameraHelper;

/**
 * Plays the camera's decoded audio (8000 Hz mono 16-bit PCM) from the helper's PCM buffer on a
 * thread of its own.
 */
public class AudioPlayer {
    private static final int SAMPLE_RATE = 8000;

    private final CameraHelper helper;
    private AudioTrack audioTrack;
    private Thread playThread;
    /**
     * Read by the play thread and written by callers, hence volatile.
     */
    private volatile boolean playing = false;
    private volatile boolean loadRecordingWithNoVoice = false;

    public AudioPlayer(CameraHelper helper) {
        this.helper = helper;
    }

    /**
     * Does nothing while already playing.
     */
    public void AudioPlayStart() {
        if (playing) {
            return;
        }
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        playing = true;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (playing) {
                    // While suppressed, no chunk is taken, so the PCM stays in the helper's
                    // buffer.
                    CustomBufferData data = loadRecordingWithNoVoice && helper.isRecordLoading() ? null
                            : helper.getAudioBuffer();
                    if (data != null) {
                        // A streaming write waits for room in the track, which paces the loop to
                        // playback speed, 16000 bytes per second.
                        audioTrack.write(data.data, 0, data.length);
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
        playThread.start();
    }

    public void AudioPlayStop() {
        playing = false;
        try {
            // The join makes sure no write reaches the track after it is released below.
            playThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
    }

    /**
     * While true and a TF record loads, the PCM is left in the buffer for its recording.
     */
    public void setLoadRecordingWithNoVoice(boolean b) {
        loadRecordingWithNoVoice = b;
    }
}
