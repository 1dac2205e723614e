/*
 * Maps the camera API onto the native Device and Search classes, with one native call per method
 * where a native call is made. Each forwarding method first calls getInstance on the target class
 * and then passes its arguments on. Camera handles travel as long in this API but as int in the
 * native layer, so the handle is widened on creation and narrowed back on every later call.
 * Methods come in matching pairs around the same handle: init/cleanup, create/delete,
 * login/logout, and open/close for stream, audio, talk and playback.
 */
package com.renretia.api;

import android.util.Log;

import com.zendenia.libs.Device;
import com.zendenia.libs.Search;

import java.util.Arrays;

public class BlueCaller {

    /**
     * Calling getInstance makes sure Device is initialized, and its static block loads the native
     * libraries. The result is Init's native status code, passed through unchanged.
     */
    public static int initializeApiLib() {
        Device.getInstance();
        return Device.Init();

    }

    /**
     * Cleanup returns void, so this always reports 0 whatever the native side did.
     */
    public static int destoryApiLib() {
        Device.getInstance();
        Device.Cleanup();
        return 0;
    }

    public static int checkNet() {
        Device.getInstance();
        return Device.NetDetect();
    }

    public static long createCamera(String userName, String DID, String groupName, int index, String password) {

        Device.getInstance();
        // password goes to uid, userName to initStr and DID to userData. groupName and
        // index are not passed on. The int handle is widened to long.
        return Device.CreateDevice(password, userName, DID);
    }

    /**
     * The (int) cast keeps the low 32 bits of the handle. createCamera widened an int, so the
     * round trip gives back the same id: handle 7 becomes 7 again. reconnect and delay go straight
     * to IfAutoRE and AutoREDelay.
     */
    public static int setReconnect(long cameraId, int reconnect, int delay) {
        Device.getInstance();
        return Device.SetAutoReconnect((int) cameraId, reconnect, delay);
    }

    public static int destroyCamera(long cameraId) {
        Device.getInstance();
        return Device.DeleteDevice((int) cameraId);
    }

    /**
     * Login always gets the fixed timeout argument 2000, so callers cannot choose it.
     */
    public static int openCamera(long cameraId) {
        Device.getInstance();
        return Device.Login((int) cameraId, 2000);
    }

    public static int closeCamera(long cameraId) {
        Device.getInstance();
        return Device.Logout((int) cameraId);
    }

    public static int registerCallBack(long cameraId, Object mSDKEventObj) {
        Device.getInstance();
        return Device.SetSDKCallBack((int) cameraId, mSDKEventObj);
    }

    /**
     * Passes null as the string, so the native call gets no payload. getCameraParamExtend and
     * setCameraParam make the same ConfigData call with the caller's string, so the three differ
     * only in the cmd and string supplied.
     */
    public static int getCameraParam(long cameraId, int cmd) {
        Device.getInstance();
        return Device.ConfigData((int) cameraId, cmd, null);
    }

    public static int getCameraParamExtend(long cameraId, int cmd, String strValue) {
        Device.getInstance();
        return Device.ConfigData((int) cameraId, cmd, strValue);
    }

    public static int setCameraParam(long cameraId, int cmd, String jsonStr) {
        Device.getInstance();
        return Device.ConfigData((int) cameraId, cmd, jsonStr);
    }

    /**
     * cmd is not forwarded. channel is what reaches OpenStream, as its videoQuality argument.
     */
    public static int openStream(long cameraId, int cmd, int channel) {
        Device.getInstance();
        return Device.OpenStream((int) cameraId, channel);
    }

    public static int closeStream(long cameraId) {
        Device.getInstance();
        return Device.CloseStream((int) cameraId);
    }

    /**
     * channel is passed as the native soundType argument.
     */
    public static int openAudio(long cameraId, int channel) {
        Device.getInstance();
        return Device.OpenSound((int) cameraId, channel);
    }

    public static int closeAudio(long cameraId) {
        Device.getInstance();
        return Device.CloseSound((int) cameraId);
    }

