package com.syderel.cjs_abookn;

import android.app.Activity;

/**
 * The notices screen that an attendance notice (attend, plevel 2) opens.
 */
public class GNotice extends Activity {
}
