/*
 * Gives other code a static way to reload the consultation list. onCreate stores the instance in
 * mContext and binds handlermainview to the main looper. Any message posted to handlermainview
 * finishes the activity in mContext and starts that activity's own intent again.
 */
package com.syderel.cjs_abookn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The consultation list. A message on handlermainview makes the open screen reload itself.
 */
public class Bsangdam_main extends Activity {
    public static Context mContext;
    public static Handler handlermainview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        handlermainview = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // mContext is read when the message is handled, so the latest instance created is
                // restarted, not necessarily the one that built this handler.
                Activity screen = (Activity) mContext;
                screen.finish();
                screen.startActivity(screen.getIntent());
            }
        };
    }
}
