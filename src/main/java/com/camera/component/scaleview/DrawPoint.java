/*
 * Holds one point on a time axis: position in seconds, recording length, type, file path and size,
 * plus a derived count and an "HH:MM:SS" label in curTime. setPosion builds the label whenever
 * position is set, including through the full constructor, while the no-arg constructor assigns
 * posion directly and leaves curTime null.
 */
package com.camera.component.scaleview;

public class DrawPoint {

    int posion;//点在时间轴的位置
    int type;
    int timeLen;//录像时长
    int count;
    String filePath;
    String curTime;
    long record_size;

    public DrawPoint(){
        filePath = null;
        type = -1;
        timeLen = 0;
        posion = 0;
        record_size = 0;
    }

    public DrawPoint(int posion, int timeLen,int type,String filePath,long record_file_size){
        this.setPosion(posion);
        this.timeLen = timeLen;
        // Integer division: timeLen 300 gives 5, then 50/25 = 2; timeLen 150 gives 2, then 20/25 =
        // 0. Only this constructor derives count, and setTimeLen leaves it unchanged.
        int sec = timeLen / 60;
        count = (sec * 10) / 25;
        this.type = type;
        this.filePath = filePath;
        this.record_size = record_file_size;
    }

    public void setFilePath(String filePath){
        this.filePath = filePath;
    }

    public void setPosion(int posion) {
        this.posion = posion;
        int h,m,s;

        // Example: 3725 gives h=1, m=(3725-3600)/60=2, s=5, so "01:02:05". Hours are not wrapped,
        // so 90000 gives "25:00:00".
        h = posion / 3600;
        m = (posion - 3600*h) / 60;
        s = posion - 3600*h - 60*m;
        String time = String.format("%02d:%02d:%02d",h,m,s);
        setCurTime(time);
    }
    public void setCount(int count) {
        this.count = count;
    }

    public void setTimeLen(int timeLen){this.timeLen = timeLen;}

    public void setType(int type){
        this.type = type;
    }

    public void setRecord_size(long record_size){ this.record_size = record_size;}

    public String getFilePath(){
        return filePath;
    }

    public int getCount() {
        return count;
    }

    public int getPosion() {
        return posion;
    }

    public int getTimeLen(){return timeLen;}

    public int getType(){
        return type;
    }

    public long getRecord_size(){
        return record_size;
    }

    public String getCurTime(){ return curTime;}

    public void setCurTime(String curTime) {
        this.curTime = curTime;
    }
}
