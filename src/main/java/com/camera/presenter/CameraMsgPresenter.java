/*
 * Loads one camera's message lists and publishes them to an attached view: stored pictures, local
 * videos and alarms from the local database, plus TF-card recordings and alarm logs reported back
 * through SDK callbacks. Every list is sorted newest first, then grouped by calendar day before
 * being handed to the view with a numeric tag. The TF callbacks collect beans into the shared
 * msgList and count them until the reported total is reached. Only then is the list published.
 * Alarm-log beans are also queued for a Handler loop that fetches each alarm picture in turn.
 * Separate paths handle TF video downloads, local recording and deletion, and each finished file
 * is recorded as a type 2 message.
 */
package com.camera.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.renretia.camManager.BCamera;
import com.renretia.camManager.MessageBean;
import com.renretia.db.MessageDao;
import com.renretia.util.FileUtil;
import com.renretia.util.LogUtil;
import com.renretia.util.StringUtil;
import com.camera.fragment.Msg_TfVideoFragment;
import com.camera.utils.FileHelper;
import com.camera.view.ICameraMsgView;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraMsgPresenter extends BasePresenter<ICameraMsgView> {

    /**
     * Set by initCameraMsgPresenter. Most public methods and callbacks return early while it is
     * null.
     */
    private BCamera camera;
    private MessageDao messageDao;

    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Counts per-file TF recording callbacks until the reported fileCount is reached, then resets
     * to 0 for the next listing.
     */
    private int recordCount = 0;

    /**
     * Same counter as recordCount, but for alarm-log callbacks.
     */
    private int alarmLogCount = 0;

    /**
     * Collects beans from the TF callbacks. It is drained by groupData when published and cleared
     * again before each new TF request.
     */
    private List<MessageBean> msgList = new ArrayList<>();

    /**
     * Queue of alarm beans still waiting for their picture. The getImageHandler loop removes beans
     * from the front.
     */
    private List<MessageBean> alarmImgList = new ArrayList<>();

    private DownloadFile downloadFile;

    /**
     * The alarm bean whose picture was last requested. onAlarmImageEvent saves an incoming image
     * under this bean's name.
     */
    private MessageBean messageBean;

    private File imageDir = new File(FileHelper.IMAGE_PATH);

    /**
     * Set when the current picture has arrived, or is already on disk. It lets the handler loop
     * move on to the next queued bean.
     */
    private boolean isGet = false;

    /**
     * Marks that a new alarm queue was just filled, so the next handler tick takes its first bean
     * without waiting for isGet.
     */
    private boolean isFirst = false;

    /**
     * 初始化
     */
    public void initCameraMsgPresenter(String did) {
        // Must run before the load, delete and record methods, since they use camera and
        // messageDao without setting them first.
        camera = cameraManager.getCamera(did);

        messageDao = MessageDao.getInstance(context);

        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
    }

    /**
     * 刷新图片消息列表
     */
    public void loadPictureList() {
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {

                List<MessageBean> list = new ArrayList<>();
                // Type 1 is queried here, and the same 1 is passed to loadDataComplete as the tag
                // for this list.
                list.addAll(messageDao.queryMessage(camera.getCameraBean().getDevID(), 1));
                sort(list);
                if (getIView() != null) {
                    getIView().loadDataComplete(groupData(list), 1);
                }

            }
        });
    }

    /**
     * 刷新本地视频消息列表
     */
    public void loadLocalVideoList() {
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<MessageBean> list = new ArrayList<>();
                // Type 2 rows include the records written by saveLocalRecord and by
                // DownloadFile.save, so finished downloads and recordings appear in this list.
                list.addAll(messageDao.queryMessage(camera.getCameraBean().getDevID(), 2));
                sort(list);
                if (getIView() != null) {
                    getIView().loadDataComplete(groupData(list), 2);
                }
            }
        });
    }

    /**
     * 刷新报警时刻列表
     */
    public void loadAlarmList() {
        if (camera == null || messageDao == null) {
            return;
        }
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<MessageBean> list = new ArrayList<>();
                list.addAll(messageDao.queryMessage(camera.getCameraBean().getDevID(), 3));
                sort(list);
                if (getIView() != null) {
                    getIView().loadDataComplete(groupData(list), 3);
                }
            }
        });
    }

    /**
     * 获取摄像机TF卡某一天的报警信息列表
     */
    public void loadTfAlarmLog(int year, int month, int day) {
        if (camera == null) {
            return;
        }
        // Clears under the presenter lock, the same lock the callbacks hold while they fill
        // msgList, so a new request does not clear a listing still being filled.
        synchronized (this) {
            msgList.clear();
        }
        JSONObject object = new JSONObject();
        try {
            // Builds the whole day in local time. For example, month 3 and day 7 become "-03-07",
            // bounded by 00:00:00 and 23:59:59.
            String date = String.format("%d-%02d-%02d 00:00:00", year, month, day);
            String enddate = String.format("%d-%02d-%02d 23:59:59", year, month, day);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = sdf.parse(date);
            Date endate = sdf.parse(enddate);
            // getTime is in milliseconds and is divided by 1000, so the request carries whole
            // seconds, parsed in the device's default time zone.
            object.put("start_date", startDate.getTime() / 1000);
            object.put("end_date", endate.getTime() / 1000);
            // The alarm entries for this day arrive later, one call each, through onAlarmLogList.
            camera.getCameraParam(24627, object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取TF卡视频列表
     */
    public void loadTfVideo(int year, int month, int day) {
        if (camera == null) {
            return;
        }
        synchronized (this) {
            msgList.clear();
            alarmImgList.clear();
        }
        // The same date is passed as both start and end of the range. The results come back
        // through one of the onRecordFileList callbacks.
        camera.getTfVideoList(year, month, day, year, month, day);
    }

    /**
     * 删除消息
     */
    public void deleteMsg(MessageBean msgBean) {
        // The cached file is removed only if the database row was deleted, so a failed delete
        // keeps the file the row still points to.
        boolean b = messageDao.delete(msgBean.getId());
        if (b) {
            //删除本地缓存
            FileUtil.deleteFile(msgBean.getLocalPath());
        }
    }

    /**
     * 获取TF卡上的图片
     */
    public void getTfImage(String tf_filename) {
        if (camera == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("tf_filename", tf_filename);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.printLog("GET_PARAM_TF_PICTURE_KEY1 tf_filename ==" + object.toString());
        // Sends the same request the getImageHandler loop uses for each alarm picture.
        camera.getCameraParam(24839, object.toString());
    }

    /**
     * 下载TF卡录像文件
     * @param msgBean 消息实体类
     * @param position 点击列表item位置
     */
    public void downloadTfFile(MessageBean msgBean, int position) {
        if (camera == null) {
            return;
        }
        FileUtil.createOrExistsDir(new File(FileHelper.VIDEO_PATH));
        // The destination is VIDEO_PATH plus the card path plus ".mp4". For example, tfPath "a/b"
        // gives VIDEO_PATH + "a/b.mp4".
        String dstFileName = FileHelper.VIDEO_PATH + msgBean.getTfPath() + ".mp4";
        LogUtil.printLog("dstFileName  == " + dstFileName);
        // Stops here if the card path would resolve outside VIDEO_PATH, for example through "..".
        // In that case no download is started.
        if (!isInDir(FileHelper.VIDEO_PATH, dstFileName)) {
            return;
        }
        camera.downloadFile(msgBean.getTfPath(), dstFileName);
        // Only the latest task is kept in downloadFile, so cancelDownload acts on the most recent
        // download.
        downloadFile = new DownloadFile(msgBean, position, dstFileName);
        poolExecutor.execute(downloadFile);
    }

    /**
     * 取消当前下载任务
     */
    public void cancelDownload() {
        if (downloadFile != null) {
            downloadFile.cancelDownload();
        }
    }

    public void setbRecordLoading(boolean b, long s) {
        if (camera == null) {
            return;
        }
        camera.setbRecordLoading(b);
        camera.setRecordLoadingSize(s);
    }

    public String startLoadRecord(String param) {
        if (camera == null) {
            return "";
        }
        // Recording starts only when the camera reports status 1. Otherwise the caller gets "" and
        // no file name.
        if (camera.getStatus() != 1) {
            return "";
        }
        messageDao = MessageDao.getInstance(context);
        int videoCount = messageDao.getVideoCount(camera.getCameraBean().getDevID());
        // The new file takes the next number after the stored video count. For example, 4 stored
        // videos give the suffix "_5".
        int count = videoCount + 1;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String t = sdf.format(new Date());
        StringBuilder name = new StringBuilder();
        // The result is VIDEO_PATH + timestamp (yyyyMMdd_HHmmss) + "_" + device id + "_" + count +
        // ".mp4".
        String fileName = name.append(FileHelper.VIDEO_PATH)
                .append(t).append("_").append(camera.getCameraBean().getDevID())
                .append("_").append(count)
                .append(".mp4").toString();
        System.out.println("----------------fileName == " + fileName);
        camera.startLoadRecord(fileName, param);
        return fileName;
    }

    public void stopLoadRecord(String fileName, String videoName) {
        if (camera == null) {
            return;
        }
        // fileName goes to the camera to stop recording, while videoName is the path stored in the
        // database and sent for media scanning.
        camera.stopLoadRecord(fileName);
        saveLocalRecord(fileName, videoName);
    }

    public void saveLocalRecord(String fileName, String videoName) {
        // Clears the camera's loading flag and resets the size to 0 before the record is stored,
        // even when videoName is null.
        setbRecordLoading(false, 0);
        if (videoName != null) {
            MessageBean msgBean = new MessageBean();
            msgBean.setMsgType(2);
            msgBean.setMessage("tf_download");
            msgBean.setTime(System.currentTimeMillis());
            msgBean.setLocalPath(videoName);
            msgBean.setDeviceName(camera.getCameraBean().getDevName());
            msgBean.setDid(camera.getCameraBean().getDevID());
            messageDao.insert(msgBean);
            // Asks the media scanner to index the new file so other apps can see it.
            Intent intent = new Intent(Intent. ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(videoName));
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onRecordLoading(long camHandle, long nLen) {
        if (getIView() != null) {
            getIView().onRecordLoading(camHandle, nLen);
        }
    }

    @Override
    public void onCameraStatusChangeEvent(long camHandles, int status) {
        // Only status 2 is forwarded, and -1 is passed in place of a list position.
        if (status == 2 && getIView() != null) {
            getIView().downLoadComplete(-1);
        }
    }

    /**
     * 判断文件路径是否位于指定目录内
     */
    private static boolean isInDir(String baseDir, String path) {
        try {
            // Canonical paths resolve "..", "." and symbolic links before comparing, so
            // "/v/../x.mp4" becomes "/x.mp4" and is rejected for base "/v".
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that a sibling such as "/videos2/x" does not match base
            // "/videos". The base directory itself also fails this check.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    /**
     * 排序列表
     */
    private void sort(List<MessageBean> list) {
        Collections.sort(list, new Comparator<MessageBean>() {
            @Override
            public int compare(MessageBean o1, MessageBean o2) {
                Date date1 = new Date(o1.getTime());
                Date date2 = new Date(o2.getTime());
                // Arguments are reversed, so larger timestamps sort first and the list runs newest
                // to oldest.
                return date2.compareTo(date1);
            }
        });
    }

    /**
     * 分组数据
     */
    private synchronized List<MessageBean> groupData(List<MessageBean> dataList) {
        List<MessageBean> list = new ArrayList<>();
        if (dataList.size() > 0) {
            MessageBean msgBean = dataList.remove(0);
            String date = format1.format(new Date(msgBean.getTime()));
            // The size is read after the first bean is removed, so the loop takes exactly the
            // remaining beans.
            int size = dataList.size();
            msgBean.setDate(date);
            list.add(msgBean);
            for (int i = 0; i < size; i++) {
                MessageBean bean = dataList.remove(0);
                String t = format1.format(new Date(bean.getTime()));
                if (date.equals(t)) {
                    list.add(bean);
                } else {
                    date = t;
                    bean.setDate(date);
                    list.add(bean);
                }
            }
        }
        return list;
    }

    @Override
    public void onDestory() {
        if (msgList != null) {
            msgList.clear();
            msgList = null;
        }
        // Removes pending ticks so the alarm picture loop stops rescheduling itself.
        getImageHandler.removeMessages(0);
    }

    //---------------------------------- 监听SDK回调相关 --------------------------------------------

    /**
     * TF卡录像列表回调
     */
    @Override
    public void onRecordFileList(long camHandle, int fileCount, String strFileName, String recordTime, int recordSize, int channel, int type) {
        LogUtil.printLog("onRecordFileList --> filecount = " + fileCount + ",fileName == " + strFileName);
        if (camera == null) {
            return;
        }
        // A count of zero publishes an empty list with tag 4 and skips the counting below.
        if (fileCount == 0) {
            if (getIView() != null) {
                msgList.clear();
                getIView().loadDataComplete(msgList, 4);
            }
        } else {
            // Callbacks for other camera handles are ignored and do not advance recordCount.
            if (camHandle == camera.getCamHandler()) {
                recordCount++;
                MessageBean bean = new MessageBean();
                bean.setDeviceName(camera.getCameraBean().getDevName());
                bean.setMessage(camera.getCameraBean().getDevName());
                bean.setVideoSize(recordSize);
                bean.setTfPath(strFileName);
                bean.setDid(camera.getCameraBean().getDevID());
                bean.setMsgType(4);
                bean.setVideoType(1);
                // The video type comes from the first suffix found in the file name. For example,
                // "x_2.mp4" gives 5, "x_10.mp4" gives 10, and "x_3.mp4" falls through to 3. "_1."
                // does not match "_10." because of the dot.
                if (strFileName.contains("_1.")) {
                    bean.setVideoType(4);
                } else if (strFileName.contains("_2.")) {
                    bean.setVideoType(5);
                } else if (strFileName.contains("_5.")) {
                    bean.setVideoType(6);
                } else if (strFileName.contains("_4.")) {
                    bean.setVideoType(7);
                } else if (strFileName.contains("_6.")) {
                    bean.setVideoType(8);
                } else if (strFileName.contains("_9.")) {
                    bean.setVideoType(9);
                } else if (strFileName.contains("_10.")) {
                    bean.setVideoType(10);
                } else {
                    bean.setVideoType(3);
                }

                // recordTime must be a decimal number. A non-numeric value throws
                // NumberFormatException out of this method.
                long t = Long.valueOf(recordTime);
                bean.setTime(t);
                msgList.add(bean);
                // Publishing waits for the last of fileCount callbacks. groupData then empties
                // msgList for the next listing.
                if (fileCount == recordCount) {
                    recordCount = 0;
                    sort(msgList);
                    if (getIView() != null) {
                        getIView().loadDataComplete(groupData(msgList), 4);
                    }
                }
            }
        }
    }

    @Override
    public void onRecordFileList(final long camHandler, final String param) {
        // Runs on the pool thread, so the per-file callback and the view updates below are reached
        // from that thread. One listing is handled whole at a time, as they share msgList.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (CameraMsgPresenter.this) {
                    try {
                        JSONObject object = new JSONObject(param);
                        JSONArray array = object.getJSONArray("array");
                        int nLen = array.length();
                        // An empty day goes through the zero-count path, which publishes an empty
                        // list.
                        if (nLen == 0) {
                            onRecordFileList(camHandler, 0, null, null, 0, 0, 0);
                        }
                        for (int i = 0; i < nLen; i++) {
                            JSONObject o = array.getJSONObject(i);
                            // Each array entry supplies its name, time and size. The array length
                            // stands in as fileCount, so the per-file method publishes after the
                            // last entry.
                            String name0 = o.getString("record_name0");
                            String time0 = o.getString("record_time0");
                            int size0 = o.getInt("record_size0");
                            onRecordFileList(camHandler, nLen, name0, time0, size0, 0, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * TF卡报警信息列表回调
     * @param camHandle 摄像机句柄
     * @param fileCount 报警记录总数
     * @param picName 报警图片名
     * @param tfPath TF卡上的录像地址
     * @param timeStr 报警时间
     * @param videoSize 视频长度
     * @param alarmType 报警类型
     */
    @Override
    public synchronized void onAlarmLogList(long camHandle, int fileCount, String picName, String tfPath, String timeStr, int videoSize, int alarmType) {
        if (camera == null) {
            return;
        }
        LogUtil.printLog("+++++++onAlarmLogList --> filecount = " + fileCount + ",picName == " + picName);
        // Only callbacks for this camera's handle are counted, matching the TF recording list.
        if (camHandle == camera.getCamHandler()) {
            alarmLogCount++;
            MessageBean bean = new MessageBean();
            bean.setAlarmType(alarmType);
            bean.setMessage(picName);
            bean.setTfPath(tfPath);
            bean.setMsgType(11);
            bean.setVideoSize(videoSize);
            // A local path is preset only when the picture name stays inside IMAGE_PATH. The
            // picture loop later uses it to skip files already on disk.
            if (picName != null && isInDir(FileHelper.IMAGE_PATH, FileHelper.IMAGE_PATH + picName)) {
                bean.setLocalPath(FileHelper.IMAGE_PATH + picName);
            }
            try {
                // timeStr must match yyyy-MM-dd HH:mm:ss. If parsing fails, setTime is not called
                // and the bean is still added.
                Date date = format.parse(timeStr);
                bean.setTime(date.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            msgList.add(bean);
            if (fileCount == alarmLogCount) {
                alarmLogCount = 0;
                sort(msgList);
                // The queue is filled before groupData, because groupData empties msgList.
                alarmImgList.addAll(msgList);
                isFirst = true;
                // Starts the picture loop. isFirst lets its first tick take a bean at once.
                getImageHandler.sendEmptyMessage(0);
                if (getIView() != null) {
                    getIView().loadDataComplete(groupData(msgList), 11);
                }
            }
        }

    }

    @Override
    public void onAlarmImageEvent(long camHandle, byte[] imgBuf, int len) {
        LogUtil.printLog("+++++++++onAlarmImageEvent imgBuf.length len==" + imgBuf.length + "  ,and len==" + len);
        if (camera == null) {
            return;
        }
        if (camHandle == camera.getCamHandler()) {
            // isGet is set even when decoding fails below, so the picture loop moves on to the
            // next bean rather than waiting on this one.
            isGet = true;
            LogUtil.printLog("+++++++++isGet==" + isGet);
            Bitmap bit = null;
            try {
                bit = BitmapFactory.decodeByteArray(imgBuf, 0, len);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.printLog("+++++++++++++e msg == " + e.getMessage() + " casee==" + e.getCause());
            }
            if (bit != null) {
                LogUtil.printLog("++++++++++++++++++bitmap is not null");
                // The image is saved under the name of the bean last taken by the picture loop,
                // and only if that name stays inside IMAGE_PATH.
                if (messageBean != null && messageBean.getMessage() != null
                        && isInDir(FileHelper.IMAGE_PATH, FileHelper.IMAGE_PATH + messageBean.getMessage())) {
                    LogUtil.printLog("++++++++++++++++++picName == " + messageBean.getMessage());
                    String localPath = FileHelper.savePicturetoDisk(bit, messageBean.getMessage());
                    LogUtil.printLog("++++++++++++++++localPath == " + localPath);
                    // The bitmap is recycled only after savePicturetoDisk has returned.
                    if (!bit.isRecycled()) {
                        bit.recycle();
                        System.gc();
                    }
                    messageBean.setLocalPath(localPath);
                    if (getIView() != null) {
                        getIView().loadAlarmImgComplete(messageBean);
                    }
                }
            } else {
                LogUtil.printLog("++++++++++++++++++bitmap is null");
            }
        }
    }

    /**
     * 循环读取报警截图(每隔800毫秒请求一次摄像机)
     */
    private Handler getImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (camera == null) {
                return;
            }
            if (alarmImgList.size() == 0) {
                return;
            }

            if (isFirst) {
                isFirst = false;
                messageBean = alarmImgList.remove(0);
                // Pictures already on disk are not requested again. isGet is set and the next tick
                // comes after 10 ms, so cached beans are skipped quickly.
                if (!StringUtil.isEmpty(messageBean.getLocalPath()) && FileUtil.isFileExists(messageBean.getLocalPath())) {
                    isGet = true;
                    LogUtil.printLog("isFileExists ==" + messageBean.getLocalPath());
                    getImageHandler.sendEmptyMessageDelayed(0, 10);
                    return;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("tf_filename", messageBean.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtil.printLog("GET_PARAM_TF_PICTURE_KEY1 tf_filename ==" + object.toString());
                camera.getCameraParam(24839, object.toString());
            } else if (isGet) {
                isGet = false;
                messageBean = alarmImgList.remove(0);
                if (!StringUtil.isEmpty(messageBean.getLocalPath()) && FileUtil.isFileExists(messageBean.getLocalPath())) {
                    isGet = true;
                    LogUtil.printLog("isFileExists ==" + messageBean.getLocalPath());
                    getImageHandler.sendEmptyMessageDelayed(0, 10);
                    return;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("tf_filename", messageBean.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtil.printLog("GET_PARAM_TF_PICTURE_KEY2 tf_filename ==" + object.toString());
                camera.getCameraParam(24839, object.toString());
            }
            getImageHandler.sendEmptyMessageDelayed(0, 800);
        }
    };

    /**
     * 下载TF卡录像文件任务
     */
    private class DownloadFile implements Runnable {

        /**
         * The position seen on the previous poll. It starts at 0 and is compared with each new
         * position to detect a stall.
         */
        private int curPos;

        private MessageBean msgBean;

        private String dstFileName;

        /**
         * The list item index, passed back unchanged in downLoadPosUpdate and downLoadComplete.
         */
        private int position;

        private boolean isRunning = true;

        /**
         * Consecutive polls with an unchanged nonzero position since the last progress.
         */
        private int recvCount = 0;

        public DownloadFile(MessageBean msgBean, int position, String dstFileName) {
            this.msgBean = msgBean;
            this.position = position;
            this.dstFileName = dstFileName;
        }

        @Override
        public void run() {
            // Polls the download position every 500 ms. The download ends when the position
            // reaches the file's video size, or after 15 polls in a row with an unchanged position.
            while (isRunning) {
                if (camera == null) {
                    isRunning = false;
                    return;
                }
                int pos = camera.getDownloadPos();
                LogUtil.printLog("queryDownloadPosition --->pos  == " + pos + " totalsize ==" + msgBean.getVideoSize());

                // Reaching the bean's video size counts as complete: the download is stopped,
                // recorded as a type 2 message and reported.
                if (pos >= msgBean.getVideoSize()) {
                    camera.stopDownloadFile();
                    msgBean.setPos(0);
                    save();
                    isRunning = false;
                    Msg_TfVideoFragment.isDownLoading = false;
                    if (getIView() != null) {
                        getIView().downLoadComplete(position);
                    }
                    return;
                }
                // A position of 0 neither counts toward the stall limit nor resets recvCount.
                if (pos > 0) {
                    if (curPos == pos) {
                        // 下载位置长时间不变时结束下载
                        if (recvCount == 15) {
                            camera.stopDownloadFile();
                            msgBean.setPos(0);
                            save();
                            isRunning = false;
                            Msg_TfVideoFragment.isDownLoading = false;
                            try {
                                // Waits 600 ms after the stall stop before reporting completion to
                                // the view.
                                Thread.sleep(600);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (getIView() != null) {
                                getIView().downLoadComplete(position);
                            }
                            return;
                        }
                        // recvCount counts unchanged polls since the last progress. At 500 ms per
                        // poll, 15 polls is at least 7.5 s.
                        recvCount++;
                    } else {
                        recvCount = 0;
                    }

                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // curPos is updated after the sleep, so the next poll is compared with this one.
                curPos = pos;
                msgBean.setPos(pos);
                if (getIView() != null) {
                    getIView().downLoadPosUpdate(pos, position);
                }
            }
        }

        public void cancelDownload() {
            // Clears the loop flag so the polling thread returns after its current iteration. The
            // partial destination file is then deleted.
            isRunning = false;
            LogUtil.printLog("+++++++++++++++ isRunning ===" + isRunning);
            camera.stopDownloadFile();
            msgBean.setPos(0);
            File file = new File(dstFileName);
            if (file.exists()) {
                file.delete();
            }
        }

        public void stopTask() {
            isRunning = false;
        }

        /**
         * Stores the downloaded file as a type 2 "tf_download" message and asks the media scanner
         * to index it, the same record saveLocalRecord writes.
         */
        private void save() {
            MessageBean msgBean = new MessageBean();
            msgBean.setMsgType(2);
            msgBean.setMessage("tf_download");
            msgBean.setTime(System.currentTimeMillis());
            msgBean.setLocalPath(dstFileName);
            msgBean.setDeviceName(camera.getCameraBean().getDevName());
            msgBean.setDid(camera.getCameraBean().getDevID());
            messageDao.insert(msgBean);
            Intent intent = new Intent(Intent. ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(dstFileName));
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }
}
