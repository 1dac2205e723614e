package com.camera.decode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * H.264 Annex-B helpers (start codes, NAL types, SPS sizes) and YUV 4:2:0 layout conversions.
 */
public class AvcUtils {

    /**
     * Little-endian int of the first four bytes, as the packet header stores its fields.
     */
    public static int byteArrayToInt(byte[] b) {
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    /**
     * Index of the next start code at or after start, below end, whose NAL begins an access unit
     * (see isHead), or -1.
     */
    public static int findHead(byte[] buf, int start, int end) {
        for (int i = start; i + 3 < end; i++) {
            if (isHead(buf, i, end)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether a start code (00 00 00 01 or 00 00 01) is at index and its NAL is an SPS (7) or a
     * slice (1 or 5). PPS and SEI do not begin a frame, so they stay with the SPS before them.
     */
    public static boolean isHead(byte[] buf, int index) {
        return isHead(buf, index, buf.length);
    }

    private static boolean isHead(byte[] buf, int index, int end) {
        int len = startCodeLength(buf, index, end);
        if (len == 0 || index + len >= end) {
            return false;
        }
        int type = buf[index + len] & 0x1f;
        return type == 7 || type == 1 || type == 5;
    }

    /**
     * Moves past the next start code and the NAL header byte after it and returns true; returns
     * false with the position at the limit when there is none. getNalType then reads the header.
     */
    public static boolean goToPrefix(ByteBuffer buf) {
        byte[] data = buf.array();
        int base = buf.arrayOffset();
        int end = base + buf.limit();
        for (int i = base + buf.position(); i < end; i++) {
            int len = startCodeLength(data, i, end);
            if (len > 0 && i + len < end) {
                buf.position(i + len + 1 - base);
                return true;
            }
        }
        buf.position(buf.limit());
        return false;
    }

    /**
     * Type of the NAL whose header byte is just before the position (after goToPrefix).
     */
    public static int getNalType(ByteBuffer buf) {
        return buf.get(buf.position() - 1) & 0x1f;
    }

    /**
     * Width and height from an SPS NAL (with or without its start code), after frame cropping.
     * Returns false when it is not an SPS or is cut short.
     */
    public static boolean parseSPS(byte[] sps, int[] width, int[] height) {
        int i = 0;
        while (i < sps.length && sps[i] == 0) {
            i++;
        }
        if (i >= 2 && i < sps.length && sps[i] == 1) {
            i++;
        }
        if (i >= sps.length || (sps[i] & 0x1f) != 7) {
            return false;
        }
        try {
            BitReader r = new BitReader(unescape(sps, i + 1));
            int profile = r.bits(8);
            r.bits(16); // constraint flags, level
            r.ue(); // seq_parameter_set_id
            int chromaFormat = 1;
            boolean separatePlanes = false;
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                    || profile == 83 || profile == 86 || profile == 118 || profile == 128
                    || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
                chromaFormat = r.ue();
                if (chromaFormat == 3) {
                    separatePlanes = r.bits(1) == 1;
                }
                r.ue(); // bit_depth_luma_minus8
                r.ue(); // bit_depth_chroma_minus8
                r.bits(1); // qpprime_y_zero_transform_bypass_flag
                if (r.bits(1) == 1) { // seq_scaling_matrix_present_flag
                    for (int k = 0; k < (chromaFormat != 3 ? 8 : 12); k++) {
                        if (r.bits(1) == 1) {
                            skipScalingList(r, k < 6 ? 16 : 64);
                        }
                    }
                }
            }
            r.ue(); // log2_max_frame_num_minus4
            int pocType = r.ue();
            if (pocType == 0) {
                r.ue(); // log2_max_pic_order_cnt_lsb_minus4
            } else if (pocType == 1) {
                r.bits(1); // delta_pic_order_always_zero_flag
                r.se(); // offset_for_non_ref_pic
                r.se(); // offset_for_top_to_bottom_field
                int cycle = r.ue();
                for (int k = 0; k < cycle; k++) {
                    r.se();
                }
            }
            r.ue(); // max_num_ref_frames
            r.bits(1); // gaps_in_frame_num_value_allowed_flag
            int widthMbs = r.ue() + 1;
            int heightMapUnits = r.ue() + 1;
            int frameMbsOnly = r.bits(1);
            if (frameMbsOnly == 0) {
                r.bits(1); // mb_adaptive_frame_field_flag
            }
            r.bits(1); // direct_8x8_inference_flag
            int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
            if (r.bits(1) == 1) {
                cropLeft = r.ue();
                cropRight = r.ue();
                cropTop = r.ue();
                cropBottom = r.ue();
            }
            int cropUnitX = 1;
            int cropUnitY = 2 - frameMbsOnly;
            if (chromaFormat != 0 && !separatePlanes) {
                cropUnitX = chromaFormat == 3 ? 1 : 2;
                cropUnitY *= chromaFormat == 1 ? 2 : 1;
            }
            width[0] = widthMbs * 16 - cropUnitX * (cropLeft + cropRight);
            height[0] = (2 - frameMbsOnly) * heightMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
            return true;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    /**
     * YV12 (Y, V, U planes) to NV21 (Y plane, then V and U interleaved).
     */
    public static void YV12toNV21(byte[] yv12, byte[] nv21, int width, int height) {
        int ySize = width * height;
        int qSize = ySize / 4;
        System.arraycopy(yv12, 0, nv21, 0, ySize);
        for (int i = 0; i < qSize; i++) {
            nv21[ySize + i * 2] = yv12[ySize + i];
            nv21[ySize + i * 2 + 1] = yv12[ySize + qSize + i];
        }
    }

    /**
     * Swaps the two chroma planes, YV12 (Y, V, U) to I420 (Y, U, V); the same swap works back.
     */
    public static void swapYV12toI420(byte[] yv12, byte[] i420, int width, int height) {
        int ySize = width * height;
        int qSize = ySize / 4;
        System.arraycopy(yv12, 0, i420, 0, ySize);
        System.arraycopy(yv12, ySize + qSize, i420, ySize, qSize);
        System.arraycopy(yv12, ySize, i420, ySize + qSize, qSize);
    }

    /**
     * NV12 (Y plane, then U and V interleaved) to YV12 (Y, V, U planes). The frame is read as
     * width x height whatever size says.
     */
    public static void swapNV12toYV12(byte[] nv12, int size, byte[] yv12, int width, int height) {
        int ySize = width * height;
        int qSize = ySize / 4;
        System.arraycopy(nv12, 0, yv12, 0, ySize);
        for (int i = 0; i < qSize; i++) {
            yv12[ySize + qSize + i] = nv12[ySize + i * 2];
            yv12[ySize + i] = nv12[ySize + i * 2 + 1];
        }
    }

    /**
     * NV21 (rows of stride bytes) to one ARGB int per pixel, with each colour cut to RGB565
     * precision. Always returns 0.
     */
    public static int YUV420SPToRGB565(byte[] yuv, int[] rgb, int width, int height, int stride) {
        int frameSize = stride * height;
        for (int j = 0; j < height; j++) {
            int uvRow = frameSize + (j >> 1) * stride;
            for (int i = 0; i < width; i++) {
                int y = (yuv[j * stride + i] & 0xff) - 16;
                int v = (yuv[uvRow + (i & ~1)] & 0xff) - 128;
                int u = (yuv[uvRow + (i & ~1) + 1] & 0xff) - 128;
                if (y < 0) {
                    y = 0;
                }
                int r = clamp((1192 * y + 1634 * v) >> 10);
                int g = clamp((1192 * y - 833 * v - 400 * u) >> 10);
                int b = clamp((1192 * y + 2066 * u) >> 10);
                rgb[j * width + i] = 0xff000000 | (r & 0xf8) << 16 | (g & 0xfc) << 8 | (b & 0xf8);
            }
        }
        return 0;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /**
     * 4 for 00 00 00 01 at index, 3 for 00 00 01, else 0.
     */
    public static int startCodeLength(byte[] buf, int index, int end) {
        if (index + 2 >= end || buf[index] != 0 || buf[index + 1] != 0) {
            return 0;
        }
        if (buf[index + 2] == 1) {
            return 3;
        }
        if (index + 3 < end && buf[index + 2] == 0 && buf[index + 3] == 1) {
            return 4;
        }
        return 0;
    }

    /**
     * The NAL's payload from start on without its emulation-prevention bytes (the 03 of 00 00 03).
     */
    private static byte[] unescape(byte[] nal, int start) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(nal.length);
        int zeros = 0;
        for (int i = start; i < nal.length; i++) {
            int b = nal[i] & 0xff;
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            out.write(b);
        }
        return out.toByteArray();
    }

    private static void skipScalingList(BitReader r, int size) {
        int last = 8;
        int next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) {
                next = (last + r.se() + 256) % 256;
            }
            last = next == 0 ? last : next;
        }
    }

    /**
     * Reads bits MSB first; runs past the end throw ArrayIndexOutOfBoundsException.
     */
    private static class BitReader {
        private final byte[] data;
        private int pos = 0;

        BitReader(byte[] data) {
            this.data = data;
        }

        int bits(int n) {
            int v = 0;
            for (int k = 0; k < n; k++) {
                v = v << 1 | (data[pos >> 3] >> (7 - (pos & 7)) & 1);
                pos++;
            }
            return v;
        }

        int ue() {
            int zeros = 0;
            while (bits(1) == 0) {
                zeros++;
            }
            return (1 << zeros) - 1 + bits(zeros);
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
