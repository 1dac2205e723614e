/*
 * A non-cancelable progress dialog built in code, with a message line, a horizontal bar whose
 * maximum is 100, a percent label and a cancel button stacked vertically. The owner sets
 * progressBarInterface and calls showProgressBar as the download advances; the complete flag keeps
 * the 100 % result from being sent twice.
 */
package com.camera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allbcam.R;

/**
 * The record download's progress. It reports a positive result once when the progress reaches
 * 100 %, and 0 when the user cancels.
 */
public class RecordLoadDialog extends Dialog {

    public interface ProgressBarInterface {
        void onProgressOnResult(int result);
    }

    /**
     * Public and unset by the constructor; while it is null both the cancel and the completion
     * results are dropped.
     */
    public ProgressBarInterface progressBarInterface;

    private final ProgressBar progressBar;
    private final TextView percentText;
    /**
     * Never cleared again, so each download needs a fresh dialog for its result to fire.
     */
    private boolean complete = false;

    public RecordLoadDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        // The back key and outside touches do not close the dialog, so the user leaves through the
        // cancel button, which reports 0.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView messageText = new TextView(context);
        messageText.setText(message);
        layout.addView(messageText);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        layout.addView(progressBar);
        percentText = new TextView(context);
        layout.addView(percentText);
        Button cancel = new Button(context);
        cancel.setId(R.id.record_load_cancel);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener already finds
                // it closed.
                dismiss();
                if (progressBarInterface != null) {
                    progressBarInterface.onProgressOnResult(0);
                }
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    public void showProgressBar(int percent) {
        progressBar.setProgress(percent);
        // Only the label is capped: 130 shows "100%", while -5 shows "-5%".
        percentText.setText(Math.min(percent, 100) + "%");
        // Using >= means a jump from 90 straight to 120 still completes.
        if (percent >= 100 && !complete) {
            complete = true;
            if (progressBarInterface != null) {
                progressBarInterface.onProgressOnResult(1);
            }
        }
    }
}
