package com.zalvevik.gba.input;

import android.content.SharedPreferences;

/**
 * Holds the GBA button flags of an input source for the game screen to read.
 */
public abstract class TouchControlBase {
  /**
   * Bit flags in the game screen's button order; 0 means nothing held.
   */
  protected int currentButtons;

  public int getButtons() {
    return currentButtons;
  }

  protected void updateButtons(int buttonFlags) {
    currentButtons = buttonFlags;
  }

  /**
   * Clears every held button.
   */
  public void release() {
    updateButtons(0);
  }

  public abstract void applyPreferences(SharedPreferences prefs);
}
