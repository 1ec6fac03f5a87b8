package com.zalvevik.gba.touch;

// SKELETON: replaced by the game screen work.
class SimpleButton extends TouchRegion {
  SimpleButton(int buttons) {
  }

  @Override
  int getButtons(float x, float y) {
    return 0;
  }
}
