/*
 * Declares the events the camera manager hands to its listeners: the camera list loading, status
 * changes, cameras being added or updated, snapshots and alarm pictures, parameter results, audio,
 * record lists and play position, alarms, search results, the alarm log and record loading
 * progress. Every method has an empty default body, so a listener overrides only what it needs. A
 * new method added with a default body leaves existing listeners compiling unchanged.
 */
package com.renretia.camManager.listener;

import com.renretia.camManager.BCamera;
import com.renretia.camManager.CameraBean;

import java.util.List;

/**
 * What the camera manager tells the screens and presenters registered with it. Each listener
 * takes the events it needs; the others do nothing.
 */
public interface CameraEventListener {

    default void onCameraLoadFinishEvent(List<BCamera> cameraList) {
    }

    default void onCameraStatusChangeEvent(long devHandler, int status) {
    }

    default void onCameraAddEvent(BCamera camera) {
    }

    default void onCameraUpdateEvent(BCamera camera) {
    }

    default void onCameraSnapShotEvent(long devHandler, byte[] imgbuf, int imgSize) {
    }

    default void onAlarmImageEvent(long devHandler, byte[] imgBuf, int len) {
    }

    default void onGetParamsEvent(long devHandler, long paramID, String szParams) {
    }

    default void onSetParamsEvent(long devHandler, long paramID, int result) {
    }

    default void onAudioDataEvent(long devHandler, byte[] audio, int len) {
    }

    /**
     * The parsed form of a record list entry. The overload below passes the raw parameter string.
     */
    default void onRecordFileList(long devHandler, int fileCount, String strFileName, String recordTime,
                          int recordSize, int channel, int type) {
    }

    default void onRecordFileList(long devHandler, String param) {
    }

    default void onRecordPlayPos(long devHandler, int pos) {
    }

    default void onAlarmEvent(long devHandler, int type) {
    }

    default void onAlarmEvent(long devHandler, String json) {
    }

    /**
     * A search result arrives already as a CameraBean, the same type CameraDao stores.
     */
    default void onSerchEvent(CameraBean bean) {
    }

    default void onAlarmLogList(long devHandler, int fileCount, String picName, String tfPath, String timeStr,
                        int videoSize, int alarmType) {
    }

    /**
     * Same arguments as ICameraMsgView.onRecordLoading: a handle and a loaded length.
     */
    default void onRecordLoading(long devHandler, long nLen) {
    }
}
