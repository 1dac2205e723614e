/*
 * Tests CameraMsgPresenter against a camera added through StubCameras, with messages stored in
 * MessageDao or record and alarm files written into the camera's folder. A recording
 * ICameraMsgView collects what the presenter publishes, often from background threads. The tests
 * poll it with StubCameras.waitFor until the expected key or count appears. Covered are stored
 * lists, deletion, TF alarm logs and record lists, bulk record answers, and TF downloads,
 * including pauses, cancellation and a path outside the video folder. Each test starts from a
 * fresh stub folder, and tearDown detaches the presenter and resets the app.
 */
package com.camera.presenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.camera.utils.FileHelper;
import com.camera.view.ICameraMsgView;
import com.renretia.camManager.BCamera;
import com.renretia.camManager.Camera;
import com.renretia.camManager.CameraBean;
import com.renretia.camManager.CameraManager;
import com.renretia.camManager.MessageBean;
import com.renretia.db.MessageDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import testutil.StubCameras;

@RunWith(RobolectricTestRunner.class)
public class CameraMsgPresenterTest {

    private static final String DID = "MSG001";

    /**
     * What the presenter showed: the last list of each type, every TF record list, alarm pictures,
     * download events.
     */
    static class View implements ICameraMsgView {
        /**
         * Keyed by type, and only the latest list is kept. It is concurrent because the presenter
         * answers from other threads, and the tests read it meanwhile.
         */
        final Map<Integer, List<MessageBean>> lists = new ConcurrentHashMap<>();
        /**
         * Keeps every type 4 list, so two answers in a row can both be checked.
         */
        final List<List<MessageBean>> tfLists = Collections.synchronizedList(new ArrayList<>());
        /**
         * These plain lists are written only inside the View's synchronized methods. The test
         * clears them while holding the same lock.
         */
        final List<MessageBean> alarmImages = new ArrayList<>();
        final List<Integer> downloadPositions = new ArrayList<>();
        final List<Integer> downloadsCompleted = new ArrayList<>();

        @Override public void loadDataComplete(List<MessageBean> list, int type) {
            // Copies the list, so that later changes to the passed list do not alter what was
            // recorded.
            lists.put(type, new ArrayList<>(list));
            if (type == 4) {
                tfLists.add(new ArrayList<>(list));
            }
        }
        @Override public synchronized void loadAlarmImgComplete(MessageBean bean) { alarmImages.add(bean); }
        @Override public synchronized void downLoadComplete(int position) { downloadsCompleted.add(position); }
        @Override public synchronized void downLoadPosUpdate(int pos, int position) { downloadPositions.add(pos); }
        @Override public void onRecordLoading(long camHandle, long nLen) { }
    }

