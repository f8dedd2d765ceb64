/*
 * Runs the push receiver once under Robolectric, which plays the phone, and prints what came of
 * it. The run restores the kept xid_menu database and grants every permission the manifest
 * requests. It adds a step-counter sensor, builds a data push from system properties and hands it
 * to CustomFirebaseMessagingService.onMessageReceived, then may send one step reading. It then
 * waits for the server's answers and prints notifications, broadcasts, step posts and answers.
 * Last, it copies the database back to target/, so the next run starts where this one ended.
 */
package com.syderel.cjs_abookn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The start: plays FCM's part under Robolectric, which stands for the phone. Delivers one push,
 * -Dpush="key=value&key=value" with an optional notification body -Dbody=..., to the app's push
 * receiver, then -Dsteps=N as the step counter's reading, and prints the notifications,
 * broadcasts and posts that came of it. The app's database is kept in target/ between runs, as a
 * phone keeps it between pushes. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The database is restored before the push is delivered, so the receiver reads the rows
        // that earlier runs stored; on the first run nothing is kept yet and restoring is skipped.
        File kept = new File("target/example-xid_menu.db");
        File database = app.getDatabasePath("xid_menu");
        if (kept.exists()) {
            Files.copy(kept.toPath(), database.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Grants every permission the manifest requests, so every permission check in the receiver
        // passes, as on a phone where the user allowed them all.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Robolectric's SensorManager lists no sensors until one is added, so the step counter
        // exists only because of these two lines.
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);

        Bundle push = new Bundle();
        // "a=1&b=2" gives keys a and b. Only the first '=' splits, so "k=a=b" gives the value
        // "a=b". The eq > 0 check drops pieces with no '=' or an empty key, including the single
        // empty piece an unset property yields.
        for (String pair : System.getProperty("push", "").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                push.putString(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (System.getProperty("body") != null) {
            // gcm.n.e set to 1 makes RemoteMessage treat the bundle as carrying a notification,
            // whose body is then read from gcm.n.body.
            push.putString("gcm.n.e", "1");
            push.putString("gcm.n.body", System.getProperty("body"));
        }
        // Calls onMessageReceived directly, so the bundle needs no message id, unlike
        // PushTest.push, which goes through handleIntent.
        Robolectric.buildService(CustomFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(push));
        // The reading is sent after the push, since only listeners registered by then receive the
        // event; Float.parseFloat throws if -Dsteps is not a number.
        if (System.getProperty("steps") != null) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                    .setValues(new float[]{Float.parseFloat(System.getProperty("steps"))}).setTimestamp(0).build());
        }
        // Posts go out on the HTTP client's threads and are answered on the main looper.
        List<String> posts = ShadowLog.getLogsForTag("Manbo").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("NEWSTEP-")).collect(Collectors.toList());
        // Waits at most 100 rounds of 100 ms, ten seconds, for one "res" log per NEWSTEP post.
        // Each round idles the main looper so that queued answers run. With no posts the loop
        // never runs.
        for (int wait = 0; wait < 100 && ShadowLog.getLogsForTag("res").size() < posts.size(); wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything that the last answers queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // opens is null when the notification has no tap action, and the ternary then prints
            // nothing after the text.
            Intent opens = PushTest.opens(shown.getNotification());
            System.out.println("notification " + shown.getId() + ": " + PushTest.title(shown.getNotification())
                    + " / " + PushTest.text(shown.getNotification())
                    + (opens == null ? "" : " -> opens " + opens.getComponent().getClassName() + " " + opens.getExtras()));
        }
        // Robolectric records every broadcast sent since the application started, so these print
        // in the order they were sent.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast " + broadcast.getAction() + " " + broadcast.getExtras());
        }
        for (String post : posts) {
            // Prints from "NEWSTEP-" on, dropping whatever the log line has before it.
            System.out.println("post nos/saveresearchresult: " + post.substring(post.indexOf("NEWSTEP-")));
        }
        for (ShadowLog.LogItem answer : ShadowLog.getLogsForTag("res")) {
            System.out.println("server answered: " + answer.msg);
        }
        // Saved even when nothing changed; an exception earlier in the method skips this, leaving
        // the previous copy in place.
        Files.copy(database.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
