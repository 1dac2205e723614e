/*
 * initCamera must run after attachView; until it binds a camera, most calls return without effect.
 * msgPresenter is attached and detached together with this presenter, and it gets the camera's
 * device ID from initCamera. Talk runs on the shared pool: openTalk starts a loop that reads the
 * microphone and sends PCM, and closeTalk clears the volatile flag that ends it. Status events are
 * filtered to this camera and reach the view on the main thread.
 */
package com.camera.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.camera.utils.FileHelper;
import com.camera.view.ICameraPlayView;
import com.renretia.camManager.BCamera;
import com.renretia.camManager.MessageBean;
import com.renretia.db.MessageDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The playback screen's presenter. Every call goes to the screen's camera; the record list, the
 * record download and its progress go through CameraMsgPresenter, which has the same view.
 */
public class CameraPlayPresenter extends BasePresenter<ICameraPlayView> {

    /** 16-bit PCM at 8 kHz; 1024 bytes of it encode to the 256 ADPCM bytes Camera sends. */
    private static final int TALK_RATE = 8000;
    /**
     * 1024 bytes of 16-bit mono PCM are 512 samples, which is 64 ms at 8000 Hz.
     */
    private static final int TALK_CHUNK = 1024;

    private final CameraMsgPresenter msgPresenter = new CameraMsgPresenter();
    private BCamera camera;
    private TfVideoPresenter tfPresenter;
    /**
     * -1 means no status is known yet; initCamera seeds it from the camera, and each status event
     * overwrites it.
     */
    private int lastStatus = -1;
    /**
     * Written on the caller's thread and read by the pool thread's microphone loop, hence
     * volatile.
     */
    private volatile boolean talking = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void attachView(Context context, ICameraPlayView view) {
        // super must run first, because it sets cameraManager, which initCamera and connectCamera
        // use.
        super.attachView(context, view);
        msgPresenter.attachView(context, view);
    }

    @Override
    public void detachView() {
        // Talk is closed first, so the microphone loop stops before msgPresenter and the base
        // listener are detached.
        closeTalk();
        msgPresenter.detachView();
        super.detachView();
    }

    /**
     * Finds the camera by its handle. An unknown handle is reported through isExistCamera.
     */
    public void initCamera(long camHandler) {
        // The camera is bound even when no view is attached; only the reporting below needs the
        // view.
        camera = cameraManager.getCamera(camHandler);
        if (getIView() == null) {
            return;
        }
        if (camera == null) {
            getIView().isExistCamera(0);
            return;
        }
        // Seeding lastStatus means an event with status 1 for a camera that is already online does
        // not count as a return.
        lastStatus = camera.getStatus();
        msgPresenter.initCameraMsgPresenter(camera.getCameraBean().getDevID());
        getIView().cameraLoadComplete(cameraManager.getCameraList());
    }

    public void connectCamera(long camHandler) {
        // This looks up the handle directly, so it works before initCamera and for any camera the
        // manager knows.
        BCamera c = cameraManager.getCamera(camHandler);
        if (c != null) {
            c.connectCamera();
        }
    }

    public void loadTfVideo(int year, int month, int day) {
        msgPresenter.loadTfVideo(year, month, day);
    }

    //---------------------------------- TF playback --------------------------------------------

    public TfVideoPresenter getTFPresenter() {
        return tfPresenter;
    }

    public void createTFPresenter(Object render, String path, int pos) {
        if (camera == null) {
            return;
        }
        // This needs a camera from initCamera; each call builds a new TfVideoPresenter, which
        // playTFRecord then reuses.
        tfPresenter = new TfVideoPresenter(camera);
        tfPresenter.play(render, path, pos);
    }

    public void playTFRecord(Object render, String path, int pos) {
        if (tfPresenter != null) {
            tfPresenter.play(render, path, pos);
        }
    }

    public void stopTFRecord() {
        if (tfPresenter != null) {
            tfPresenter.stop();
        }
    }

    public boolean isTfPlayBack() {
        return camera != null && camera.isTfPlayBack();
    }

    public void onTfVideoPresenterDestroy() {
        // The record is closed on the camera before the reference is dropped.
        stopTFRecord();
        tfPresenter = null;
    }

    //---------------------------------- record download ----------------------------------------

    public void setbRecordLoading(boolean b, long size) {
        msgPresenter.setbRecordLoading(b, size);
    }

    public String startLoadRecord(String param) {
        return msgPresenter.startLoadRecord(param);
    }

    public void stopLoadRecord(String fileName, String videoName) {
        msgPresenter.stopLoadRecord(fileName, videoName);
    }

    //---------------------------------- snapshot and local recording ---------------------------

