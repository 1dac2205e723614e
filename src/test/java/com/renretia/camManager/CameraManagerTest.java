/*
 * Robolectric tests that run the app's CameraManager against camera folders that StubCameras
 * creates under root, each folder set up with addCamera(root, uid, user, password, key=value
 * settings). Each test adds Camera objects through the manager, waits with waitFor for a status, a
 * stored bean or a listener event, then checks the DAOs and each camera's commands.log. The one
 * listener registered in startApp feeds every get, set and search callback into the shared events
 * and found lists. endApp calls StubCameras.resetApp after each test.
 */
package com.renretia.camManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.StubCameras.addCamera;
import static testutil.StubCameras.waitFor;

import com.camera.CameraApplication;
import com.renretia.api.DeviceAPI;
import com.renretia.camManager.listener.CameraEventListener;
import com.renretia.db.CameraDao;
import com.renretia.db.MessageDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import testutil.StubCameras;

/**
 * The camera jobs of the app, from its start, against the camera stand-in's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    /**
     * Per-uid subfolders here hold commands.log, clock and files/, which the tests read back.
     */
    private File root;
    private CameraApplication app;
    private CameraManager manager;
    /** "handle paramID value" of each get and set event. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Callbacks add to these lists while the test thread polls them in waitFor, hence
     * CopyOnWriteArrayList.
     */
    private final List<CameraBean> found = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws Exception {
        root = StubCameras.newStubDir();
        app = (CameraApplication) RuntimeEnvironment.getApplication();
        manager = CameraManager.getDeviceManager(app);
        manager.registerEventListener(new CameraEventListener() {
            @Override
            public void onGetParamsEvent(long devHandler, long paramID, String szParams) {
                // Get events end with the parameter string and set events with the int result, so
                // heard, which matches only the first two words, counts both kinds.
                events.add(devHandler + " " + paramID + " " + szParams);
            }

            @Override
            public void onSetParamsEvent(long devHandler, long paramID, int result) {
                events.add(devHandler + " " + paramID + " " + result);
            }

            @Override
            public void onSerchEvent(CameraBean bean) {
                found.add(bean);
            }
        });
    }

    @After
    public void endApp() throws Exception {
        StubCameras.resetApp();
    }

    /**
     * Returns right after manager.addCamera without waiting, so status and stored data must be
     * awaited by the caller.
     */
    private Camera add(String uid, String password) {
        CameraBean bean = new CameraBean();
        bean.setDevID(uid);
        bean.setUsername("admin");
        bean.setPassword(password);
        Camera camera = new Camera();
        camera.setCameraBean(bean);
        manager.addCamera(camera);
        return camera;
    }

    /**
     * Status 1 is what the tests treat as logged in; the folder and the bean share the password
     * "pw".
     */
    private Camera loggedIn(String uid, String... settings) throws Exception {
        addCamera(root, uid, "admin", "pw", settings);
        Camera camera = add(uid, "pw");
        waitFor(() -> camera.getStatus() == 1, 10000);
        return camera;
    }

    private List<String> commands(String uid) throws Exception {
        File log = new File(root, uid + "/commands.log");
        // A camera that was never sent a command has no log and reads as an empty list, so count
        // gives 0 instead of throwing.
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<>();
    }

    private long count(String uid, String prefix) throws Exception {
        // An empty prefix matches every line, so count(uid, "") is the total number of commands.
        return commands(uid).stream().filter(l -> l.startsWith(prefix)).count();
    }

    private boolean heard(Camera camera, long paramID) {
        // The trailing space keeps one ID from matching a longer one: for handle 5 and paramID
        // 24579 the prefix is "5 24579 ", which "5 245790 ..." does not start with.
        return events.stream().anyMatch(e -> e.startsWith(camera.getCamHandler() + " " + paramID + " "));
    }

    private CameraBean stored(String uid) {
        // Null when no stored bean has this uid.
        return CameraDao.getInstance(app).queryAll().stream()
                .filter(b -> b.getDevID().equals(uid)).findFirst().orElse(null);
    }

    @Test
    public void searchReportsEachCameraOfTheFolder() throws Exception {
        addCamera(root, "CAM-A", "admin", "a", "name=Door", "ip=192.168.1.20", "port=81", "mac=00:11", "type=1");
        // CAM-B gets only a name, so the test checks no more than that it was found.
        addCamera(root, "CAM-B", "admin", "b", "name=Yard");

        // Search results arrive through onSerchEvent, not through the return value, which is only
        // checked to be 0.
        manager.initSearchCamera();
        assertEquals(0, DeviceAPI.searchCamera());

        waitFor(() -> found.size() == 2, 10000);
        // get() fails the test if CAM-A was not among the two reports.
        CameraBean door = found.stream().filter(b -> b.getDevID().equals("CAM-A")).findFirst().get();
        assertEquals("Door", door.getDevName());
        assertEquals("192.168.1.20", door.getDevIP());
        assertEquals(81, door.getPort());
        assertEquals(1, door.getDeviceType());
        assertTrue(found.stream().anyMatch(b -> b.getDevID().equals("CAM-B")));
    }

    @Test
    public void addedCamerasAreStoredAndLoggedInUnlessTheCredentialsAreWrong() throws Exception {
        addCamera(root, "CAM-A", "admin", "a");
        addCamera(root, "CAM-B", "admin", "b");

        Camera a = add("CAM-A", "a");
        Camera b = add("CAM-B", "wrong");
        // CAM-X has no folder, so the three cameras cover right password (status 1), wrong
        // password (-23) and unknown uid (21).
        Camera unknown = add("CAM-X", "x");

        waitFor(() -> a.getStatus() == 1 && b.getStatus() == -23 && unknown.getStatus() == 21, 10000);
        // All three are stored, whatever their login result.
        assertEquals(3, CameraDao.getInstance(app).queryAll().size());
        assertTrue(a.getCamHandler() != b.getCamHandler());
        // The wrong-password camera received no command of any kind.
        assertEquals(0, count("CAM-B", ""));
    }

    @Test
    public void statusAnswersUpdateTheStoredCamera() throws Exception {
        Camera a = loggedIn("CAM-A", "name=Door", "sys_ver=3.2.1.4", "type=2", "sdstatus=1", "sdtotal=7600",
                "sdfree=1200");

        // Waiting for the 24579 event as well makes sure that answer has been handled before the
        // fields are read.
        waitFor(() -> "Door".equals(stored("CAM-A").getDevName()) && heard(a, 24579), 10000);
        CameraBean bean = stored("CAM-A");
        assertEquals("3.2.1.4", bean.getSys_ver());
        assertEquals(2, bean.getDeviceType());
        assertEquals(1, bean.getSdstatus());
        assertEquals(7600, bean.getSdtotal());
        assertEquals(1200, bean.getSdfree());
        // The live Camera's bean is updated too, not only the stored copy.
        assertEquals(2, a.getCameraBean().getDeviceType());
    }

    @Test
    public void aCameraClockOffByMoreThanAMinuteIsSet() throws Exception {
        addCamera(root, "CAM-B", "admin", "pw");
        // CAM-B's clock offset of 30 is within a minute, so it must be left alone; CAM-A's -3600
        // is not.
        Files.write(new File(root, "CAM-B/clock").toPath(), "30".getBytes(StandardCharsets.UTF_8));
        Camera b = add("CAM-B", "pw");
        addCamera(root, "CAM-A", "admin", "pw", "tz=-28800");
        File clock = new File(root, "CAM-A/clock");
        Files.write(clock.toPath(), "-3600".getBytes(StandardCharsets.UTF_8));
        add("CAM-A", "pw");

        waitFor(() -> {
            try {
                // One 24595 command for CAM-A, CAM-B's 24578 answer heard, and CAM-A's clock
                // brought to within 2 of zero.
                return count("CAM-A", "24595") == 1 && heard(b, 24578)
                        && Math.abs(Long.parseLong(new String(Files.readAllBytes(clock.toPath())).trim())) <= 2;
            } catch (Exception e) {
                // The clock file can be unreadable mid-write, so a parse error only means "not
                // yet" and waitFor tries again.
                return false;
            }
        }, 5000);
        assertEquals(0, count("CAM-B", "24595"));
        // CAM-B's clock file is unchanged, byte for byte.
        assertEquals("30", new String(Files.readAllBytes(new File(root, "CAM-B/clock").toPath())));
    }

    @Test
    public void deleteRemovesTheCameraAndItsMessages() throws Exception {
        Camera a = loggedIn("CAM-A");
        MessageBean picture = new MessageBean();
        // A message tied to the camera by did, to show that deleting the camera takes it away too.
        picture.setDid("CAM-A");
        picture.setMsgType(1);
        MessageDao.getInstance(app).insert(picture);

        assertTrue(manager.deleteCamera(a));

        assertFalse(CameraDao.getInstance(app).isExist("CAM-A"));
        assertNull(manager.getCamera("CAM-A"));
        assertTrue(MessageDao.getInstance(app).queryMessage("CAM-A", 1).isEmpty());
    }

    @Test
    public void ptzCommandsAndTransmittedFilesReachTheCamera() throws Exception {
        Camera a = loggedIn("CAM-A");
        a.controlCamera(3);
        // Checked with no wait, so the command is in the log by the time controlCamera returns.
        assertTrue(commands("CAM-A").contains("24601 {\"command\":3,\"onestep\":1}"));

        byte[] firmware = "firmware image".getBytes(StandardCharsets.UTF_8);
        File local = new File(root, "fw.bin");
        Files.write(local.toPath(), firmware);
        // Read before the transfer; the event strings are built from the handle's decimal digits,
        // so the int prints the same.
        int handle = (int) a.getCamHandler();
        assertEquals(0, a.TransmitFile(0, "/upgrade/fw.bin", local.getPath())); // 0: a transfer type

        // The transfer reports progress as 24768 events with the percentage; both 0 and 100 must
        // appear.
        waitFor(() -> events.contains(handle + " 24768 100"), 10000);
        assertTrue(events.contains(handle + " 24768 0"));
        // The file lands in the camera's files/ folder under its remote name.
        assertArrayEquals(firmware, Files.readAllBytes(new File(root, "CAM-A/files/fw.bin").toPath()));
    }

    @Test
    public void onlyACameraWithABatteryIsRequeriedEveryMinute() throws Exception {
        // Only CAM-A reports a battery; after login each camera has been sent 24577 exactly once.
        Camera a = loggedIn("CAM-A", "sys_ver=1.0.0.7", "type=7", "battery=80");
        Camera b = loggedIn("CAM-B", "sys_ver=1.0.0.1");
        waitFor(() -> a.getCameraBean().getBattery() == 80 && heard(a, 24579) && heard(b, 24577), 10000);
        assertEquals(1, count("CAM-A", "24577"));

        a.getBatterStatusFor60s();
        b.getBatterStatusFor60s();
        // The 100 ms idle runs the first query at once (2); another 60 s of main-looper time runs
        // the next (3), while CAM-B, which has no battery, stays at 1.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, count("CAM-A", "24577"));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(3, count("CAM-A", "24577"));
        assertEquals(1, count("CAM-B", "24577"));
    }
}
