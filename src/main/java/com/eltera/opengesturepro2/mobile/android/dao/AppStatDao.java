/*
 * Keeps one usage record per package in the app_stats table: a count and an updated_at time.
 * update and delete find rows by package name, while create inserts a new row without checking for
 * an existing one. getInstance must run first, because it opens the writable database that every
 * method uses through a static field.
 */
package com.eltera.opengesturepro2.mobile.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.eltera.opengesturepro2.mobile.android.model.AppStat;
import com.eltera.opengesturepro2.mobile.android.util.DatabaseHelper;

import java.util.ArrayList;

public class AppStatDao {
    public static final String TABLE = "app_stats";
    public static final String PACKAGE = "package";
    public static final String COUNT = "count";
    public static final String UPDATED_AT = "updated_at";
    /**
     * Public static, set once by the first getInstance call; the context given to later calls is
     * ignored.
     */
    public static AppStatDao sInstance;
    public static SQLiteDatabase sDb;

    private AppStatDao() {
    }

    public static AppStatDao getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new AppStatDao();
            DatabaseHelper dbImpl = DatabaseHelper.getInstance(c);
            sDb = dbImpl.getWritableDatabase();
        }
        return sInstance;
    }

    /**
     * Returns the new row id, or -1 from SQLiteDatabase.insert if the row was not written.
     */
    public long create(AppStat appStat) throws SQLException, NullPointerException {
        ContentValues values = new ContentValues();

        values.put(PACKAGE, appStat.getPackage());
        values.put(COUNT, appStat.getCount());
        values.put(UPDATED_AT, appStat.getUpdated_at());

        long id = sDb.insert(TABLE, null, values);
        return id;
    }

    /**
     * Only the count and updated_at are changed; the return value is the number of rows changed,
     * so 0 means no row has this package yet.
     */
    public int update(AppStat appStat) throws SQLException, NullPointerException {
        ContentValues values = new ContentValues();

        values.put(COUNT, appStat.getCount());
        values.put(UPDATED_AT, appStat.getUpdated_at());

        return sDb.update(TABLE, values, PACKAGE + " = ? ", new String[]{appStat.getPackage()});
    }

    public void delete(String pkg) throws SQLException, NullPointerException {
        sDb.delete(TABLE, PACKAGE + " = ?", new String[]{pkg});
    }

    /**
     * Returns null rather than an empty list when the table has no rows; with no ORDER BY, the row
     * order is whatever SQLite returns.
     */
    public ArrayList<AppStat> getAppStats() throws SQLException {
        android.database.Cursor cursor = null;
        ArrayList<AppStat> appStatList = null;

        cursor = sDb.query(TABLE, null, null, null, null, null, null);

        if (cursor.moveToFirst()) {
            int count = cursor.getCount();
            appStatList = new ArrayList<AppStat>();

            // Positions the cursor explicitly on each of the count rows, from 0 to count - 1.
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                AppStat appStat = new AppStat();

                appStat.setPackage(cursor.getString(cursor.getColumnIndex(PACKAGE)));
                appStat.setCount(cursor.getInt(cursor.getColumnIndex(COUNT)));
                appStat.setUpdated_at(cursor.getLong(cursor.getColumnIndex(UPDATED_AT)));

                appStatList.add(appStat);
            }
        }

        cursor.close();
        return appStatList;
    }
}