    private Application app;
    private File cameraDir;
    private final View view = new View();
    private final CameraMsgPresenter presenter = new CameraMsgPresenter();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cameraDir = StubCameras.addCamera(StubCameras.newStubDir(), DID, "admin", "admin", "name=Yard");
        CameraBean bean = new CameraBean();
        bean.setDevID(DID);
        bean.setDevName("Yard");
        bean.setUsername("admin");
        bean.setPassword("admin");
        BCamera camera = new Camera();
        camera.setCameraBean(bean);
        CameraManager.getDeviceManager(app).addCamera(camera);
        StubCameras.waitFor(() -> camera.getStatus() == 1, 10000);
        // The view is attached before init, and the camera has already reached status 1.
        presenter.attachView(app, view);
        presenter.initCameraMsgPresenter(DID);
    }

    @After
    public void tearDown() throws Exception {
        presenter.detachView();
        StubCameras.resetApp();
    }

    /**
     * Unlike the helper of the same name in the preview test, this one returns milliseconds, with
     * the milliseconds field cleared. TF file names divide it by 1000.
     */
    private static long at(int daysAgo, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private MessageBean store(int type, long time, String localPath) {
        return store(DID, type, time, localPath);
    }

    /**
     * Inserts a row with only type, device ID, time and local path set.
     */
    private MessageBean store(String did, int type, long time, String localPath) {
        MessageBean bean = new MessageBean();
        bean.setMsgType(type);
        bean.setDid(did);
        bean.setTime(time);
        bean.setLocalPath(localPath);
        MessageDao.getInstance(app).insert(bean);
        return bean;
    }

    @Test
    public void storedListsComeNewestFirstWithTheDateOnTheFirstOfEachDay() {
        // Each of types 1 to 3 gets two days' entries in mixed order. The row for "OTHER" must not
        // show up in DID's lists.
        for (int type = 1; type <= 3; type++) {
            store(type, at(1, 9), null);
            store(type, at(0, 8), null);
            store(type, at(1, 20), null);
            store(type, at(0, 18), null);
        }
        store("OTHER", 1, at(0, 12), null);
        // one at a time: the presenter's loads share one SimpleDateFormat
        presenter.loadPictureList();
        StubCameras.waitFor(() -> view.lists.size() == 1, 10000);
        presenter.loadLocalVideoList();
        StubCameras.waitFor(() -> view.lists.size() == 2, 10000);
        presenter.loadAlarmList();
        StubCameras.waitFor(() -> view.lists.size() == 3, 10000);

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (int type = 1; type <= 3; type++) {
            List<MessageBean> list = view.lists.get(type);
            assertEquals(4, list.size());
            // Newest first, and only the first entry of each day carries the date, so the expected
            // dates are today, null, yesterday, null.
            long[] expected = {at(0, 18), at(0, 8), at(1, 20), at(1, 9)};
            String[] dates = {day.format(at(0, 0)), null, day.format(at(1, 0)), null};
            for (int i = 0; i < 4; i++) {
                assertEquals(expected[i], list.get(i).getTime());
                assertEquals(dates[i], list.get(i).getDate());
            }
        }
    }

    @Test
    public void deleteRemovesTheRowAndItsFile() throws Exception {
        File file = File.createTempFile("video", ".mp4");
        MessageBean bean = store(2, at(0, 10), file.getAbsolutePath());
        presenter.deleteMsg(bean);
        // Deleting must remove both the file and the row.
        assertFalse(file.exists());
        assertTrue(MessageDao.getInstance(app).queryMessage(DID, 2).isEmpty());
    }

    @Test
    public void tfAlarmLogIsPublishedAndEachPictureIsFetchedAndSaved() throws Exception {
        // Alarm pictures are named "<seconds>_<type>.jpg". Only t1 also has a TF record.
        long t1 = at(0, 10) / 1000;
        long t2 = at(0, 11) / 1000;
        byte[] jpeg = Files.readAllBytes(new File(getClass().getResource("/media/alarm.jpg").toURI()).toPath());
        Files.write(new File(cameraDir, "alarm/" + t1 + "_5.jpg").toPath(), jpeg);
        Files.write(new File(cameraDir, "alarm/" + t2 + "_8.jpg").toPath(), jpeg);
        Files.write(new File(cameraDir, "tf/" + t1 + "_5.h264").toPath(), new byte[100]);
        // Local copies are removed first, so the saved files must come from this run.
        new File(FileHelper.IMAGE_PATH, t1 + "_5.jpg").delete();
        new File(FileHelper.IMAGE_PATH, t2 + "_8.jpg").delete();

        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1.
        presenter.loadTfAlarmLog(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        StubCameras.waitFor(() -> view.lists.containsKey(11), 10000);
        List<MessageBean> alarms = view.lists.get(11);
        assertEquals(2, alarms.size());
        // Newest first: t2's entry has its file name as message and its suffix 8 as alarm type.
        assertEquals(t2 + "_8.jpg", alarms.get(0).getMessage());
        assertEquals(8, alarms.get(0).getAlarmType());
        // The earlier alarm is tied to the record that has the same time.
        assertEquals(t1 + "_5.h264", alarms.get(1).getTfPath());

        StubCameras.waitFor(() -> view.alarmImages.size() == 2, 10000);
        for (MessageBean bean : view.alarmImages) {
            // Each fetched picture is saved as IMAGE_PATH plus its file name.
            assertEquals(FileHelper.IMAGE_PATH + bean.getMessage(), bean.getLocalPath());
            assertTrue(new File(bean.getLocalPath()).length() > 0);
        }
    }

    @Test
    public void tfRecordsOfADayArePublishedWithTheirTypesAndAnEmptyDayAnEmptyList() throws Exception {
        long t1 = at(2, 7) / 1000;
        long t2 = at(2, 15) / 1000;
        // Two days back: 07:00 with suffix 2 and 15:00 with suffix 10. The 07:00 record one day
        // back belongs to another day.
        Files.write(new File(cameraDir, "tf/" + t1 + "_2.h264").toPath(), new byte[64]);
        Files.write(new File(cameraDir, "tf/" + t2 + "_10.h264").toPath(), new byte[64]);
        Files.write(new File(cameraDir, "tf/" + (at(1, 7) / 1000) + "_1.h264").toPath(), new byte[64]);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(t1 * 1000);

        presenter.loadTfVideo(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        StubCameras.waitFor(() -> view.lists.containsKey(4), 10000);
        // Removing the answer lets the next waitFor see only the next one.
        List<MessageBean> records = view.lists.remove(4);
        assertEquals(2, records.size());
        assertEquals(t2 + "_10.h264", records.get(0).getTfPath());
        assertEquals(10, records.get(0).getVideoType());
        assertEquals(t2, records.get(0).getTime());
        // The record with suffix 2 comes out with video type 5.
        assertEquals(5, records.get(1).getVideoType());

        day.add(Calendar.DATE, -1);
        // Three days back holds no records, so an empty list must still be published.
        presenter.loadTfVideo(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        StubCameras.waitFor(() -> view.lists.containsKey(4), 10000);
        assertTrue(view.lists.get(4).isEmpty());
    }

    @Test
    public void twoDaysAnsweredAtOnceArePublishedEachWhole() throws Exception {
        CameraManager manager = CameraManager.getDeviceManager(app);
        long handle = manager.getCamera(DID).getCamHandler();
        for (int day = 1; day <= 2; day++) {
            StringBuilder answer = new StringBuilder("{\"array\":[");
            for (int i = 0; i < 300; i++) {
                // 300 entries one minute apart from 01:00 span 01:00 to 05:59, so each answer
                // stays within its own day.
                long t = at(day, 1) / 1000 + i * 60;
                answer.append(i > 0 ? "," : "").append("{\"record_name0\":\"").append(t)
                        .append("_1.h264\",\"record_time0\":\"").append(t).append("\",\"record_size0\":8}");
            }
            // the camera's answers to two days asked one after the other, as the SDK hands them on
            manager.onRecordFileListCallBack(handle, answer.append("]}").toString());
        }
        StubCameras.waitFor(() -> view.tfLists.size() == 2, 10000);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (List<MessageBean> records : view.tfLists) {
            assertEquals(300, records.size());
            String first = day.format(records.get(0).getTime() * 1000);
            for (MessageBean record : records) {
                // Every entry of a published list must fall on that list's first day, so the two
                // answers may not be mixed.
                assertEquals(first, day.format(record.getTime() * 1000));
            }
        }
    }

    /** The records the camera lists for today, after writing each media file to its tf/ folder. */
    private List<MessageBean> tfRecordsOfToday(String... media) throws Exception {
        // Record i is written at today (1 + i):00 with suffix 1. Files.copy fails if the target
        // exists, which a fresh folder for each test avoids.
        for (int i = 0; i < media.length; i++) {
            Files.copy(new File(getClass().getResource("/media/" + media[i]).toURI()).toPath(),
                    new File(cameraDir, "tf/" + at(0, 1 + i) / 1000 + "_1.h264").toPath());
        }
        Calendar today = Calendar.getInstance();
        presenter.loadTfVideo(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        StubCameras.waitFor(() -> view.lists.containsKey(4), 10000);
        return view.lists.get(4);
    }

    @Test
    public void tfRecordsDownloadOneAfterTheOtherByteForByteWithGrowingPositionsAndAMessageEach() throws Exception {
        List<MessageBean> records = tfRecordsOfToday("clip.h264", "live.h264");
        assertEquals(2, records.size());
        for (int i = 0; i < 2; i++) {
            MessageBean record = records.get(i);
            synchronized (view) {
                // The positions are cleared under the View's lock, which is the lock its callbacks
                // hold while adding.
                view.downloadPositions.clear();
            }
            presenter.downloadTfFile(record, i);
            int done = i + 1;
            StubCameras.waitFor(() -> view.downloadsCompleted.size() == done, 10000);
            List<Integer> positions = new ArrayList<>(view.downloadPositions);
            // At least two position reports, each larger than the one before.
            assertTrue(positions.size() >= 2);
            for (int k = 1; k < positions.size(); k++) {
                assertTrue(positions.get(k) > positions.get(k - 1));
            }
            // The downloaded file must equal the record byte for byte, even though it is saved
            // under the record's name plus ".mp4".
            assertArrayEquals(Files.readAllBytes(new File(cameraDir, "tf/" + record.getTfPath()).toPath()),
                    Files.readAllBytes(new File(FileHelper.VIDEO_PATH + record.getTfPath() + ".mp4").toPath()));
        }
        List<MessageBean> stored = MessageDao.getInstance(app).queryMessage(DID, 2);
        assertEquals(2, stored.size());
        // The two downloads each leave a type 2 message, and the first of them has the message
        // "tf_download".
        assertEquals("tf_download", stored.get(0).getMessage());
    }

    @Test
    public void aTfDownloadWithShortPausesRunsToItsEnd() throws Exception {
        // positions the camera gives, one a poll: two pauses of 8 polls, 16 unchanged in all
        int[] positions = {100, 100, 100, 100, 100, 100, 100, 100, 100,
                200, 200, 200, 200, 200, 200, 200, 200, 200, 300, 400};
        Camera pausing = new Camera() {
            private int polls;
            @Override public void downloadFile(String remoteDir, String localDir) { }
            // Each poll returns the next position, and once the array is exhausted it keeps
            // returning its last one, 400.
            @Override public int getDownloadPos() { return positions[Math.min(polls++, positions.length - 1)]; }
            @Override public void stopDownloadFile() { }
        };
        CameraBean bean = new CameraBean();
        bean.setDevID("MSG002");
        pausing.setCameraBean(bean);
        // The status is set directly, without any login.
        pausing.setStatus(1);
        CameraManager.getDeviceManager(app).addCamera(pausing);
        View pausingView = new View();
        CameraMsgPresenter pausingPresenter = new CameraMsgPresenter();
        pausingPresenter.attachView(app, pausingView);
        pausingPresenter.initCameraMsgPresenter("MSG002");
        MessageBean record = new MessageBean();
        record.setTfPath("paused_1.h264");
        record.setVideoSize(400);
        try {
            pausingPresenter.downloadTfFile(record, 0);
            StubCameras.waitFor(() -> !pausingView.downloadsCompleted.isEmpty(), 15000);
        } finally {
            // The detach also runs when the wait fails.
            pausingPresenter.detachView();
        }
        // The last reported position is 300, not the record size 400, yet completion is still
        // reported.
        assertEquals(300, (int) pausingView.downloadPositions.get(pausingView.downloadPositions.size() - 1));
    }

    @Test
    public void aCancelledTfDownloadStopsReportingAndLeavesNoFileAndNoMessage() throws Exception {
        MessageBean record = tfRecordsOfToday("clip.h264").get(0);
        presenter.downloadTfFile(record, 3);
        // Cancelling only after progress has begun exercises a download that is already running.
        StubCameras.waitFor(() -> view.downloadPositions.stream().anyMatch(pos -> pos > 0), 10000);
        presenter.cancelDownload();
        StubCameras.settle(1200);
        int reported = view.downloadPositions.size();
        File partial = new File(FileHelper.VIDEO_PATH + record.getTfPath() + ".mp4");
        // The partial file must be gone 1200 ms after the cancel. Another 1200 ms must bring no
        // new reports and no file.
        assertFalse(partial.exists());
        StubCameras.settle(1200);
        assertEquals(reported, view.downloadPositions.size());
        assertFalse(partial.exists());
        assertTrue(view.downloadsCompleted.isEmpty());
        // A cancelled download reports no completion and stores no message.
        assertTrue(MessageDao.getInstance(app).queryMessage(DID, 2).isEmpty());
    }

    @Test
    public void aTfPathLeavingTheVideoFolderIsNotDownloaded() {
        MessageBean record = new MessageBean();
        // This path would leave VIDEO_PATH, so no download may start; 800 ms pass without any
        // position report.
        record.setTfPath("../../escape");
        presenter.downloadTfFile(record, 0);
        StubCameras.settle(800);
        assertTrue(view.downloadPositions.isEmpty());
    }
}
