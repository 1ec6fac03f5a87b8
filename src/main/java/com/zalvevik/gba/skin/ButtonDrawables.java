/*
 * Fixed rectangles of each control's sprites in one sheet image. A Sprite derives its pressed
 * rectangle from its up rectangle. TouchRegion.draw picks one of the two by the control's pressed
 * state.
 */
package com.zalvevik.gba.skin;

import android.graphics.Rect;

/**
 * Where each control's sprites sit in drawable/vkeypad.png. A pressed sprite lies just right of its
 * up sprite, the same size.
 */
public class ButtonDrawables {
  public static class Sprite {
    public final Rect up;
    public final Rect pressed;

    /**
     * For aButton (240, 0, 60, 60), up spans x 240 to 300 and pressed spans x 300 to 360, both
     * from y 0 to 60.
     */
    Sprite(int x, int y, int width, int height) {
      up = new Rect(x, y, x + width, y + height);
      pressed = new Rect(x + width, y, x + 2 * width, y + height);
    }
  }

  /**
   * In each row below, a pressed rectangle ends where the next sprite begins, and every row ends
   * at x 480. For example, dpad's pressed image ends at x 240, where aButton starts.
   */
  public static final Sprite dpad = new Sprite(0, 0, 120, 120);
  public static final Sprite aButton = new Sprite(240, 0, 60, 60);
  public static final Sprite bButton = new Sprite(360, 0, 60, 60);
  public static final Sprite abCombo = new Sprite(240, 60, 60, 60);
  public static final Sprite menu = new Sprite(360, 60, 60, 30);
  public static final Sprite screenshot = new Sprite(360, 90, 60, 30);
  public static final Sprite abButtons = new Sprite(0, 120, 120, 60);
  public static final Sprite turboAbButtons = new Sprite(240, 120, 120, 60);
  public static final Sprite startSelect = new Sprite(0, 180, 120, 30);
  public static final Sprite loadState = new Sprite(240, 180, 60, 30);
  public static final Sprite saveState = new Sprite(360, 180, 60, 30);
  public static final Sprite fastForward = new Sprite(0, 210, 60, 30);
  public static final Sprite lButton = new Sprite(120, 210, 60, 30);
  public static final Sprite rButton = new Sprite(240, 210, 60, 30);
  public static final Sprite lrCombo = new Sprite(360, 210, 60, 30);
  public static final Sprite laCombo = new Sprite(0, 240, 60, 30);
  public static final Sprite lbCombo = new Sprite(120, 240, 60, 30);
  public static final Sprite raCombo = new Sprite(240, 240, 60, 30);
  public static final Sprite rbCombo = new Sprite(360, 240, 60, 30);
}
