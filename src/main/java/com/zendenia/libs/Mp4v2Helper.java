package com.zendenia.libs;

public class Mp4v2Helper {
    public static void initMp4Encoder(String path, int width, int height) { }
    public static void closeMp4Encoder() { }
}
