/*
 * Checks that AvcUtils.parseSPS reads the cropped picture size from an SPS that has a start code
 * and from one that has none.
 */
package com.camera.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

public class AvcUtilsTest {

    @Test
    public void spsGivesThePictureSizeAfterCropping() throws Exception {
        byte[] clipSps;
        try (InputStream in = getClass().getResourceAsStream("/media/clip.h264")) {
            clipSps = Arrays.copyOf(in.readAllBytes(), 28); // with its start code, as CodecThread cuts it
        }
        int[] w = new int[1];
        int[] h = new int[1];
        // The one-element arrays serve as out parameters for width and height.
        assertTrue(AvcUtils.parseSPS(clipSps, w, h));
        assertArrayEquals(new int[]{320, 240}, new int[]{w[0], h[0]});

        // x264, High profile (chroma_format_idc present), 1920x1088 cropped by 8 lines.
        byte[] highSps = new BigInteger("67640028acd940780227e5c044000003000400000300783c60c658", 16).toByteArray();
        assertTrue(AvcUtils.parseSPS(highSps, w, h));
        assertArrayEquals(new int[]{1920, 1080}, new int[]{w[0], h[0]});
    }
}
