package testutil;


import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: a camera stand-in folder (stubs/native reads it through camera.stub.dir), waiting
 * for answers that come from the stand-in's threads, and a fresh app state between tests.
 */
public final class StubCameras {

    private StubCameras() {
    }

    /** A new, empty stand-in folder that the stand-in reads from now on. */
    public static File newStubDir() throws IOException {
        File root = Files.createTempDirectory("camstub").toFile();
        System.setProperty("camera.stub.dir", root.getAbsolutePath());
        return root;
    }

    /**
     * A camera of the folder; settings are "key=value" lines of camera.properties besides user and
     * password.
     */
    public static File addCamera(File root, String uid, String user, String password, String... settings)
            throws IOException {
        File dir = new File(root, uid);
        new File(dir, "tf").mkdirs();
        new File(dir, "alarm").mkdirs();
        StringBuilder props = new StringBuilder("user=" + user + "\npassword=" + password + "\n");
        for (String s : settings) {
            props.append(s).append('\n');
        }
        Files.write(new File(dir, "camera.properties").toPath(), props.toString().getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Waits until the condition holds, running the main looper (and its clock) meanwhile.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper and lets the stand-in's threads go on for ms.
     */
    public static void settle(long ms) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms);
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Ends the cameras of this test and forgets the app's singletons, so the next test's app
     * starts on a new database. Robolectric keeps static fields between tests.
     */
    public static void resetApp() throws Exception {
        Object manager = staticField("com.renretia.camManager.CameraManager", "instance");
        if (manager != null) {
            manager.getClass().getMethod("onDestory").invoke(manager);
        }
        Object db = staticField("com.renretia.db.DBHelper", "instance");
        if (db != null) {
            db.getClass().getMethod("close").invoke(db);
        }
        for (String c : new String[]{"com.renretia.camManager.CameraManager", "com.renretia.db.DBHelper",
                "com.renretia.db.CameraDao", "com.renretia.db.MessageDao"}) {
            setStaticField(c, "instance", null);
        }
        // each test's clock starts anew
        setStaticField("com.camera.utils.CommonUtils", "lastClickTime", -1000L);
        ShadowLooper.idleMainLooper();
    }

    private static Object staticField(String className, String name) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStaticField(String className, String name, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
