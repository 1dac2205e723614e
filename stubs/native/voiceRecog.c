/*
 * A plain stand-in for the camera SDK's native libraries and the cameras behind them: this is the
 * voiceRecog library, which DeviceAPI loads. None of its natives is called, so it is empty; the
 * stand-in itself is BCNetSDK.c.
 */
