/*
 * Declares the calls through which the camera SDK reports back: snapshots and TF pictures, video
 * and audio data, parameter replies, status events, record lists and play position, alarm pushes
 * and logs, search results and file transfer progress. The lower-case methods name the camera by a
 * long devHandler. The upper-case ones carry an int handle, and SearchCallBack carries only a
 * string. Each byte-array callback passes a length alongside its buffer.
 */
package com.renretia.camManager.listener;

/**
 * What the camera SDK reports to the camera manager. The SDK finds the upper-case methods by name
 * on the object registered with SetSDKCallBack (Device) or SetSearchDeviceCallBack (Search).
 */
public interface CamNativeCallbackListener {

    void onSnapImageCallBack(long devHandler, byte[] imgbuf, int imgSize);

    void onTFImageCallBack(long devHandler, byte[] imgbuf, int imgSize);

    void onVideoDataCallBack(long devHandler, byte[] video, int len, int frmNo);

    void onGetCameraParamCallBack(long devHandler, long paramID, String szParams);

    void onSetCameraParamCallBack(long devHandler, long paramID, int result);

    void onCameraStatusEvent(long devHandler, long status);

    void onAudioDataCallBack(long devHandler, byte[] audio, int len);

    /**
     * One overload delivers a record entry as separate fields; the other, below, delivers a single
     * parameter string. CameraEventListener.onRecordFileList has the same two shapes.
     */
    void onRecordFileListCallBack(long devHandler, int type, String start, String current, int filetype);

    void onRecordFileListCallBack(long devHandler, String szParams);

    void onP2PTypeCallBack(long devHandler, int p2pType);

    void onRecordPositionCallBack(long devHandler, int pos);

    /**
     * Delivers only an int type. The V1 form below delivers a JSON string instead.
     */
    void onAlarmPushCallBack(long devHandler, int type);

    void onAlarmPushCallBackV1(long devHandler, String json);

    void SearchCallBack(String Dstr);

    /**
     * count and total come in the same call, so a receiver can tell how much of the alarm log has
     * arrived.
     */
    void onAlarmLogListCallBack(long devHandler, int channel, String starttime, String alarmtype,
                                String info, int count, int total);

    void AlarmCallBack(int handle, int Status, String Dstr);

    void SDKEventCallBack(int handle, int status);

    void ConfigCallBack(int handle, int cmd, byte[] ConParam, int ConParamLen);

    void TransmitFileCallBack(int handle, int progress);

    void RealDataCallBack(int RealHandle, int returnType, byte[] object, int objectLen);

    void PlayBackCallBack(int RealHandle, int returnType, byte[] object, int objectLen);
}
