/*
 * Gives TimeSetView_copy three schedule rows and lays it out at 480x800, so that the RecyclerView
 * creates and binds its children. The test then reads each row's weekday label and start and end
 * times.
 */
package com.camera.component;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.allbcam.R;
import com.camera.bean.RecordRowBean;
import com.camera.bean.TimeItemBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TimeSetViewCopyTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsOneRowPerScheduleWithWeekdayAndTimes() {
        TimeSetView_copy view = new TimeSetView_copy(RuntimeEnvironment.getApplication());
        // Each row pairs a weekday index (0, 3, 6) with start and end hour and minute.
        view.addTimeList(Arrays.asList(
                new RecordRowBean(0, new TimeItemBean(8, 5, 17, 30)),
                new RecordRowBean(3, new TimeItemBean(0, 0, 23, 59)),
                new RecordRowBean(6, new TimeItemBean(12, 0, 13, 0))));
        // A RecyclerView creates child views only during layout, so measure and layout are needed
        // before children can be counted.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        RecyclerView list = view.findViewById(R.id.time_set_list_view);
        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0);
        // Weekday index 0 shows the label given here, while indices 3 and 6 are checked in the
        // last rows.
        assertEquals("星期日", text(first, R.id.week_cn_tv));
        // Hours and minutes are padded to two digits and joined with " : ", so 8 and 5 become "08
        // : 05".
        assertEquals("08 : 05", text(first, R.id.start_time));
        assertEquals("17 : 30", text(first, R.id.end_time));
        assertEquals("星期三", text(list.getChildAt(1), R.id.week_cn_tv));
        assertEquals("星期六", text(list.getChildAt(2), R.id.week_cn_tv));
        assertEquals("13 : 00", text(list.getChildAt(2), R.id.end_time));
    }
}
