/*
 * Shared setup for the push tests. JUnit builds a new instance per test, so each test gets the
 * Robolectric application, a CustomFirebaseMessagingService created through Robolectric's service
 * lifecycle, and the NotificationManager to inspect. resetMainStatics clears Xidstory_main's
 * statics before every test because static fields outlive a single test. The helpers deliver
 * pushes, fake the screen in front, seed the login and read back a notification's title, text and
 * tap target.
 */
package com.syderel.cjs_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** What the push tests share: the service as FCM starts it, and views of what a push left. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTest {
    /**
     * Static so ids keep rising across tests: each push carries a new google.message_id, so none
     * looks like a repeat of an earlier message.
     */
    private static int messageId;
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final CustomFirebaseMessagingService service =
            Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
    protected final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void resetMainStatics() {
        Xidstory_main.studentgubun = 0;
        Xidstory_main.xidid = Xidstory_main.xidpass = Xidstory_main.xidname = null;
        Xidstory_main.did = Xidstory_main.USER_ID = Xidstory_main.pdid = null;
        Xidstory_main.list = Xidstory_main.list1 = Xidstory_main.pblist = null;
    }

    /** Delivers a data push, given as key, value, key, value..., the way FCM hands it over. */
    protected void push(String... data) {
        // The action FCM uses for incoming messages, which handleIntent passes on to
        // onMessageReceived.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("google.message_id", "m" + ++messageId);
        // Keys and values are read in pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        service.handleIntent(intent);
    }

    /**
     * Replaces the task list with one task whose top activity is className, which is what a
     * running-tasks query then reports as the screen in front.
     */
    protected void onTop(String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), className);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /**
     * The same database name the app opens, so rows written here are the rows the receiver reads.
     */
    protected SQLiteDatabase db() {
        return app.openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
    }

    protected void login(String id) {
        // One login row with xid_sgubun '2' and fixed password, name and ids; only the id varies.
        db().execSQL("insert into xid_log2(xid_id,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun) values(?,'pw','홍길동','d1','u1','2')", new Object[]{id});
    }

    /** The screen that tapping the notification opens, or null when it has no tap action. */
    protected static Intent opens(Notification notification) {
        // getSavedIntent returns the intent the PendingIntent was built from, so its target class
        // and extras can be checked without sending it.
        return notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    protected static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    protected static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
