package com.tencent.android.tpush.service.report;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push SDK's report manager, which can't be had. It has only the two accessors
 * ReportTask calls; each makes its report as a line in the Android log and keeps it in reports.
 */
public class ReportManager {

    private static final String TAG = "ReportManager";

    final List<String> reports = new ArrayList<>();

    /** Report type 1: the cached messages, all of them when messages is null. */
    static void access$5200(ReportManager owner, Context context, List<?> messages) {
        owner.report("type 1 messages=" + (messages == null ? "all" : String.valueOf(messages.size())));
    }

    /** Report type 2: the service state, for message id (-1 for none). */
    static void access$5300(ReportManager owner, Context context, long id) {
        owner.report("type 2 id=" + id);
    }

    private synchronized void report(String report) {
        reports.add(report);
        Log.i(TAG, "report " + report);
    }
}
