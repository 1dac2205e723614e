/*
 * Encodes 512 samples of a 440 Hz sine into ADPCM, decodes them again, and checks the sizes and
 * that the decoded samples follow the input.
 */
package com.zendenia.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.camera.utils.CustomBufferData;

import org.junit.Test;

public class AdpcmTest {

    @Test
    public void talkPcmEncodesToAQuarterAndDecodesBackClose() {
        byte[] pcm = new byte[1024];
        for (int i = 0; i < 512; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            // Each 16-bit sample is stored low byte first.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        byte[] adpcm = new byte[256];
        // The encoding takes 4 bits per sample, so 512 samples give 256 bytes, a quarter of the
        // 1024 input bytes.
        assertEquals(256, Adpcm.adpcm_coder(pcm, pcm.length, adpcm));

        CustomBufferData back = new Adpcm().adpcm_decoder(adpcm, 256);
        assertEquals(1024, back.length);
        // After the step size has adapted (a few dozen samples) each sample is within 10%.
        for (int i = 64; i < 512; i++) {
            // Masking the low byte keeps its sign bit from spreading, and the cast to short
            // restores the sample's sign.
            int in = (short) ((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
            int out = (short) ((back.data[2 * i] & 0xff) | back.data[2 * i + 1] << 8);
            // 800 is 10% of the 8000 amplitude.
            assertTrue(i + ": " + in + " vs " + out, Math.abs(in - out) < 800);
        }
    }
}
