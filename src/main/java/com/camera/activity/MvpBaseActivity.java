package com.camera.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.camera.presenter.BasePresenter;
import com.renretia.camManager.CameraManager;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A screen with a presenter: the presenter is created and given this screen as its view in
 * onCreate, and let go in onDestroy. Gestures are not handled unless a screen overrides them.
 */
public abstract class MvpBaseActivity<V, P extends BasePresenter<V>> extends Activity
        implements GestureDetector.OnGestureListener {

    protected P mPresenter;
    protected CameraManager eventManager;
    /**
     * The screen's background work, one task at a time in the order the screen asks for it, so
     * that a stop and the play after it reach the camera in that order.
     */
    protected ExecutorService poolExecutor = new java.util.concurrent.ThreadPoolExecutor(0, 1, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    protected HeadSetPlugListenner headSetPlugListenner;

    protected abstract P createPresenter();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventManager = CameraManager.getDeviceManager(this);
        mPresenter = createPresenter();
        mPresenter.attachView(this, (V) this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.detachView();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public String getTextString(int resId) {
        return getResources().getString(resId);
    }

    /** Keeps the screen on while this screen shows. */
    protected void acquirePower() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void releasePower() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The language saved under "language_set": 0 follows the phone, 1 is Chinese, 2 English.
     */
    protected void setLan(int lan) {
        Locale locale = lan == 1 ? Locale.SIMPLIFIED_CHINESE : lan == 2 ? Locale.ENGLISH : Locale.getDefault();
        Configuration config = getResources().getConfiguration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    protected void virbate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(100);
        }
    }

    /**
     * Sound goes to the headset while one is plugged in and to the speaker otherwise.
     */
    public class HeadSetPlugListenner extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(intent.getIntExtra("state", 0) == 0);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
