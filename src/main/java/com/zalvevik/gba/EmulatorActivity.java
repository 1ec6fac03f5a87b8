package com.zalvevik.gba;

import android.app.Activity;

// SKELETON: replaced by the game screen work.
public class EmulatorActivity extends Activity {
}
