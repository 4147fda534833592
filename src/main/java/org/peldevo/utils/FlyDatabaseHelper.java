/*
 * An open helper whose onCreate and onUpgrade do nothing. A new database starts empty, and
 * changing the version number leaves existing tables as they are.
 */
package org.peldevo.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 页面数据库，表由页面通过 dbRunSql 创建
 */
public class FlyDatabaseHelper extends SQLiteOpenHelper {
    public FlyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
