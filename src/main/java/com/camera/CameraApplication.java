package com.camera;

import android.app.Application;

import com.renretia.camManager.CameraManager;

/**
 * The app's start: the camera SDK is set up and the stored cameras are loaded and logged in.
 */
public class CameraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CameraManager cameraManager = CameraManager.getDeviceManager(this);
        cameraManager.initialize();
        cameraManager.initCameraManager();
        cameraManager.reloadCamList();
    }
}
