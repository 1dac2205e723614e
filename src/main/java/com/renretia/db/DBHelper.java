/*
 * Opens camera.db as a process-wide singleton and creates its two tables on first use. CameraDao
 * and MessageDao both take their database from this one instance. SQLiteOpenHelper calls onCreate
 * only when the file does not yet exist, so a schema change needs a higher DB_VERSION and matching
 * code in onUpgrade.
 */
package com.renretia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the stored cameras and their messages.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "camera.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases that already exist.
     */
    private static final int DB_VERSION = 1;
    private static DBHelper instance;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so an Activity passed in is not held by the
            // singleton.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // dev_id is NOT NULL UNIQUE, so a second camera with the same ID, or one with none, cannot
        // be inserted.
        db.execSQL("CREATE TABLE camera (id INTEGER PRIMARY KEY AUTOINCREMENT, dev_id TEXT NOT NULL UNIQUE,"
                + " dev_name TEXT, dev_ip TEXT, port INTEGER, username TEXT, password TEXT, dev_mac TEXT,"
                + " device_type INTEGER, sys_ver TEXT, sdstatus INTEGER, sdtotal INTEGER, sdfree INTEGER,"
                + " battery INTEGER, time_line INTEGER, ircut INTEGER, smart_connect INTEGER)");
        // Messages are linked to a camera only by the did text, with no foreign key. Removing a
        // camera row leaves its messages unless MessageDao.delete(did) is also called.
        db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, did TEXT, msg_type INTEGER,"
                + " message TEXT, time INTEGER, local_path TEXT, device_name TEXT, video_size INTEGER,"
                + " tf_path TEXT, video_type INTEGER, alarm_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
