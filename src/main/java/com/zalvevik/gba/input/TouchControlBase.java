package com.zalvevik.gba.input;

import android.content.SharedPreferences;

// SKELETON: replaced by the game screen work.
public abstract class TouchControlBase {
  protected int currentButtons;

  protected void updateButtons(int buttonFlags) {
    currentButtons = buttonFlags;
  }

  public void release() {
    updateButtons(0);
  }

  public abstract void applyPreferences(SharedPreferences prefs);
}
