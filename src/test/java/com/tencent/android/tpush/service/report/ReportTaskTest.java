/*
 * Runs ReportTask for types 1, 2 and 3 against one ReportManager. It checks the reports the
 * manager collects and the Android log lines, which Robolectric's ShadowLog captures.
 */
package com.tencent.android.tpush.service.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReportTaskTest {

    @Test
    public void eachTypeMakesItsReportAndAnUnknownTypeOnlyLogsAnError() {
        ReportManager owner = new ReportManager();
        new ReportTask(owner, RuntimeEnvironment.getApplication(), 1).run();
        new ReportTask(owner, RuntimeEnvironment.getApplication(), 2).run();
        assertEquals(Arrays.asList("type 1 messages=all", "type 2 id=-1"), owner.reports);

        // Clearing the captured log makes the checks below see only what the type 3 run writes.
        ShadowLog.clear();
        new ReportTask(owner, RuntimeEnvironment.getApplication(), 3).run();
        // A size still of 2 shows type 3 added no report.
        assertEquals(2, owner.reports.size());
        assertTrue(ShadowLog.getLogsForTag("SrvMessageManager").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.equals("unknown report type")));
        // ReportManager logs each report it makes under its own tag, so an empty list shows type 3
        // made none.
        assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag("ReportManager"));
    }
}
