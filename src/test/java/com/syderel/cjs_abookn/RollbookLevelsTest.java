/*
 * Checks rollbook pushes whose effects stay on the device. Without BLUETOOTH_CONNECT, every one is
 * dropped. With it, levels 6 and 7 broadcast when the main screen is in front. Elsewhere, level 6
 * cancels notification 5284, and level 99 posts a test notification. Levels 8, 28 and 18 fill
 * Xidstory_main's list, list1 and pblist.
 */
package com.syderel.cjs_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The rollbook pushes that need neither the server nor a scan. */
public class RollbookLevelsTest extends PushTest {
    @Test
    public void withoutBluetoothConnectEveryRollbookPushIsDropped() {
        // Level 18 otherwise adds to pblist, so pblist staying null shows that the push was
        // dropped before any handling.
        push("gubun", "rollbook", "plevel", "99");
        push("gubun", "rollbook", "plevel", "18", "usernm", "stu1");
        assertEquals(0, shadowOf(notifications).size());
        assertNull(Xidstory_main.pblist);
    }

    @Test
    public void onTheMainScreenSixAndSevenBroadcast() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        onTop(Xidstory_main.class.getName());
        push("gubun", "rollbook", "plevel", "6");
        push("gubun", "rollbook", "plevel", "7", "sfnum", "s1");
        // Level 6 broadcasts a start call; level 7 passes sfnum on with gubun "planb".
        Intent start = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.syderel.cjs_abookn.stucall", start.getAction());
        assertEquals("start", start.getStringExtra("gubun"));
        Intent planb = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.syderel.cjs_abookn.chsangstu.stucall", planb.getAction());
        assertEquals("planb", planb.getStringExtra("gubun"));
        assertEquals("s1", planb.getStringExtra("sfnum"));
    }

    @Test
    public void offTheMainScreenSixCancelsOnlyTheStartNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        push("gubun", "rollbook", "plevel", "99");
        // Posted by the test under id 5284, the id RollbookTest reads the start notification from,
        // to show that level 6 removes it while the level 99 notification, id 0, stays.
        notifications.notify(5284, new Notification.Builder(app, "xidstory_channel").build());
        push("gubun", "rollbook", "plevel", "6");
        assertNull(shadowOf(notifications).getNotification(5284));
        Notification test = shadowOf(notifications).getNotification(0);
        assertNotNull(test);
        assertEquals("전자출결:테스트", title(test));
        assertEquals("전자출결을 테스트를 위한 알림 입니다.", text(test));
        // Off the main screen, level 6 sends no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void macsAreQueuedForTheMainScreenAndNamesCollected() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Quote characters are stripped from usernm before the MAC is put into the queued SQL
        // text, so AA:BB'" becomes AA:BB.
        push("gubun", "rollbook", "plevel", "8", "sfnum", "s1", "usernm", "AA:BB'\"");
        push("gubun", "rollbook", "plevel", "28", "sfnum", "s1", "usernm", "CC:DD", "wdate", "0900");
        push("gubun", "rollbook", "plevel", "18", "usernm", "stu1");
        // The queues hold SQL statements as text: level 8 targets stmac, and level 28 targets
        // stmacs with wdate as mac_g1.
        assertEquals(Collections.singletonList("insert into stmac(rno ,mac_id) values(\"s1\",\"AA:BB\");"), Xidstory_main.list);
        assertEquals(Collections.singletonList("insert into stmacs(rno ,mac_id,mac_g1) values(\"s1\",\"CC:DD\",\"0900\");"), Xidstory_main.list1);
        // Level 18 adds usernm as given.
        assertEquals(Arrays.asList("stu1"), Xidstory_main.pblist);
    }
}
