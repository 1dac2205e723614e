/*
 * A plain stand-in for the camera SDK's native libraries and the cameras behind them: this is the
 * PPCS_API library, which Device and Search load before BCNetSDK. None of its own natives is
 * called, so it is empty; the stand-in itself is BCNetSDK.c.
 */
