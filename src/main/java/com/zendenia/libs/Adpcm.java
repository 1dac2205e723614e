/*
 * Keeps one encoder and one decoder state, so a stream must go through in order. Each call
 * continues from where the last one stopped, and nothing here resets either state. The encoder is
 * static and locked on the class; the decoder belongs to the single instance and is locked on it,
 * so encoding and decoding can run at the same time. Each sample adds step/8 plus step, step/2 or
 * step/4 for each magnitude bit set, then moves the step index through INDEX_TABLE.
 */
package com.zendenia.libs;

import com.camera.utils.CustomBufferData;

/**
 * IMA ADPCM, 4 bits per sample, mono: two 16-bit little-endian PCM samples per byte, the first in
 * the high nibble. The coder (talk to the camera) and the decoder (audio from it) each keep their
 * own state from call to call.
 */
public class Adpcm {
    private static final Adpcm instance = new Adpcm();

    public static Adpcm getInstance() {
        return instance;
    }

    /**
     * Indexed by the whole 4-bit code. Both halves are the same because the sign bit (8) does not
     * change the step. Magnitudes 0 to 3 lower the index by 1; magnitudes 4 to 7 raise it by 2, 4,
     * 6 or 8.
     */
    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    /**
     * 89 steps, index 0 to 88. That is why clampIndex stops at 88.
     */
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    /**
     * Static, so every caller of adpcm_coder continues the same stream state.
     */
    private static int coderValue = 0;
    private static int coderIndex = 0;
    private int decoderValue = 0;
    private int decoderIndex = 0;

    /**
     * Encodes len bytes of PCM into out and returns the bytes written, a quarter of len (1024
     * bytes of PCM give 256).
     */
    public static synchronized int adpcm_coder(byte[] pcm, int len, byte[] out) {
        // An odd len leaves its last byte unused.
        int samples = len / 2;
        for (int i = 0; i < samples; i++) {
            // Casting to short sign-extends the sample. For example, the bytes 0x00 0x80 give
            // -32768.
            int sample = (short) ((pcm[i * 2] & 0xff) | pcm[i * 2 + 1] << 8);
            int step = STEP_TABLE[coderIndex];
            int diff = sample - coderValue;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            // For example, from value 0 at index 0 (step 7), sample 20 sets bit 4 (diff 13, vpdiff
            // 7), then bit 2 against 3 (diff 10, vpdiff 10), then bit 1 against 1 (vpdiff 11). The
            // code is 7, the value becomes 11 and the index 8.
            int vpdiff = step >> 3;
            if (diff >= step) {
                code |= 4;
                diff -= step;
                vpdiff += step;
            }
            step >>= 1;
            if (diff >= step) {
                code |= 2;
                diff -= step;
                vpdiff += step;
            }
            step >>= 1;
            if (diff >= step) {
                code |= 1;
                vpdiff += step;
            }
            coderValue = clampSample((code & 8) != 0 ? coderValue - vpdiff : coderValue + vpdiff);
            coderIndex = clampIndex(coderIndex + INDEX_TABLE[code]);
            // An even sample assigns the whole byte, which clears whatever the caller left in out.
            // The odd sample that follows ORs in the low nibble.
            if ((i & 1) == 0) {
                out[i / 2] = (byte) (code << 4);
            } else {
                out[i / 2] |= code;
            }
        }
        // Rounds up, so 3 samples give 2 bytes, and the last byte's low nibble stays 0.
        return (samples + 1) / 2;
    }

    /**
     * Decodes len bytes of ADPCM into 4 * len bytes of PCM.
     */
    public synchronized CustomBufferData adpcm_decoder(byte[] data, int len) {
        // Each input byte holds two samples of two bytes each.
        byte[] pcm = new byte[len * 4];
        for (int i = 0; i < len * 2; i++) {
            // The high nibble is read first, in the same order the coder writes them.
            int code = (i & 1) == 0 ? (data[i / 2] >> 4) & 0x0f : data[i / 2] & 0x0f;
            int step = STEP_TABLE[decoderIndex];
            int vpdiff = step >> 3;
            if ((code & 4) != 0) {
                vpdiff += step;
            }
            if ((code & 2) != 0) {
                vpdiff += step >> 1;
            }
            if ((code & 1) != 0) {
                vpdiff += step >> 2;
            }
            decoderValue = clampSample((code & 8) != 0 ? decoderValue - vpdiff : decoderValue + vpdiff);
            decoderIndex = clampIndex(decoderIndex + INDEX_TABLE[code]);
            // Written little-endian, low byte first, the same layout the coder reads.
            pcm[i * 2] = (byte) decoderValue;
            pcm[i * 2 + 1] = (byte) (decoderValue >> 8);
        }
        return new CustomBufferData(pcm, pcm.length);
    }

    /**
     * Keeps the value within the 16-bit sample range, so a large step cannot wrap when the value
     * is cast to bytes.
     */
    private static int clampSample(int value) {
        return Math.max(-32768, Math.min(32767, value));
    }

    private static int clampIndex(int index) {
        return Math.max(0, Math.min(88, index));
    }
}
