package com.camera.fragment;

/**
 * The TF video list's download state: set while a TF file downloads, cleared when it ends.
 */
public class Msg_TfVideoFragment {

    public static boolean isDownLoading = false;
}
