/*
 * Wraps a DatePicker centred on a white frame. The picker stays hidden until showCalendarView2,
 * which caps it at the current time so no later day can be picked. Each date change goes to the
 * listener with the month counted from 1.
 */
package com.camera.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import java.util.Calendar;

/**
 * The playback screen's date picker: a calendar up to today; picking a day reports it with the
 * month counted from 1.
 */
public class TFCalendarLayout extends FrameLayout {

    public interface OnSelectedDateListener {
        void onSelectedDate(int year, int month, int day);
    }

    private final DatePicker datePicker;
    private OnSelectedDateListener listener;

    public TFCalendarLayout(Context context) {
        this(context, null);
    }

    public TFCalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        datePicker = new DatePicker(context);
        datePicker.setVisibility(View.GONE);
        addView(datePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Calendar today = Calendar.getInstance();
        // Opens on today. DatePicker counts months from 0, so picking 5 March reports (year, 3,
        // 5).
        datePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (listener != null) {
                            listener.onSelectedDate(year, monthOfYear + 1, dayOfMonth);
                        }
                    }
                });
    }

    public void setOnSelectedDateListener(OnSelectedDateListener listener) {
        this.listener = listener;
    }

    public void showCalendarView2() {
        // The cap is set again each time the calendar is shown, so it always matches the moment it
        // opens.
        datePicker.setMaxDate(System.currentTimeMillis());
        datePicker.setVisibility(View.VISIBLE);
    }

    public void hideCalendarView2() {
        datePicker.setVisibility(View.GONE);
    }
}
