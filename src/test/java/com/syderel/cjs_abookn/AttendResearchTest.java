/*
 * Checks how the receiver turns attend, research and sangse pushes into a notification: its title,
 * its text, the screen a tap opens with its extras, and the login fields a research push loads
 * into Xidstory_main. Every push goes through PushTest.push. The result is read as notification id
 * 0, which each later push replaces.
 */
package com.syderel.cjs_abookn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;

public class AttendResearchTest extends PushTest {
    @Test
    public void attendOpensNoticesForLevelTwoAndMainOtherwise() {
        push("gubun", "attend", "plevel", "2", "msg", "hello");
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("전자출결:알림", title(notice));
        assertEquals("hello", text(notice));
        assertEquals(GNotice.class.getName(), opens(notice).getComponent().getClassName());
        // The tap intent carries gubun "5" whatever plevel was.
        assertEquals("5", opens(notice).getStringExtra("gubun"));

        // Any plevel other than 2 opens the launcher instead; using the same id 0, this
        // notification replaces the first.
        push("gubun", "attend", "plevel", "1", "msg", "hello");
        Intent main = opens(shadowOf(notifications).getNotification(0));
        assertEquals(Xidstory_main.class.getName(), main.getComponent().getClassName());
        assertEquals("5", main.getStringExtra("gubun"));
    }

    @Test
    public void researchLoadsTheLoginAndOpensLectureEvaluation() {
        // login writes the xid_log2 row that the research push reads. studentgubun 2 comes from
        // xid_sgubun '2' read as an int.
        login("stu1");
        push("gubun", "research", "msg", "평가 기간");
        assertEquals("stu1", Xidstory_main.xidid);
        assertEquals("pw", Xidstory_main.xidpass);
        assertEquals("홍길동", Xidstory_main.xidname);
        assertEquals("d1", Xidstory_main.did);
        assertEquals("u1", Xidstory_main.USER_ID);
        assertEquals(2, Xidstory_main.studentgubun);
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("강의평가", title(notice));
        assertEquals(classtab.class.getName(), opens(notice).getComponent().getClassName());
    }

    @Test
    public void sangsePairsAndEscapesSetTheFields() {
        // sangse packs name:value pairs separated by commas, and msg is percent-decoded twice:
        // %2520 becomes %20, then a space.
        push("sangse", "gubun:attend,plevel:2,msg:a%2520b");
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("a b", text(notice));
        assertEquals(GNotice.class.getName(), opens(notice).getComponent().getClassName());

        // A lone '%' that cannot be decoded is kept as written.
        push("gubun", "attend", "plevel", "1", "msg", "100%");
        assertEquals("100%", text(shadowOf(notifications).getNotification(0)));
    }

    @Test
    public void theNotificationBodyOrTheDefaultIsTheTextWithoutMsg() {
        // With neither msg nor a notification body, the text falls back to a fixed default.
        push("gubun", "attend", "plevel", "1");
        assertEquals("메세지가 도착했습니다.", text(shadowOf(notifications).getNotification(0)));

        Bundle bundle = new Bundle();
        bundle.putString("gubun", "attend");
        bundle.putString("plevel", "1");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "수업 시작");
        // Delivered straight to onMessageReceived with the notification keys set, as PushExample
        // does for -Dbody; the body then becomes the text.
        service.onMessageReceived(new RemoteMessage(bundle));
        assertEquals("수업 시작", text(shadowOf(notifications).getNotification(0)));
    }
}
