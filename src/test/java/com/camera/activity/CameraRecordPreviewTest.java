/*
 * Robolectric tests that drive CameraRecordPreview against a camera added through StubCameras. The
 * tests write record files into that camera's tf/ folder and read back files the camera leaves
 * there (commands.log, talk.adpcm). setUp writes three records, adds the camera and waits for it,
 * starts the activity, and waits until today's first record is shown. Each test acts through
 * clicks, dispatched touch events or direct callbacks. Because results arrive on other threads,
 * the tests then poll with StubCameras.waitFor or settle, or idle the main looper. Downloaded and
 * recorded videos are checked with ffprobe, which must be on the PATH.
 */
package com.camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allbcam.R;
import com.camera.component.TFCalendarLayout;
import com.renretia.camManager.BCamera;
import com.renretia.camManager.Camera;
import com.renretia.camManager.CameraBean;
import com.renretia.camManager.CameraManager;
import com.renretia.camManager.MessageBean;
import com.renretia.camManager.listener.CameraEventListener;
import com.renretia.db.MessageDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import testutil.StubCameras;

@RunWith(RobolectricTestRunner.class)
public class CameraRecordPreviewTest {

    /**
     * Device ID of the camera. It is also the key for querying its messages in MessageDao.
     */
    private static final String UID = "PLAY01";

    private Application app;
    private File cameraDir;
    private BCamera camera;
    private ActivityController<CameraRecordPreview> controller;
    private CameraRecordPreview activity;

    /**
     * Returns whole seconds since the epoch for the local time daysAgo days back at
     * hour:minute:00. The leftover milliseconds are dropped by the division. Record file names are
     * built from it as "<seconds>_<n>.h264", so at(1, 10, 0) names yesterday's 10:00:00 record.
     */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cameraDir = StubCameras.addCamera(StubCameras.newStubDir(), UID, "admin", "admin", "name=Porch", "type=1");
        byte[] clip = Files.readAllBytes(Paths.get(getClass().getResource("/media/clip.h264").toURI()));
        // The three records share one clip: today 09:30 with suffix 1, today 14:00 with suffix 5,
        // and yesterday 10:00 with suffix 2. Today's earliest, 09:30, is what the activity shows
        // first.
        Files.write(new File(cameraDir, "tf/" + at(0, 9, 30) + "_1.h264").toPath(), clip);
        Files.write(new File(cameraDir, "tf/" + at(0, 14, 0) + "_5.h264").toPath(), clip);
        Files.write(new File(cameraDir, "tf/" + at(1, 10, 0) + "_2.h264").toPath(), clip);

        CameraBean bean = new CameraBean();
        bean.setDevID(UID);
        bean.setDevName("Porch");
        bean.setUsername("admin");
        bean.setPassword("admin");
        camera = new Camera();
        camera.setCameraBean(bean);
        CameraManager.getDeviceManager(app).addCamera(camera);
        // The camera must reach status 1 before its handle is read into the intent below.
        StubCameras.waitFor(() -> camera.getStatus() == 1, 10000);

