/*
 * Keeps the app's list of cameras and passes native device events on to the registered listeners.
 * One shared instance is built lazily from a Context. reloadCamList fills cameraList from the
 * CameraDao store, hands this object to each camera through createCamera as its callback target,
 * and reports the loaded list. Each native callback looks for the camera whose handler matches the
 * event's handle, updates that camera's fields or stored record, and passes the event to the
 * CameraEventListener objects. When a camera reports status 1, follow-up parameter reads go out,
 * and their replies return through onGetCameraParamCallBack or ConfigCallBack; a time reply more
 * than a minute off the phone's clock triggers a time write.
 */
package com.renretia.camManager;

import android.content.Context;
import android.util.Log;

import com.renretia.api.DeviceAPI;
import com.renretia.camManager.listener.CamNativeCallbackListener;
import com.renretia.camManager.listener.CameraEventListener;
import com.renretia.db.CameraDao;
import com.renretia.db.MessageDao;
import com.renretia.util.LogUtil;
import com.renretia.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraManager implements CamNativeCallbackListener {
    private static final String TAG = "CameraManager";
    private Context context;
    private CameraDao cameraDao;
    /**
     * Live BCamera objects in load or add order. addCamera, deleteCamera, getCamera(long),
     * onCameraStatusEvent and EventPro lock on this list while they use it.
     */
    private List<BCamera> cameraList = new ArrayList<BCamera>();
    private List<BCamera> camListTemp = new ArrayList<BCamera>();
    /**
     * Listeners get events in registration order. Callers lock this Vector while they iterate it,
     * and several callbacks copy it into a local Vector first.
     */
    private Vector<CameraEventListener> eventListeners = new Vector<CameraEventListener>();
    /**
     * JSON array string of the stored device IDs, built by reloadCamList. It keeps its previous
     * value when the store returns no rows.
     */
    private String camID_Json = "";
    /**
     * The shared instance. It is volatile so that getDeviceManager's unlocked null check sees an
     * instance that is fully built.
     */
    private static volatile CameraManager instance = null;
    /**
     * Push token set through setGX_device_token. While it is empty, EventPro skips XGPushSetParam.
     */
    private String GX_device_token = "";

    /**
     * Binds the DAO for this context. The constructor is public, but only getDeviceManager shares
     * one instance.
     */
    public CameraManager(Context context) {
        this.context = context;
        cameraDao = CameraDao.getInstance(context);
    }

    /**
     * Checks null again under the class lock, so two threads that both pass getDeviceManager's
     * first check still build only one instance.
     */
    private static synchronized void initDeviceManager(Context context) {
        if (instance == null) {
            instance = new CameraManager(context);
        }
    }

    /**
     * The context matters only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static CameraManager getDeviceManager(Context context) {
        if (instance == null) {
            initDeviceManager(context);
        }
        return instance;
    }

    /**
     * Startup here runs only the network check. initialize is a separate call.
     */
    public void initCameraManager() {
        checkNet();
    }


    /**
     * The native result code is only logged. Exceptions are caught and logged, so a failed load
     * does not reach the caller.
     */
    public void initialize() {
        try {
            int result = DeviceAPI.initializeApiLib();
            LogUtil.printLog("---------------DeviceAPI.initializeApiLib() = "+result);
        } catch (Exception e) {
            LogUtil.printLog(e.toString());
        }
    }


    /**
     * Same pattern as initialize: the result is logged and any exception is swallowed.
     */
    public void checkNet() {
        try {
            int result = DeviceAPI.checkNet();
            LogUtil.printLog("------------------DeviceAPI.checkNet() = "+result);
        } catch (Exception e) {
            LogUtil.printLog(e.toString());
        }
    }

    /**
     * The search is set up before this object registers, so search results arrive in
     * SearchCallBack.
     */
    public void initSearchCamera() {
        DeviceAPI.initSearchCamera();
        DeviceAPI.registerSearchCallBack(this);
    }

    /**
     * Clears the callback before destroying the search, the reverse of the order used in
     * initSearchCamera.
     */
    public void unInitSearchCamera() {
        DeviceAPI.registerSearchCallBack(null);
        DeviceAPI.destorySearchCamera();
    }

    /**
     * Rebuilds the list from the store. Each bean becomes a Camera with status 0, and its device
     * ID goes into camID_Json. Example: stored IDs "A" and "B" give camID_Json ["A","B"].
     * Listeners receive the whole list afterwards, without the listener lock.
     */
    public void reloadCamList() {
        List<CameraBean> camBeans = cameraDao.queryAll();
        cameraList.clear();
        // With an empty store the list stays empty and camID_Json is not rewritten.
        if (camBeans.size() > 0) {
            JSONArray jArray = new JSONArray();
            for (CameraBean c : camBeans) {
                BCamera camera = new Camera();
                camera.setCameraBean(c);
                camera.setStatus(0);
                cameraList.add(camera);
                jArray.put(camera.getCameraBean().getDevID());
            }
            camID_Json = jArray.toString();
        }
        // Cameras are created only after every entry is in cameraList, so handle lookups in later
        // callbacks can find any of them.
        for (BCamera camera : cameraList) {
            camera.createCamera(this);
        }

        for (CameraEventListener listener : eventListeners) {
            listener.onCameraLoadFinishEvent(cameraList);
        }
    }

    public void onCameraStatusChangeEvent(long devHandler, int status) {
        synchronized (eventListeners) {
            for (CameraEventListener listener : eventListeners) {
                listener.onCameraStatusChangeEvent(devHandler, status);
            }
        }
    }

    /**
     * Each camera is torn down before the native library exits. The list is cleared last.
     */
    public void onDestory() {
        for (BCamera camera : cameraList) {
            camera.destoryCamera();
        }

        DeviceAPI.exitLib();
        cameraList.clear();
    }

    /**
     * Vector.add does not check for duplicates, so a listener registered twice receives every
     * event twice.
     */
    public void registerEventListener(CameraEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.add(listener);
        }
    }

    /**
     * Removes only the first occurrence of the listener.
     */
    public void unRegisterEventListener(CameraEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }


    public boolean isExistCam(String devid) {
        return cameraDao.isExist(devid);
    }

    /**
     * A device ID already in the store returns early, and no listener is told. A null camera skips
     * the store and list steps, but listeners still get onCameraAddEvent(null). A camera already
     * at status 1 is added without createCamera; any other status is set to 9 before it is
     * created.
     */
    public void addCamera(BCamera camera) {
        synchronized (cameraList) {
            if (camera != null) {
                if (cameraDao.isExist(camera.getCameraBean().getDevID())) {
                    return;
                }
                cameraDao.insert(camera.getCameraBean());
                if (camera.getStatus() != 1) {
                    camera.setStatus(9);
                    camera.createCamera(CameraManager.this);
                }
                cameraList.add(camera);
            }
            for (CameraEventListener listener : eventListeners) {
                listener.onCameraAddEvent(camera);
            }
        }
    }

    /**
     * Deletes by the bean's row id. Only when that succeeds are the camera's messages (by device
     * ID) removed and the first list entry with an equal device ID dropped. A failed delete leaves
     * both untouched. A null camera throws.
     */
    public boolean deleteCamera(BCamera camera) {
        synchronized (cameraList) {
            boolean b = cameraDao.delete(camera.getCameraBean().getId());

            LogUtil.printLog("+++++++++++++++delete cam result == " + b);
            if (b) {
                MessageDao.getInstance(context).delete(camera.getCameraBean().getDevID());

                int size = cameraList.size();
                for (int i = 0; i < size; i++) {
                    BCamera c = cameraList.get(i);
                    if (c.getCameraBean().getDevID().equals(camera.getCameraBean().getDevID())) {
                        // The loop breaks straight after removing, so the cached size is never
                        // used against the shorter list.
                        cameraList.remove(c);
                        break;
                    }
                }
            }
            return b;
        }
    }

    /**
     * Writes the bean first, then notifies listeners. A listener that throws stops the later
     * listeners, and the exception is caught here.
     */
    public void updateCamera(BCamera camera) {
        cameraDao.update(camera.getCameraBean());
        try {
            for (CameraEventListener listener : eventListeners) {
                listener.onCameraUpdateEvent(camera);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan under the list lock. It returns the first camera with an equal handler, or null.
     * int handles from the SDK callbacks widen to long for this call.
     */
    public BCamera getCamera(long handler) {
        synchronized (cameraList) {
            for (BCamera camera : cameraList) {
                if (camera.getCamHandler() == handler) {
                    return camera;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the stored device ID with equals. It returns null when nothing matches and throws
     * if a stored device ID is null.
     */
    public BCamera getCamera(String devid) {
        for (BCamera camera : cameraList) {
            if (camera.getCameraBean().getDevID().equals(devid)) {
                return camera;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so a change made by a caller changes the manager's list.
     */
    public List<BCamera> getCameraList() {
        return cameraList;
    }

    // 通知信鸽服务器
    public void XGPushSetParam(BCamera camera) throws JSONException {
        // Builds a JSON object holding the phone id from CameraContants.getIMEI, the current token
        // and fixed flags, and sends it to the camera as parameter 10040. A JSONException reaches
        // the caller.
        String phoneId = CameraContants.getIMEI(context);
        JSONObject jObj = new JSONObject();
        jObj.put("access_id", "YOUR_XG_ACCESS_ID");
        jObj.put("secret_key", "YOUR_XG_SECRET_KEY");
        jObj.put("device_token", GX_device_token);
        jObj.put("phone_id", phoneId);
        jObj.put("environment", 1);
        jObj.put("appdevicetype", 0);
        jObj.put("used", 1);
        camera.setCameraParam(10040,
                jObj.toString());
    }


    // ///////////////////////////////////////////////////////////
    // #####摄像头事件监听回调事件##### //
    // ///////////////////////////////////////////////////////////
    @Override
    public void onSnapImageCallBack(long devHandler, byte[] imgbuf, int imgSize) {
        // Passes the snapshot bytes to every listener. ConfigCallBack routes command 24597 here.
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onCameraSnapShotEvent(devHandler, imgbuf, imgSize);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTFImageCallBack(long devHandler, byte[] imgbuf, int imgSize) {
        synchronized (eventListeners) {
            for (CameraEventListener listener : eventListeners) {
                listener.onAlarmImageEvent(devHandler, imgbuf, imgSize);
            }
        }
    }

    /**
     * Video frames are dropped here. No listener receives them.
     */
    @Override
    public void onVideoDataCallBack(long devHandler, byte[] video, int len,
                                    int frmNo) {

    }

    /**
     * Some parameter IDs update the matching camera first. After any branch, listeners get
     * onGetParamsEvent with the raw reply, including for IDs with no branch. Branches 9985, 8195
     * and 24767 catch their own JSONException, so listeners still get the raw reply. Errors in the
     * 8214 branch go to the outer catch and skip that final event.
     */
    @Override
    public void onGetCameraParamCallBack(long devHandler, long paramID,
                                         String szParams) {

        try {
            // This branch runs only while getGetTypeCount is below 3. onCameraStatusEvent raises
            // that count each time it sends a 9985 read. The reply's alias, type and version go to
            // the stored bean.
            if (paramID == 9985L) {
                int size = cameraList.size();
                for (int i = 0; i < size; i++) {
                    BCamera bcmera = cameraList.get(i);
                    if (bcmera.getCamHandler() == devHandler) {
                        if (bcmera.getGetTypeCount() < 3) {
                            try {
                                JSONObject job = new JSONObject(szParams);
                                int devType = job.getInt("devicetype");
                                String alias = job.getString("alias");
                                String sys_ver = job.getString("sys_ver");
                                bcmera.getCameraBean().setDeviceType(devType);
                                bcmera.getCameraBean().setDevName(alias);
                                bcmera.getCameraBean().setSys_ver(sys_ver);
                                cameraDao.update(bcmera.getCameraBean());
                                // Listeners are called from a copy, so a listener that registers
                                // or unregisters during the call, on this thread, does not disturb
                                // the loop.
                                synchronized (eventListeners) {
                                    Vector<CameraEventListener> single = new Vector<CameraEventListener>();
                                    single.addAll(eventListeners);
                                    for (CameraEventListener listener : single) {
                                        listener.onCameraUpdateEvent(bcmera);
                                    }
                                    single.clear();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            } else if (paramID == 8195L) {
                int size = cameraList.size();
                for (int i = 0; i < size; i++) {
                    BCamera bcmera = cameraList.get(i);
                    if (bcmera.getCamHandler() == devHandler) {
                        try {
                            JSONObject job = new JSONObject(szParams);
                            String user3 = job.getString("user3");
                            String user2 = job.getString("user2");
                            bcmera.setAdminUser(user3);
                            bcmera.setOptUser(user2);
                            synchronized (eventListeners) {
                                Vector<CameraEventListener> single = new Vector<CameraEventListener>();
                                single.addAll(eventListeners);
                                for (CameraEventListener listener : single) {
                                    listener.onCameraUpdateEvent(bcmera);
                                }
                                single.clear();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else if (paramID == 24767L) {
                int size = cameraList.size();
                for (int i = 0; i < size; i++) {
                    BCamera bcmera = cameraList.get(i);
                    if (bcmera.getCamHandler() == devHandler) {
                        try {
                            JSONObject job = new JSONObject(szParams);
                            bcmera.setZone_arming(job.getInt("zone_arming"));
                            synchronized (eventListeners) {
                                Vector<CameraEventListener> single = new Vector<CameraEventListener>();
                                single.addAll(eventListeners);
                                for (CameraEventListener listener : single) {
                                    listener.onCameraUpdateEvent(bcmera);
                                }
                                single.clear();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            } else if (paramID == 8214L) {

                // 设置设备时间
                JSONObject jsonObject = new JSONObject(szParams);
                // A missing now, tz, ntp_enable or ntp_svr throws into the outer catch, so
                // listeners get no onGetParamsEvent for this reply.
                int now = jsonObject.getInt("now");
                int tz = jsonObject.getInt("tz");
                int ntp_enable = jsonObject.getInt("ntp_enable");
                String ntp_svr = jsonObject.getString("ntp_svr");

                Calendar cal = Calendar.getInstance(TimeZone
                        .getTimeZone(CameraContants.getTimeZone(tz)));
                // getTimeInMillis is epoch-based, so the zone from tz does not change this
                // comparison.
                long localTime = cal.getTimeInMillis();
                // Multiplying by 1000L keeps the product in long. In int it would overflow once
                // now passes 2147483 seconds.
                long nowTime = now * 1000L;
                // The gap is device time subtracted from phone time, kept as a long; a gap of
                // more than 60000 ms either way pushes the phone's time. Example: phone
                // 1000120000 ms and device now 1000000 s gives 120000, which pushes now = 1000120;
                // a device 120000 ms ahead gives -120000 and pushes too.
                long value = localTime - nowTime;
                if (Math.abs(value) > 60000) {
                    // The device's own reply is reused with only now replaced, so its tz and ntp
                    // fields are echoed back. The loop has no break, so every camera with this
                    // handler receives the 8213 write.
                    jsonObject.put("now", (int) (localTime / 1000));
                    int size = cameraList.size();
                    for (int i = 0; i < size; i++) {
                        BCamera bcmera = cameraList.get(i);
                        if (bcmera.getCamHandler() == devHandler) {
                            bcmera.setCameraParam(
                                    8213,
                                    jsonObject.toString());
                        }
                    }

                }
            }
            // The final pass to listeners, reached for every paramID unless an exception was
            // thrown earlier.
            synchronized (eventListeners) {
                Vector<CameraEventListener> single = new Vector<CameraEventListener>();
                single.addAll(eventListeners);
                for (CameraEventListener listener : single) {
                    listener.onGetParamsEvent(devHandler, paramID, szParams);
                }
                single.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetCameraParamCallBack(long devHandler, long paramID,
                                         int result) {
        // Passes the set-result code through unchanged. Exceptions from listeners are swallowed.
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onSetParamsEvent(devHandler, paramID, result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCameraStatusEvent(long devHandler, long status) {
        try {
            // The status is narrowed to int both for the camera and for the listener call.
            int vstatus = (int) status;
            synchronized (cameraList) {
                int size = cameraList.size();
                for (int i = 0; i < size; i++) {
                    BCamera bcmera = cameraList.get(i);
                    if (bcmera.getCamHandler() == devHandler) {
                        bcmera.setStatus(vstatus);
                        // Reads 9985 at most twice per camera across online events. Example: the
                        // first online event raises the count from 0 to 1, the second from 1 to 2,
                        // and the third skips the read.
                        if (bcmera.getGetTypeCount() < 2) {
                            if (vstatus == 1) {
                                bcmera.getCameraParam(9985);
                                bcmera.setGetTypeCount(bcmera
                                        .getGetTypeCount() + 1);
                            }
                        }
                        // Reads sent on every online event. Replies to 8195, 8214 and 24767 are
                        // handled by branches in onGetCameraParamCallBack. 24767 is read only for
                        // device type 1.
                        if (vstatus == 1) {
                            bcmera.getCameraParam(8195);
                            bcmera.getCameraParam(8214);
                            if (bcmera.getCameraBean().getDeviceType() == 1) {
                                bcmera.getCameraParam(24767);
                            }
                            bcmera.getCameraParam(24597);

                        }
                    }
                }
            }
            // Listeners are told after the list lock is released, and are told even when no camera
            // matched the handle.
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onCameraStatusChangeEvent(devHandler, vstatus);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAudioDataCallBack(long devHandler, byte[] audio, int len) {
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onAudioDataEvent(devHandler, audio, len);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRecordFileListCallBack(long devHandler, int type,
                                         String start, String current, int filetype) {
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onRecordFileList(devHandler, type, start, current,
                            filetype, 0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRecordFileListCallBack(long devHandler, String szParams) {
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onRecordFileList(devHandler, szParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onP2PTypeCallBack(long devHandler, int p2pType) {
        int size = cameraList.size();
        for (int i = 0; i < size; i++) {
            BCamera bcmera = cameraList.get(i);
            if (bcmera.getCamHandler() == devHandler) {
                bcmera.setP2pMode(p2pType);
                break;
            }
        }
    }

    @Override
    public void onRecordPositionCallBack(long devHandler, int pos) {
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onRecordPlayPos(devHandler, pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAlarmPushCallBack(long devHandler, int type) {
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onAlarmEvent(devHandler, type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAlarmPushCallBackV1(long devHandler, String json) {
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onAlarmEvent(devHandler, json);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // / 搜索设备事件
    @Override
    public void SearchCallBack(String Dstr) {
        if (StringUtil.isEmpty(Dstr)) {
            return;
        }
        try {
            JSONObject jObj = new JSONObject(Dstr);
            String mac = jObj.getString("mac");
            String alias = jObj.getString("name");
            String devid = jObj.getString("id");
            String ip = jObj.getString("ip");
            int port = jObj.getInt("port");
            int devtpye = jObj.getInt("type");
            int smartConnect = jObj.getInt("smartconnect");
            String sysVer = jObj.getString("sysver");
            int streamID = jObj.getInt("streamid");

            CameraBean bean = new CameraBean();
            bean.setDeviceType(devtpye);
            bean.setDevMac(mac);
            bean.setDevID(devid);
            bean.setDevName(alias);
            bean.setDevIP(ip);
            bean.setPort(port);
            // Every search result gets the same fixed username and password.
            bean.setUsername("admin");
            bean.setPassword("admin");
            bean.setSmartConnect(smartConnect);

            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onSerchEvent(bean);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAlarmLogListCallBack(long devHandler, int channel,
                                       String starttime, String alarmtype, String info, int count, int total) {
        // No catch here, so a listener exception reaches the native caller.
        synchronized (eventListeners) {
            for (CameraEventListener listener : eventListeners) {
                listener.onAlarmLogList(devHandler, channel, starttime,
                        alarmtype, info, count, total);
            }
        }
    }

    @Override
    public void AlarmCallBack(int handle, int Status, String Dstr) {
        try {
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onAlarmEvent(handle, Status);
                    listener.onAlarmEvent(handle, Dstr);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void SDKEventCallBack(int handle, int status) {
        EventPro(handle, status);
    }

    /**
     * The SDK counterpart of onCameraStatusEvent. On status 1 it reads 24577 and 24579 during the
     * first two online events, then always reads 24578, 24767 for type 1, and 24597, and pushes
     * the token when one is set. ConfigCallBack handles the replies. A JSONException from
     * XGPushSetParam goes to the outer catch, which skips later cameras and the listener call.
     */
    public void EventPro(int handle, int status) {
        try {
            synchronized (cameraList) {
                int size = cameraList.size();
                for (int i = 0; i < size; i++) {
                    BCamera bcmera = cameraList.get(i);
                    if (bcmera.getCamHandler() == handle) {
                        Log.v("EventPro", "----------status:" + status + "ID:"
                                + bcmera.getCameraBean().getDevID());
                        bcmera.setStatus(status);
                        boolean isOnline = status == 1;
                        // The count goes up between the 24577 and 24579 reads, and both are gated
                        // by the same check, so the two are sent together or not at all.
                        if (bcmera.getGetTypeCount() < 2) {
                            if (isOnline) {
                                bcmera.getCameraParam(24577);
                                bcmera.setGetTypeCount(bcmera
                                        .getGetTypeCount() + 1);
                                bcmera.getCameraParam(24579);
                            }
                        }
                        if (status == 1) {
                            bcmera.getCameraParam(24578);
                            if (!StringUtil.isEmpty(GX_device_token)) {
                                XGPushSetParam(bcmera);

                            }
                            if (bcmera.getCameraBean().getDeviceType() == 1) {
                                bcmera.getCameraParam(24767);
                            }
                            bcmera.getCameraParam(24597);
                        }
                    }
                }
            }
            synchronized (eventListeners) {
                for (CameraEventListener listener : eventListeners) {
                    listener.onCameraStatusChangeEvent(handle, status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 参数配置返回事件
    @Override
    public void ConfigCallBack(int handle, int cmd, byte[] ConParam,
                               int ConParamLen) {
        // Replies are decoded to text, except 24597. isSetCmd chooses between onSetParamsEvent and
        // onGetParamsEvent at the end. result starts at -1 and becomes 1 only for a successful set
        // reply.
        try {
            String szParams = "";
            boolean isSetCmd = false;
            int result = -1;
            // snapshot replies carry image bytes, not text
            if (cmd != 24597)
                szParams = new String(ConParam, "UTF-8");
            switch (cmd) {
                // Applies only while getGetTypeCount is below 3. devicetype defaults to 0 when
                // absent. Fields are gathered, stored through cameraDao, then sent to listeners as
                // an update.
                case 24577: {
                    LogUtil.printLog("BA_CGI_GET_STATUS param == " + szParams);
                    int size = cameraList.size();
                    for (int i = 0; i < size; i++) {
                        BCamera bcmera = cameraList.get(i);
                        if (bcmera.getCamHandler() == handle) {
                            if (bcmera.getGetTypeCount() < 3) {
                                try {
                                    JSONObject job = new JSONObject(szParams);
                                    String sys_ver = job.getString("sys_ver");
                                    int devType = 0;
                                    if (job.has("devicetype")) {
                                        devType = job.getInt("devicetype");
                                    }

                                    if (job.has("batstatus")) {
                                        String[] str = sys_ver.split("\\.");
                                        if (str.length >= 4
                                                && "7".equals(str[3])) {
                                            int batstatus = job
                                                    .getInt("batstatus");
                                            bcmera.getCameraBean().setBattery(
                                                    batstatus);
                                            devType = 7;
                                        } else if (str.length >= 4
                                                && "8".equals(str[3])) {
                                            devType = 8;
                                        } else if (str.length >= 4
                                                && "9".equals(str[3])) {
                                            devType = 5;
                                        } else if (str.length >= 4
                                                && "6".equals(str[3])) {
                                            devType = 6;
                                        } else {
                                            int batstatus = job
                                                    .getInt("batstatus");
                                        }
                                    }
                                    int timeline = 0;
                                    if (job.has("timeline")) {
                                        timeline = job.getInt("timeline");
                                    }
                                    String alias = job.getString("alias");
                                    if (job.has("sdstatus")) {
                                        int sdstatus = job.getInt("sdstatus");
                                        bcmera.getCameraBean().setSdstatus(
                                                sdstatus);
                                    }
                                    // When both sdstatus and record_sd_status are present,
                                    // record_sd_status is applied last, so its value wins.
                                    if (job.has("record_sd_status")) {
                                        int sdstatus = job
                                                .getInt("record_sd_status");
                                        bcmera.getCameraBean().setSdstatus(
                                                sdstatus);
                                    }
                                    if (job.has("sdtotal")) {
                                        int sdtotal = job.getInt("sdtotal");
                                        bcmera.getCameraBean().setSdtotal(
                                                sdtotal);
                                    }

                                    if (job.has("sdfree")) {
                                        int sdfree = job.getInt("sdfree");
                                        bcmera.getCameraBean().setSdfree(sdfree);
                                    }
                                    bcmera.getCameraBean().setDeviceType(devType);
                                    bcmera.getCameraBean().setDevName(alias);
                                    bcmera.getCameraBean().setSys_ver(sys_ver);
                                    bcmera.getCameraBean().setTimeLine(timeline);
                                    cameraDao.update(bcmera.getCameraBean());
                                    synchronized (eventListeners) {
                                        Vector<CameraEventListener> single = new Vector<CameraEventListener>();
                                        single.addAll(eventListeners);
                                        for (CameraEventListener listener : single) {
                                            listener.onCameraUpdateEvent(bcmera);
                                        }
                                        single.clear();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }

                    break;
                }
                // One reply feeds both the user-name update and the time check, for the first
                // matching camera only.
                case 24578: {
                    int size = cameraList.size();
                    for (int i = 0; i < size; i++) {
                        BCamera bcmera = cameraList.get(i);
                        if (bcmera.getCamHandler() == handle) {
                            this.SetUserAdmin(bcmera, cmd, szParams, ConParamLen);
                            this.SetDateTime_ParamKey(bcmera, cmd, szParams, ConParamLen);
                            break;
                        }
                    }
                    break;
                }
                // The loop has no break, so every camera with this handle is updated. The values
                // stay in memory, with no cameraDao write or update event. A missing key throws
                // into the outer catch, which also skips the final pass to listeners.
                case 24579: {
                    int size = cameraList.size();
                    for (int i = 0; i < size; i++) {
                        BCamera bcmera = cameraList.get(i);
                        if (bcmera.getCamHandler() == handle) {
                            JSONObject job = new JSONObject(szParams);
                            int ircut = job.getInt("ircut");
                            bcmera.getCameraBean().setIrcut(ircut);
                            int devType = job.getInt("Cameratype");
                            bcmera.getCameraBean().setDeviceType(devType);
                        }
                    }
                    break;
                }
                // Listeners receive the record list through onRecordFileList and then again as
                // onGetParamsEvent in the final pass.
                case 24583:
                    this.onRecordFileListCallBack(handle, szParams);
                    break;
                // Replies to set commands. Example: {"result":"ok"} or {"result":"0"} gives 1;
                // {"result":"1"} or a reply with no result key leaves -1.
                case 24588:
                case 24590:
                case 24592:
                case 24593:
                case 24595:
                case 24617:
                case 24766:
                case 24774:
                case 24810:
                case 24811:
                case 24840: {
                    JSONObject jObj = new JSONObject(szParams);
                    if (jObj.has("result")) {
                        String resultStr = jObj.getString("result");
                        if (resultStr.equals("ok") || resultStr.equals("0")) {
                            result = 1;
                        }
                    }
                    isSetCmd = true;
                    break;
                }
                case 24597:

                    // szParams stays empty for this command, so the final pass gives listeners
                    // onGetParamsEvent with an empty string.
                    this.onSnapImageCallBack(handle, ConParam, ConParamLen);

                    break;
                case 24627: {
                    // The day's TF alarm log, in the array form of 24583; each entry goes on to
                    // the listeners with the entry count.
                    JSONArray alarms = new JSONObject(szParams).getJSONArray("array");
                    for (int i = 0; i < alarms.length(); i++) {
                        JSONObject o = alarms.getJSONObject(i);
                        this.onAlarmLogListCallBack(handle, alarms.length(), o.getString("alarm_pic0"),
                                o.getString("record_name0"), o.getString("alarm_time0"),
                                o.getInt("record_size0"), o.getInt("alarm_type0"));
                    }
                    break;
                }
                case 24839:
                    // A TF alarm picture's bytes.
                    this.onTFImageCallBack(handle, ConParam, ConParamLen);
                    break;
                case 24767: {
                    int size2 = cameraList.size();
                    for (int i = 0; i < size2; i++) {
                        BCamera bcmera = cameraList.get(i);
                        if (bcmera.getCamHandler() == handle) {
                            try {
                                JSONObject job = new JSONObject(szParams);
                                // Uses the zonestatus key, unlike the zone_arming key in
                                // onGetCameraParamCallBack.
                                bcmera.setZone_arming(job.getInt("zonestatus"));
                                synchronized (eventListeners) {
                                    Vector<CameraEventListener> single = new Vector<CameraEventListener>();
                                    single.addAll(eventListeners);
                                    for (CameraEventListener listener : single) {
                                        listener.onCameraUpdateEvent(bcmera);
                                    }
                                    single.clear();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }

                    break;
                }
                case 24768:
                    // The return value is discarded. The parse only makes a non-JSON reply throw,
                    // which skips the final event. result stays -1 for this command.
                    new JSONObject(szParams).has("result");
                    isSetCmd = true;
                    break;

                default:
                    break;
            }
            // One event per listener per reply: a set result for set commands, otherwise the
            // decoded text.
            synchronized (eventListeners) {
                Vector<CameraEventListener> single = new Vector<CameraEventListener>();
                single.addAll(eventListeners);
                for (CameraEventListener listener : single) {
                    if (isSetCmd)
                        listener.onSetParamsEvent(handle, cmd, result);
                    else
                        listener.onGetParamsEvent(handle, cmd, szParams);
                }
                single.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 传输文件回调
    @Override
    public void TransmitFileCallBack(int handle, int progress) {
        // Reports transfer progress as a set event under command 24768, with progress in the
        // result slot. ConfigCallBack uses the same command for its reply.
        int size = cameraList.size();
        for (int i = 0; i < size; i++) {
            BCamera bcmera = cameraList.get(i);
            if (bcmera.getCamHandler() == handle) {
                break;
            }
        }
        synchronized (eventListeners) {
            Vector<CameraEventListener> single = new Vector<CameraEventListener>();
            single.addAll(eventListeners);
            for (CameraEventListener listener : single) {
                listener.onSetParamsEvent(handle, 24768, progress);
            }
            single.clear();
        }
    }

    /**
     * Reads user3_name and user2_name, where the 8195 path reads user3 and user2. Errors are
     * caught here, so SetDateTime_ParamKey still runs for the same reply.
     */
    private void SetUserAdmin(BCamera bcmera, int cmd, String szParams,
                              int ConParamLen) {
        try {
            JSONObject job = new JSONObject(szParams);
            String user3 = job.getString("user3_name");
            bcmera.setAdminUser(user3);
            String user2 = job.getString("user2_name");
            bcmera.setOptUser(user2);

            synchronized (eventListeners) {
                Vector<CameraEventListener> single = new Vector<CameraEventListener>();
                single.addAll(eventListeners);
                for (CameraEventListener listener : single) {
                    listener.onCameraUpdateEvent(bcmera);
                }
                single.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new object holding only tz, the ntp fields and the phone's now, unlike the 8214
     * path, which echoes the whole reply. The 24595 write is among ConfigCallBack's set commands,
     * so its reply comes back as a set result. Example: a device 90 s behind differs by 90000 ms,
     * above 60000, so the time is pushed.
     */
    private void SetDateTime_ParamKey(BCamera bcmera, int cmd, String szParams,
                                      int ConParamLen) {
        try {
            JSONObject jsonObject = new JSONObject(szParams);
            int now = jsonObject.getInt("now");
            int tz = jsonObject.getInt("tz");
            int ntp_enable = jsonObject.getInt("ntp_enable");
            String ntp_svr = jsonObject.getString("ntp_svr");

            JSONObject params = new JSONObject();
            params.put("tz", tz);
            params.put("ntp_enable", ntp_enable);
            params.put("ntp_svr", ntp_svr);

            Calendar cal = Calendar.getInstance(TimeZone
                    .getTimeZone(CameraContants.getTimeZone(tz)));

            long localTime = cal.getTimeInMillis();
            long nowTime = now * 1000L;
            // Same rule as the 8214 path: a gap of over a minute either way pushes.
            long value = localTime - nowTime;
            if (Math.abs(value) > 60000) {// 超过一分钟才设置
                params.put("now", (int) (localTime / 1000));
                bcmera.setCameraParam(24595,
                        params.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void RealDataCallBack(int RealHandle, int returnType, byte[] object,
                                 int objectLen) {
        // The int handle widens to long for the lookup. With no match the data is dropped;
        // otherwise it goes to that Camera.
        BCamera bcamera = this.getCamera(RealHandle);
        if (bcamera != null) {
            Camera camera = (Camera) bcamera;
            camera.RealDataCallBack(RealHandle, returnType, object, objectLen);
        }
    }

    @Override
    public void PlayBackCallBack(int RealHandle, int returnType, byte[] object,
                                 int objectLen) {
        // Same routing as RealDataCallBack, for playback data.
        BCamera bcamera = this.getCamera(RealHandle);
        if (bcamera != null) {
            Camera camera = (Camera) bcamera;
            camera.PlayBackCallBack(RealHandle, returnType, object, objectLen);
        }
    }

    public void onRecordLoading(int handle, long loading) {
        // Relays the loading value with no camera lookup.
        synchronized (eventListeners) {
            for (CameraEventListener listener : eventListeners) {
                listener.onRecordLoading(handle, loading);
            }
        }
    }

    /**
     * The ID list built by the latest reloadCamList that found stored rows, or the empty string
     * before any such load.
     */
    public String getCamID_Json() {
        return camID_Json;
    }

    /**
     * Stores the token and pushes it at once to each camera at status 1. Cameras that come online
     * later get it from EventPro. Unlike EventPro, this path does not check for an empty token,
     * and a failed push skips only that camera.
     */
    public void setGX_device_token(String GX_device_token) {
        this.GX_device_token = GX_device_token;
        int size2 = cameraList.size();
        for (int i = 0; i < size2; i++) {
            BCamera bcmera = cameraList.get(i);
            if (bcmera.getStatus() == 1) {
                try {
                    XGPushSetParam(bcmera);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Reuses onGetParamsEvent, with position as the handle, the fixed id 10000 and the progress as
     * a decimal string. Example: progress 42 arrives as "42".
     */
    public void RecordProgressEvent(int position, int progressEvent) {
        synchronized (eventListeners) {
            for (CameraEventListener listener : eventListeners) {
                listener.onGetParamsEvent(position, 10000L, String.valueOf(progressEvent));
            }
        }
    }
}
