package com.belratix.app.activity;

import android.app.Activity;

/**
 * This game's activity base; every screen (through S8Activity) extends it.
 */
public class AppActivity extends Activity {
}