    /**
     * Saves a frame (YUV420 semi-planar) as a JPEG under IMAGE_PATH and stores it as a picture
     * message (type 1).
     */
    public void savePicture(byte[] buf, int width, int height) {
        if (camera == null) {
            return;
        }
        // One int per pixel, e.g. 640×480 gives 307200 entries; the last width argument passed to
        // the conversion is the row stride.
        int[] rgb = new int[width * height];
        camera.YUV420SPToRGB565(buf, rgb, width, height, width);
        Bitmap bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.RGB_565);
        String did = camera.getCameraBean().getDevID();
        // Millisecond precision in the name keeps two snapshots taken in the same second apart.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + "_" + did + ".jpg";
        String path = FileHelper.savePicturetoDisk(bitmap, name);
        // The bitmap is freed right after saving, since only the file is kept.
        bitmap.recycle();
        // A null path means the picture was not saved, so no message is stored.
        if (path == null) {
            return;
        }
        MessageBean bean = new MessageBean();
        bean.setMsgType(1);
        bean.setMessage(name);
        bean.setTime(System.currentTimeMillis());
        bean.setLocalPath(path);
        bean.setDeviceName(camera.getCameraBean().getDevName());
        bean.setDid(did);
        MessageDao.getInstance(context).insert(bean);
    }

    /**
     * Records what the camera streams into an MP4 under VIDEO_PATH. Returns its path, or "" when
     * the camera is not logged in.
     */
    public String startRecord(int formatType, int channel) {
        if (camera == null || camera.getStatus() != 1) {
            return "";
        }
        // The name has only second precision, so two recordings of one camera started in the same
        // second get the same file name.
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_"
                + camera.getCameraBean().getDevID() + ".mp4";
        String path = FileHelper.VIDEO_PATH + fileName;
        // The camera does the recording itself; this method only chooses the path and name.
        camera.startRecordVideo(path, fileName, formatType, channel);
        return path;
    }

    /**
     * Ends the recording and stores it as a local video message.
     */
    public void stopRecord(String path) {
        if (camera == null) {
            return;
        }
        camera.stopRecordVideo(path);
        // The same path is passed as both arguments.
        msgPresenter.saveLocalRecord(path, path);
    }

    //---------------------------------- audio and talk -----------------------------------------

    public void openPlaybackRecordAudio() {
        // The decoder can be null, so each of these four audio methods checks it before touching
        // the player.
        if (camera == null || camera.getCameraDecoder() == null) {
            return;
        }
        // Playback of a TF record uses the record-audio switch, while live audio below uses
        // openAudio and closeAudio.
        camera.setRecordAudio(true);
        camera.getCameraDecoder().initAudioPlayer();
    }

    public void stopPlaybackRecordAudio() {
        if (camera == null || camera.getCameraDecoder() == null) {
            return;
        }
        camera.setRecordAudio(false);
        camera.getCameraDecoder().unInitAudioPlayer();
    }

    public void playAudio() {
        if (camera == null || camera.getCameraDecoder() == null) {
            return;
        }
        camera.openAudio();
        camera.getCameraDecoder().initAudioPlayer();
    }

    public void stopPlayAudio() {
        if (camera == null || camera.getCameraDecoder() == null) {
            return;
        }
        camera.closeAudio();
        camera.getCameraDecoder().unInitAudioPlayer();
    }

    /**
     * Opens talk and sends the microphone's PCM to the camera until closeTalk.
     */
    public void openTalk() {
        if (camera == null || talking) {
            return;
        }
        camera.openTalk();
        talking = true;
        // Copied into a final local so the loop keeps sending to the camera that opened talk, even
        // if the field changes later.
        final BCamera talkCamera = camera;
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int minSize = AudioRecord.getMinBufferSize(TALK_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // The record buffer is at least 4096 bytes, room for four reads of 1024 bytes (256
                // ms).
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, TALK_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, TALK_CHUNK * 4));
                byte[] pcm = new byte[TALK_CHUNK];
                record.startRecording();
                // After closeTalk the loop finishes its current read (up to 64 ms), then stops and
                // releases the microphone on the pool thread.
                while (talking) {
                    int n = record.read(pcm, 0, pcm.length);
                    // Negative error codes from read are skipped, and the loop keeps reading.
                    if (n > 0) {
                        talkCamera.sendTalkData(pcm, n);
                    }
                }
                record.stop();
                record.release();
            }
        });
    }

    public void closeTalk() {
        // talking is only set when a camera exists, so this guard also keeps detachView from
        // touching a null camera when talk was never opened.
        if (!talking) {
            return;
        }
        // The flag is cleared before the camera's talk is closed, so the loop stops sending as
        // talk ends.
        talking = false;
        camera.closeTalk();
    }

    public void controlCamera(int command) {
        if (camera != null) {
            camera.controlCamera(command);
        }
    }

    //---------------------------------- camera events ------------------------------------------

    @Override
    public void onCameraLoadFinishEvent(List<BCamera> cameraList) {
        if (getIView() != null) {
            getIView().cameraLoadComplete(cameraList);
        }
    }

    /**
     * Tells the view of each status of its camera; going offline shows the reconnect indicator,
     * coming back online hides it and restarts playback. Status events come on the SDK's or the
     * pool's threads, so the view is called on the main thread.
     */
    @Override
    public void onCameraStatusChangeEvent(final long devHandler, final int status) {
        // Events for other cameras, or those arriving before initCamera or after detach, are
        // ignored.
        if (camera == null || devHandler != camera.getCamHandler() || getIView() == null) {
            return;
        }
        // With lastStatus 0 and status 1, cameBack is true; with 1 followed by 1 only
        // cameraStatusChange runs; status 2 shows the indicator with "2".
        final boolean cameBack = status == 1 && lastStatus != 1;
        // lastStatus is updated on the event thread before posting, so the next event compares
        // against this status even if the post has not run yet.
        lastStatus = status;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is read again on the main thread, because detachView may run between
                // the post and this run.
                ICameraPlayView view = getIView();
                if (view == null) {
                    return;
                }
                view.cameraStatusChange(devHandler, status);
                if (cameBack) {
                    view.hideOnlineStatusView(0);
                    view.cameraOnlinePlay(devHandler, 0);
                } else if (status != 1) {
                    view.cameraOnLineStatusShow(String.valueOf(status), 0);
                }
            }
        });
    }

    @Override
    public void onGetParamsEvent(long devHandler, long paramID, String szParams) {
        // Parameter results are passed on only for this presenter's camera.
        if (camera != null && devHandler == camera.getCamHandler() && getIView() != null) {
            getIView().onGetParamResult(paramID, szParams);
        }
    }
}
