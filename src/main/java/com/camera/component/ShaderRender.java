package com.camera.component;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ShaderRender implements GLSurfaceView.Renderer {
    public GLSurfaceView glSurfaceView;
    public interface RenderListener {
        void loadComplete(int port, int width, int heigth);
        void takeImage(byte[] buf, int width, int heigth);
    }
    public ShaderRender(GLSurfaceView view) { glSurfaceView = view; }
    public void setListener(RenderListener listener) { }
    public void writeYuvDate(byte[] yuv, byte[] yv12, int width, int height) { }
    public void moveTouchEvent(MotionEvent event) { }
    public boolean isZoom() { return false; }
    public void setTakeImage(boolean take) { }
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
    @Override public void onSurfaceChanged(GL10 gl, int width, int height) { }
    @Override public void onDrawFrame(GL10 gl) { }
}
