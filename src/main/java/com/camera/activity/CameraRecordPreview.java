/*
 * Shows the clips recorded on a camera's storage card for one day on a time scale and plays the
 * selected clip into an OpenGL surface. It also offers snapshots, local recording, clip download,
 * audio and intercom toggles and swipe-driven movement commands. A date comes from today's
 * default, the arrows or the calendar and goes to the presenter on a pool thread; loadDataComplete
 * then places each clip on the ScaleView through drawRecordTimePoint, and the scale's callbacks
 * keep curDrawPoint as the selected clip. Playback, seeking, download and full screen all read
 * curDrawPoint, while the seek bar counts in units of the clip size and is converted to seconds
 * for its labels. Work from pool threads and presenter callbacks reaches the views through
 * runOnUiThread or the Msghandler codes, and message 3 must run before message 4 so that the
 * camera is initialised before the day is loaded.
 */
package com.camera.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allbcam.R;
import com.renretia.camManager.BCamera;
import com.renretia.camManager.MessageBean;
import com.renretia.util.FileUtil;
import com.renretia.util.PreferencesUtil;
import com.camera.component.ShaderRender;
import com.camera.component.TFCalendarLayout;
import com.camera.component.scaleview.DrawPoint;
import com.camera.component.scaleview.ScaleView;
import com.camera.dialog.RecordLoadDialog;
import com.camera.event.Event;
import com.camera.presenter.CameraPlayPresenter;
import com.camera.utils.CommonUtils;
import com.camera.view.ICameraPlayView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraRecordPreview extends MvpBaseActivity<ICameraPlayView,CameraPlayPresenter> implements ICameraPlayView,View.OnClickListener,
        TFCalendarLayout.OnSelectedDateListener,RecordLoadDialog.ProgressBarInterface,SeekBar.OnSeekBarChangeListener
{
    private Context context;
    private GLSurfaceView gls_view;
    private ShaderRender render;
    /**
     * Camera handle taken from the "camHandler" extra. A value of -1 means the extra was missing,
     * and onCreate then finishes. The handle is passed to initCamera, connectCamera and the
     * full-screen activity.
     */
    private long userid;
    private boolean isFull = false;
    private List<BCamera> cameraList = new ArrayList<>();
    private LinearLayout audio_btn;
    private ImageView talk_iv,image_audio_iv;
    private LinearLayout record_takeimg_btn;
    private LinearLayout record_audio_btn;
    private LinearLayout record_load_btn;
    private LinearLayout back_btn;
    private TextView record_timeer_txt;
    private TextView camera_status_txt;
    private RelativeLayout relativelayout_record_tool;
    private NotificationManager mCustomMgr;
    private GestureDetector mGesture;


    private TFCalendarLayout tf_calendar_ly;
    private TextView txt_data_id;
    private TextView txt_record_type;
    private TextView txt_record_size_time;
    private TextView txt_data_time_id;

    private ScaleView scaleview = null;
    private MediaPlayer mediaPlayer;
    /**
     * Set from the moment recordVideo starts a recording until the recording is stopped or
     * startRecord returns an empty path. While it is set, the back button, the back key and the
     * takeimg button only show a toast.
     */
    private boolean isRecorder = false;

    private SeekBar seekBar_playback;
    private TextView txt_playback_starttime;
    private TextView txt_playback_endtime;
    private LinearLayout layout_seek_bar_id;
    private ImageView img_play;

    private int videoWidth;
    private int videoHigth;

    ImageButton reconnect_bnt;

    /**
     * Shared by openAudio, openTalk and the push-to-talk listener. Opening a talk clears it in
     * every one of those places, and openAudio uses the same flag to decide whether playback audio
     * is currently on.
     */
    private boolean isPlayAudio = true;
    /**
     * Reset to false before each playback start and in onResume. The renderer's loadComplete sets
     * it once per reset, storing the frame size and hiding the reconnect spinner. While it is
     * false, touches on the surface are not consumed.
     */
    private boolean isLoadComplete = false;
    /**
     * Path returned by startRecord on a pool thread. recordVideo hands it to stopRecord when the
     * recording is stopped.
     */
    private String recordPath;

    /**
     * Byte count of the current download. Message 10 zeroes it, and each onRecordLoading call adds
     * to it on the main thread.
     */
    private long tfRecordLoaded = 0;

    private RecordLoadDialog recordLoadDialog = null;

    private RelativeLayout layout_no_record_data;
    private LinearLayout relative_record_id;
    private LinearLayout layout_play_record;
    /**
     * The selected record. drawRecordTimePoint fills it with the last record of a loaded day, and
     * the ScaleView callback overwrites it when the user picks another. Playback, download, full
     * screen and the info panel all read it.
     */
    private DrawPoint curDrawPoint = new DrawPoint();

    private PopupWindow controlWindow;
    private TextView control_item;
    /**
     * Set while a ControlCameraTask runs, so flings and single taps are ignored until the task
     * finishes.
     */
    private boolean isControlCamera = false;

    /**
     * Finishes at once when no camera handle was passed, or when the presenter has no view
     * attached after initView. Only past both checks does it call acquirePower and apply the
     * stored "language_set" value, default 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_realtime_preview);
        mCustomMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        userid = getIntent().getLongExtra("camHandler",-1);
        if(-1 == userid){
            finish();
            return;
        }
        initView();
        if(mPresenter.getIView() == null){
            finish();
            return;
        }
        acquirePower();
        setLan(PreferencesUtil.getInt(CameraRecordPreview.this, "language_set", 0));
    }


    /**
     * Binds the views and listeners, then queues two messages. Message 8 shows the no-record
     * layout at once, and message 3, ten milliseconds later, initialises the camera and then loads
     * today's records through message 4. Any handler that reads the views depends on these
     * bindings being done first.
     */
    private void initView(){
        refrenshVideoAnim = AnimationUtils.loadAnimation(context,R.anim.refrensh);
        reconnect_bnt  = (ImageButton) findViewById(R.id.reconnect_bnt);
        reconnect_bnt.setOnClickListener(this);
        back_btn = (LinearLayout) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        audio_btn = (LinearLayout) findViewById(R.id.audio_btn);
        audio_btn.setOnClickListener(this);
        record_takeimg_btn = (LinearLayout) findViewById(R.id.record_takeimg_btn);
        record_takeimg_btn.setOnClickListener(this);
        record_audio_btn = (LinearLayout) findViewById(R.id.record_audio_btn);
        record_audio_btn.setOnClickListener(this);
        record_load_btn = (LinearLayout) findViewById(R.id.record_load_btn);
        record_load_btn.setOnClickListener(this);

        findViewById(R.id.layout_left_move).setOnClickListener(this);
        findViewById(R.id.layout_right_move).setOnClickListener(this);

        relativelayout_record_tool = (RelativeLayout) findViewById(R.id.relativelayout_record_tool);
        relativelayout_record_tool.setVisibility(View.VISIBLE);
        camera_status_txt = (TextView) findViewById(R.id.camera_status_txt);
        record_timeer_txt = (TextView) findViewById(R.id.record_timeer_txt);
        talk_iv = (ImageView) findViewById(R.id.talk_iv);
        image_audio_iv = (ImageView) findViewById(R.id.image_audio_iv);
        gls_view = (GLSurfaceView) findViewById(R.id.recordsurfaceview);

        // The renderer draws frames into gls_view and reports back through the listener set in
        // setRenderListener. The click toggle below shows or hides the play overlay.
        render = new ShaderRender(gls_view);
        gls_view.setRenderer(render);
        gls_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(img_play.getVisibility() == View.VISIBLE){
                    img_play.setVisibility(View.GONE);
                }else{
                    img_play.setVisibility(View.VISIBLE);
                }
            }
        });
        gls_view.getHolder().setFormat(PixelFormat.RGBX_8888);

        tf_calendar_ly = (TFCalendarLayout) findViewById(R.id.tf_calendar_ly);
        tf_calendar_ly.setOnSelectedDateListener(this);
        tf_calendar_ly.setVisibility(View.GONE);

        txt_data_id = (TextView) findViewById(R.id.txt_data_id);
        txt_data_id.setOnClickListener(this);

        txt_record_type = (TextView) findViewById(R.id.txt_record_type);
        txt_record_size_time = (TextView) findViewById(R.id.txt_record_size_time);
        txt_data_time_id = (TextView) findViewById(R.id.txt_data_time_id);

        seekBar_playback = (SeekBar) findViewById(R.id.seekBar_playback);
        seekBar_playback.setOnSeekBarChangeListener(this);
        txt_playback_starttime = (TextView) findViewById(R.id.txt_playback_starttime);
        txt_playback_endtime = (TextView) findViewById(R.id.txt_playback_endtime);
        layout_seek_bar_id = (LinearLayout) findViewById(R.id.layout_seek_bar_id);

        img_play = (ImageView) findViewById(R.id.img_play);
        img_play.setOnClickListener(this);

        layout_no_record_data = (RelativeLayout) findViewById(R.id.layout_no_record_data);
        relative_record_id = (LinearLayout) findViewById(R.id.relative_record_id);

        layout_play_record = (LinearLayout) findViewById(R.id.layout_play_record);
        layout_play_record.setOnClickListener(this);
        layout_play_record.setFocusable(true);

        ((LinearLayout) findViewById(R.id.layout_full_record_id)).setOnClickListener(this);
        // The detector is given this activity as its listener. onSingleTapUp and onFling below
        // therefore receive the events that the surface touch listener feeds to it.
        mGesture = new GestureDetector(this);

        initScaleview();
        setRenderListener();
        setOnTouchListener();
        initShowControlWindow();
        Msghandler.sendEmptyMessage(8);
        Msghandler.sendEmptyMessageDelayed(3,10);
    }

    /**
     * The scale covers 0 to 86400, in the same units as the offsets drawRecordTimePoint computes:
     * seconds since midnight of the shown day. It starts centred at 43200, the midpoint. Example:
     * a record starting at 08:30:00 sits at 30600.
     */
    private void initScaleview(){
        LinearLayout layout = (LinearLayout) findViewById(R.id.container);
        scaleview = new ScaleView(this);
        scaleview.setMaxNumber(86400);
        scaleview.setMinNumber(0);
        scaleview.setScaleNumber(60);
        scaleview.setAllBlockNum(60);
        scaleview.setTextSize(30);
        scaleview.setCenterNum(43200);
        ViewGroup.LayoutParams  params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,200);
        scaleview.setLayoutParams(params);
        layout.addView(scaleview);

        // 添加回调，获取当前数值
        scaleview.setNumberListener(new ScaleView.NumberListener() {
            @Override
            public void onChanged(int number) {
                scaleview.getScaleText(number);
            }

            @Override
            public void onRecordPath(String filePath,long record_size,int type,int posion,int timeLen,String curTime) {

                curDrawPoint.setFilePath(filePath);
                curDrawPoint.setRecord_size(record_size);
                curDrawPoint.setTimeLen(timeLen);
                curDrawPoint.setCurTime(curTime);
                // Type and position are updated, and message 6 refreshes the info panel, when
                // either differs from the current point. Path, size, length and time are always
                // overwritten.
                if(curDrawPoint.getType() != type || curDrawPoint.getPosion() != posion ){
                    curDrawPoint.setType(type);
                    curDrawPoint.setPosion(posion);
                    Msghandler.sendEmptyMessageDelayed(6,0);
                }
            }

            // Restarts playback from the beginning of the newly chosen point. A running playback
            // is stopped first, so playTFRecord starts from a stopped state.
            @Override
            public void onPlayVideo() {
                if(mPresenter.isTfPlayBack()){
                    stopTFRecord();
                }
                playTFRecord();
            }
        });
    }

    @Override
    protected CameraPlayPresenter createPresenter() {
        return new CameraPlayPresenter();
    }

    /**
     * loadComplete acts only on the first call after isLoadComplete is reset, keeping the width
     * and height from that first call. takeImage hands the captured pixels to savePicture on a
     * pool thread, so saving does not run on the caller's thread.
     */
    private void setRenderListener(){

        render.setListener(new ShaderRender.RenderListener() {
            @Override
            public void loadComplete(int port, int width, int heigth) {
                if(!isLoadComplete){
                    videoHigth = heigth;
                    videoWidth = width;
                    isLoadComplete = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideOnlineStatusView(0);
                        }
                    });

                }

            }

            @Override
            public void takeImage(final byte[] buf, final int width, final int heigth) {
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mPresenter.savePicture(buf, width, heigth);
                    }
                });

            }
        });
    }
    /**
     * Until the first frame arrives (isLoadComplete false), the surface returns false and leaves
     * each touch unconsumed. After that, every event goes to the renderer's own move handling and
     * to the gesture detector, and is consumed.
     */
    private void setOnTouchListener(){
        gls_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isLoadComplete) {
                    return false;
                }else {
                    render.moveTouchEvent(event);
                    mGesture.onTouchEvent(event);
                    return true;
                }
            }
        });

        // Push-to-talk. Pressing mutes playback audio and opens the intercom. Releasing closes it
        // and then, on a pool thread, waits one second before resuming audio, so playAudio does
        // not follow closeTalk at once. Other actions, such as moves, are consumed without any
        // change.
        talk_iv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    virbate();
                    isPlayAudio = false;
                    image_audio_iv.setImageResource(R.mipmap.play_audio_close);
                    talk_iv.setImageResource(R.mipmap.play_talk_pressed);
                    mPresenter.stopPlayAudio();
                    mPresenter.openTalk();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    isPlayAudio = true;
                    image_audio_iv.setImageResource(R.mipmap.play_audio_open);
                    talk_iv.setImageResource(R.mipmap.play_talk_normal);
                    mPresenter.closeTalk();
                    poolExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mPresenter.playAudio();
                        }
                    });

                }
                return true;
            }
        });
    }



    /**
     * Resetting isLoadComplete lets the next loadComplete re-read the frame size. If a playback
     * presenter already exists and is idle, playback restarts from position 0 of the current
     * point. playTFRecord returns early when no point has a path.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isLoadComplete = false;

        headSetPlugListenner = new HeadSetPlugListenner();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(headSetPlugListenner, intentFilter);
        if(eventManager != null) {
            eventManager.registerEventListener(event);
        }

        if(mPresenter.getTFPresenter() != null){
            if(!mPresenter.isTfPlayBack()){
                playTFRecord();
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registerReceiver and the alarm listener of onResume. Registering and
        // unregistering must stay paired across pause and resume.
        unregisterReceiver(headSetPlugListenner);
        if(eventManager != null) {
            eventManager.unRegisterEventListener(event);
        }
        // Playback stops on pause. onResume later restarts it from the start rather than from the
        // last seek position.
        if(mPresenter.isTfPlayBack()){
            mPresenter.stopTFRecord();
        }
    }

    /**
     * Back is refused while recording. The playback snapshot button works only while a playback is
     * running, and its takePicture call is debounced inside takePicture.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {

            case R.id.back_btn:
                if(isRecorder){
                    showToast(getTextString(R.string.camera_record_show));
                    return;
                }
                finish();
                break;
            case R.id.audio_btn:
                openAudio();
                break;
            case R.id.talk_btn:
                openTalk();
                break;
            case R.id.takeimg_btn:
                if(isRecorder){
                    showToast(getTextString(R.string.camera_record_show));
                    return;
                }
                takePicture();
                break;
            case R.id.record_load_btn:
                recordLoad();
                break;
            case R.id.record_takeimg_btn:
                if(mPresenter.isTfPlayBack()) {
                    takePicture();
                }
                break;
            case R.id.record_audio_btn:
                openAudio();
                break;
            case R.id.record_btn:
                recordVideo();
                break;
            case R.id.layout_full_record_id:
                gotoFullSceen();
                break;
            case R.id.txt_data_id:

                tf_calendar_ly.setVisibility(View.VISIBLE);
                tf_calendar_ly.showCalendarView2();

                break;
            case R.id.reconnect_bnt:
                mPresenter.connectCamera(userid);
                break;
            case R.id.img_play:
                changePlayOrPlayBack();
                break;
            case R.id.layout_left_move:
                moveDataLeft();
                break;
            case R.id.layout_right_move:
                moveDataRight();
                break;
        }
    }

    /**
     * Day offset from today used by the arrow buttons: 0 is today and each left press subtracts
     * one. It counts only arrow presses, not dates picked in the calendar.
     */
    int curMoveDay = 0;
    /**
     * Steps the shown day back by one and writes it as yyyy-MM-dd in the label, which
     * drawRecordTimePoint later parses as the base for offsets. It then loads that day on a pool
     * thread. Calendar.MONTH counts from 0, so 1 is added before the request.
     */
    private void moveDataLeft(){
        curMoveDay --;

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        calendar.add(Calendar.DATE,curMoveDay);
        String showDate = dateFormat.format(calendar.getTime());
        txt_data_id.setText(showDate);
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPresenter.loadTfVideo(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
            }
        });
    }

    /**
     * Refuses to go past today. From offset 0 the increment reaches 1, is reset to 0, and nothing
     * reloads. From -3 the offset moves to -2 and that day is loaded.
     */
    private void moveDataRight(){

        curMoveDay ++;

        if(curMoveDay >= 1){
            curMoveDay = 0;
            return;
        }

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        calendar.add(Calendar.DATE,curMoveDay);
        String showDate = dateFormat.format(calendar.getTime());
        txt_data_id.setText(showDate);
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPresenter.loadTfVideo(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
            }
        });

    }

    /**
     * Opens CameraRecordFull for the selected point only when the point has a path. It passes the
     * size, the length in seconds and the seek bar progress; the progress counts in the same units
     * as the record size, because playTFRecord sets the bar's max to that size.
     */
    public void gotoFullSceen(){

        if(curDrawPoint.getFilePath() == null || "".equals(curDrawPoint.getFilePath())){
            Toast.makeText(this, getResources().getText(R.string.msg_load_no_record_data).toString(),Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this,CameraRecordFull.class);
        intent.putExtra("camHandler", userid);
        intent.putExtra("record_path",curDrawPoint.getFilePath());
        intent.putExtra("record_size",curDrawPoint.getRecord_size());
        intent.putExtra("record_time",curDrawPoint.getTimeLen());
        intent.putExtra("playback_pos",(long)seekBar_playback.getProgress());

        startActivity(intent);
    }



    /////////////////////////////////////////////录像回放start/////////////////////////////////////////////////////////
    @Override
    public void cameraStatusChange(long camHandler, int state) {
        // Only the first camera with a matching handle is updated; an unknown handle changes
        // nothing.
        for (BCamera bCamera : cameraList) {
            if(bCamera.getCamHandler() == camHandler){
                bCamera.setStatus(state);
                break;
            }
        }
    }

    /**
     * Rebuilds the list from the loaded cameras, leaving out those whose device type is 2 or 3.
     */
    @Override
    public void cameraLoadComplete(List<BCamera> bCameras) {

        cameraList.clear();
        for (BCamera bCamera : bCameras) {
            if(bCamera.getCameraBean().getDeviceType() !=2
                    && bCamera.getCameraBean().getDeviceType() !=3){
                cameraList.add(bCamera);
            }
        }

    }

    /**
     * Handles channel 0 only; other channels are ignored. When no playback runs, it shows the
     * spinning reconnect button and, if a download is active (savePath set), stops that download
     * and closes its dialog. During playback the button is hidden instead. The work is posted to
     * the main thread because it touches views.
     */
    @Override
    public void cameraOnLineStatusShow(String errorMsg, final int chn) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(chn == 0){
                    if(!mPresenter.isTfPlayBack()){

                        showCameraStatusAnim(true);

                        if(savePath != null){
                            mPresenter.stopLoadRecord(curDrawPoint.getFilePath(),savePath);
                            savePath = null;
                            if(recordLoadDialog != null){
                                recordLoadDialog.dismiss();
                            }
                        }
                    }else{
                        showCameraStatusAnim(false);
                    }

                }
            }
        });


    }

    @Override
    public void hideOnlineStatusView(int chn) {
        showCameraStatusAnim(false);
    }

    /**
     * State 0 restarts a running playback from position 0. Other states, and an idle playback, are
     * ignored.
     */
    @Override
    public void cameraOnlinePlay(long camHandler, int state) {
        if(state == 0){
            if(mPresenter.isTfPlayBack()){
                stopTFRecord();
                playTFRecord();
            }
        }
    }

    /**
     * The channel number is formatted into the stored message text on the main thread.
     */
    @Override
    public void isExistCamera(int chn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = String.format(getTextString(R.string.camera_play_exist_lable), chn);
                showToast(text);
            }
        });
    }

    @Override
    public void cameraIRcutComplete(int i, int i1) {

    }

    /**
     * Only result id 10000 is handled. The string is parsed as an int, which throws
     * NumberFormatException if it is not numeric. Message 7 then adds the value to the seek bar's
     * current progress on the main thread.
     */
    @Override
    public void onGetParamResult(long paramId, String s) {
       if(paramId == 10000){
           int progress = Integer.parseInt(s);
           bUpdataSekebar = true;
           Message msg = new Message();
           msg.what = 7;
           msg.arg1 = progress;
           Msghandler.sendMessage(msg);
       }
    }

    @Override
    public void loadAlarmImgComplete(MessageBean messageBean) {

    }

    int oldtime = 0;
    boolean bUpdataSekebar = false;

    @Override
    public void loadDataComplete(List<MessageBean> list, int i) {
        // The presenter answers on a pool thread; the views and curDrawPoint are changed on the
        // main thread, so message 9 shows the panel once the loop below has set the current point.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRecordList(list);
            }
        });
    }

    /**
     * Runs on the main thread. The scale is cleared first, so the previous day's points go away
     * even when the new list is empty. In that case message 8 shows the no-record layout and
     * nothing is drawn; otherwise each record becomes a point and the panel switches to the record
     * views.
     */
    private void showRecordList(List<MessageBean> list) {
        if(scaleview != null){
            scaleview.clearPoint();
            scaleview.refreshCanvas();
        }
        if(list.size() <= 0){
           Msghandler.sendEmptyMessage(8);
            return;
        }else{
            Msghandler.sendEmptyMessage(9);
        }

        for (MessageBean videoInfo : list) {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("time",videoInfo.getTime());
                jsonObject.put("path",videoInfo.getTfPath());
                jsonObject.put("size",videoInfo.getVideoSize());

                drawRecordTimePoint(videoInfo.getTime(),videoInfo.getRecord_second(),videoInfo.getVideoType(),
                        videoInfo.getTfPath(),videoInfo.getVideoSize());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }


        if(list.size()> 0){
            relative_record_id.setVisibility(View.VISIBLE);
            layout_no_record_data.setVisibility(View.GONE);
        }

        if(scaleview != null){
            scaleview.refreshCanvas();
        }

    }


    @Override
    public void downLoadComplete(int i) {

    }

    @Override
    public void downLoadPosUpdate(int i, int i1) {

    }

    @Override
    public void onRecordLoading(long l, final long loadedsize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tfRecordLoaded +=  loadedsize;
                Message msg = new Message();
                msg.what = 5;
                // The loaded byte count accumulates across this download's callbacks (message 10
                // resets it when the download starts) and becomes a percentage of
                // the selected record's size. Example: 512000 of 2048000 bytes gives 25. It is
                // updated inside runOnUiThread, so only the main thread touches the counter.
                msg.arg1 = (int)(tfRecordLoaded*100/curDrawPoint.getRecord_size());
                Msghandler.sendMessage(msg);
            }
        });
    }

    /////////////////////////////////////////////录像回放END/////////////////////////////////////////////////////////

    Animation refrenshVideoAnim;

    /**
     * Releases in this order: the camera list, then releasePower, then the playback presenter if
     * one was created, then the popup. A failing dismiss is swallowed so that teardown still
     * reaches the last step.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        cameraList.clear();
        cameraList = null;
        releasePower();
        if(mPresenter.getTFPresenter() != null) {
            mPresenter.onTfVideoPresenterDestroy();
        }

        if(controlWindow != null && controlWindow.isShowing()){
            try {
                controlWindow.dismiss();
            }catch (Exception e){

            }
        }
        controlWindow = null;
    }
    /**
     * Alarm listener registered in onResume. It shows the alarm text in the timer label, and
     * message 1 clears the label four seconds later.
     */
    private Event event = new Event() {
        @Override
        public void alarmEvent(BCamera bCamera, String value, int type) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    record_timeer_txt.setText(value);
                    record_timeer_txt.setVisibility(View.VISIBLE);
                    Msghandler.sendEmptyMessageDelayed(1, 4000);
                }
            });
        }

    };
    /**
     * Handler created with the activity, used as a small state machine; callers post codes to it
     * from any thread. Codes 1 and 2 cancel notification 1000, and 1 also clears the label. Codes
     * 3 and 4 start the camera and the day load, 5 updates the download dialog, 6 and 9 refresh
     * the info panel, 7 advances the seek bar, 8 shows the no-record view and 10 opens the
     * download dialog.
     */
    private Handler Msghandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    record_timeer_txt.setText("");
                    record_timeer_txt.setVisibility(View.GONE);
                    mCustomMgr.cancel(1000);
                    break;
                case 2:
                    mCustomMgr.cancel(1000);

                    break;
                case 3:
                    mPresenter.initCamera(userid);
                    // Sent only after initCamera returns, so the day load is queued behind the
                    // camera setup.
                    Msghandler.sendEmptyMessage(4);
                    break;
                case 4:
                    loadTfVideo();
                break;
                case 5:
                    if(recordLoadDialog != null){
                        recordLoadDialog.showProgressBar(msg.arg1);
                    }
                    break;
                //显示当前录像的信息
                case 6:
                    // A point with size 0 or type -1 counts as no record and shows the empty
                    // layout. Types not listed below keep the previous label text. In every other
                    // case the panel is then filled by message 9.
                    if(curDrawPoint.getRecord_size() == 0 || curDrawPoint.getType() == -1){
                        Msghandler.sendEmptyMessage(8);
                        break;
                    }
                    switch (curDrawPoint.getType()){
                        case 3:
                            txt_record_type.setText(R.string.type_alarm_video);
                            break;
                        case 4:
                            txt_record_type.setText(R.string.type_tf_video);
                            break;
                        case 5:
                            txt_record_type.setText(R.string.record_alarm_montion);
                            break;
                        case 6:
                            txt_record_type.setText(R.string.alerm_gpio_lable);
                            break;
                        case 7:
                            txt_record_type.setText(R.string.record_alarm_audio);
                            break;
                        case 8:
                            txt_record_type.setText(R.string.record_alarm_pir);
                            break;
                        case 9:
                            txt_record_type.setText(R.string.record_alarm_433);
                            break;
                        case 10:
                            txt_record_type.setText(R.string.record_alarm_doorbell);
                            break;

                    }

                    Msghandler.sendEmptyMessage(9);
                    break;
                case 7: {
                    // Example: with progress 1000, arg1 500, max 3000 and a 90-second record, the
                    // bar moves to 1500. The ratio is then 0.5, so the label reads 00:45.
                    int progress= msg.arg1;
                    if(seekBar_playback != null){
                        int pos = seekBar_playback.getProgress();
                        seekBar_playback.setProgress(pos + progress);
                        pos = getSeekBarTimePos(seekBar_playback);
                        int progressMin = pos / 60;
                        int progressSec = pos % 60;

                        //记录录像时间
                        String settingTime = String.format("%02d:%02d",progressMin,progressSec);
                        txt_playback_starttime.setText(settingTime);
                        layout_seek_bar_id.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case 8:
                    relativelayout_record_tool.setVisibility(View.GONE);
                    relative_record_id.setVisibility(View.GONE);
                    layout_no_record_data.setVisibility(View.VISIBLE);
                    break;
                case 9: {
                    relative_record_id.setVisibility(View.VISIBLE);
                    relativelayout_record_tool.setVisibility(View.VISIBLE);
                    layout_no_record_data.setVisibility(View.GONE);
                    txt_data_time_id.setText(curDrawPoint.getCurTime());
                    //记录录像时间
                    int progressMin = curDrawPoint.getTimeLen() / 60;
                    int progressSec = curDrawPoint.getTimeLen() % 60;
                    String settingTime = String.format("%02d:%02d",progressMin,progressSec);
                    txt_record_size_time.setText(settingTime);
                    relative_record_id.setVisibility(View.VISIBLE);
                    break;
                }
                case 10:
                    // Zeroed before the dialog opens, so the onRecordLoading percentages start
                    // from 0 for each download.
                    tfRecordLoaded = 0;
                    loadingProgress();
                break;

            }

        }

        ;
    };


    /**
     * Elapsed recording time shown by recordTimer. Both counters are reset when a recording starts
     * or stops.
     */
    private int secTimer = 0;// 秒
    private int minTime = 0;// 分
    /**
     * Local path returned by startLoadRecord. A non-null value means a download is running. Both
     * ways of ending a download, a disconnect or a dialog result, call stopLoadRecord and then set
     * it back to null.
     */
    private String savePath = null;
    /**
     * Message 0 ticks once a second while isRecorder is set. Any other code resets the counters
     * and hides the label, which is how a failed start is undone.
     */
    private Handler recordTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (!isRecorder)
                    return;
                secTimer++;
                // Example: 00:59 becomes 01:00. Minutes are not capped, so from 100 minutes on the
                // label shows three digits.
                if (secTimer == 60) {
                    minTime++;
                    secTimer = 0;
                }
                // Each tick reschedules itself a second later. Ticks stop once isRecorder is
                // cleared.
                String strMin = minTime >= 10 ? minTime + "" : "0" + String.valueOf(minTime);
                String strSec = secTimer >= 10 ? secTimer + "" : "0" + String.valueOf(secTimer);
                record_timeer_txt.setText(strMin + ":" + strSec);
                record_timeer_txt.setVisibility(View.VISIBLE);
                recordTimer.sendEmptyMessageDelayed(0, 1000);
            } else {
                secTimer = 0;
                minTime = 0;
                isRecorder = false;
                recordTimer.removeMessages(0);
                record_timeer_txt.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Acts as a toggle. Starting sets isRecorder and starts the timer before startRecord runs on a
     * pool thread, so the timer shows at once; an empty path then sends code 1 to undo it.
     * Stopping passes the saved recordPath to stopRecord on the main thread.
     */
    private void recordVideo(){

        if (!isRecorder) {
            isRecorder = true;
            record_timeer_txt.setText("");
            secTimer = 0;
            minTime = 0;
            recordTimer.sendEmptyMessage(0);
            poolExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    recordPath = mPresenter.startRecord(0, 0);
                    if(TextUtils.isEmpty(recordPath)){
                        recordTimer.sendEmptyMessage(1);
                    }
                }
            });
        } else {
            secTimer = 0;
            minTime = 0;
            isRecorder = false;
            recordTimer.removeMessages(0);
            mPresenter.stopRecord(recordPath);
            record_timeer_txt.setVisibility(View.GONE);
            record_timeer_txt.setText("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while recording is consumed with a toast. Otherwise finish is called and the key
        // still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isRecorder){
                showToast(getTextString(R.string.camera_record_show));
                return true;
            }

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 视频音频回放控制
    private void openAudio() {
        // Toggles playback audio. Opening runs on a pool thread. Closing goes through
        // runOnUiThread, which runs at once when called from this main-thread click.
        if (!isPlayAudio) {
            isPlayAudio = true;
            image_audio_iv.setImageResource(R.mipmap.item_half_record_menu_0202);
            poolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mPresenter.openPlaybackRecordAudio();
                }
            });
        } else {
            isPlayAudio = false;
            image_audio_iv.setImageResource(R.mipmap.item_half_record_menu_02);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPresenter.stopPlaybackRecordAudio();
                }
            });

        }
    }

    // 对讲
    private void openTalk() {

        // Toggles the intercom using the same flag as playback audio. True means no talk is open,
        // so one tap opens a talk and the next tap closes it.
        if (isPlayAudio) {
            virbate();
            isPlayAudio = false;
            talk_iv.setImageResource(R.mipmap.play_talk_pressed);
            mPresenter.openTalk();
        } else {
            isPlayAudio = true;
            talk_iv.setImageResource(R.mipmap.play_talk_normal);
            mPresenter.closeTalk();
        }

    }

    // 回放抓拍照
    private void takePicture() {

        // Debounced by isFastClick. With storage mounted it only flags the renderer; the renderer
        // later delivers the pixels to takeImage in setRenderListener, which saves them. The
        // success toast appears before saving finishes.
        if (CommonUtils.isFastClick()) {
            return;
        }
        if (FileUtil.isSDCardMounted()) {

            render.setTakeImage(true);

            try {
                mediaPlayer = MediaPlayer.create(this,
                        R.raw.photoshutter);
                mediaPlayer.start();
                // Each snapshot creates a new player for the shutter sound and releases it when
                // the sound ends.
                mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                            }
                        });
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
            showToast(getResources().getString(R.string.camera_play_takeimg_suc));
        } else {
            showToast(getResources().getString(
                    R.string.camera_play_no_sd));
        }
    }

    /**
     * Runs on a pool thread. It stops playback, then posts code 10, which zeroes the byte count
     * and opens the dialog before any progress is posted, and then starts the download. The
     * returned savePath marks the download as running. Nothing happens while no point has a path.
     */
    private void recordLoad(){
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(curDrawPoint.getFilePath() != null){
                    if(mPresenter.isTfPlayBack()){
                        mPresenter.stopTFRecord();
                    }
                    Msghandler.sendEmptyMessage(10);

                    mPresenter.setbRecordLoading(true,curDrawPoint.getRecord_size());
                    savePath = mPresenter.startLoadRecord(curDrawPoint.getFilePath());
                }

            }
        });
    }

    /////////////TF卡视频加载////////////////////////////////////////////

    @Override
    public void onSelectedDate(final int year, final int month, final int day) {
        // The label is set before the load is queued, because drawRecordTimePoint parses it as the
        // day's midnight when the results come back.
        setLoadText(year,month,day);
        tf_calendar_ly.hideCalendarView2();
        tf_calendar_ly.setVisibility(View.GONE);
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPresenter.loadTfVideo(year,month,day);
            }
        });
    }

    private void setLoadText(int year,int month,int day){
        // Month and day are not zero-padded here. The yyyy-MM-dd parse in drawRecordTimePoint
        // accepts both padded and unpadded forms.
        String showTime = year + "-" + month + "-" + day;
        txt_data_id.setText(showTime);
    }


    private void loadTfVideo(){

        // Loads today's records at start, through message 4. The same Calendar instance feeds both
        // the label and the request sent from the pool thread.
        Calendar  calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String showTime = year + "-" + month + "-" + String.format("%02d",day);
        txt_data_id.setText(showTime);

        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPresenter.loadTfVideo(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
            }
        });
    }


    /**
     * Turns one record into a scale point. The offset is the record time in seconds minus the
     * label's date at 00:00:00, also in seconds; a record at 14:00:00 that day gives 50400. Each
     * call also overwrites curDrawPoint, so after the loop in showRecordList the last record is
     * selected. A label that does not parse skips the point, and the return value is always 0.
     */
    private int drawRecordTimePoint(final long time,int timeLen,int type,final String path,long record_size){
        String showTime = txt_data_id.getText().toString();
        showTime += " 00:00:00";
        Calendar c1 = Calendar.getInstance();
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        try{
            int playback_pos = (int) (time -  (s.parse(showTime).getTime() / 1000));
            final DrawPoint point = new DrawPoint(playback_pos, timeLen,type,path,record_size);
            if(scaleview != null){
                scaleview.AddPoint(point);
            }
            curDrawPoint.setFilePath(path);
            curDrawPoint.setRecord_size(record_size);
            curDrawPoint.setTimeLen(timeLen);
            curDrawPoint.setType(type);

            curDrawPoint.setPosion(playback_pos);


        }catch (ParseException e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Creates a new dialog for each download, with this activity as its progress interface, so the
     * dialog's result arrives in onProgressOnResult.
     */
    private void loadingProgress() {
        recordLoadDialog = new RecordLoadDialog(this, getTextString(R.string.record_loading_other_openrate), "");
        recordLoadDialog.progressBarInterface = this;
        setProgressBarIndeterminateVisibility(true);
        recordLoadDialog.show();
    }


    /**
     * Ends the download. A positive result also dismisses the dialog; otherwise only the download
     * is stopped. Either way savePath is cleared. Playback then resumes at the seek bar's
     * progress, but only if a playback presenter exists.
     */
    @Override
    public void onProgressOnResult(int result) {

        if(result > 0 && savePath != null) {
            mPresenter.stopLoadRecord(curDrawPoint.getFilePath(),savePath);
            savePath = null;
            if(recordLoadDialog != null){
                recordLoadDialog.dismiss();
            }
        }else if(savePath != null){
            mPresenter.stopLoadRecord(curDrawPoint.getFilePath(),savePath);
            savePath = null;

        }
        playTFRecord(seekBar_playback.getProgress());
    }

    /**
     * The play overlay starts or stops playback depending on whether the presenter reports one
     * running.
     */
    private void changePlayOrPlayBack(){

        if(!mPresenter.isTfPlayBack()){
            playTFRecord();
        }else{
            stopTFRecord();
        }
    }

    /**
     * Plays the selected point from position 0. The first call creates the playback presenter;
     * later calls stop it and restart it. Both happen on a pool thread. The seek bar is reset with
     * its max set to the record size, so its progress counts in those units, and the end label
     * shows the length; a length of 75 gives 01:15.
     */
    public void playTFRecord(){

        if(curDrawPoint.getFilePath() == null || "".equals(curDrawPoint.getFilePath())){
            return;
        }
        isLoadComplete = false;
        if(mPresenter.getTFPresenter() == null){
            poolExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    mPresenter.createTFPresenter(render,curDrawPoint.getFilePath(),0);
                }
            });

        }else{
            poolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mPresenter.stopTFRecord();
                    mPresenter.playTFRecord(render,curDrawPoint.getFilePath(),0);
                    isLoadComplete = false;
                }
            });

        }
        // After a start the overlay is hidden; stopTFRecord shows it again with the pause image.
        img_play.setBackgroundResource(R.mipmap.record_play);
        img_play.setVisibility(View.GONE);
        //记录录像时间
        int progressMin = curDrawPoint.getTimeLen() / 60;
        int progressSec = curDrawPoint.getTimeLen() % 60;
        String settingTime = String.format("%02d:%02d",progressMin,progressSec);
        txt_playback_endtime.setText(settingTime);

        txt_playback_starttime.setText("00:00");
        seekBar_playback.setProgress(0);
        seekBar_playback.setMax((int) (curDrawPoint.getRecord_size()));
        layout_play_record.setVisibility(View.GONE);
    }

    /**
     * Seeks by restarting playback at pos, given in seek bar units. It does nothing before the
     * first playTFRecord() has created the presenter, and it leaves the labels and the bar
     * untouched.
     */
    public void playTFRecord(final int pos){
        if(curDrawPoint.getFilePath() == null || "".equals(curDrawPoint.getFilePath())){
            return;
        }

        if(mPresenter.getTFPresenter() != null){

            poolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mPresenter.stopTFRecord();
                    mPresenter.playTFRecord(render,curDrawPoint.getFilePath(),pos);
                    isLoadComplete = false;
                }
            });
        }

    }

    /**
     * Shows the pause image and the play overlay at once, then stops playback on a pool thread and
     * hides the reconnect spinner.
     */
    public void stopTFRecord(){

        img_play.setBackgroundResource(R.mipmap.record_pause);
        img_play.setVisibility(View.VISIBLE);
        layout_play_record.setVisibility(View.VISIBLE);
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mPresenter.stopTFRecord();
            }
        });
        showCameraStatusAnim(false);
    }

    /**
     * The spinner animation runs on the reconnect button, whose click calls connectCamera with the
     * same handle.
     */
    public void showCameraStatusAnim(boolean bshow){
        if(bshow){
            reconnect_bnt.startAnimation(refrenshVideoAnim);
            reconnect_bnt.setVisibility(View.VISIBLE);
        }else{
            reconnect_bnt.clearAnimation();
            reconnect_bnt.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only a finished drag seeks. The label is set from the time position, and playback restarts
     * at the raw progress.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        int pos = getSeekBarTimePos(seekBar);
        int progressMin = pos / 60;
        int progressSec = pos % 60;
        //记录录像时间
        String settingTime = String.format("%02d:%02d", progressMin, progressSec);
        txt_playback_starttime.setText(settingTime);
        playTFRecord(progress);
    }

    /**
     * Converts progress to seconds: the progress/max ratio is rounded half up to six decimals and
     * multiplied by the record length. Example: 512000 of 2048000 gives 0.25, and with a
     * 120-second record the result is 30.
     */
    public int getSeekBarTimePos(SeekBar seekBar){
        double pos = (double) seekBar.getProgress() / seekBar.getMax();
        BigDecimal bigDecimal = new BigDecimal(pos);
        BigDecimal b = bigDecimal.setScale(6,BigDecimal.ROUND_HALF_UP);
        pos = b.doubleValue();
        return (int) (curDrawPoint.getTimeLen() * pos);
    }

    /**
     * Builds the popup once; ControlCameraTask shows it over the surface while a move command
     * runs. An outside touch dismisses the popup, and the false return lets that touch continue to
     * other handlers.
     */
    public void initShowControlWindow() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.control_camear_window, null);

        control_item = (TextView) view.findViewById(R.id.textView1_play);

        controlWindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        controlWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        controlWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                controlWindow.dismiss();
            }
        });

        controlWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    controlWindow.dismiss();
                    return false;
                }
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
                return false;
            }

        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Blocks the touch thread for 100 ms before checking. Taps are then ignored while the renderer
     * is zoomed or while a move command runs.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        if(render.isZoom())
        {
            return false;
        }
        if(isControlCamera){
            return false;
        }
        return super.onSingleTapUp(e);
    }

    /**
     * Ignored while zoomed. The larger of the horizontal and vertical distances picks the axis,
     * and that distance must exceed 100 pixels. Example: from (300,200) to (100,230), x is 200 and
     * y is 30, so this left swipe runs task 6. A tie goes to the vertical branch.
     */
    @Override
    public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
        if(render.isZoom())
        {
            return false;
        }

        if(firstEvent == null || secondEvent == null) {
            return false;
        }

        // startX > endX means the finger moved toward smaller x, and startY > endY means it moved
        // up the screen.
        float startX = firstEvent.getX();
        float endX = secondEvent.getX();
        float startY = firstEvent.getY();
        float endY = secondEvent.getY();
        float x = 0;
        float y = 0;

        if(startX > endX){
            x = startX - endX;
        }else{
            x = endX -startX;
        }

        if(startY > endY) {
            y = startY - endY;
        }else{
            y = endY - startY;
        }
        if(x > y) {
            if(startX > endX && x > 100) { //左滑
                if(!isControlCamera){
                    new ControlCameraTask(6).execute();
                }

            } else if(startX < endX && x > 100) { //右滑
                if(!isControlCamera){
                    new ControlCameraTask(4).execute();
                }

            }
        }
        else if(startY > endY && y > 100) { //上滑
            if(!isControlCamera){
                new ControlCameraTask(2).execute();
            }
        } else if(startY < endY && y > 100) { // 下滑
            if(!isControlCamera){
                new ControlCameraTask(0).execute();
            }
        }

        return super.onFling(firstEvent, secondEvent, velocityX, velocityY);
    }

    /**
     * Runs one move. On the main thread it sets the busy flag and shows the popup. In the
     * background it sends a start code, waits one second and sends the matching code: 6/7, 4/5,
     * 0/1 or 2/3. Afterwards it clears the flag and closes the popup. Types outside these four
     * send nothing.
     */
    private class ControlCameraTask extends AsyncTask<Void, Void, Integer> {

        private int type;
        public ControlCameraTask(int type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isControlCamera = true;
            if(type != 6 && type != 4 && type != 0 && type != 2) {
                control_item.setText("");
            }

            if(controlWindow != null && controlWindow.isShowing()){
                controlWindow.dismiss();
            }

            int[] location = new int[2];

            // location stays at 0,0 if the popup is still showing; the dismiss just above normally
            // prevents that.
            if (controlWindow != null && !controlWindow.isShowing()) {
                gls_view.getLocationOnScreen(location);
            }

            // Placed at the top of the surface and raised by half of the popup's height.
            controlWindow.showAtLocation(gls_view, Gravity.TOP, location[0],
                    -controlWindow.getHeight()/2);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            isControlCamera = true;

            // 先发送转动命令，一秒后发送对应的停止命令
            if(type == 6){
                mPresenter.controlCamera(6);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPresenter.controlCamera(7);
            }else if(type == 4){
                mPresenter.controlCamera(4);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPresenter.controlCamera(5);
            }else  if(type == 0){
                mPresenter.controlCamera(0);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPresenter.controlCamera(1);
            }else if(type == 2){
                mPresenter.controlCamera(2);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mPresenter.controlCamera(3);
            }

            return 0;
        }
        /**
         * Clears the busy flag on the main thread, so a new fling is accepted only after both
         * codes have been sent.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            isControlCamera = false;

            if(controlWindow != null && controlWindow.isShowing()){
                try {
                    controlWindow.dismiss();
                }catch (Exception e){

                }
            }
        }

    }

}
