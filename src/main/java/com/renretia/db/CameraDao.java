/*
 * Maps CameraBean objects to rows of the camera table and back, through the one DBHelper. queryAll
 * reads every row in id order. insert writes a bean and sets the new row id on it. update rewrites
 * the row matched by device ID, delete removes a row by id, and isExist counts rows with a device
 * ID. insert and update share values(), so the column list has to stay the same in values() and in
 * the reads in queryAll.
 */
package com.renretia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.renretia.camManager.CameraBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored cameras, one row per device ID.
 */
public class CameraDao {

    /**
     * Made once, on the first getInstance call. That call's Context reaches DBHelper, which keeps
     * only the application context.
     */
    private static CameraDao instance;
    private final DBHelper helper;

    private CameraDao(Context context) {
        helper = DBHelper.getInstance(context);
    }

    /**
     * Synchronized so two threads calling this at the same time cannot both see null and create
     * two instances.
     */
    public static synchronized CameraDao getInstance(Context context) {
        if (instance == null) {
            instance = new CameraDao(context);
        }
        return instance;
    }

    public List<CameraBean> queryAll() {
        List<CameraBean> list = new ArrayList<>();
        // try-with-resources closes the cursor even when a getColumnIndexOrThrow call throws.
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
        // table.
        try (Cursor c = helper.getReadableDatabase().query("camera", null, null, null, null, null, "id")) {
            // An empty table skips the loop and returns an empty list, not null.
            while (c.moveToNext()) {
                CameraBean bean = new CameraBean();
                bean.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                bean.setDevID(c.getString(c.getColumnIndexOrThrow("dev_id")));
                bean.setDevName(c.getString(c.getColumnIndexOrThrow("dev_name")));
                bean.setDevIP(c.getString(c.getColumnIndexOrThrow("dev_ip")));
                bean.setPort(c.getInt(c.getColumnIndexOrThrow("port")));
                bean.setUsername(c.getString(c.getColumnIndexOrThrow("username")));
                bean.setPassword(c.getString(c.getColumnIndexOrThrow("password")));
                bean.setDevMac(c.getString(c.getColumnIndexOrThrow("dev_mac")));
                bean.setDeviceType(c.getInt(c.getColumnIndexOrThrow("device_type")));
                bean.setSys_ver(c.getString(c.getColumnIndexOrThrow("sys_ver")));
                bean.setSdstatus(c.getInt(c.getColumnIndexOrThrow("sdstatus")));
                bean.setSdtotal(c.getInt(c.getColumnIndexOrThrow("sdtotal")));
                bean.setSdfree(c.getInt(c.getColumnIndexOrThrow("sdfree")));
                bean.setBattery(c.getInt(c.getColumnIndexOrThrow("battery")));
                bean.setTimeLine(c.getInt(c.getColumnIndexOrThrow("time_line")));
                bean.setIrcut(c.getInt(c.getColumnIndexOrThrow("ircut")));
                bean.setSmartConnect(c.getInt(c.getColumnIndexOrThrow("smart_connect")));
                list.add(bean);
            }
        }
        return list;
    }

    public boolean isExist(String devid) {
        // The UNIQUE constraint on dev_id keeps this count at 0 or 1.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "camera", "dev_id = ?",
                new String[]{devid}) > 0;
    }

    /**
     * Stores the camera and gives the bean the row's id.
     */
    public void insert(CameraBean bean) {
        // SQLiteDatabase.insert returns -1 instead of throwing when the row is refused, for
        // example for a dev_id already in the table. The bean's id then becomes -1.
        long id = helper.getWritableDatabase().insert("camera", null, values(bean));
        bean.setId((int) id);
    }

    public boolean delete(int id) {
        // Returns false when no row has that id.
        return helper.getWritableDatabase().delete("camera", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public void update(CameraBean bean) {
        // The row is matched by dev_id, so the bean's id is ignored. If no row has this device ID,
        // nothing changes and nothing reports it, because the returned count is dropped.
        helper.getWritableDatabase().update("camera", values(bean), "dev_id = ?", new String[]{bean.getDevID()});
    }

    /**
     * Leaves out id, so insert lets AUTOINCREMENT choose it and update never overwrites it.
     */
    private ContentValues values(CameraBean bean) {
        ContentValues v = new ContentValues();
        v.put("dev_id", bean.getDevID());
        v.put("dev_name", bean.getDevName());
        v.put("dev_ip", bean.getDevIP());
        v.put("port", bean.getPort());
        v.put("username", bean.getUsername());
        v.put("password", bean.getPassword());
        v.put("dev_mac", bean.getDevMac());
        v.put("device_type", bean.getDeviceType());
        v.put("sys_ver", bean.getSys_ver());
        v.put("sdstatus", bean.getSdstatus());
        v.put("sdtotal", bean.getSdtotal());
        v.put("sdfree", bean.getSdfree());
        v.put("battery", bean.getBattery());
        v.put("time_line", bean.getTimeLine());
        v.put("ircut", bean.getIrcut());
        v.put("smart_connect", bean.getSmartConnect());
        return v;
    }
}
