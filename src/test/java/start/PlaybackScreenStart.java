/*
 * Drives one camera from login to playback and prints what the playback screen shows. The camera's
 * settings from camera.properties go into a CameraBean, which is added through CameraManager. The
 * test then waits for the camera's status to reach 1 and opens CameraRecordPreview with the
 * camera's handle. It prints the date, each timeline record and the record panel, then presses
 * play and samples the seek bar. Every wait runs the main looper through StubCameras, and resetApp
 * ends the test.
 */
package start;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allbcam.R;
import com.camera.activity.CameraRecordPreview;
import com.camera.component.scaleview.DrawPoint;
import com.camera.component.scaleview.ScaleView;
import com.renretia.camManager.Camera;
import com.renretia.camManager.CameraBean;
import com.renretia.camManager.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import testutil.StubCameras;

/**
 * The app's start under Robolectric, its host here (README): the application starts, the camera
 * camera.uid of the stand-in folder camera.stub.dir is added the way the app adds one, the
 * playback screen opens with its handle and plays the record it selected, and what the screen
 * shows is printed. Run only by name (-Dtest=PlaybackScreenStart).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenStart {

    /**
     * The unchecked warning comes from casting the reflected points field to List<DrawPoint>.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dcamera.uid the camera is CAM001.
        String uid = System.getProperty("camera.uid", "CAM001");
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("camera.stub.dir"), uid + "/camera.properties"))) {
            settings.load(in);
        }
        CameraBean bean = new CameraBean();
        bean.setDevID(uid);
        // The name falls back to the uid, while user and password stay null when their keys are
        // absent.
        bean.setDevName(settings.getProperty("name", uid));
        bean.setUsername(settings.getProperty("user"));
        bean.setPassword(settings.getProperty("password"));
        Camera camera = new Camera();
        camera.setCameraBean(bean);
        CameraManager.getDeviceManager(app).addCamera(camera);
        // Throws AssertionError if status 1, printed below as logged in, does not arrive within 10
        // seconds.
        StubCameras.waitFor(() -> camera.getStatus() == 1, 10000);
        System.out.println("camera " + uid + " logged in, handle " + camera.getCamHandler());

        Intent intent = new Intent(app, CameraRecordPreview.class).putExtra("camHandler", camera.getCamHandler());
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<CameraRecordPreview> controller = Robolectric.buildActivity(CameraRecordPreview.class, intent).setup();
        CameraRecordPreview screen = controller.get();
        // Gives the looper and the camera threads three seconds to fill in the screen before it is
        // read.
        StubCameras.settle(3000);
        System.out.println("date:    " + text(screen, R.id.txt_data_id));
        // The container's first child is read as the ScaleView timeline; its points field is
        // private, so reflection reads it.
        Object timeline = ((LinearLayout) screen.findViewById(R.id.container)).getChildAt(0);
        Field points = ScaleView.class.getDeclaredField("points");
        points.setAccessible(true);
        // The loop iterates a copy, so changes to the timeline's list during the loop don't affect
        // it.
        for (DrawPoint p : new ArrayList<>((List<DrawPoint>) points.get(timeline))) {
            System.out.println("record:  " + p.getCurTime() + " type " + p.getType() + " " + p.getFilePath());
        }
        // isShown is true only when the view and all its ancestors are visible.
        System.out.println("panel:   " + (screen.findViewById(R.id.layout_no_record_data).isShown() ? "no record"
                : text(screen, R.id.txt_data_time_id) + " length " + text(screen, R.id.txt_record_size_time)));

        screen.findViewById(R.id.img_play).performClick();
        SeekBar seekBar = screen.findViewById(R.id.seekBar_playback);
        // Eight samples 500 ms apart cover about four seconds of playback.
        for (int i = 0; i < 8; i++) {
            StubCameras.settle(500);
            System.out.println("playing: " + seekBar.getProgress() + " / " + seekBar.getMax() + " bytes");
        }
        // The activity is destroyed before resetApp clears the static singletons that Robolectric
        // would otherwise carry into the next test.
        controller.pause().stop().destroy();
        StubCameras.resetApp();
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    private static String text(CameraRecordPreview screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
