/*
 * Shows a consultation for the cnum in its intent and closes itself at that consultation's end
 * time. onCreate records the instance in mContext, then calls setAlarm. setAlarm reads endtime
 * from sdlist_r and sets an exact wake-up alarm whose listener finishes the activity. setAlarm is
 * public and may run again after endtime changes; the alarm then moves.
 */
package com.syderel.cjs_abookn;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.Calendar;

/**
 * A consultation in progress, for the cnum its intent carries. An alarm at that consultation's
 * endtime (HHmmss, today) in sdlist_r ends the screen.
 */
public class Bsangdam_act extends Activity {
    public static Context mContext;
    private String cnum;
    /**
     * One listener for the activity's life. Setting an alarm again with the same listener replaces
     * the earlier alarm, so ConsultTest sees a single alarm after the end moves.
     */
    private final AlarmManager.OnAlarmListener endListener = this::finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        cnum = getIntent().getStringExtra("cnum");
        setAlarm();
    }

    /**
     * Schedules the end of the consultation, replacing the alarm set before.
     */
    public void setAlarm() {
        SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
        // If no row matches, no alarm is set and the screen stays open until it is closed some
        // other way.
        Cursor cur = db.rawQuery("select endtime from sdlist_r where cnum=?", new String[]{cnum});
        if (cur.moveToFirst()) {
            String endtime = cur.getString(0);
            Calendar end = Calendar.getInstance();
            // endtime must hold at least six digits, HHmmss. For example, "100000" gives 10:00:00
            // on today's date. Shorter text throws. An end time already past gives a trigger time
            // in the past, which AlarmManager delivers at once.
            end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endtime.substring(0, 2)));
            end.set(Calendar.MINUTE, Integer.parseInt(endtime.substring(2, 4)));
            end.set(Calendar.SECOND, Integer.parseInt(endtime.substring(4, 6)));
            end.set(Calendar.MILLISECOND, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, end.getTimeInMillis(), "Bsangdam_act", endListener, null);
        }
        cur.close();
        db.close();
    }
}
