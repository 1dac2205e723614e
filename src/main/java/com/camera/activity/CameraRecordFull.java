package com.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.WindowManager;

import com.camera.component.ShaderRender;
import com.camera.presenter.TfVideoPresenter;
import com.renretia.camManager.BCamera;
import com.renretia.camManager.CameraManager;

/**
 * Full-screen playback of one TF record, from the position the playback screen was at; the
 * record is closed when this screen goes.
 */
public class CameraRecordFull extends Activity {

    private TfVideoPresenter tfPresenter;
    private ShaderRender render;
    private String path;
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GLSurfaceView glView = new GLSurfaceView(this);
        render = new ShaderRender(glView);
        glView.setRenderer(render);
        setContentView(glView);

        Intent intent = getIntent();
        BCamera camera = CameraManager.getDeviceManager(this).getCamera(intent.getLongExtra("camHandler", -1));
        path = intent.getStringExtra("record_path");
        if (camera == null || path == null) {
            finish();
            return;
        }
        tfPresenter = new TfVideoPresenter(camera);
        position = (int) intent.getLongExtra("playback_pos", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tfPresenter != null) {
            tfPresenter.play(render, path, position);
        }
    }

    /**
     * Closed here rather than in onDestroy, which runs after the playback screen has resumed its
     * own playback of the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (tfPresenter != null) {
            tfPresenter.stop();
        }
    }
}
