/*
 * Creates one RxBleClient per process and the tables that pushes read: xid_log2 for the login and
 * sdlist_r for consultation end times. Because Application.onCreate runs before any component, a
 * push delivered with no screen open can still query these tables. getRxBleClient reads the client
 * back through any context's application context.
 */
package com.syderel.cjs_abookn;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.polidea.rxandroidble2.RxBleClient;

/**
 * The application: holds the one RxBleClient and creates the xid_menu tables that pushes read
 * before any screen has run.
 */
public class Xidsys_App extends Application {
    private RxBleClient rxBleClient;

    public static RxBleClient getRxBleClient(Context context) {
        // The cast throws ClassCastException if the application context is not an Xidsys_App.
        return ((Xidsys_App) context.getApplicationContext()).rxBleClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rxBleClient = RxBleClient.create(this);
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
        // "if not exists" keeps existing tables and rows, so running on every start, or over a
        // restored database, loses nothing. It also means a column added here later would not
        // reach a table that already exists.
        db.execSQL("create table if not exists xid_log2(" +
                "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "xid_id TEXT," + "xid_pass TEXT," +
                "xid_name TEXT," +
                "xid_reid TEXT," +
                "xid_gubun TEXT," +
                "xid_sgubun TEXT);");
        db.execSQL("create table if not exists sdlist_r(" +
                "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cnum TEXT," +
                "endtime TEXT);");
        db.close();
    }
}
