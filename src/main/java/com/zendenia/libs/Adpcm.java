package com.zendenia.libs;

public class Adpcm {
    private static final Adpcm instance = new Adpcm();
    public static Adpcm getInstance() { return instance; }
    public static int adpcm_coder(byte[] pcm, int len, byte[] out) { return 0; }
    public void adpcm_decoder(byte[] data, int len) { }
}
