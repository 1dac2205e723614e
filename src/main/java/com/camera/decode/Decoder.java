package com.camera.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 MediaCodec decoder fed one frame at a time. Without a surface each decoded frame is
 * copied out with its size and colour format, which come from the configured format until the
 * decoder reports its own. CodecThread releases it from another thread than the one decoding, so
 * release waits for a call in progress and later calls return -1.
 */
public class Decoder {

    private static final String MIME = "video/avc";
    private static final long TIMEOUT_US = 10000;

    private MediaCodec mCodec;
    private Surface mSurface;
    private boolean mStarted = false;
    private int mWidth;
    private int mHeight;
    private int mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    private MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    public void init() throws IOException {
        mCodec = MediaCodec.createDecoderByType(MIME);
    }

    /**
     * The size comes from the SPS.
     */
    public void configure(byte[] sps, byte[] pps, Surface surface) {
        int[] width = new int[1];
        int[] height = new int[1];
        AvcUtils.parseSPS(sps, width, height);
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width[0], height[0]);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        configure(format, surface);
    }

    /**
     * Without a PPS, which then comes in the stream.
     */
    public void configure(byte[] sps, int width, int height, Surface surface) {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        configure(format, surface);
    }

    private void configure(MediaFormat format, Surface surface) {
        mSurface = surface;
        readFormat(format);
        mCodec.configure(format, surface, null, 0);
    }

    public void start() {
        mCodec.start();
        mStarted = true;
    }

    public boolean isAlive() {
        return mCodec != null && mStarted;
    }

    /**
     * Queues one frame. Returns 0, or -1 when no input buffer is free. A frame larger than the
     * input buffer is cut to its size: a device's buffers are sized for the stream, Robolectric's
     * hold 512 bytes.
     */
    public synchronized int input(byte[] buf, int size, long timestamp) {
        if (!isAlive()) {
            return -1;
        }
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return -1;
        }
        ByteBuffer in = mCodec.getInputBuffer(index);
        in.clear();
        int length = Math.min(size, in.remaining());
        in.put(buf, 0, length);
        mCodec.queueInputBuffer(index, 0, length, timestamp, 0);
        return 0;
    }

    /**
     * Copies the next decoded frame into buf and returns 0, or returns -1 when none is ready (or
     * it went to the surface).
     */
    public synchronized int output(byte[] buf, int[] size, long[] pts, int[] width, int[] height, int[] format) {
        if (!isAlive()) {
            return -1;
        }
        int index = mCodec.dequeueOutputBuffer(mInfo, TIMEOUT_US);
        while (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            readFormat(mCodec.getOutputFormat());
            index = mCodec.dequeueOutputBuffer(mInfo, TIMEOUT_US);
        }
        if (index < 0) {
            return -1;
        }
        if (mSurface != null) {
            mCodec.releaseOutputBuffer(index, true);
            return -1;
        }
        ByteBuffer out = mCodec.getOutputBuffer(index);
        out.position(mInfo.offset);
        out.get(buf, 0, mInfo.size);
        size[0] = mInfo.size;
        pts[0] = mInfo.presentationTimeUs;
        width[0] = mWidth;
        height[0] = mHeight;
        format[0] = mColorFormat;
        mCodec.releaseOutputBuffer(index, false);
        return 0;
    }

    public synchronized void release() {
        if (mCodec != null) {
            if (mStarted) {
                mCodec.stop();
            }
            mCodec.release();
            mCodec = null;
        }
        mStarted = false;
    }

    private void readFormat(MediaFormat format) {
        mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            mColorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        }
    }
}
