package com.zalvevik.gba.skin;

// SKELETON: replaced by the game screen work.
public class ButtonDrawables {
  public static class Sprite {
  }

  public static final Sprite dpad = new Sprite(), abButtons = new Sprite(), aButton = new Sprite(),
      bButton = new Sprite(), turboAbButtons = new Sprite(), abCombo = new Sprite(), lButton = new Sprite(),
      rButton = new Sprite(), lrCombo = new Sprite(), laCombo = new Sprite(), lbCombo = new Sprite(),
      raCombo = new Sprite(), rbCombo = new Sprite(), startSelect = new Sprite(), loadState = new Sprite(),
      saveState = new Sprite(), fastForward = new Sprite(), screenshot = new Sprite(), menu = new Sprite();
}
