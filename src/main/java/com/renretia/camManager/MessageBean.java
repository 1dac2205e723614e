/*
 * A plain holder for one message. MessageDao fills it from the message table, and
 * MessageDao.insert writes it back. date, pos and record_second have no column in that table, so a
 * message read back from the database always has them at their defaults: null, 0 and 0.
 */
package com.renretia.camManager;

/**
 * A message of a camera: a stored picture (type 1), a local video (2), an alarm (3), a TF record
 * (4) or a TF alarm log entry (11).
 */
public class MessageBean {

    private int id;
    /**
     * MessageDao.queryMessage filters on this value. MessageDao.getVideoCount counts only type 2.
     */
    private int msgType;
    private String message;
    /**
     * Kept as a long and read with Cursor.getLong, so values beyond the int range survive a round
     * trip.
     */
    private long time;
    private String localPath;
    private String deviceName;
    private String did;
    /**
     * Not stored by MessageDao, so it is lost when the message is reloaded.
     */
    private String date;
    private int videoSize;
    private String tfPath;
    private int videoType;
    private int alarmType;
    /**
     * Like date, this field is held in memory only and never written to the message table.
     */
    private int pos;
    private int record_second;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getMsgType() { return msgType; }
    public void setMsgType(int msgType) { this.msgType = msgType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public String getDid() { return did; }
    public void setDid(String did) { this.did = did; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public int getVideoSize() { return videoSize; }
    public void setVideoSize(int videoSize) { this.videoSize = videoSize; }
    public String getTfPath() { return tfPath; }
    public void setTfPath(String tfPath) { this.tfPath = tfPath; }
    public int getVideoType() { return videoType; }
    public void setVideoType(int videoType) { this.videoType = videoType; }
    public int getAlarmType() { return alarmType; }
    public void setAlarmType(int alarmType) { this.alarmType = alarmType; }
    public int getPos() { return pos; }
    public void setPos(int pos) { this.pos = pos; }
    public int getRecord_second() { return record_second; }
}
