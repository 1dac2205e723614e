/*
 * Holds the per-camera state that the manager and presenters read and write, and declares what a
 * concrete camera must supply: its lifecycle (create, connect, destroy), parameters, live and
 * playback streams, audio and talk, recording, TF card records and file transfer. The fields are
 * plain state set from outside through the setters, and the class runs no logic on them. Of the
 * abstract methods, createCamera returns a long and playStream, TransmitFile, getDownloadPos and
 * YUV420SPToRGB565 return an int. All the rest are void.
 */
package com.renretia.camManager;

import com.camera.decode.CameraHelper;

/**
 * A camera of the list: its stored bean, the SDK handle, the login status and the state of its
 * streams. Camera implements the SDK calls.
 */
public abstract class BCamera {

    /**
     * Protected, so a subclass can reach the bean directly as well as through getCameraBean and
     * setCameraBean.
     */
    protected CameraBean cameraBean;
    /**
     * Starts at -1 and has no setter in this class, so only a subclass can give it another value.
     * getCamHandler returns -1 until then.
     */
    protected long camHandler = -1;
    /** 0 not connected yet, 1 logged in, 9 adding, 20 creation failed, 21 login failed, -23 wrong password. */
    protected int status;
    /**
     * Read through isRecordLoading. Its setter keeps the field's own spelling, setbRecordLoading.
     */
    protected boolean bRecordLoading;

    private long recordLoadingSize;
    private boolean playing;
    private boolean tfPlayBack;
    private boolean recordAudio;
    private int getTypeCount;
    private String adminUser;
    private String optUser;
    private int zone_arming;
    private int p2pMode;

    public CameraBean getCameraBean() { return cameraBean; }
    public void setCameraBean(CameraBean cameraBean) { this.cameraBean = cameraBean; }
    public long getCamHandler() { return camHandler; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public boolean isTfPlayBack() { return tfPlayBack; }
    public void setTfPlayBack(boolean tfPlayBack) { this.tfPlayBack = tfPlayBack; }
    public boolean isRecordLoading() { return bRecordLoading; }
    public void setbRecordLoading(boolean bRecordLoading) { this.bRecordLoading = bRecordLoading; }
    public void setRecordLoadingSize(long recordLoadingSize) { this.recordLoadingSize = recordLoadingSize; }
    public boolean isRecordAudio() { return recordAudio; }
    public void setRecordAudio(boolean recordAudio) { this.recordAudio = recordAudio; }
    /**
     * The getter's doubled word comes from the field name getTypeCount.
     */
    public int getGetTypeCount() { return getTypeCount; }
    public void setGetTypeCount(int getTypeCount) { this.getTypeCount = getTypeCount; }
    public void setAdminUser(String adminUser) { this.adminUser = adminUser; }
    public void setOptUser(String optUser) { this.optUser = optUser; }
    public void setZone_arming(int zone_arming) { this.zone_arming = zone_arming; }
    public void setP2pMode(int p2pMode) { this.p2pMode = p2pMode; }

    /**
     * The concrete camera decides which manager it belongs to. This class keeps no reference to
     * one.
     */
    public abstract CameraManager getCameraManager();

    public abstract CameraHelper getCameraDecoder();

    /**
     * The manager is passed untyped as Object, so each subclass must cast it to the type it
     * expects.
     */
    public abstract long createCamera(Object manager);

    public abstract void destoryCamera();

    public abstract void connectCamera();

    /**
     * The one-argument overload asks by type alone. The next one also sends a parameter string.
     */
    public abstract void getCameraParam(int type);

    public abstract void getCameraParam(int type, String param);

    /**
     * setCameraParam comes in two overloads, one sending the value as a string and one as an int.
     * Both are keyed by the same int type.
     */
    public abstract void setCameraParam(int type, String param);

    public abstract void setCameraParam(int type, int param);

    public abstract void controlCamera(int param);

    /**
     * The only stream call that returns a value. closeStream takes no channel.
     */
    public abstract int playStream(int channel);

    public abstract void closeStream();

    /**
     * The live callback is registered per channel. The playback one below takes only the holder.
     */
    public abstract void setStreamCallBack(Object holder, int channel);

    public abstract void setPlayBackStreamCallBack(Object holder);

    public abstract void openAudio();

    public abstract void closeAudio();

    public abstract void takePicture(String pdir);

    public abstract void startRecordVideo(String path, String fileName, int formatType, int channel);

    public abstract void stopRecordVideo(String fileName);

    public abstract void startLoadRecord(String path, String remoteDir);

    public abstract void stopLoadRecord(String remoteDir);

    public abstract void openTalk();

    public abstract void closeTalk();

    public abstract void sendTalkData(byte[] buf, int length);

    public abstract int TransmitFile(int type, String dstPath, String localPath);

    /**
     * The date range is passed as six separate ints rather than as date objects.
     */
    public abstract void getTfVideoList(int startYear, int startMonth, int startDay,
                                        int endYear, int endMonth, int endDay);

    public abstract void openTfRecord(String path, int postion);

    public abstract void closeTfRecord(String path);

    public abstract void setRecordCallBack(Object holder);

    public abstract void playTfPos(String path, int postion);

    public abstract void downloadFile(String remoteDir, String localDir);

    public abstract int getDownloadPos();

    public abstract void stopDownloadFile();

    /**
     * Writes into the caller's rgb array. The source layout is described by width, height and a
     * separate row stride.
     */
    public abstract int YUV420SPToRGB565(byte[] yuv, int[] rgb, int width, int height, int stride);

    public abstract void getBatterStatusFor60s();
}
