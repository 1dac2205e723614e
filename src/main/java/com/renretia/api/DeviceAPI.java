/*
 * Public static facade for the app, delegating every call to BlueCaller, sometimes under another
 * name: exitLib goes to destoryApiLib, openTalk to openSpeek, and playRecordPosition to
 * changeRecordIndex. Initializing the class loads the voiceRecog native library. Two methods do
 * more than forward: record queries are widened to whole days, and startVoicePlayer builds a
 * VoicePlayer with a fixed frequency table. Wrappers declared void discard the status code that
 * BlueCaller returns.
 */
package com.renretia.api;

import voice.encoder.VoicePlayer;

public class DeviceAPI {

    static {
        // System.loadLibrary throws UnsatisfiedLinkError during class initialization if voiceRecog
        // cannot be loaded, and then no method of this class can run.
        System.loadLibrary("voiceRecog");
    }

    public static int initializeApiLib() {
        return BlueCaller.initializeApiLib();
    }

    public static int exitLib() {
        return BlueCaller.destoryApiLib();
    }

    public static int checkNet() {
        return BlueCaller.checkNet();
    }

    public static int initSearchCamera() {
        return BlueCaller.initSearchApi();
    }

    /**
     * The status from BlueCaller is dropped, so callers get no result code for this registration.
     */
    public static void registerSearchCallBack(Object mSerachEventObj) {
        BlueCaller.registerSearchCallBack(mSerachEventObj);
    }

    public static int destorySearchCamera() {
        return BlueCaller.destorySearchApi();
    }

    public static int searchCamera() {
        return BlueCaller.searchCamera();
    }

    public static int registerCallBack(long cameraId, Object mSDKEventObj) {
        return BlueCaller.registerCallBack(cameraId, mSDKEventObj);
    }

    /**
     * The handle returned here is the value that every later cameraId parameter expects.
     */
    public static long createCamera(String userName, String DID, String groupName, int index, String password) {
        return BlueCaller.createCamera(userName, DID, groupName, index, password);
    }

    public static int setReconnect(long cameraId, int reconnect, int delay) {
        return BlueCaller.setReconnect(cameraId, reconnect, delay);
    }

    //删除设备
    public static int destoryCamera(long cameraId) {
        return BlueCaller.destroyCamera(cameraId);
    }

    public static int openCamera(long cameraId) {
        return BlueCaller.openCamera(cameraId);
    }

    //关闭设备
    public static int closeCamera(long cameraId) {
        return BlueCaller.closeCamera(cameraId);
    }

    public static int getCameraParam(long cameraId, int cmd) {
        return BlueCaller.getCameraParam(cameraId, cmd);
    }

    /**
     * This overload with a string routes to getCameraParamExtend; the two-argument form sends null
     * instead.
     */
    public static int getCameraParam(long cameraId, int cmd, String jsonStr) {
        return BlueCaller.getCameraParamExtend(cameraId, cmd, jsonStr);
    }

    public static int setCameraParam(long cameraId, int cmd, String jsonParam) {
        return BlueCaller.setCameraParam(cameraId, cmd, jsonParam);
    }

    /**
     * cmd is handed on, but BlueCaller.openStream does not pass it to the native layer.
     */
    public static int openStream(long cameraId, int cmd, int channel) {
        return BlueCaller.openStream(cameraId, cmd, channel);
    }

    public static int closeStream(long cameraId) {
        return BlueCaller.closeStream(cameraId);
    }

    /**
     * Declared void, so the int returned by BlueCaller is discarded.
     */
    public static void registerStreamCallBack(long cameraId, Object callBackFunction) {
        BlueCaller.registerStreamCallBack(cameraId, callBackFunction);
    }

    public static int control(long cameraId, int command) {
        return BlueCaller.controlCamera(cameraId, command);
    }

    /*
     * Aduio and talk function
     */

