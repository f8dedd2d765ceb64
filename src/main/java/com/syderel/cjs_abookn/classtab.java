package com.syderel.cjs_abookn;

import android.app.Activity;

/**
 * The lecture evaluation screen that a research push's notification opens.
 */
public class classtab extends Activity {
}
