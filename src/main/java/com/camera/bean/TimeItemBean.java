package com.camera.bean;

/**
 * One recording period of a day: start and end as hour and minute.
 */
public class TimeItemBean {

    private final int starthour;
    private final int startmin;
    private final int endhour;
    private final int endmin;

    public TimeItemBean(int starthour, int startmin, int endhour, int endmin) {
        this.starthour = starthour;
        this.startmin = startmin;
        this.endhour = endhour;
        this.endmin = endmin;
    }

    public int getStarthour() { return starthour; }
    public int getStartmin() { return startmin; }
    public int getEndhour() { return endhour; }
    public int getEndmin() { return endmin; }
}
