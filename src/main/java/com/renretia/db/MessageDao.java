/*
 * Maps MessageBean objects to rows of the message table, through the shared DBHelper. queryMessage
 * reads one camera's messages of one type in id order. insert stores a message and sets the new
 * row id on it. The two delete overloads remove a single message or all of a camera's messages,
 * and getVideoCount counts a camera's local videos.
 */
package com.renretia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.renretia.camManager.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of the cameras: pictures, local videos and alarms, by device ID and type.
 */
public class MessageDao {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MessageDao instance;
    private final DBHelper helper;

    private MessageDao(Context context) {
        helper = DBHelper.getInstance(context);
    }

    public static synchronized MessageDao getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDao(context);
        }
        return instance;
    }

    public List<MessageBean> queryMessage(String did, int msgType) {
        List<MessageBean> list = new ArrayList<>();
        // The type is bound as text. SQLite converts it to match the column's INTEGER affinity, so
        // "2" still matches rows stored with 2.
        try (Cursor c = helper.getReadableDatabase().query("message", null, "did = ? AND msg_type = ?",
                new String[]{did, String.valueOf(msgType)}, null, null, "id")) {
            // No matching rows give an empty list.
            while (c.moveToNext()) {
                MessageBean bean = new MessageBean();
                bean.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                bean.setDid(c.getString(c.getColumnIndexOrThrow("did")));
                bean.setMsgType(c.getInt(c.getColumnIndexOrThrow("msg_type")));
                bean.setMessage(c.getString(c.getColumnIndexOrThrow("message")));
                // Read as a long, matching how insert stores it.
                bean.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
                bean.setLocalPath(c.getString(c.getColumnIndexOrThrow("local_path")));
                bean.setDeviceName(c.getString(c.getColumnIndexOrThrow("device_name")));
                bean.setVideoSize(c.getInt(c.getColumnIndexOrThrow("video_size")));
                bean.setTfPath(c.getString(c.getColumnIndexOrThrow("tf_path")));
                bean.setVideoType(c.getInt(c.getColumnIndexOrThrow("video_type")));
                bean.setAlarmType(c.getInt(c.getColumnIndexOrThrow("alarm_type")));
                list.add(bean);
            }
        }
        return list;
    }

    public void insert(MessageBean bean) {
        ContentValues v = new ContentValues();
        v.put("did", bean.getDid());
        v.put("msg_type", bean.getMsgType());
        v.put("message", bean.getMessage());
        v.put("time", bean.getTime());
        v.put("local_path", bean.getLocalPath());
        v.put("device_name", bean.getDeviceName());
        v.put("video_size", bean.getVideoSize());
        v.put("tf_path", bean.getTfPath());
        v.put("video_type", bean.getVideoType());
        v.put("alarm_type", bean.getAlarmType());
        // insert returns -1 when the row is refused, and the id is cut to an int.
        bean.setId((int) helper.getWritableDatabase().insert("message", null, v));
    }

    /**
     * True when the row was there and went.
     */
    public boolean delete(int id) {
        return helper.getWritableDatabase().delete("message", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Every message of the camera.
     */
    public boolean delete(String did) {
        // Returns false when the camera had no messages.
        return helper.getWritableDatabase().delete("message", "did = ?", new String[]{did}) > 0;
    }

    /**
     * The number of local videos (type 2) stored for the camera.
     */
    public int getVideoCount(String did) {
        // Type 2 is fixed in the selection, so only the device ID is bound.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "message",
                "did = ? AND msg_type = 2", new String[]{did});
    }
}
