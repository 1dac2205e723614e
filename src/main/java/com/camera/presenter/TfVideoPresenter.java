package com.camera.presenter;

import com.renretia.camManager.BCamera;

/**
 * Plays one TF record of a camera into a renderer, and closes it again.
 */
public class TfVideoPresenter {

    private final BCamera camera;
    private String recordPath;

    public TfVideoPresenter(BCamera camera) {
        this.camera = camera;
    }

    /**
     * pos is where the record starts, in the bytes the camera sends for it.
     */
    public void play(Object render, String path, int pos) {
        recordPath = path;
        camera.setRecordCallBack(render);
        camera.openTfRecord(path, pos);
    }

    public void stop() {
        if (recordPath != null) {
            camera.closeTfRecord(recordPath);
        }
    }
}
