/*
 * Covers the rollbook pushes that reach the server and the hardware. Level 5 starts attendance: it
 * keeps a step baseline, runs a background scan that stops after 30 seconds and shows a start
 * notification. Classroom beacons found by that scan are posted as NEWBEACON, and level 55 posts
 * the steps since the baseline as NEWSTEP. A stub server, stubs/ResultServer.java, starts once per
 * run on main_url's port and prints one line per post; a daemon thread moves those lines into
 * posts.
 */
package com.syderel.cjs_abookn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Attendance start, beacon upload and step result, posting to the server of stubs/. */
public class RollbookTest extends PushTest {
    /**
     * Static, like server, so the reader thread started for the first test keeps filling the queue
     * that later tests poll.
     */
    private static final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Started by the first test and kept for the rest of the run; the shutdown hook ends the
     * process when the JVM exits.
     */
    private static Process server;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The shadow of the adapter's LE scanner records the scans the app starts, with their
     * PendingIntents.
     */
    private final ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);

    @Before
    public void startServerAndGrant() throws Exception {
        if (server == null) {
            // Taking the port from the base URL lets the app's posts reach the stub with main_url
            // unchanged.
            String port = String.valueOf(Uri.parse(Xidstory_main.MainURL(app, "")).getPort());
            // Runs the stub as a single-file source program on this JVM's own java binary, with
            // error output merged into the same stream.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ResultServer.java", port)
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            // Blocks until the stub prints its first line; any other first line fails, so no test
            // posts before the stub listens.
            assertEquals("listening on " + port, out.readLine());
            // Each later line, one per post received, goes into posts; the thread is a daemon, so
            // it never keeps the JVM alive.
            Thread reader = new Thread(() -> out.lines().forEach(posts::add));
            reader.setDaemon(true);
            reader.start();
        }
        // Drops lines left by earlier tests, so polls see only this test's posts.
        posts.clear();
        // All four permissions start granted; the step-result test later denies
        // ACTIVITY_RECOGNITION to reach its -2 case.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf(sensors).addSensor(stepCounter);
        // The adapter starts on; the adapter-off test disables it again.
        adapter.enable();
        // The stu1 login whose id becomes the adapter name and the first field of a step result.
        login("stu1");
    }

    @Test
    public void anAttendanceStartKeepsTheFirstBaselineScansForThirtySecondsAndNotifies() {
        // Two starts for the same sfnum and glnum, with readings 1200 and then 1300. Both are
        // logged in stmac_log, but manbochk keeps only the first reading as the baseline.
        push("gubun", "rollbook", "plevel", "5", "sfnum", "s1", "glnum", "g1", "wdate", "0900");
        step(1200);
        push("gubun", "rollbook", "plevel", "5", "sfnum", "s1", "glnum", "g1", "wdate", "0900");
        step(1300);

        Intent start = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.syderel.cjs_abookn.stucall", start.getAction());
        assertEquals("start", start.getStringExtra("gubun"));
        assertEquals(2, db().rawQuery("select * from stmac_log where rno='s1'", null).getCount());
        Cursor baseline = db().rawQuery("select count from manbochk where scode='g1' and swin='s1'", null);
        assertEquals(1, baseline.getCount());
        baseline.moveToFirst();
        assertEquals("1200", baseline.getString(0));

        Notification started = shadowOf(notifications).getNotification(5284);
        assertEquals("출석체크가 시작 되었습니다.", text(started));
        // The start also renames the adapter to the logged-in id.
        assertEquals("stu1", adapter.getName());

        // One active scan after two starts; it is gone once 30 seconds of main-looper time have
        // passed.
        assertEquals(1, scanner.getActiveScans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, scanner.getActiveScans().size());
    }

    @Test
    public void withTheAdapterOffItIsSwitchedOnAndTheRetriedScanStillStops() {
        adapter.disable();
        onTop(Xidstory_main.class.getName());
        push("gubun", "rollbook", "plevel", "5", "sfnum", "s1", "glnum", "g1");
        assertTrue(adapter.isEnabled());
        // With the adapter off, the start switches it on; the scan is active at 2 seconds and
        // stopped 28 seconds later, 30 in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, scanner.getActiveScans().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertEquals(0, scanner.getActiveScans().size());
        // With the main screen in front, no start notification 5284 is shown.
        assertNull(shadowOf(notifications).getNotification(5284));
    }

    @Test
    public void aClassroomBeaconIsPostedOncePerChangeOfMajorAndAgainAfterAStart() throws Exception {
        Xidstory_main.USER_ID = "u1";
        // The beacon UUID is the first 32 hex characters, 16 bytes, of the encrypted
        // "sugang_week_info_num:professor_id", here 10002:P1.
        String uuid = new kisa().sencrypt("10002:P1").substring(0, 32);
        push("gubun", "rollbook", "plevel", "5", "sfnum", "s1", "glnum", "g1");
        // The background scan's PendingIntent; sending it with a list of results delivers a batch
        // the way the system would.
        PendingIntent scan = scanner.getActiveScans().get(0).pendingIntent();
        scanResults(scan, beacon(uuid, 1, 2));
        db().execSQL("insert into newtimetable3(professor_id,sugang_week_info_num) values('P1','10002')");
        // Across both batches the test expects exactly one post before the next start: the foreign
        // UUID and the repeats add no further post.
        scanResults(scan, beacon("00112233445566778899AABBCCDDEEFF", 1, 2), beacon(uuid, 1, 3), beacon(uuid, 1, 2), beacon(uuid, 1, 2));
        assertBeaconPost(posts.poll(10, TimeUnit.SECONDS));

        // After a new start the same beacon is posted once more.
        push("gubun", "rollbook", "plevel", "5", "sfnum", "s1", "glnum", "g1");
        scanResults(scan, beacon(uuid, 1, 2));
        assertBeaconPost(posts.poll(10, TimeUnit.SECONDS));
        // Nothing further arrives within a second.
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void theStepResultIsTheCountSinceTheBaselineOrTellsWhyNot() throws Exception {
        push("gubun", "rollbook", "plevel", "5", "sfnum", "s1", "glnum", "g1");
        step(1200);
        // Level 55 with the start's sfnum and glnum: the next reading, 1350, minus the baseline,
        // 1200, gives the posted 150.
        push("gubun", "rollbook", "plevel", "55", "sfnum", "s1", "glnum", "g1");
        step(1350);
        assertStepPost("s1", "150");

        // No baseline exists for s2, so the result is -1.
        push("gubun", "rollbook", "plevel", "55", "sfnum", "s2", "glnum", "g1");
        step(1400);
        assertStepPost("s2", "-1");

        // Without ACTIVITY_RECOGNITION the result is -2, posted with no step event sent.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        push("gubun", "rollbook", "plevel", "55", "sfnum", "s1", "glnum", "g1");
        assertStepPost("s1", "-2");
    }

    private void step(int count) {
        // A single value, the step counter's running total, as TYPE_STEP_COUNTER reports it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(stepCounter).setValues(new float[]{count}).setTimestamp(0).build());
    }

    private void scanResults(PendingIntent scan, byte[]... records) throws Exception {
        ArrayList<ScanResult> results = new ArrayList<>();
        for (byte[] record : records) {
            // Every result comes from one device at RSSI -60; only the record bytes differ.
            results.add(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0));
        }
        // The callback type and the result list are the extras a scan PendingIntent carries, which
        // ScanReceiver decodes through the RxBleClient.
        scan.send(app, 0, new Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
        // Runs whatever the delivery queued on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An iBeacon advertisement: flags, then Apple's manufacturer data with UUID, major, minor and power. */
    private static byte[] beacon(String uuid, int major, int minor) {
        byte[] record = Arrays.copyOf(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 30);
        // UUID at offsets 9 to 24, big-endian major at 25 and 26, minor at 27 and 28, and power at
        // 29; major 1 gives bytes 0 and 1. A UUID shorter than 32 hex characters makes arraycopy
        // throw.
        System.arraycopy(Hex.decode(uuid), 0, record, 9, 16);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return record;
    }

    private static void assertBeaconPost(String post) throws Exception {
        String prefix = "nos_param1=10002 nos_param2=NEWBEACON-";
        assertTrue(post, post.startsWith(prefix) && post.endsWith("-10002"));
        // The cipher text lies between "NEWBEACON-" and the six-character suffix "-10002". It must
        // decrypt to USER_ID, a dash and 14 digits.
        assertTrue(decrypt(post.substring(prefix.length(), post.length() - 6)).matches("u1-\\d{14}"));
    }

    private static void assertStepPost(String sfnum, String steps) throws Exception {
        String post = posts.poll(10, TimeUnit.SECONDS);
        String prefix = "nos_param1=" + sfnum + " nos_param2=NEWSTEP-";
        assertTrue(post, post.startsWith(prefix) && post.endsWith("-" + sfnum));
        // Removes the prefix and the '-' plus sfnum suffix, leaving the hex cipher text. That text
        // decrypts to id:steps:14 digits.
        String plain = decrypt(post.substring(prefix.length(), post.length() - sfnum.length() - 1));
        assertTrue(plain, plain.matches("stu1:" + steps + ":\\d{14}"));
    }

    /** The server's side of kisa's cipher. */
    private static String decrypt(String hex) throws Exception {
        // The same cipher, key and IV as kisa.sencrypt, set up to decrypt; doFinal checks and
        // strips the padding, and throws on a bad final block.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
        cipher.init(false, new ParametersWithIV(new KeyParameter(kisa.KEY), kisa.IV));
        byte[] in = Hex.decode(hex);
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        len += cipher.doFinal(out, len);
        return new String(out, 0, len, StandardCharsets.UTF_8);
    }
}
