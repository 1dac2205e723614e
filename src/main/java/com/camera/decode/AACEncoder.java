package com.camera.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.camera.utils.CustomBufferData;
import com.zendenia.libs.Mp4v2Helper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the camera's PCM (8000 Hz mono 16-bit) to AAC-LC and writes each frame, with an ADTS
 * header, as the recording's audio. The codec starts with the first PCM and is kept from then on.
 */
public class AACEncoder {
    private static final String MIME = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 8000;
    private static final int BIT_RATE = 16000;
    /** ADTS sampling frequency index of 8000 Hz. */
    private static final int FREQ_INDEX = 11;
    private static final long TIMEOUT_US = 10000;

    private static final AACEncoder instance = new AACEncoder();

    public static AACEncoder getInstance() {
        return instance;
    }

    private MediaCodec codec;
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private long samples = 0;

    /**
     * Encodes one chunk of PCM, in as many input buffers as it needs, and writes what comes out.
     */
    public synchronized void putPCMData(CustomBufferData data) {
        try {
            if (codec == null) {
                start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        int offset = 0;
        while (offset < data.length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer in = codec.getInputBuffer(index);
                in.clear();
                int n = Math.min(in.remaining(), data.length - offset);
                in.put(data.data, offset, n);
                codec.queueInputBuffer(index, 0, n, samples * 1000000 / SAMPLE_RATE, 0);
                samples += n / 2;
                offset += n;
            }
            drain();
        }
    }

    private void start() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    private void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                continue;
            }
            if (index < 0) {
                return;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                byte[] frame = new byte[info.size + 7];
                addAdtsHeader(frame);
                ByteBuffer out = codec.getOutputBuffer(index);
                out.position(info.offset);
                out.get(frame, 7, info.size);
                Mp4v2Helper.mp4AEncode(frame, frame.length);
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    /**
     * ADTS header of one AAC-LC mono frame of frame.length bytes, header included.
     */
    private static void addAdtsHeader(byte[] frame) {
        int length = frame.length;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) ((MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1) << 6 | FREQ_INDEX << 2);
        frame[3] = (byte) (1 << 6 | length >> 11);
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        frame[5] = (byte) ((length & 7) << 5 | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