    public static int openAudio(long cameraId, int channel) {
        return BlueCaller.openAudio(cameraId, channel);
    }

    public static int closeAudio(long cameraId) {
        return BlueCaller.closeAudio(cameraId);
    }

    public static int openTalk(long cameraId) {
        return BlueCaller.openSpeek(cameraId);
    }

    public static int closeTalk(long cameraId) {
        return BlueCaller.closeSpeek(cameraId);
    }

    //对讲功能 发送采集到的语音数据
    public static int sendTalkData(long cameraId, byte[] talkData, int length) {
        return BlueCaller.sendVoiceData(cameraId, talkData, length);
    }

    /**
     * Takes an int id like BlueCaller.TransmitFile, so it skips the long handle used elsewhere.
     */
    public static int TransmitFile(int cameraId, String dstPath, String localpath) {
        return BlueCaller.TransmitFile(cameraId, dstPath, localpath);
    }

    public static int queryRecordFileList(long cameraId, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        // Writes only the start day to standard output.
        System.out.println("Day == " + startDay);
        // Widens the date range to whole days. Start 2024-3-5 and end 2024-3-7 become 5 March
        // 00:00:00 through 7 March 23:59:59.
        return BlueCaller.queryRecordFileList(cameraId, startYear, startMonth, startDay, 0, 0, 0, endYear, endMonth, endDay, 23, 59, 59);
    }

    public static int registerRecordCallBack(long cameraId, Object recordCallBackObj) {
        return BlueCaller.registerRecordCallBack(cameraId, recordCallBackObj);
    }

    public static int openPlayRecord(long cameraId, String recordPath, int headerSize) {
        return BlueCaller.openPlayRecord(cameraId, recordPath, headerSize);
    }

    public static int closePlayRecord(long cameraId, String callBackObj) {
        return BlueCaller.closePlayRecord(cameraId, callBackObj);
    }

    /**
     * atIndex is passed as jsonData and mThumbIndex as timeIndex.
     */
    public static int playRecordPosition(long cameraId, String atIndex, int mThumbIndex) {

        return BlueCaller.changeRecordIndex(cameraId, atIndex, mThumbIndex);
    }

    /**
     * record and path map to the native fileName and localPath arguments.
     */
    public static int downloadFile(long cameraId, String record, String path) {
        return BlueCaller.downloadFromCamera(cameraId, record, path);
    }

    public static int queryDownloadPosition(long cameraId) {
        return BlueCaller.queryDownloadPosition(cameraId);
    }

    public static int stopDownloadFile(long cameraId) {
        return BlueCaller.stopDownload(cameraId);
    }

    public static int startRecorder(long cameraId, String filePath, int recorderType, int width, int heigth) {
        return BlueCaller.recordStart(cameraId, filePath, recorderType, width, heigth);
    }

    public static int stopRecorder(long cameraId) {
        return BlueCaller.recordStop(cameraId);
    }

    public static int takePicture(long cameraId, String fullTmpPath) {
        return BlueCaller.takePicture(cameraId, fullTmpPath);
    }

    public static VoicePlayer startVoicePlayer() {
        // Builds 19 tones spaced 150 apart, starting at 4000. Entry i is 4000 + 150*i, so freqs[1]
        // is 4150 and freqs[18] is 6700.
        int[] freqs = new int[19];
        VoicePlayer voicePlayer = new VoicePlayer();
        int start = 4000;
        int interval = 150;
        for (int i = 0; i < freqs.length; i++)
            freqs[i] = start + interval * i;
        voicePlayer.setFreqs(freqs);
        voicePlayer.setFreqs(freqs);
        // A new VoicePlayer is built on each call, and no reference to it is kept here.
        return voicePlayer;
    }

    public static int YUV420ToRGB565(byte[] YUV420, byte[] RGB565, int width, int heigth) {
        return BlueCaller.YUV420ToRGB565(YUV420, RGB565, width, heigth);
    }
}
