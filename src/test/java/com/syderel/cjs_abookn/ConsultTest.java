/*
 * Checks consult pushes by plevel. Level 1 reloads an open list through
 * Bsangdam_main.handlermainview and notifies. Level 2 notifies with msg unless msg is empty. Level
 * 3 moves a consultation's endtime in sdlist_r and re-arms an open Bsangdam_act's alarm. Level 4
 * shows nothing. onTop sets which screen is in front, because the expected effects depend on it.
 */
package com.syderel.cjs_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

public class ConsultTest extends PushTest {
    @Test
    public void levelOneReloadsTheOpenListAndNotifies() {
        // setup runs onCreate, which sets mContext to this list and installs handlermainview.
        Bsangdam_main list = Robolectric.buildActivity(Bsangdam_main.class).setup().get();
        onTop(Bsangdam_main.class.getName());
        push("gubun", "consult", "plevel", "1", "msg", "상담 요청");
        // The reload is a message on the main looper, so it runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        // The restart is the list's own intent, recorded by the shadow rather than launched.
        assertEquals(Bsangdam_main.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("원격상담", title(notice));
        assertEquals("상담 요청", text(notice));
        assertEquals(Bsangdam_main.class.getName(), opens(notice).getComponent().getClassName());
    }

    @Test
    public void extensionMovesTheEndAndReArmsTheOpenConsultationsAlarm() {
        // endtime "100000" is 10:00:00 today, which setAlarm turns into the first alarm.
        db().execSQL("insert into sdlist_r(cnum,endtime) values('c7','100000')");
        Bsangdam_act consultation = Robolectric.buildActivity(Bsangdam_act.class,
                new Intent().putExtra("cnum", "c7")).setup().get();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(today(10, 0), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        onTop(Bsangdam_act.class.getName());
        // The last six digits of cusernm, 113000, become the new endtime. The alarm moves to 11:30
        // today and stays the only alarm, because the same listener replaces the earlier one.
        push("gubun", "consult", "plevel", "3", "cuser", "c7", "cusernm", "20261215113000");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(today(11, 30), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("2026-12-15 11시30분으로 상담이 연장 되었습니다.", text(notice));
        // With the consultation itself in front, the notification has no tap action.
        assertNull(opens(notice));

        // Firing the alarm runs endListener, Bsangdam_act's finish, by way of the main looper.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(consultation.isFinishing());
    }

    @Test
    public void extensionWithoutTheConsultationOpenNotifiesTheList() {
        // With the consultation not in front, the row still changes, but the notification opens
        // the list.
        db().execSQL("insert into sdlist_r(cnum,endtime) values('c7','100000')");
        push("gubun", "consult", "plevel", "3", "cuser", "c7", "cusernm", "20261215113000");
        Cursor row = db().rawQuery("select endtime from sdlist_r where cnum='c7'", null);
        row.moveToFirst();
        assertEquals("113000", row.getString(0));
        assertEquals(Bsangdam_main.class.getName(), opens(shadowOf(notifications).getNotification(0)).getComponent().getClassName());
    }

    @Test
    public void levelFourAndEmptyMessagesPostNothingWhileLevelTwoPostsMsg() {
        push("gubun", "consult", "plevel", "4", "msg", "종료");
        // An empty msg at level 2 is dropped like level 4, so neither leaves a notification.
        push("gubun", "consult", "plevel", "2", "msg", "");
        assertEquals(0, shadowOf(notifications).size());
        push("gubun", "consult", "plevel", "2", "msg", "곧 시작합니다");
        assertEquals("곧 시작합니다", text(shadowOf(notifications).getNotification(0)));
    }

    /**
     * Follows setAlarm's Calendar steps, today's date with seconds and milliseconds cleared, so
     * the expected and scheduled times compare equal.
     */
    private static long today(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }
}