        Intent intent = new Intent(app, CameraRecordPreview.class).putExtra("camHandler", camera.getCamHandler());
        // setup() runs create, start, postCreate, resume and visible, so the activity is in the
        // resumed state.
        controller = Robolectric.buildActivity(CameraRecordPreview.class, intent).setup();
        activity = controller.get();
        // Records load asynchronously. Waiting here lets each test start with today's list in
        // place.
        StubCameras.waitFor(() -> "09:30:00".equals(text(R.id.txt_data_time_id)), 10000);
    }

    @After
    public void tearDown() throws Exception {
        // Lifecycle calls are skipped for an activity a test has already destroyed.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        StubCameras.resetApp();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBar_playback);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * A single-pointer event at (x, 50) with down time and event time both now, and meta state 0.
     */
    private static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 50, 0);
    }

    /** Drags the timeline so that 14:00:30 is at its centre line, and lets go. */
    private void pickTwoPmRecord() {
        View scale = ((LinearLayout) activity.findViewById(R.id.container)).getChildAt(0);
        // The formula takes the scale's centre to start at 12:00:00 (43200 s), with
        // scale.getWidth() pixels per hour. 14:00:30 is 50430 − 43200 = 7230 s later, so on a 3600
        // px wide scale the finger moves 7230 px to the left. The 30 s margin lands inside the
        // 14:00 record rather than on its edge.
        float pixels = (14 * 3600 + 30 - 43200) * scale.getWidth() / 3600f;
        scale.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1000));
        scale.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1000 - pixels));
        scale.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1000 - pixels));
    }

    /** ffprobe's csv answer for the first video stream of the file, frames counted. */
    private static String probe(String file, String entries) throws Exception {
        // -count_frames makes nb_read_frames an actual count, and csv=p=0 prints the values
        // comma-separated without a section name, for example "h264,320,240". Reading stdout to
        // its end waits for ffprobe to finish writing.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", entries, "-of", "csv=p=0", file).start();
        return new String(probe.getInputStream().readAllBytes()).trim();
    }

    /**
     * A progress equal to the maximum means the picked record has played through.
     */
    private void playToEnd() {
        pickTwoPmRecord();
        StubCameras.waitFor(() -> seekBar().getProgress() == seekBar().getMax(), 10000);
    }

    @Test
    public void todaysRecordsAreOnTheTimelineAndThePanel() {
        // "yyyy-M-dd" leaves the month unpadded and pads the day to two digits.
        assertEquals(new SimpleDateFormat("yyyy-M-dd").format(at(0, 0, 0) * 1000), text(R.id.txt_data_id));
        assertEquals(View.VISIBLE, visibility(R.id.relative_record_id));
        assertEquals(View.GONE, visibility(R.id.layout_no_record_data));
        pickTwoPmRecord();
        StubCameras.waitFor(() -> "14:00:00".equals(text(R.id.txt_data_time_id)), 10000);
        // The picked 14:00 record has file suffix 5, which shows the alerm_gpio_lable type text.
        assertEquals(app.getString(R.string.alerm_gpio_lable), text(R.id.txt_record_type));
    }

    @Test
    public void theCalendarLoadsThePickedDay() {
        // Tapping the date opens the calendar. Setting a date on its DatePicker must close it and
        // load that day.
        click(R.id.txt_data_id);
        TFCalendarLayout calendar = activity.findViewById(R.id.tf_calendar_ly);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        ((DatePicker) calendar.getChildAt(0)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        assertEquals(View.GONE, calendar.getVisibility());
        StubCameras.waitFor(() -> "10:00:00".equals(text(R.id.txt_data_time_id)), 10000);
    }

    @Test
    public void previousAndNextDayLoadTheirRecordsAndAnEmptyDayShowsNoRecord() {
        // The first step back reaches yesterday, whose only record is 10:00. A second step reaches
        // two days back, which has none.
        click(R.id.layout_left_move);
        StubCameras.waitFor(() -> "10:00:00".equals(text(R.id.txt_data_time_id)), 10000);
        click(R.id.layout_left_move);
        StubCameras.waitFor(() -> visibility(R.id.layout_no_record_data) == View.VISIBLE, 10000);
        assertEquals(View.GONE, visibility(R.id.relative_record_id));
        // one day at a time: the presenter's answers share one record list
        click(R.id.layout_right_move);
        // Stepping forward again must show yesterday's record, then today's 09:30 record.
        StubCameras.waitFor(() -> visibility(R.id.relative_record_id) == View.VISIBLE, 10000);
        assertEquals("10:00:00", text(R.id.txt_data_time_id));
        click(R.id.layout_right_move);
        StubCameras.waitFor(() -> "09:30:00".equals(text(R.id.txt_data_time_id)), 10000);
        assertEquals(View.GONE, visibility(R.id.layout_no_record_data));
    }

    @Test
    public void aPickedRecordPlaysWithFramesAndTheSeekBarMovesToItsEnd() {
        View glView = activity.findViewById(R.id.recordsurfaceview);
        // Before any record has been played, the picture does not consume touches.
        assertFalse(shadowOf(glView).getOnTouchListener().onTouch(glView, touch(MotionEvent.ACTION_DOWN, 10)));
        playToEnd();
        assertTrue(camera.isTfPlayBack());
        assertEquals(View.GONE, visibility(R.id.img_play));
        // after the first frame (loadComplete) touches go to the picture's zoom and gestures
        assertTrue(shadowOf(glView).getOnTouchListener().onTouch(glView, touch(MotionEvent.ACTION_DOWN, 10)));
    }

    @Test
    public void seekingRestartsTheRecordAtThatPosition() {
        playToEnd();
        // Sums every value that arrives with parameter ID 10000. The listener is registered only
        // after playback has ended, so only values from after the seek are counted.
        AtomicLong received = new AtomicLong();
        CameraEventListener progress = new CameraEventListener() {
            @Override
            public void onGetParamsEvent(long devHandler, long paramID, String szParams) {
                if (paramID == 10000) {
                    received.addAndGet(Long.parseLong(szParams));
                }
            }
        };
        CameraManager.getDeviceManager(app).registerEventListener(progress);
        seekBar().setProgress(seekBar().getMax() / 2);
        // Calling onStopTrackingTouch directly performs the seek, as if the user had let go of the
        // bar.
        activity.onStopTrackingTouch(seekBar());
        StubCameras.settle(3000);
        assertTrue(received.get() > 0);
        // The sum must stay within half the bar plus 16384. With a maximum of 200000 that bound is
        // 116384.
        assertTrue(received.get() <= seekBar().getMax() / 2 + 16 * 1024);
    }

    @Test
    public void pauseAndPlayToggleThePlayback() {
        playToEnd();
        click(R.id.img_play);
        StubCameras.waitFor(() -> !camera.isTfPlayBack(), 10000);
        assertEquals(View.VISIBLE, visibility(R.id.img_play));
        click(R.id.img_play);
        StubCameras.waitFor(() -> camera.isTfPlayBack(), 10000);
    }

    @Test
    public void playbackRestartsWhenTheCameraIsBackOnline() throws Exception {
        playToEnd();
        CameraManager manager = CameraManager.getDeviceManager(app);
        // status events come on the SDK's threads
        Thread sdk = new Thread(() -> {
            // Status 21 and then 1 for the same handle.
            manager.onCameraStatusChangeEvent(camera.getCamHandler(), 21);
            manager.onCameraStatusChangeEvent(camera.getCamHandler(), 1);
        });
        sdk.start();
        sdk.join();
        // Runs whatever the status handling posted to the main thread, so the restart is visible
        // before the checks below.
        ShadowLooper.idleMainLooper();
        // The progress drops below the maximum when playback restarts, then climbs back to the
        // end.
        assertTrue(seekBar().getProgress() < seekBar().getMax());
        StubCameras.waitFor(() -> seekBar().getProgress() == seekBar().getMax(), 10000);
    }

    @Test
    public void fullScreenPlaysTheRecordUntilClosed() {
        pickTwoPmRecord();
        StubCameras.waitFor(() -> camera.isTfPlayBack(), 10000);
        click(R.id.layout_full_record_id);
        // The full-screen screen is started with the record's file name as record_path, not a full
        // path.
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraRecordFull.class.getName(), full.getComponent().getClassName());
        assertEquals(at(0, 14, 0) + "_5.h264", full.getStringExtra("record_path"));
        // The preview is paused first, as it would be when the full-screen activity covers it.
        controller.pause();
        ActivityController<CameraRecordFull> fullScreen = Robolectric.buildActivity(CameraRecordFull.class, full).setup();
        assertTrue(camera.isTfPlayBack());
        fullScreen.pause().stop().destroy();
        // Destroying the full-screen activity must end the playback it had taken over.
        assertFalse(camera.isTfPlayBack());
        controller.resume();
    }

    @Test
    public void aSnapshotDuringPlaybackLeavesAnImageAndAPictureMessage() {
        // the shutter sound: Robolectric's player plays only media it is told about
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(80, 0));
        pickTwoPmRecord();
        // The snapshot is taken only after progress shows that a frame has arrived. MediaInfo(80,
        // 0) gives the shutter sound an 80 ms duration and no preparation delay.
        StubCameras.waitFor(() -> seekBar().getProgress() > 0, 10000);
        click(R.id.record_takeimg_btn);
        assertEquals(app.getString(R.string.camera_play_takeimg_suc), ShadowToast.getTextOfLatestToast());
        // The picture message is written asynchronously, and its image file must not be empty.
        StubCameras.waitFor(() -> MessageDao.getInstance(app).queryMessage(UID, 1).size() == 1, 10000);
        MessageBean picture = MessageDao.getInstance(app).queryMessage(UID, 1).get(0);
        assertTrue(new File(picture.getLocalPath()).length() > 0);
    }

    @Test
    public void aSecondSnapshotBeforeTheShutterSoundEndsLetsEachSoundPlayOutAndBeReleased() throws Exception {
        // 3000 ms sounds make the second click land while the first sound is still playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        pickTwoPmRecord();
        StubCameras.waitFor(() -> camera.isTfPlayBack(), 10000);
        click(R.id.record_takeimg_btn);
        // The reflection helper returns whichever player the activity holds right now. Reading it
        // after each click captures both players.
        MediaPlayer first = shutterSound();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS); // past the fast-click window
        click(R.id.record_takeimg_btn);
        MediaPlayer second = shutterSound();
        assertTrue(first != second);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS); // the first sound has ended
        // 1100 + 2000 = 3100 ms after the first click, its 3000 ms sound has ended and been
        // released. The second sound, started at 1100 ms, has run only 2000 ms.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // After 1200 ms more, the second sound has run 3200 ms, so it too has ended and been
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    private MediaPlayer shutterSound() throws Exception {
        // Reads the activity's private mediaPlayer field directly.
        Field player = CameraRecordPreview.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(activity);
    }

    @Test
    public void twoRecordDownloadsInARowEachEndWithAWholeMp4AndAVideoMessage() throws Exception {
        pickTwoPmRecord();
        StubCameras.waitFor(() -> camera.isTfPlayBack(), 10000);
        for (int n = 1; n <= 2; n++) {
            final int downloads = n;
            click(R.id.record_load_btn);
            // Each download adds one more type 2 message, and playback must resume before the next
            // click.
            StubCameras.waitFor(() -> MessageDao.getInstance(app).queryMessage(UID, 2).size() == downloads, 15000);
            StubCameras.waitFor(() -> camera.isTfPlayBack(), 10000);
        }
        // Counts the frames of the source record, so each MP4 can be checked against it as whole.
        String frames = probe(new File(cameraDir, "tf/" + at(0, 14, 0) + "_5.h264").getPath(), "stream=nb_read_frames");
        for (MessageBean video : MessageDao.getInstance(app).queryMessage(UID, 2)) {
            assertEquals("h264,320,240", probe(video.getLocalPath(), "stream=codec_name,width,height"));
            assertEquals(frames, probe(video.getLocalPath(), "stream=nb_read_frames"));
        }
        // No download may still be marked as running once both have finished.
        assertFalse(camera.isRecordLoading());
    }

    @Test
    public void playbackAudioTurnsOffAndOn() {
        click(R.id.record_audio_btn);
        // Turning audio off is checked after a short fixed settle. Turning it back on is awaited.
        StubCameras.settle(100);
        assertFalse(camera.isRecordAudio());
        click(R.id.record_audio_btn);
        StubCameras.waitFor(() -> camera.isRecordAudio(), 10000);
    }

    @Test
    public void pushToTalkSendsTheMicrophoneToTheCameraWhileHeld() {
        View talk = activity.findViewById(R.id.talk_iv);
        File talkFile = new File(cameraDir, "talk.adpcm");
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5));
        // Holding the button must make the camera receive microphone data in its talk.adpcm file.
        StubCameras.waitFor(() -> talkFile.length() > 0, 10000);
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5));
        StubCameras.settle(500);
        // 500 ms after release the length is read, then read again 300 ms later, to prove sending
        // stopped with the release.
        long sent = talkFile.length();
        StubCameras.settle(300);
        assertEquals(sent, talkFile.length());
        // The camera receives the microphone data in whole 256-byte blocks.
        assertEquals(0, sent % 256);
    }

    @Test
    public void aFlingOnThePictureAfterARepickPansTheCameraAndStopsIt() throws Exception {
        playToEnd();
        // a tap on the timeline picks the record at its centre again, its frames less than a
        // second after the first's
        View scale = ((LinearLayout) activity.findViewById(R.id.container)).getChildAt(0);
        scale.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1000));
        scale.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1000));
        // The re-pick first resets the progress, then plays to the end again.
        StubCameras.waitFor(() -> seekBar().getProgress() < seekBar().getMax(), 10000);
        StubCameras.waitFor(() -> seekBar().getProgress() == seekBar().getMax(), 10000);
        View glView = activity.findViewById(R.id.recordsurfaceview);
        long t = SystemClock.uptimeMillis();
        // A left swipe of 200 px in 40 ms (x 300 → 200 → 100).
        glView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 50, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 50, 0));
        File log = new File(cameraDir, "commands.log");
        StubCameras.waitFor(() -> {
            try {
                // IO errors become AssertionError because the polled condition cannot throw
                // checked exceptions.
                return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("\"command\":7");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
        String commands = new String(Files.readAllBytes(log.toPath()));
        // Both commands are logged with the 24601 prefix, and the command 6 entry must come before
        // the command 7 entry.
        assertTrue(commands.indexOf("24601 {\"command\":6") < commands.indexOf("24601 {\"command\":7"));
    }

    @Test
    public void reconnectLogsTheCameraInAgain() {
        long oldHandle = camera.getCamHandler();
        // Only the local status is changed, to 21, so that the reconnect button acts.
        camera.setStatus(21);
        activity.findViewById(R.id.reconnect_bnt).performClick();
        StubCameras.waitFor(() -> camera.getStatus() == 1, 10000);
        // A new login must produce a new handle.
        assertTrue(camera.getCamHandler() != oldHandle);
    }

    @Test
    public void anAlarmIsShownForFourSecondsAfterAPause() {
        controller.pause().resume();
        // The alarm callback takes the handle as an int. Its text, "motion", is what the overlay
        // must show.
        CameraManager.getDeviceManager(app).AlarmCallBack((int) camera.getCamHandler(), 5, "motion");
        ShadowLooper.idleMainLooper();
        assertEquals("motion", text(R.id.record_timeer_txt));
        assertEquals(View.VISIBLE, visibility(R.id.record_timeer_txt));
        // After 4 seconds of main-looper time, the overlay is hidden again.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.GONE, visibility(R.id.record_timeer_txt));
    }

    @Test
    public void aRecordingOfTheLiveStreamStartedBetweenKeyFramesLeavesAnMp4AndBackIsRefusedMeanwhile()
            throws Exception {
        // 176x144, one key frame every 60 frames (1.8 s at the stand-in's pace)
        Files.copy(Paths.get(getClass().getResource("/media/live.h264").toURI()), new File(cameraDir, "live.h264").toPath());
        // Playback of the live stream starts first. After 500 ms (about frame 16 at 30 ms a
        // frame), recording begins between key frames.
        camera.playStream(0);
        StubCameras.settle(500);
        View record = new View(activity);
        record.setId(R.id.record_btn);
        // onClick gets a new View that carries only the id R.id.record_btn.
        activity.onClick(record);
        // While recording, back is consumed and only a toast is shown.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.camera_record_show), ShadowToast.getTextOfLatestToast());
        // 3000 ms of recording covers more than one 1.8 s key-frame interval, so a key frame
        // arrives.
        StubCameras.settle(3000);
        activity.onClick(record);
        // The second click stops the recording, after which back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        List<MessageBean> videos = MessageDao.getInstance(app).queryMessage(UID, 2);
        // The recording must leave exactly one type 2 message, and its file must probe as 176x144
        // H.264.
        assertEquals(1, videos.size());
        assertEquals("h264,176,144", probe(videos.get(0).getLocalPath(), "stream=codec_name,width,height"));
    }
}
