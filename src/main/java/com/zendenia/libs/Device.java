/*
 * Binds the PPCS_API and BCNetSDK native libraries. Initializing the class loads both, and device
 * operations are static native methods keyed by an int device id. One Device instance exists,
 * created lazily through a holder class. Its instance methods take callback-shaped arguments: a
 * device id plus an event, alarm, config, frame or transfer data. They only write those arguments
 * to the log.
 */
package com.zendenia.libs;

import android.util.Log;

public class Device {

    static {
        // PPCS_API is loaded before BCNetSDK; if either load fails, Device cannot be initialized.
        System.loadLibrary("PPCS_API");
        System.loadLibrary("BCNetSDK");
    }

    private final static String TAG = "Device";

    /**
     * The JVM initializes this holder only on the first getInstance call, and only once, so
     * instance is created exactly one time.
     */
    private static class DeviceHolder {
        static Device instance = new Device();
    }

    public static Device getInstance() {
        return DeviceHolder.instance;
    }

    public void SDKEventCallBack(int did, int eventid) {
        Log.i(TAG, "uid:" + did + " SDKEvent:" + eventid);
    }

    public void AlarmCallBack(int did, int AlarmId, String AlarmDate) {
        Log.i(TAG, "uid:" + did + " eventid:" + AlarmId + " data:" + AlarmDate);
    }

    public void ConfigCallBack(int did, int subcmd, byte[] data, int pParam) {
        // Shows subcmd in hex, so 26 prints as 0x1a. Concatenating the byte[] prints the array's
        // type and identity hash, not its contents.
        Log.i(TAG, "uid:" + did + " cmd:0x" + Integer.toHexString(subcmd) + " len:" + pParam + " data:" + data);
    }

    /**
     * Only the codec id and frame_size are logged; frame_data itself is not printed.
     */
    public void RealDataCallBack(int did, int pCodecID, byte[] frame_data, int frame_size) {
        Log.i(TAG, "uid:" + did + " RealData type:" + pCodecID + " size:" + frame_size);
    }

    public void PlayBackCallBack(int did, int pCodecID, byte[] frame_data, int frame_size) {
        Log.i(TAG, "uid:" + did + " PlayBack type:" + pCodecID + " size:" + frame_size);
    }

    public void TransmitFileCallBack(int did, int pParam) {
        Log.i(TAG, "uid:" + did + " TransmitFile eventid:" + pParam);

    }

    public static native int Init();

    public static native void Cleanup();

    public static native int NetDetect();

    public static native int PPCSVersion();

    public static native String SDKVersion();

    public static native int Login(int did, int timeout);

    public static native int SetAutoReconnect(int did, int IfAutoRE, int AutoREDelay);

    /**
     * The three strings are taken in the order uid, initStr, userData.
     */
    public static native int CreateDevice(String uid, String initStr, String userData);

    public static native int DeleteDevice(int did);

    public static native int Logout(int did);

    public static native int GetLinkMode(int did);

    public static native int SetSDKCallBack(int did, Object pObj);

    public static native int ConfigData(int did, int cmd, String jsonStr);

    /**
     * The second argument is the only stream parameter, named videoQuality.
     */
    public static native int OpenStream(int did, int videoQuality);

    public static native int CloseStream(int did);

    public static native int OpenSound(int did, int soundType);

    public static native int CloseSound(int did);

    public static native int OpenTalk(int did);

    public static native int CloseTalk(int did);

    public static native int SendTalkData(int did, byte[] pData, int dataSize);

    public static native int OpenPlayBack(int did, String pPlayBacktime, int seek);

    public static native int ClosePlayBack(int did);

    public static native int TransmitFile(int did, String dstPath, String localPath);

    public static native int DownloadFile(int did, String fileName, String localPath);

    public static native int GetDownloadPos(int did);

    public static native int StopDownload(int did);
}
