/*
 * Checks hnotice pushes. Normally the notice is stored once in hnoticedbs1 for the logged-in user,
 * a broadcast goes to the launcher, and a notification opens hgrouptab for that notice. With the
 * chat or group screen in front, each gets its own broadcast and no notification is shown.
 */
package com.syderel.cjs_abookn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;

import java.util.List;

public class NoticeTest extends PushTest {
    @Test
    public void aNoticeIsStoredOnceAndOffTheNoteScreensNotifies() {
        login("stu1");
        push("gubun", "hnotice", "sfnum", "n1", "usernm", "휴강 안내", "msg", "내일 휴강", "wdate", "20261216");
        // The same sfnum a second time; the row count below shows it adds no row.
        push("gubun", "hnotice", "sfnum", "n1", "usernm", "휴강 안내", "msg", "내일 휴강", "wdate", "20261216");
        Cursor rows = db().rawQuery("select subject,notice_contents,deadline,read_state,userid from hnoticedbs1 where notice_num='n1'", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // Subject and contents are stored URL-encoded as UTF-8 form text, with spaces as '+'.
        assertEquals("%ED%9C%B4%EA%B0%95+%EC%95%88%EB%82%B4", rows.getString(0));
        assertEquals("%EB%82%B4%EC%9D%BC+%ED%9C%B4%EA%B0%95", rows.getString(1));
        assertEquals("20261216", rows.getString(2));
        // read_state starts as "0".
        assertEquals("0", rows.getString(3));
        assertEquals("stu1", rows.getString(4));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // One broadcast per push here; the second push's is sent only to this package.
        assertEquals(2, sent.size());
        assertEquals("com.syderel.cjs_abookn.Xidstory_main", sent.get(1).getAction());
        assertEquals("휴강 안내", sent.get(1).getStringExtra("gubun"));
        assertEquals(app.getPackageName(), sent.get(1).getPackage());
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("스마트체크:쪽지", title(notice));
        assertEquals(hgrouptab.class.getName(), opens(notice).getComponent().getClassName());
        assertEquals("n1", opens(notice).getStringExtra("sfnum"));
    }

    @Test
    public void theChatAndGroupScreensGetBroadcastsInstead() {
        onTop("com.syderel.cjs_abookn.hnoticechatsang");
        push("gubun", "hnotice", "sfnum", "n2", "usernm", "u9", "msg", "질문");
        // Broadcasts accumulate across pushes, and each push in front of these screens sends two
        // of them. Index 1 is the first push's second broadcast, and index 3 the second push's.
        Intent chat = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.syderel.cjs_abookn.hnoticechatsang.stucall", chat.getAction());
        assertEquals("u9", chat.getStringExtra("gubun"));

        onTop(hgrouptab.class.getName());
        push("gubun", "hnotice", "sfnum", "n3", "usernm", "u9", "msg", "답변");
        Intent group = shadowOf(app).getBroadcastIntents().get(3);
        assertEquals("com.syderel.cjs_abookn.hgrouptab2", group.getAction());
        assertEquals("getpush", group.getStringExtra("gubun"));
        assertEquals("n3", group.getStringExtra("rno"));
        // In the group case, usernm is also stored in Xidstory_main.pdid.
        assertEquals("u9", Xidstory_main.pdid);
        // Neither screen gets a notification.
        assertEquals(0, shadowOf(notifications).size());
    }
}
