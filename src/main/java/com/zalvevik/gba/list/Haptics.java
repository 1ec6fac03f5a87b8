package com.zalvevik.gba.list;

import android.view.View;

// SKELETON: replaced by the game screen work.
public class Haptics {
  public static HapticFeedback create(View view) {
    return null;
  }
}
