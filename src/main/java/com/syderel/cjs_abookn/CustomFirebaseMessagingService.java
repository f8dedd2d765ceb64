/*
 * Turns each Firebase push into local actions. It reads the fields from the data map, and from any
 * comma-separated "sangse" field, then branches on gubun and plevel. Depending on those two values
 * it posts a notification, writes to the SQLite database "xid_menu", broadcasts an in-app intent,
 * uploads a step count or starts a Bluetooth LE beacon scan. Below API 26 the scan uses the legacy
 * LE callback; from API 26 on it is an RxAndroidBle background scan that delivers to ScanReceiver.
 * Both scan paths end in checkBeacon, which uploads a matched beacon once per change of major,
 * tracked in the static lastBeaconMajor. Login details and queued lists are shared through static
 * fields of Xidstory_main.
 */
package com.syderel.cjs_abookn;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Instance fields such as bthandler, scanSfnum and mBtAdapter carry the legacy scan state from the
 * push that starts a scan to the handler that stops it, so they live on the service object rather
 * than in a method.
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Replaced with a new kisa before each sencrypt call in the step-count paths; checkBeacon is
     * static and makes its own local instance instead of using this field.
     */
    kisa cipher;
    /**
     * Assigned only in the pre-API-26 plevel "5" path, just before scanLeDevice is first called;
     * scanLeDevice dereferences it, so it must not run before that assignment.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Major of the last uploaded beacon; "A" means none yet. Shared by the legacy scan and
     * ScanReceiver.
     */
    static String lastBeaconMajor="A";
    /**
     * Length in milliseconds of a legacy LE scan: the stop message is queued this long after the
     * scan starts.
     */
    private static final long SCAN_PERIOD = 10000;
    private Handler mHandler;
    private boolean mScanning;
    /**
     * The sfnum of the legacy scan now running, or empty when none is running. The stop handler
     * clears it, and a push whose sfnum equals it does not start a second scan.
     */
    String scanSfnum="";
    /**
     * Reset to 0 each time a new legacy scan begins.
     */
    int ppchk=0;
    XidAdvertise xidad;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The data map is handed unchanged to sendNotification, which reads every field from it;
        // the key loop here only logs.
        Map<String, String> dat = remoteMessage.getData();
        for (Map.Entry<String, String> elem : dat.entrySet()) {
            Log.e("TAG", "key: " + elem.getKey());
        }
        if(remoteMessage.getData().size()>0){
            Log.e("TAG","Message data payload: " + remoteMessage.getData());

        }

        // The notification body, when present, becomes the default text. Otherwise a fixed default
        // is used. In both cases a "msg" key in the data replaces it inside sendNotification.
        if(remoteMessage.getNotification() != null){
            try {
                Log.e("TAG","Message data getNotification: ");
                // UnsupportedEncodingException can only come from the "UTF-8" URL decoding and
                // encoding inside sendNotification. Every Java platform supports that charset, so
                // this catch is not expected to run.
                sendNotification(dat,remoteMessage.getNotification().getBody().toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                Log.e("TAG","Message data getNotification: ");
                sendNotification(dat,"메세지가 도착했습니다.");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the payload into local strings, then runs exactly one gubun branch: consult, attend,
     * research, hnotice or rollbook. Every field starts as an empty string, so a key absent from
     * the payload compares as "" rather than null in the branches below. Most notifications share
     * id 0, so each one replaces the previous notification of that id.
     */
    private void sendNotification(Map<String,String> msg, String body) throws UnsupportedEncodingException {
        Log.e("studentgubun",Integer.toString(Xidstory_main.studentgubun));
        String gubun="";
        String tmpmsg=body;
        String plevel="";
        String w_num="";
        String s_code="";
        String w_time="";
        String s_name="";
        String cuser="";
        String cusernm="";
        String glnum="";
        String pdid="";
        String attrnm="";
        String sfnum="";
        String usernm="";
        String dgubun="";
        // One NotificationManager serves every branch; the rollbook branch also uses it to cancel
        // notification 5284.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int importance;
        // A channel must exist before posting on API 26+. Creating a channel whose id already
        // exists does not add a second one, so repeating this on every message only refreshes it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("xidstory_channel", "xidstory_channel", importance);

            manager.createNotificationChannel(channel);
        }
        // Map iteration order decides which source wins when a field appears both as a top-level
        // key and inside "sangse". The key handled later overwrites the earlier value.
        for(String key : msg.keySet()) {
            // gubun is taken raw, outside the try, so it is never URL-decoded, while every other
            // top-level field is decoded.
            if(key.equals("gubun"))
                gubun = msg.get(key);
            // Each iteration matches one key, so a decoding failure only affects that key. If
            // "sangse" fails partway, fields set before the failure stay set, and the catch block
            // then parses the raw value again.
            try {
                if (key.equals("msg")) {
                    // URLDecoder turns '+' into a space and "%XX" into bytes read as UTF-8. A
                    // malformed escape throws IllegalArgumentException, which lands in the catch
                    // below.
                    tmpmsg = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("plevel")) {
                    plevel = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("w_num")) {
                    w_num = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("s_code")) {
                    s_code = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("wdate")) {
                    w_time = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("s_name")) {
                    s_name = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("sfnum")) {
                    sfnum = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("usernm")) {
                    usernm = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("device_gubun")) {
                    dgubun = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("pdid")) {
                    pdid = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("glnum")) {
                    glnum = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("stcd")) {
                    attrnm = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("cuser")) {
                    cuser = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                if (key.equals("cusernm")) {
                    cusernm = URLDecoder.decode(msg.get(key),"UTF-8");
                }
                // "sangse" packs several fields into one value. Example:
                // "gubun:attend,plevel:2,msg:hi" gives gubun "attend", plevel "2" and msg "hi".
                // The whole value is decoded once before splitting, so an encoded comma or colon
                // inside it also acts as a separator.
                if (key.equals("sangse")) {

                    String total = URLDecoder.decode(msg.get(key),"UTF-8");

                    // An entry that holds a second colon keeps only the text between its first and
                    // second colons. For example "w_num:1:2" yields w_num "1".
                    String[] tmplineab = total.split(",");
                    String[] tpsvalue = new String[tmplineab.length];
                    String[] tpskey = new String[tmplineab.length];
                    for (int i = 0; i < tmplineab.length; i++) {
                        // String.split drops trailing empty strings. So "k:" splits to ["k"] (qlen
                        // 1, value ""), while ":v" splits to ["", "v"] (qlen 2, key "").
                        int qlen = tmplineab[i].split(":").length;
                        if(qlen>1) {
                            tpskey[i] = tmplineab[i].split(":")[0];
                            tpsvalue[i] = tmplineab[i].split(":")[1];
                        }
                        else
                        {
                            // An entry with no value is stored as an empty string, never as null,
                            // so the comparison loop below can call equals on every slot.
                            tpskey[i] = tmplineab[i].split(":")[0];
                            tpsvalue[i] = "";
                        }
                    }
                    // Keys that match no field are ignored. If a key repeats, its last occurrence
                    // wins, because the loop runs in order.
                    for (int ppi = 0; ppi < tmplineab.length; ppi++) {
                        // The "sangse" gubun is not decoded a second time, unlike the other fields
                        // in this loop.
                        if (tpskey[ppi].equals("gubun")) {
                            gubun = tpsvalue[ppi];
                        }
                        if (tpskey[ppi].equals("msg")) {
                            // Values are decoded twice: once with the whole "sangse" string and
                            // once here. So "%2541" becomes "%41" after the first pass and "A"
                            // after the second.
                            tmpmsg = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("plevel")) {
                            plevel = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("w_num")) {
                            w_num = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("s_code")) {
                            s_code = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("wdate")) {
                            w_time = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("s_name")) {
                            s_name = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("sfnum")) {
                            sfnum = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("usernm")) {
                            usernm = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("device_gubun")) {
                            dgubun = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("pdid")) {
                            pdid = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("glnum")) {
                            glnum = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("stcd")) {
                            attrnm = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("cuser")) {
                            cuser = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                        if (tpskey[ppi].equals("cusernm")) {
                            cusernm = URLDecoder.decode(tpsvalue[ppi],"UTF-8");
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Fallback when decoding threw: the same keys are assigned their raw, undecoded
                // values, so the text keeps any '+' or '%' escapes as sent.
                if (key.equals("msg")) {
                    tmpmsg = msg.get(key);
                }
                if (key.equals("plevel")) {
                    plevel = msg.get(key);
                }
                if (key.equals("w_num")) {
                    w_num = msg.get(key);
                }
                if (key.equals("s_code")) {
                    s_code = msg.get(key);
                }
                if (key.equals("wdate")) {
                    w_time = msg.get(key);
                }
                if (key.equals("s_name")) {
                    s_name = msg.get(key);
                }
                if (key.equals("sfnum")) {
                    sfnum = msg.get(key);
                }
                if (key.equals("usernm")) {
                    usernm = msg.get(key);
                }
                if (key.equals("device_gubun")) {
                    dgubun = msg.get(key);
                }
                if (key.equals("pdid")) {
                    pdid = msg.get(key);
                }
                if (key.equals("glnum")) {
                    glnum = msg.get(key);
                }
                if (key.equals("stcd")) {
                    attrnm = msg.get(key);
                }
                if (key.equals("cuser")) {
                    cuser = msg.get(key);
                }
                if (key.equals("cusernm")) {
                    cusernm = msg.get(key);
                }
                // Raw version of the "sangse" parse: neither the whole value nor the individual
                // pair values are decoded on this path.
                if (key.equals("sangse")) {
                    String total = msg.get(key);

                    String[] tmplineab = total.split(",");
                    String[] tpsvalue = new String[tmplineab.length];
                    String[] tpskey = new String[tmplineab.length];
                    for (int i = 0; i < tmplineab.length; i++) {
                        int qlen = tmplineab[i].split(":").length;
                        if(qlen>1) {
                            tpskey[i] = tmplineab[i].split(":")[0];
                            tpsvalue[i] = tmplineab[i].split(":")[1];
                        }
                        else
                        {
                            tpskey[i] = tmplineab[i].split(":")[0];
                            tpsvalue[i] = "";
                        }
                    }
                    for (int ppi = 0; ppi < tmplineab.length; ppi++) {
                        if (tpskey[ppi].equals("gubun")) {
                            gubun = tpsvalue[ppi];
                        }
                        if (tpskey[ppi].equals("msg")) {
                            tmpmsg = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("plevel")) {
                            plevel = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("w_num")) {
                            w_num = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("s_code")) {
                            s_code = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("wdate")) {
                            w_time = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("s_name")) {
                            s_name = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("sfnum")) {
                            sfnum = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("usernm")) {
                            usernm = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("device_gubun")) {
                            dgubun = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("pdid")) {
                            pdid = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("glnum")) {
                            glnum = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("stcd")) {
                            attrnm = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("cuser")) {
                            cuser = (tpsvalue[ppi]);
                        }
                        if (tpskey[ppi].equals("cusernm")) {
                            cusernm = (tpsvalue[ppi]);
                        }
                    }
                }
            }

        }
        Log.e("gubun",gubun);
        Log.e("msg",tmpmsg);
        Log.e("plevel",plevel);
        Log.e("wnum",w_num);
        Log.e("scode",s_code);
        Log.e("wtime",w_time);
        Log.e("sname",s_name);
        Log.e("sfnum",sfnum);
        Log.e("usernm",usernm);
        Log.e("dgubun",dgubun);
        Log.e("pdid",pdid);
        Log.e("glnum",glnum);
        // Consult notifications open Bsangdam_main. plevel "1" also pings Bsangdam_main when it is
        // in front, and "2" only notifies. "3" records an extension, while "4" never posts a
        // notification: it either returns or empties the text.
        if(gubun.equals("consult")&&plevel!=null) {
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent intent = new Intent(this, Bsangdam_main.class);
            if (plevel.equals("1")) {
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                // Only the single top task is inspected. Its top activity's class name decides
                // whether the related screen is in front.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                if (taskInfo != null && taskInfo.size() > 0) {
                    if (taskInfo.get(0).topActivity.getClassName().equals("com.syderel.cjs_abookn.Bsangdam_main")) {
                        // Message 0 goes to the static handler that Bsangdam_main exposes. The
                        // notification further down is still posted afterwards.
                        Bsangdam_main.handlermainview.sendEmptyMessage(0);
                    }
                }
            } else if (plevel.equals("2")) {

            } else if (plevel.equals("3")) {
                // The extension is written only when sdlist_r already has a row for cuser. Its
                // endtime becomes characters 8 to 13 of cusernm, which are the hour, minute and
                // second digits of a yyyyMMddHHmmss value.
                SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                Cursor ccc = db.rawQuery("select * from sdlist_r where cnum=?", new String[]{cuser});
                ccc.moveToFirst();
                if (ccc.getCount() > 0) {
                    db.execSQL("update sdlist_r set endtime=? where cnum=? ;", new Object[]{cusernm.substring(8, 14), cuser});
                }
                ccc.close();
                db.close();
                // The text is built from characters 0 to 11 of cusernm as year-month-day and
                // hour/minute. cusernm must be at least 14 characters long, or substring throws
                // StringIndexOutOfBoundsException.
                tmpmsg = cusernm.substring(0, 4) + "-" + cusernm.substring(4, 6) + "-" + cusernm.substring(6, 8) + " " + cusernm.substring(8, 10) + "시" + cusernm.substring(10, 12) + "분으로 상담이 연장 되었습니다.";
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                if (taskInfo != null && taskInfo.size() > 0) {
                    // When Bsangdam_act is in front, its setAlarm runs through the static
                    // mContext. A notification with no content intent is then posted, and the
                    // return skips the generic notification below.
                    if (taskInfo.get(0).topActivity.getClassName().equals("com.syderel.cjs_abookn.Bsangdam_act")) {
                        ((Bsangdam_act) Bsangdam_act.mContext).setAlarm();
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                                .setSmallIcon(R.drawable.icon)
                                .setContentTitle("원격상담")
                                .setContentText(tmpmsg)
                                .setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("원격상담").bigText(tmpmsg))
                                .setSound(defaultSoundUri);
                        manager.notify(0, builder.build());
                        return;
                    }
                }
            } else if (plevel.equals("4")) {
                // Returning here, or emptying tmpmsg so that the empty-text check returns, means
                // plevel "4" never notifies in either case.
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                if (taskInfo != null && taskInfo.size() > 0) {
                    if (taskInfo.get(0).topActivity.getClassName().equals("com.syderel.cjs_abookn.Bsangdam_act")) {
                        return;
                    }
                }
                tmpmsg = "";
            }
            // An empty text suppresses the notification. That includes an explicit empty "msg" in
            // the payload.
            if (tmpmsg.equals(""))
                return;
            intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
            // PendingIntents are matched with Intent.filterEquals, which ignores extras. With
            // request code 0 and FLAG_UPDATE_CURRENT, a later intent for the same activity and
            // action overwrites an earlier one's extras. FLAG_MUTABLE gives the mutability flag
            // that API 31+ requires.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("원격상담")
                    .setContentText(tmpmsg)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle("원격상담").bigText(tmpmsg))
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            // Id 0 is shared with the attend, research, hnotice and test notifications, so any of
            // them replaces this one.
            manager.notify(0, builder.build());
        }
        // Attend pushes with plevel "2" open GNotice; any other plevel opens Xidstory_main. Both
        // carry the extra gubun "5".
        if(gubun.equals("attend")) {
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if(plevel!=null&&plevel.equals("2")) {
                Intent intent = new Intent(this, GNotice.class);
                intent.putExtra("gubun", "5");
                intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("전자출결:알림")
                        .setContentText(tmpmsg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                manager.notify(0, builder.build());
            }
            else if(plevel!=null)
            {
                Intent intent = new Intent(this, Xidstory_main.class);
                intent.putExtra("gubun", "5");
                intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("전자출결:알림")
                        .setContentText(tmpmsg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
                manager.notify(0, builder.build());

            }
        }
        else if(gubun.equals("research"))
        {

            // Copies the stored login from xid_log2 into Xidstory_main's statics, so they hold the
            // saved values even when no screen has set them yet. If xid_sgubun does not parse as
            // an integer, studentgubun keeps its previous value.
            SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
            Cursor cur = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                Xidstory_main.xidid = cur.getString(0);
                Xidstory_main.xidpass = cur.getString(1);
                Xidstory_main.xidname = cur.getString(2);
                Xidstory_main.did = cur.getString(3);
                Xidstory_main.USER_ID = cur.getString(4);
                try {
                    Xidstory_main.studentgubun = Integer.parseInt(cur.getString(5));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            cur.close();
            db.close();
            Uri defaultSoundUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Tapping the research notification opens classtab with gubun "5".
            Intent intent=new Intent(this,classtab.class);
            intent.putExtra("gubun","5");
            intent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "xidstory_channel")
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("강의평가")
                    .setContentText(tmpmsg)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            manager.notify(0,builder.build());
        }
        else if(gubun.equals("hnotice"))
        {
            // The same login reload as the research branch, for the same reason.
            SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
            Cursor cur = db.rawQuery("select xid_id ,xid_pass,xid_name,xid_reid,xid_gubun,xid_sgubun from xid_log2", null);
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                Xidstory_main.xidid = cur.getString(0);
                Xidstory_main.xidpass = cur.getString(1);
                Xidstory_main.xidname = cur.getString(2);
                Xidstory_main.did = cur.getString(3);
                Xidstory_main.USER_ID = cur.getString(4);
                try {
                    Xidstory_main.studentgubun = Integer.parseInt(cur.getString(5));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            cur.close();
            db.close();
            openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null).close();
            SQLiteDatabase wdb = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
            // CREATE TABLE IF NOT EXISTS makes this step a no-op once the table is there, so it
            // runs on every hnotice push.
            wdb.execSQL("CREATE TABLE if not exists hnoticedbs1 (" +
                    "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "subject TEXT," +
                    "g_num TEXT," +
                    "gl_num TEXT," +
                    "gl_name TEXT," +
                    "deadline TEXT," +
                    "notice_num TEXT," +
                    "notice_contents TEXT," +
                    "read_state TEXT," +
                    "userid TEXT," +
                    "wuid TEXT," +
                    "wutel TEXT)");
            // notice_num is the de-duplication key: a second push with the same sfnum inserts
            // nothing. subject and notice_contents are stored URL-encoded, so readers must decode
            // them. read_state '0' marks the note as unread.
            Cursor cc = wdb.rawQuery("select * from hnoticedbs1 where notice_num=?", new String[]{sfnum});
            cc.moveToFirst();
            if (cc.getCount() == 0) {
                wdb.execSQL("insert into hnoticedbs1(notice_num," +
                        "subject," +
                        "deadline," +
                        "notice_contents," +
                        "read_state," +
                        "userid)" +
                        " values(?,?,?,?,'0',?);",
                        new Object[]{sfnum, URLEncoder.encode(usernm,"UTF-8"), w_time, URLEncoder.encode(tmpmsg,"UTF-8"), String.valueOf(Xidstory_main.xidid)});
            }
            cc.close();
            // Unread rows are counted after the insert, so the new note is included. The count is
            // only logged here.
            Cursor c3 = wdb.rawQuery("select * from hnoticedbs1 where read_state='0'", null);
            int count = 0;
            c3.moveToFirst();
            count = c3.getCount();
            c3.close();
            Log.e("badge", Integer.toString(count));
            wdb.close();
            // The screen in front decides how the note is delivered. The chat screen gets a
            // broadcast, the group tab gets a broadcast carrying rno, and anything else gets a
            // notification that opens hgrouptab.
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            int groupTabOnTop = 0;
            int chatOnTop = 0;
            if (taskInfo != null && taskInfo.size() > 0) {
                String topClassName = taskInfo.get(0).topActivity.getClassName();
                if (topClassName.equals("com.syderel.cjs_abookn.hgrouptab")) {
                    groupTabOnTop = 1;
                    chatOnTop = 0;
                }
                else if(topClassName.equals("com.syderel.cjs_abookn.hnoticechatsang"))
                {
                    groupTabOnTop = 0;
                    chatOnTop = 1;
                }
                else
                {
                    groupTabOnTop = 0;
                    chatOnTop = 0;
                }
            } else {
                groupTabOnTop = 0;
                chatOnTop = 0;
            }
            Intent intentc = new Intent();
            // This broadcast to the main screen is sent in every case, before the screen-specific
            // delivery below.
            intentc.setAction("com.syderel.cjs_abookn.Xidstory_main");
            intentc.putExtra("gubun", usernm);
            // setPackage limits delivery to this app's own receivers.
            intentc.setPackage(getApplicationContext().getPackageName());
            sendBroadcast(intentc);

            if(chatOnTop==1)
            {
                Intent intentn = new Intent();
                intentn.setAction("com.syderel.cjs_abookn.hnoticechatsang.stucall");
                intentn.putExtra("gubun", usernm);
                intentn.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentn);

            }
            else if(groupTabOnTop==1)
            {
                // Xidstory_main.pdid is set before the broadcast, so the group tab can read the
                // sender when it handles "getpush".
                Xidstory_main.pdid = usernm;
                Intent intentn = new Intent();
                intentn.setAction("com.syderel.cjs_abookn.hgrouptab2");
                intentn.putExtra("gubun", "getpush");
                intentn.putExtra("rno", sfnum);
                intentn.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentn);
            }
            else
            {
                Intent intent2 = new Intent(this, hgrouptab.class);
                intent2.putExtra("sfnum", sfnum);
                intent2.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                PendingIntent pendingIntent2 =
                        PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, "xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("스마트체크:쪽지")
                        .setContentText(tmpmsg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent2);
                manager.notify(0, builder2.build());
            }
        }
        else if(gubun.equals("rollbook")) {
            // On API 31+ the whole rollbook branch returns without BLUETOOTH_CONNECT. That
            // includes the plevels below that never touch Bluetooth.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
            }
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            // mainstart is true when Xidstory_main is in front, or when the system Bluetooth
            // permission screen is. chsangstart covers the five chsang screens. Both stay false
            // when no task info is returned.
            boolean mainstart = false;
            boolean chsangstart = false;
            if (taskInfo != null && taskInfo.size() > 0) {
                String topClassName=taskInfo.get(0).topActivity.getClassName();
                if(topClassName.equals("com.android.settings.bluetooth.RequestPermissionActivity")) {
                    mainstart = true;
                }
                if (topClassName.equals("com.syderel.cjs_abookn.Xidstory_main")) {
                    mainstart = true;
                }
                if (topClassName.equals("com.syderel.cjs_abookn.chsang")||
                        topClassName.equals("com.syderel.cjs_abookn.chsang1") ||
                        topClassName.equals("com.syderel.cjs_abookn.chsang11")||
                        topClassName.equals("com.syderel.cjs_abookn.chsang2")||
                        topClassName.equals("com.syderel.cjs_abookn.chsang3")) {
                    chsangstart = true;
                }
            }
            // plevel "55" reports the steps taken since the baseline that plevel "5" stored for
            // the same glnum and sfnum. The stored user id is column 1 of xid_log2, because column
            // 0 is sun.
            if(plevel.equals("55")){

                SQLiteDatabase db = getApplicationContext().openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                db.execSQL("create table if not exists xid_log2(" +
                        "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "xid_id TEXT," +
                        "xid_pass TEXT," +
                        "xid_name TEXT," +
                        "xid_reid TEXT," +
                        "xid_gubun TEXT," +
                        "xid_sgubun TEXT);");
                Cursor cur = db.rawQuery("select * from xid_log2", null);
                cur.moveToFirst();
                String runtimeid = "";
                if (cur.getCount() > 0) {
                    runtimeid = cur.getString(1);
                    Xidstory_main.xidid = runtimeid;
                }
                cur.close();
                db.close();
                // Without ACTIVITY_RECOGNITION on API 31+, a result with step value "-2" is sent
                // at once, and no sensor listener is registered.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&checkSelfPermission(android.Manifest.permission.ACTIVITY_RECOGNITION)!= PackageManager.PERMISSION_GRANTED)
                {
                    long now = System.currentTimeMillis();
                    Date date = new Date(now);
                    SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                    String tday = CurDateFormat.format(date);
                    // The plain text is "<xidid>:<steps>:<yyyyMMddHHmmss>". For example "u1:-2:"
                    // followed by the 14 time digits. It is encrypted before sendStepResult wraps
                    // it.
                    String values = Xidstory_main.xidid + ":-2:" + tday;
                    String aa = "";
                    cipher = new kisa();
                    try {
                        aa = cipher.sencrypt(values);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("error5", e.getMessage());
                    }
                    sendStepResult(sfnum,aa);
                    return ;

                }
                // The table is created here so the listener's select does not fail on a device
                // that never ran plevel "5".
                SQLiteDatabase db2 = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                db2.execSQL("create table if not exists manbochk(" +
                        "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "wtime TEXT," +
                        "scode TEXT," +
                        "swin TEXT," +
                        "count TEXT);");
                db2.close();

                // TYPE_STEP_COUNTER reports in values[0] the total number of steps since the
                // device last rebooted, so only a difference between two readings means anything.
                SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                Sensor stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                // Final copies let the anonymous listener capture the current field values.
                final String glnumf = glnum;
                final String sfnumf = sfnum;
                SensorEventListener stepCountListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // The result is the current total minus the stored baseline. For example,
                        // a baseline of 1200 and a reading of 1530 give "330". With no baseline
                        // row the value sent is "-1". The baseline is column 4, count.
                        int steps = (int) event.values[0];
                        Log.e("Manbo", "55 receive=" + Integer.toString(steps));
                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                        Cursor c2 = db.rawQuery("select * from manbochk where scode=? and swin=?", new String[]{glnumf, sfnumf});
                        c2.moveToFirst();
                        String csteps = "-1";

                        if (c2.getCount() > 0) {
                            csteps = Integer.toString(steps - Integer.parseInt(c2.getString(4)));
                        }
                        c2.close();
                        db.close();
                        long now = System.currentTimeMillis();
                        Date date = new Date(now);
                        SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                        String tday = CurDateFormat.format(date);
                        String values = Xidstory_main.xidid + ":" + csteps + ":" + tday;
                        String aa = "";
                        cipher = new kisa();
                        try {
                            aa = cipher.sencrypt(values);
                        } catch (UnsupportedEncodingException e) {
                            Log.e("error5", e.getMessage());
                        }
                        sendStepResult(sfnumf,aa);
                        // Unregistering after the first event limits each push to one reading and
                        // one upload.
                        sensorManager.unregisterListener(this);
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    }
                };
                sensorManager.registerListener(stepCountListener, stepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            // plevel "5" starts attendance. It tells the app, logs the round number in stmac_log
            // (each push adds a row), stores a step baseline, resets the beacon memory and starts
            // a beacon scan.
            if(plevel.equals("5")) {
                Intent intentn = new Intent();
                intentn.setAction("com.syderel.cjs_abookn.stucall");
                intentn.putExtra("gubun", "start");
                intentn.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentn);
                SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                db.execSQL("create table if not exists stmac_log(" +
                        "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "rno TEXT," +
                        "mac_id TEXT," +
                        "mac_g1 TEXT," +
                        "mac_g2 TEXT);");

                String commandchk = "insert into stmac_log(rno) values(?);";
                // Each "5" push inserts a new stmac_log row, even when the same sfnum has been
                // logged before.
                db.execSQL(commandchk, new Object[]{sfnum});
                Log.e("PUSHSQL",commandchk);
                db.execSQL("create table if not exists manbochk(" +
                        "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "wtime TEXT," +
                        "scode TEXT," +
                        "swin TEXT," +
                        "count TEXT);");

                db.close();
                SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                Sensor stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                final String glnumf = glnum;
                final String sfnumf = sfnum;
                final String wtimef = w_time;
                SensorEventListener stepCountListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        int steps = (int) event.values[0];
                        Log.e("Manbo", "5 receive=" + Integer.toString(steps));
                        SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                        Cursor c2 = db.rawQuery("select * from manbochk where scode=? and swin=?", new String[]{glnumf, sfnumf});
                        c2.moveToFirst();
                        // Only the first reading for a glnum and sfnum pair is stored. Later "5"
                        // pushes for the same pair keep the original baseline that plevel "55"
                        // subtracts from.
                        if (c2.getCount() == 0) {

                            db.execSQL("insert into manbochk(wtime,scode,swin,count) values(?,?,?,?);", new Object[]{wtimef, glnumf, sfnumf, Integer.toString(steps)});
                        }
                        c2.close();
                        db.close();
                        sensorManager.unregisterListener(this);
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }

                };
                sensorManager.registerListener(stepCountListener, stepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
                // Resetting to "A" makes the first beacon match of this scan upload even if it
                // has the same major as the last scan, whichever scan delivers it.
                lastBeaconMajor = "A";
                // Below API 26 the legacy startLeScan is used with mLeScanCallback, and bthandler
                // stops it after SCAN_PERIOD.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                    Log.e("PUSH", "새로---0");
                    // The stop handler clears scanSfnum so that a later push for the same sfnum
                    // can scan again, and it stops the scan through the same callback object.
                    bthandler = new Handler(Looper.getMainLooper()) {
                        public void handleMessage(Message msg) {
                            bthandler.removeMessages(0); // 핸들러 메세지 삭제
                            scanSfnum = "";
                            scanLeDevice(false);

                        }
                    };

                    // mBtAdapter must be assigned before scanLeDevice, which dereferences it.
                    mBtAdapter = BluetoothAdapter.getDefaultAdapter();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // A legacy scan starts only when sfnum differs from scanSfnum. The handler
                        // clears scanSfnum and stops the scan after SCAN_PERIOD, so the same sfnum
                        // pushed again within those 10 s does not restart it.
                        if (!sfnum.equals(scanSfnum)) {
                            ppchk = 0;
                            scanSfnum = sfnum;
                            // 블루투스가 사용가능 상태인지 체크
                            if (!mBtAdapter.isEnabled()) {
                                // enable() only asks for the adapter to switch on and returns
                                // immediately; the adapter turns on afterwards.
                                mBtAdapter.enable();
                            }
                            scanLeDevice(true);
                            // The stop message is queued right after the scan starts, so each
                            // legacy scan lasts at most SCAN_PERIOD.
                            bthandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);
                        }
                    }
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    //백그라운드 감지 시작
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if(!mBluetoothAdapter.isEnabled())
                    {
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                                || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            mBluetoothAdapter.enable();
                            // When the adapter was off it is switched on and the scan is retried
                            // after 2000 ms. If the adapter is still off at that point, the retry
                            // returns without scanning. The retry clears its own messages only,
                            // not those of the stop handler that bthandler holds by then.
                            bthandler = new Handler(Looper.getMainLooper()) {
                                public void handleMessage(Message msg) {
                                    removeMessages(0); // 핸들러 메세지 삭제
                                    if(!mBluetoothAdapter.isEnabled())
                                    {
                                        return;
                                    }
                                    // Every PendingIntent for ScanReceiver in this file uses
                                    // request code 42 and the same component. That is why the one
                                    // passed to stopBackgroundBleScan matches the scan started
                                    // earlier; changing either in one place would leave that scan
                                    // running.
                                    RxBleClient rxBleClient = Xidsys_App.getRxBleClient(getApplicationContext());
                                    PendingIntent pendingIntent=null;
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        // On API 31+ the PendingIntent is mutable so the system
                                        // can attach scan results to it.
                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class),PendingIntent.FLAG_MUTABLE);
                                    }
                                    else
                                    {
                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class), 0);
                                    }
                                    // Without scan permission nothing is started, and no error is
                                    // reported.
                                    if (rxBleClient.isScanRuntimePermissionGranted() ) {


                                        // Stopping first means a scan left over from an earlier
                                        // push is replaced rather than registered twice.
                                        rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pendingIntent);
                                        // The filter passes any manufacturer payload under the
                                        // given company id, because the data array is empty.
                                        // checkBeacon then decides which records count.
                                        rxBleClient.getBackgroundScanner().scanBleDeviceInBackground(pendingIntent,
                                                new ScanSettings.Builder()
                                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                                        .build(),
                                                new ScanFilter.Builder()
                                                        .setManufacturerData(0x004C, new byte[]{}).build());
                                    }
                                }
                            };

                            // The retry runs 2000 ms after the enable request, giving the adapter
                            // time to turn on.
                            bthandler.sendEmptyMessageDelayed(0,2000);
                        }
                    }
                    else
                    {
                        // The adapter is already on, so the background scan starts straight away
                        // with the same settings as the retry path.
                        RxBleClient rxBleClient = Xidsys_App.getRxBleClient(getApplicationContext());
                        PendingIntent pendingIntent=null;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                             pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class),PendingIntent.FLAG_MUTABLE);
                        }
                        else
                        {
                            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class), 0);
                        }
                        if (rxBleClient.isScanRuntimePermissionGranted() ) {


                            rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pendingIntent);
                            rxBleClient.getBackgroundScanner().scanBleDeviceInBackground(pendingIntent,
                                    new ScanSettings.Builder()
                                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                            .build(),
                                    new ScanFilter.Builder()
                                            .setManufacturerData(0x004C, new byte[]{}).build());
                        }
                    }

                    // This replaces the field, but a message already queued on the 2000 ms handler
                    // stays on that handler object and still runs. The handler set here stops the
                    // background scan 30000 ms after the push, retried or not.
                    bthandler = new Handler(Looper.getMainLooper()) {
                        public void handleMessage(Message msg) {
                            bthandler.removeMessages(0); // 핸들러 메세지 삭제
                            RxBleClient rxBleClient = Xidsys_App.getRxBleClient(getApplicationContext());
                            PendingIntent pendingIntent=null;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class),PendingIntent.FLAG_MUTABLE);
                            }
                            else
                            {
                                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 42, new Intent(getApplicationContext(), ScanReceiver.class), 0);
                            }
                            rxBleClient.getBackgroundScanner().stopBackgroundBleScan(pendingIntent);
                        }
                    };

                    // The background scan started by this push is stopped 30000 ms later.
                    bthandler.sendEmptyMessageDelayed(0, 30000);


                }

            }
            // A "5" push while neither the main screen nor a chsang screen is in front behaves
            // differently by API level. On API 29+ it shows notification 5284, makes the device
            // discoverable and may rename the adapter; below that it opens the main screen
            // instead.
            if(!mainstart&&plevel.equals("5")&&!chsangstart) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Uri defaultSoundUrij = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Intent intentj = new Intent(this, Xidstory_main.class);
                    intentj.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                    PendingIntent pendingIntentj =
                            PendingIntent.getActivity(this, 0, intentj, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                    NotificationCompat.Builder builderj = new NotificationCompat.Builder(this, "xidstory_channel")
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("전자출결")
                            .setContentText("출석체크가 시작 되었습니다.")
                            .setAutoCancel(true)
                            .setSound(defaultSoundUrij)
                            .setContentIntent(pendingIntentj);
                    // A separate id keeps this notification from being replaced by those posted
                    // with id 0, and lets plevel "6" cancel it.
                    manager.notify(5284, builderj.build());

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if(!mBluetoothAdapter.isEnabled()) {
                        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

                                mBluetoothAdapter.enable();
                            }
                        }
                        else {
                            mBluetoothAdapter.enable();
                        }
                        // The discoverable switch is delayed 2000 ms after the enable request and
                        // runs on a Timer thread, not on the main thread.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
                                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                        if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                            try {
                                                // Discoverability is set through reflection: first a
                                                // timeout of 0, then the connectable-discoverable
                                                // scan mode. Any exception, including a missing
                                                // method or a refused call, is swallowed, so the
                                                // step is best effort.
                                                Method discoverableTimeout = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                                if (discoverableTimeout != null) {
                                                    discoverableTimeout.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                                }
                                                Method setScanMode = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                                if (setScanMode != null) {
                                                    setScanMode.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                }
                                else {
                                    if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                        try {
                                            Method discoverableTimeout = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                            if (discoverableTimeout != null) {
                                                discoverableTimeout.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                            }
                                            Method setScanMode = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                            if (setScanMode != null) {
                                                setScanMode.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }
                        }, 2000);

                    }
                    else {
                        // The adapter is already on, so the same reflective switch runs at once.
                        // It is skipped when the device is already connectable and discoverable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                    try {
                                        Method discoverableTimeout = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                        if (discoverableTimeout != null) {
                                            discoverableTimeout.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                        }
                                        Method setScanMode = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                        if (setScanMode != null) {
                                            setScanMode.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        } else {
                            if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                                try {
                                    Method discoverableTimeout = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setDiscoverableTimeout", int.class);
                                    if (discoverableTimeout != null) {
                                        discoverableTimeout.invoke(BluetoothAdapter.getDefaultAdapter(), 0);
                                    }
                                    Method setScanMode = BluetoothAdapter.getDefaultAdapter().getClass().getMethod("setScanMode", int.class);
                                    if (setScanMode != null) {
                                        setScanMode.invoke(BluetoothAdapter.getDefaultAdapter(), BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                    // Both tables are created if absent, so the selects below work on a fresh
                    // database.
                    SQLiteDatabase db = openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);

                    db.execSQL("create table if not exists xid_log3(" +
                            "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "mac_id TEXT," + "mac_nm TEXT," +
                            "mac_g1 TEXT," +
                            "mac_g2 TEXT);");


                    db.execSQL("create table if not exists xid_log2(" +
                            "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "xid_id TEXT," + "xid_pass TEXT," +
                            "xid_name TEXT," +
                            "xid_reid TEXT," +
                            "xid_gubun TEXT," +
                            "xid_sgubun TEXT);");
                    // The first xid_log2 row gives the id. An empty table leaves runtimeid empty.
                    Cursor cur = db.rawQuery("select xid_id from xid_log2", null);
                    cur.moveToFirst();
                    String runtimeid = "";
                    if (cur.getCount() > 0) {
                        runtimeid = cur.getString(0);
                    }
                    cur.close();
                    Cursor cur2 = db.rawQuery("select mac_id from xid_log3", null);
                    cur2.moveToFirst();
                    String macId = "";
                    if (cur2.getCount() > 0) {
                        macId = cur2.getString(0);
                    }
                    cur2.close();
                    // The adapter name is set to the stored user id only when the stored mac_id is
                    // one of the listed values or empty. An empty xid_log3 table counts as empty.
                    if (macId.equals("02:00:00:00:00:00") || macId.equals("Android") || macId.equals("")) {

                        BluetoothAdapter.getDefaultAdapter().setName(runtimeid);
                    }
                    db.close();
                } else {
                    // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed.
                    // CLEAR_TASK starts the main screen in a fresh task.
                    this.startActivity(new Intent(this, Xidstory_main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            }


            // plevel "6" signals the main screen when it is in front. Otherwise, on API 29+, it
            // removes the attendance-started notification 5284.
            if(mainstart&&plevel.equals("6")) {
                Intent intentn = new Intent();
                intentn.setAction("com.syderel.cjs_abookn.stucall");
                intentn.putExtra("gubun", "start");
                intentn.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentn);
            }
            if(!mainstart&&plevel.equals("6")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    Log.e("asdflk","jalksdfjkl");
                    manager.cancel(5284);

                }

            }
            else if(mainstart&&plevel.equals("7")) {
                Intent intentn = new Intent();
                intentn.setAction("com.syderel.cjs_abookn.chsangstu.stucall");
                intentn.putExtra("gubun", "planb");
                intentn.putExtra("sfnum", sfnum);
                intentn.setPackage(getApplicationContext().getPackageName());
                sendBroadcast(intentn);
            }
            if(plevel.equals("18"))
            {
                Log.e("학생이보낸푸시22",usernm);
                // The list is created lazily, and every "18" push appends usernm, duplicates
                // included.
                if(Xidstory_main.pblist==null)
                    Xidstory_main.pblist=new ArrayList<String>();
                Xidstory_main.pblist.add(usernm);
            }
            if(plevel.equals("99"))
            {

                // plevel "99" posts a fixed test notification with id 0 and no content intent.
                Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                String testmsg="전자출결을 테스트를 위한 알림 입니다.";
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"xidstory_channel")
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("전자출결:테스트")
                        .setContentText(testmsg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri);
                manager.notify(0,builder.build());
            }
            if(plevel.equals("8"))
            {
                try {
                    // plevel "8" strips both quote characters from usernm. The insert statement is
                    // queued as text in Xidstory_main.list; this method does not execute it.
                    // Example: sfnum "12" and usernm a"b'c give: insert into stmac(rno ,mac_id)
                    // values("12","abc");
                    tmpmsg = usernm.replaceAll("\"", "");
                    tmpmsg = tmpmsg.replaceAll("'", "");
                    if (Xidstory_main.list == null)
                        Xidstory_main.list = new ArrayList<String>();
                    String commandchk = "insert into stmac(rno ,mac_id) values(" + quoteSqlText(sfnum) + "," + quoteSqlText(tmpmsg) + ");";
                    Xidstory_main.list.add(commandchk);
                }catch (Exception e)
                {
                    Log.e("error1",e.getMessage());
                }
            }
            if(plevel.equals("28"))
            {
                try {
                    tmpmsg = usernm.replaceAll("\"", "");
                    tmpmsg = tmpmsg.replaceAll("'", "");
                    if (Xidstory_main.list1 == null)
                        Xidstory_main.list1 = new ArrayList<String>();
                    // plevel "28" queues an stmacs insert in Xidstory_main.list1 the same way,
                    // with w_time added as mac_g1.
                    String commandchk = "insert into stmacs(rno ,mac_id,mac_g1) values(" + quoteSqlText(sfnum) + "," + quoteSqlText(tmpmsg) + "," + quoteSqlText(w_time) + ");";
                    Xidstory_main.list1.add(commandchk);
                    Log.e("선푸시", commandchk);
                }catch (Exception e)
                {
                    Log.e("error1",e.getMessage());
                }
            }


        }

    }
    /**
     * Maps a 4-bit value from 0 to 15 to its uppercase hex digit.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Holds the handler most recently set up by a plevel "5" push. Reassigning it does not cancel
     * messages already queued on an earlier handler.
     */
    Handler bthandler;
    /**
     * The same callback object is passed to startLeScan and stopLeScan, because stopLeScan only
     * stops the scan registered with that exact callback.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new
            BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    // The application context is passed because checkBeacon is static and opens
                    // the database through the context it receives.
                    checkBeacon(getApplicationContext(), scanRecord);
                }
            };
    /**
     * The beacon check of the legacy LE scan callback and of ScanReceiver.
     */
    static void checkBeacon(Context context, byte[] scanRecord) {
                    // Finds the beacon prefix, then reads the 16-byte UUID and the major and minor
                    // numbers. It looks up the combined number in newtimetable3 and encrypts that
                    // row's "<week info num>:<professor id>". It uploads only when the encrypted
                    // value, shaped as a UUID, equals the UUID the beacon sent. The record must
                    // reach index 23 plus the prefix offset, at most 28, or an
                    // ArrayIndexOutOfBoundsException is thrown.
                    boolean prefixFound=false;
                    // The prefix search tries offsets 2 to 5 and reads scanRecord[i+2] and [i+3],
                    // so indexes 4 through 8 are checked. The second byte, 21, is the 0x15 named
                    // in the comment below. If no pair matches, prefixFound stays false, the record
                    // is ignored, and the default mpos is never used.
                    int mpos = 2;
                    // iBeacon 접두부(0x02, 0x15) 위치 검색
                    for(int i=2;i<=5;i++)
                    {
                        int nn=scanRecord[i+2]&0xFF;
                        if(nn==2)
                        {
                            nn=scanRecord[i+3]&0xFF;
                            if(nn==21) {
                                prefixFound=true;
                                mpos=i;
                                break;
                            }
                        }
                    }
                    if(prefixFound) {
                        byte[] m_UUID = new byte[16];
                        String m_Major;
                        // The UUID occupies the 16 bytes right after the two prefix bytes. Major
                        // follows at offsets 20 and 21 from the prefix offset, and minor at 22 and
                        // 23, each big-endian.
                        System.arraycopy(scanRecord, 4+mpos, m_UUID, 0, 16);
                        String uuidHex = bytesToHex(m_UUID);
                        // The 32 hex digits are grouped 8-4-4-4-12 and kept uppercase, as produced
                        // by bytesToHex.
                        String uuid= uuidHex.substring(0, 8) + "-" + uuidHex.substring(8, 12) + "-" + uuidHex.substring(12, 16) + "-" + uuidHex.substring(16, 20) + "-" + uuidHex.substring(20, 32);
                        // m_Major joins major and minor as major*10000 + minor. For example, major
                        // bytes 0x00 0x0C give 12 and minor bytes 0x01 0x2C give 300, so m_Major
                        // is 120000 + 300 = "120300".
                        int mm=( (scanRecord[20+mpos] & 255  ) * 256 ) + ( scanRecord[21+mpos] & 255);
                        int mn=( scanRecord[22+mpos] & 255  ) * 256 ;
                        m_Major = Integer.toString((mm*10000)+(mn+(scanRecord[23+mpos] & 255)));
                        kisa cipher = new kisa();
                        String encstr="";
                        SQLiteDatabase mdb = context.openOrCreateDatabase("xid_menu", Context.MODE_PRIVATE, null);
                        // The table is created if absent, so the lookup below returns no rows
                        // instead of failing on a fresh database.
                        mdb.execSQL("create table if not exists newtimetable3(" +
                                "sun INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "sugang_code TEXT," +
                                "sugang_name TEXT," +
                                "professor_id TEXT," +
                                "professor_name TEXT," +
                                "class_room TEXT," +
                                "sugang_week_info_num TEXT," +
                                "sugang_string_time TEXT," +
                                "sugang_starttime TEXT," +
                                "sugang_endtime TEXT," +
                                "sugang_order_date TEXT," +
                                "day TEXT);");
                        // Only the first matching row is read, through moveToFirst. Column 1 is
                        // the week info number and column 0 the professor id.
                        Cursor ccc = mdb.rawQuery("select professor_id,sugang_week_info_num,sugang_starttime,sugang_endtime,sugang_order_date from newtimetable3  where sugang_week_info_num='" + m_Major + "'", null);
                        ccc.moveToFirst();
                        if (ccc.getCount() > 0) {
                            long now = System.currentTimeMillis();
                            Date date = new Date(now);
                            SimpleDateFormat CurDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
                            String tday = CurDateFormat.format(date);
                            try {
                                encstr = cipher.sencrypt(ccc.getString(1) + ":" + ccc.getString(0));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                encstr = null;
                            }
                            // An encrypted string shorter than 32 characters is padded with '0'. A
                            // longer one is cut to its first 32 characters by the substrings
                            // below, and those 32 are laid out like a UUID to compare with the
                            // beacon's.
                            if (encstr.length() < 32) {
                                for (int i = encstr.length(); i < 32; i++) {
                                    encstr += "0";
                                }
                            }
                            encstr = encstr.substring(0, 8) + "-" + encstr.substring(8, 12) + "-" + encstr.substring(12, 16) + "-" + encstr.substring(16, 20) + "-" + encstr.substring(20, 32);
                            // Refreshes Xidstory_main.xidid from column 1 of the stored login row.
                            Cursor cur = mdb.rawQuery("select * from xid_log2", null);
                            cur.moveToFirst();
                            if (cur.getCount() > 0) {
                                Xidstory_main.xidid = cur.getString(1);
                            }
                            cur.close();
                            // The second encrypted value covers "<USER_ID>-<yyyyMMddHHmmss>". Only
                            // on a UUID match does it go into the upload string
                            // "NEWBEACON-<aa>-<major>".
                            String values = Xidstory_main.USER_ID + "-" + tday;
                            String aa = "";
                            try {
                                aa = cipher.sencrypt(values);
                            } catch (UnsupportedEncodingException e) {
                                Log.e("error5", e.getMessage());
                            }
                            if (encstr.equals(uuid)) {
                                encstr = "NEWBEACON-" + aa + "-" + m_Major;
                            } else {
                                encstr = "";
                            }
                        }
                        else
                        {
                            encstr="";
                        }
                        ccc.close();
                        mdb.close();
                        // An empty string means no timetable row matched or the UUIDs differed;
                        // nothing is uploaded in either case.
                        if(encstr.equals(""))
                            return;
                        // Only a change of major triggers an upload, so repeated sightings of the
                        // same beacon post once. lastBeaconMajor is reset to "A" at each attendance
                        // start, and "A" never equals a numeric major, so the first match always
                        // posts.
                        if(!lastBeaconMajor.equals(m_Major))
                        {
                            lastBeaconMajor=m_Major;
                            Log.e("macsearchlist",lastBeaconMajor);
                            // nos_param1 carries the major and nos_param2 carries
                            // "NEWBEACON-<aa>-<major>". The main screen's cookie store goes along.
                            // A post that gets no answer forgets the major, so the next sighting
                            // posts again.
                            String url = Xidstory_main.MainURL(context.getApplicationContext(), "") + "nos/saveresearchresult";
                            RequestParams params = new RequestParams();
                            params.put("nos_param1", m_Major);
                            params.put("nos_param2", encstr);

                            AsyncHttpClient client = new AsyncHttpClient();
                            client.setCookieStore(Xidstory_main.myCookieStoremain);
                            client.addHeader("User-Agent", "xidattendclient");
                            // Requests time out after 25000 ms.
                            client.setTimeout(25000);
                            client.post(url, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    String result = new String(responseBody);
                                    Log.e("res", result);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // statusCode 0 means no HTTP response arrived. The equality
                                    // check leaves alone a newer major that a later sighting
                                    // stored in the meantime.
                                    if(statusCode==0&&lastBeaconMajor.equals(m_Major))
                                        lastBeaconMajor="A";
                                }
                            });
                        }
                    }
    }
    /**
     * Posts a step result to the same endpoint as the beacon upload, told apart by the "NEWSTEP-"
     * prefix. nos_param1 is sfnum and nos_param2 is "NEWSTEP-<aa>-<sfnum>". Unlike the beacon
     * post, it sets no User-Agent header. A failure is not retried.
     */
    public void sendStepResult(String sfnum,String aa) {
        String url = Xidstory_main.MainURL(getApplicationContext(), "") + "nos/saveresearchresult";
        RequestParams params = new RequestParams();
        String tmpreturnval="NEWSTEP-" + aa + "-" + sfnum;
        Log.e("Manbo", "55 receive=" + tmpreturnval);
        params.put("nos_param1",sfnum);
        params.put("nos_param2",tmpreturnval);
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(Xidstory_main.myCookieStoremain);
        client.setTimeout(25000);
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result=new String(responseBody);
                Log.e("res", result);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
            }
        });
    }
    /**
     * Wraps the value in double quotes and doubles any quote inside it, so ab"c becomes "ab""c". A
     * null value becomes the text null in quotes, through String.valueOf.
     */
    private static String quoteSqlText(String value) {
        return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
    }
    /**
     * Two characters per byte, high nibble first. For example {0x1F, (byte)0xA0} gives "1FA0". The
     * & 0xFF keeps negative bytes from sign-extending before the shift.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Returns without doing anything on API 31+ when BLUETOOTH_CONNECT is missing. Otherwise true
     * starts and false stops the legacy scan through the shared mLeScanCallback; mBtAdapter must
     * already be set.
     */
    private void scanLeDevice( final boolean enable) {
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                return;
            }
        }
        if (enable) {
            Log.e("시작","시작2");
            mScanning = true;
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
    }

}
