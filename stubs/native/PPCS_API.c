/*
 * Stand-in for the camera SDK's PPCS_API native library. Device and Search load it before
 * BCNetSDK; none of its own natives is called, so it is empty. The stand-in for the SDK and the
 * cameras behind it is BCNetSDK.c.
 */
