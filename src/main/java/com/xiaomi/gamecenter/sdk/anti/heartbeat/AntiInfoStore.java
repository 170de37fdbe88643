/*
 * Deletes stored anti-addiction rows from a local SQLite table through a single shared store.
 * clearRecord opens a fresh AntiInfoDbHelper and database on each call, passes them to
 * deleteRecord, and closes both afterwards. Opening the database creates the table through
 * onCreate the first time, so the delete always has a table to run against. Each of these methods
 * first offers the call to PatchDispatcher, and when the dispatcher reports it handled, the local
 * body is skipped.
 */
package com.xiaomi.gamecenter.sdk.anti.heartbeat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.gamecenter.sdk.anti.model.DeviceInfo;
import com.xiaomi.gamecenter.sdk.anti.model.UserInfo;
import com.xiaomi.gamecenter.sdk.log.Logger;
import com.xiaomi.gamecenter.sdk.support.Invoker;
import com.xiaomi.gamecenter.sdk.support.PatchDispatcher;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 防沉迷信息存储
 */
public class AntiInfoStore {

    public static Invoker patchInvoker;

    /**
     * Eagerly built at class load, and the private constructor below keeps it the only instance
     * that getInstance hands out.
     */
    private static final AntiInfoStore instance = new AntiInfoStore();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private AntiInfoStore() {
    }

    public static AntiInfoStore getInstance() {
        return instance;
    }

    /**
     * The caller must pass a usable Context. userInfo takes priority over deviceInfo when choosing
     * which row to delete. If both are null, the database is still opened and closed, but nothing
     * is deleted.
     */
    void clearRecord(Context ctx, UserInfo userInfo, DeviceInfo deviceInfo, String packageName) {
        if (PatchDispatcher.dispatch(new Object[]{ctx, userInfo, deviceInfo, packageName}, this, patchInvoker, false, 474,
                new Class[]{Context.class, UserInfo.class, DeviceInfo.class, String.class}, void.class).handled) {
            return;
        }
        AntiInfoDbHelper helper = new AntiInfoDbHelper(ctx);
        // Getting the database runs onCreate on first open, so the table exists before
        // deleteRecord issues its delete.
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            helper.deleteRecord(db, userInfo, deviceInfo, packageName);
        } finally {
            if (db != null) {
                db.close();
            }
            helper.close();
        }
    }


    /**
     * This is a non-static inner class, so it needs an enclosing AntiInfoStore; in this code only
     * clearRecord creates it, using the singleton.
     */
    public class AntiInfoDbHelper extends SQLiteOpenHelper {

        public static Invoker patchInvoker;
        public static final String DB_NAME = "mi_anti.db";
        public static final String INFO_HEARTBEAT_TABLE = "antiInfo";
        /**
         * onUpgrade below does nothing, so raising this number would leave an existing table's
         * columns unchanged.
         */
        private static final int DATABASE_VERSION = 1;

        AntiInfoDbHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }

        /**
         * The row key is packageName + "|" + the user's openId, or the device number when there is
         * no user. For example, package "pkg" with openId "42" deletes id "pkg|42". A null
         * packageName becomes the text "null" in the key.
         */
        void deleteRecord(SQLiteDatabase db, UserInfo userInfo, DeviceInfo deviceInfo, String packageName) {
            if (PatchDispatcher.dispatch(new Object[]{db, userInfo, deviceInfo, packageName}, this, patchInvoker, false, 480,
                    new Class[]{SQLiteDatabase.class, UserInfo.class, DeviceInfo.class, String.class},
                    void.class).handled) {
                return;
            }
            if (userInfo != null) {
                String id = packageName + "|" + userInfo.getOpenId();
                // The key is passed as a bound argument to "id=?" rather than spliced into the SQL
                // text.
                db.delete(AntiInfoDbHelper.INFO_HEARTBEAT_TABLE, "id=?", new String[]{id});
            } else if (deviceInfo != null) {
                String id = packageName + "|" + deviceInfo.getDeviceNo();
                db.delete(AntiInfoDbHelper.INFO_HEARTBEAT_TABLE, "id=?", new String[]{id});
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (PatchDispatcher.dispatch(new Object[]{db}, this, patchInvoker, false, 476,
                    new Class[]{SQLiteDatabase.class}, void.class).handled) {
                return;
            }
            // id is the primary key, so each package/user or package/device key has at most one
            // row. IF NOT EXISTS makes a repeated run harmless.
            String sql = String.format(Locale.getDefault(),
                    "CREATE TABLE IF NOT EXISTS %s (%s TEXT primary key, %s varchar(64),%s varchar(64), %s varchar(64), %s varchar(64), %s TEXT, %s LONG, %s LONG, %s LONG, %s LONG)",
                    INFO_HEARTBEAT_TABLE, "id", "fuid", "openId", "openSession", "unionId", "packageName", "nano_time", "time", "uTime", "start_time");
            Logger.debug("MiAntiSDK", sql);
            db.execSQL(sql);
        }

        /**
         * Left empty; with version 1, no upgrade path runs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

}
