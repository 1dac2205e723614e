package com.camera.utils;

public class CustomBufferData {
}
