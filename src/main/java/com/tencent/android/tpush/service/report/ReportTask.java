package com.tencent.android.tpush.service.report;

import android.content.Context;

import com.tencent.android.tpush.log.TLogger;

/**
 * A report task run for a given report type.
 */
class ReportTask
        implements Runnable {

    Context       context    = null;
    final ReportManager owner;
    int           reportType = 0;

    /**
     * Creates a report task.
     *
     * @param context    上下文
     * @param reportType 上报类型
     */
    public ReportTask(ReportManager owner, Context context, int reportType) {
        this.owner = owner;
        this.context = context;
        this.reportType = reportType;
    }

    @Override
    public void run() {
        // The report type selects which report the owner sends
        switch (reportType) {
            case 1:
                // Type 1 always passes null as its third argument.
                ReportManager.access$5200(owner, context, null);
                break;
            case 2:
                // Type 2 always passes -1L as its numeric argument.
                ReportManager.access$5300(owner, context, -1L);
                break;
            // Any type other than 1 or 2 sends nothing and only logs an error, so new report types
            // need a case here.
            default:
                TLogger.error("SrvMessageManager", "unknown report type");
                break;
        }
    }
}
