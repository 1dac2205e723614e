/*
 * Stand-in for the camera SDK's voiceRecog native library (sound-wave set-up). DeviceAPI loads it,
 * but no native of it is called, so it is empty.
 */
