/*
 * Maps seconds to pixels with allBlockNum ticks of scaleNumber seconds across the width and
 * centerNum on the middle line. A drag moves centerNum within min to max and reports it through
 * onChanged, along with the record under it through onRecordPath. Lifting the finger calls
 * onPlayVideo if the last move landed on a record. AddPoint, clearPoint, pointAt and onDraw share
 * this object's lock over the list of records.
 */
package com.camera.component.scaleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A timeline of one day in seconds (min to max) with the day's records on it. The number at the
 * centre line is the current one; dragging moves it, reports the record under it and, when the
 * drag ends on a record, asks for it to be played.
 */
public class ScaleView extends View {

    public interface NumberListener {
        void onChanged(int number);

        void onRecordPath(String filePath, long record_size, int type, int posion, int timeLen, String curTime);

        void onPlayVideo();
    }

    /**
     * 86400 seconds: one whole day.
     */
    private int maxNumber = 86400;
    private int minNumber = 0;
    /** Seconds between two ticks. */
    private int scaleNumber = 60;
    /** Ticks across the view's width. */
    private int allBlockNum = 60;
    /**
     * Seconds under the centre line. A drag keeps it within min to max, but setCenterNum does not
     * clamp it.
     */
    private int centerNum = 0;
    private final List<DrawPoint> points = new ArrayList<>();
    private NumberListener numberListener;
    private DrawPoint selected;
    private float lastX;

    private final Paint scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint recordPaint = new Paint();
    private final Paint centerPaint = new Paint();

    public ScaleView(Context context) {
        super(context);
        scalePaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        recordPaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        centerPaint.setColor(Color.RED);
        centerPaint.setStrokeWidth(3);
    }

    public void setMaxNumber(int maxNumber) { this.maxNumber = maxNumber; }
    public void setMinNumber(int minNumber) { this.minNumber = minNumber; }
    public void setScaleNumber(int scaleNumber) { this.scaleNumber = scaleNumber; }
    public void setAllBlockNum(int allBlockNum) { this.allBlockNum = allBlockNum; }
    public void setTextSize(int textSize) { textPaint.setTextSize(textSize); }
    public void setCenterNum(int centerNum) { this.centerNum = centerNum; }
    public void setNumberListener(NumberListener numberListener) { this.numberListener = numberListener; }

    public synchronized void AddPoint(DrawPoint point) {
        points.add(point);
    }

    public synchronized void clearPoint() {
        points.clear();
        // The selection is dropped with the records, so a release does not play a removed record.
        selected = null;
    }

    public void refreshCanvas() {
        // Uses postInvalidate, so it may be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * The number as a time of day, "HH:mm".
     */
    public String getScaleText(int number) {
        // 45296 seconds gives 12:34; the seconds are dropped.
        return String.format("%02d:%02d", number / 3600, number % 3600 / 60);
    }

    private float secondsPerPixel() {
        // With the defaults, 3600 seconds span the width, which is about 3.33 s per pixel at 1080
        // px. Before layout the width is 0, and 1 is used.
        return getWidth() > 0 ? (float) (scaleNumber * allBlockNum) / getWidth() : 1f;
    }

    /**
     * The record under number; a record is at least one tick wide.
     */
    private synchronized DrawPoint pointAt(int number) {
        for (DrawPoint p : points) {
            // A record covers [posion, posion + max(timeLen, scaleNumber)). A 10-second record at
            // 3600 with 60-second ticks covers 3600 to 3659.
            if (number >= p.getPosion() && number < p.getPosion() + Math.max(p.getTimeLen(), scaleNumber)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left moves forward in time: 30 px left at 3.33 s per pixel adds 100
                // seconds.
                int moved = Math.round((lastX - event.getX()) * secondsPerPixel());
                lastX = event.getX();
                centerNum = Math.max(minNumber, Math.min(maxNumber, centerNum + moved));
                if (numberListener != null) {
                    numberListener.onChanged(centerNum);
                    // Only recomputed while a listener is set. The release below acts on the
                    // result of the last move.
                    selected = pointAt(centerNum);
                    if (selected != null) {
                        numberListener.onRecordPath(selected.getFilePath(), selected.getRecord_size(), selected.getType(),
                                selected.getPosion(), selected.getTimeLen(), selected.getCurTime());
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (numberListener != null && selected != null) {
                    numberListener.onPlayVideo();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float perPixel = secondsPerPixel();
        // Seconds at the left edge: a centre of 43200 on 1080 px at 3.33 s per pixel gives 41400.
        int left = centerNum - Math.round(width / 2f * perPixel);
        for (DrawPoint p : points) {
            // Records fill the top half, at least one tick wide, matching pointAt.
            float x = (p.getPosion() - left) / perPixel;
            float w = Math.max(p.getTimeLen(), scaleNumber) / perPixel;
            canvas.drawRect(x, 0, x + w, height / 2f, recordPaint);
        }
        // Rounds down to a tick: a left edge of 41410 with 60-second ticks starts at 41400.
        int first = (left / scaleNumber) * scaleNumber;
        for (int n = first; n <= left + width * perPixel; n += scaleNumber) {
            // No ticks are drawn beyond min or max, so the ends of the day show blank.
            if (n < minNumber || n > maxNumber) {
                continue;
            }
            float x = (n - left) / perPixel;
            // Every tenth tick is tall and labelled: every 10 minutes with 60-second ticks.
            boolean major = (n / scaleNumber) % 10 == 0;
            canvas.drawLine(x, 0, x, major ? height / 3f : height / 6f, scalePaint);
            if (major) {
                canvas.drawText(getScaleText(n), x, height - textPaint.getTextSize() / 2, textPaint);
            }
        }
        // Drawn last, so the centre line stays on top of records and ticks.
        canvas.drawLine(width / 2f, 0, width / 2f, height, centerPaint);
    }
}
