/*
 * A region that reports the same fixed button flags wherever it is touched.
 */
package com.zalvevik.gba.touch;

class SimpleButton extends TouchRegion {
  private final int buttons;

  SimpleButton(int buttons) {
    this.buttons = buttons;
  }

  @Override
  protected int buttonsAt(float x, float y) {
    return buttons;
  }
}
