package com.zalvevik.gba.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;

// SKELETON: replaced by the settings work.
public class EmulatorSettings extends PreferenceActivity {
  public static boolean isSyncEnabled(Context context) {
    return false;
  }

  public static Intent createIntent(Context context, String section) {
    return new Intent(context, EmulatorSettings.class);
  }
}
