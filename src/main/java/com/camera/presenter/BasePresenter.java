/*
 * Base presenter: attachView keeps the application context, fetches the camera manager and
 * registers this as its listener; detachView unregisters, drops the view and then calls onDestory.
 * getIView() is null before attach and after detach, so subclasses check it.
 */
package com.camera.presenter;

import android.content.Context;

import com.renretia.camManager.CameraManager;
import com.renretia.camManager.listener.CameraEventListener;
import com.threadpool.ThreadPoolExecutor;

import java.util.concurrent.ExecutorService;

/**
 * A presenter of a screen: it hears the camera manager's events while its view is attached.
 */
public class BasePresenter<V> implements CameraEventListener {

    protected Context context;
    protected CameraManager cameraManager;
    protected ExecutorService poolExecutor = ThreadPoolExecutor.getThreadPool();
    private V iView;

    public void attachView(Context context, V view) {
        // The application context is kept rather than the one passed in, so the presenter holds no
        // reference to the screen.
        this.context = context.getApplicationContext();
        this.cameraManager = CameraManager.getDeviceManager(this.context);
        this.iView = view;
        cameraManager.registerEventListener(this);
    }

    public void detachView() {
        // Null when detachView runs without a prior attachView.
        if (cameraManager != null) {
            cameraManager.unRegisterEventListener(this);
        }
        iView = null;
        onDestory();
    }

    public V getIView() {
        return iView;
    }

    public void onDestory() {
    }
}
