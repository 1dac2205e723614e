package com.camera.event;

import com.renretia.camManager.BCamera;
import com.renretia.camManager.CameraManager;
import com.renretia.camManager.listener.CameraEventListener;

/**
 * A screen's listener on the camera manager that hears only alarms: each alarm the SDK reports
 * reaches alarmEvent with its camera, its text and its type.
 */
public abstract class Event implements CameraEventListener {

    private int alarmType;

    public abstract void alarmEvent(BCamera bCamera, String value, int type);

    /**
     * The SDK reports an alarm's type first and its text right after; the text carries both on.
     */
    @Override
    public void onAlarmEvent(long devHandler, int type) {
        alarmType = type;
    }

    @Override
    public void onAlarmEvent(long devHandler, String json) {
        // The manager reporting the alarm exists already, so no context is needed to reach it.
        alarmEvent(CameraManager.getDeviceManager(null).getCamera(devHandler), json, alarmType);
    }
}
