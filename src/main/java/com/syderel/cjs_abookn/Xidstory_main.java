/*
 * Keeps the logged-in user's fields and the queues the push receiver fills as public statics,
 * shared by the whole process. MainURL builds server URLs from the main_url resource. The statics
 * last as long as the process, which is why PushTest clears them before every test.
 */
package com.syderel.cjs_abookn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;

/**
 * The launcher screen. Its statics hold the logged-in user and the queues the push receiver fills.
 */
public class Xidstory_main extends Activity {
    public static int studentgubun;
    public static String xidid, xidpass, xidname, did, USER_ID, pdid;
    public static ArrayList<String> list, list1, pblist;
    public static PersistentCookieStore myCookieStoremain;

    /**
     * The school server's base URL, the string resource main_url, followed by path.
     */
    public static String MainURL(Context context, String path) {
        // Plain concatenation: path must bring its own slash if one is needed. MainURL(context,
        // "") gives the bare base, which RollbookTest parses for the stub server's port.
        return context.getString(R.string.main_url) + path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cookie store is created only here, so myCookieStoremain stays null until this screen
        // has been created.
        myCookieStoremain = new PersistentCookieStore(getApplicationContext());
    }
}
