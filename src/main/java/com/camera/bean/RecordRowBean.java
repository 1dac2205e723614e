package com.camera.bean;

/**
 * A row of the record schedule: the weekday (0 to 6, an index into week_zh_lable) and its period.
 */
public class RecordRowBean {

    private final int index;
    private final TimeItemBean timeItemBean;

    public RecordRowBean(int index, TimeItemBean timeItemBean) {
        this.index = index;
        this.timeItemBean = timeItemBean;
    }

    public int getIndex() { return index; }
    public TimeItemBean getTimeItemBean() { return timeItemBean; }
}
