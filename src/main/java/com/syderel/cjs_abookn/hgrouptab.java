package com.syderel.cjs_abookn;

import android.app.Activity;

/**
 * The notes (쪽지) screen that a notice push's notification opens, for the notice in its sfnum extra.
 */
public class hgrouptab extends Activity {
}