    public static int openSpeek(long cameraId) {
        Device.getInstance();
        return Device.OpenTalk((int) cameraId);
    }

    public static int closeSpeek(long cameraId) {
        Device.getInstance();
        return Device.CloseTalk((int) cameraId);
    }

    /**
     * length goes to SendTalkData as dataSize, separately from the array. Arrays.toString writes
     * every byte of talkData into the log message before the data is sent.
     */
    public static int sendVoiceData(long cameraId, byte[] talkData, int length) {

        Log.i("CameraTAg-------", " sendTalkData:" + String.format("%s", Arrays.toString(talkData)) + " size:" + length);
        Device.getInstance();
        return Device.SendTalkData((int) cameraId, talkData, length);
    }

    /**
     * Takes an int id directly, so unlike the other methods no narrowing cast happens here.
     */
    public static int TransmitFile(int cameraId, String dstPath, String localpath) {
        Device.getInstance();
        return Device.TransmitFile(cameraId, dstPath, localpath);
    }


    public static int controlCamera(long cameraId, int command) {
        return 0;
    }

    /**
     * The search callback is global to Search and takes no camera handle, unlike registerCallBack,
     * which is per device.
     */
    public static int registerSearchCallBack(Object mSerachEventObj) {
        Search.getInstance();
        return Search.SetSearchDeviceCallBack(mSerachEventObj);
    }

    public static int initSearchApi() {
        Search.getInstance();
        return Search.InitSearchEnv();

    }

    /**
     * Returns 0 regardless of what CleanupSearchEnv does.
     */
    public static int destorySearchApi() {
        Search.getInstance();
        Search.CleanupSearchEnv();
        return 0;
    }

    public static int searchCamera() {
        Search.getInstance();
        return Search.SearchDevice();
    }

    public static int queryRecordFileList(long cameraId, int startYear, int startMonth, int startDay, int startHour, int startMinute, int startSecond, int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond) {
        return 0;
    }

    public static int registerRecordCallBack(long cameraId, Object recordCallBackObj) {
        return 0;
    }

    /**
     * recordPath is passed as the native pPlayBacktime and headerSize as seek.
     */
    public static int openPlayRecord(long cameraId, String recordPath, int headerSize) {
        Device.getInstance();
        return Device.OpenPlayBack((int) cameraId, recordPath, headerSize);
    }

    /**
     * callBackObj is not forwarded; only the narrowed handle reaches ClosePlayBack.
     */
    public static int closePlayRecord(long cameraId, String callBackObj) {
        Device.getInstance();
        return Device.ClosePlayBack((int) cameraId);
    }

    public static int changeRecordIndex(long cameraId, String jsonData, int timeIndex) {
        return 0;
    }

    public static int recordStart(long cameraId, String filePath, int recorderType, int width, int heigth) {
        return 0;
    }

    public static int recordStop(long cameraId) {
        return 0;
    }

    public static int takePicture(long cameraId, String filePath) {
        return 0;
    }

    /**
     * record becomes the native fileName. Progress for the same handle is read through
     * queryDownloadPosition and ended through stopDownload.
     */
    public static int downloadFromCamera(long cameraId, String record, String path) {
        Device.getInstance();
        return Device.DownloadFile((int) cameraId, record, path);
    }

    public static int queryDownloadPosition(long cameraId) {
        Device.getInstance();
        return Device.GetDownloadPos((int) cameraId);
    }

    public static int pauseRecord(long cameraId, String filePath) {
        return 0;
    }

    public static int stopDownload(long cameraId) {
        Device.getInstance();
        return Device.StopDownload((int) cameraId);
    }

    public static int registerStreamCallBack(long cameraId, Object callBackFunction) {
        return 0;
    }

    public static int YUV420ToRGB565(byte[] YUV420, byte[] RGB565, int width, int height) {
        return 0;
    }

    public static int upLoadFileToCamera(long cameraId, String filePath) {
        return 0;
    }
}
