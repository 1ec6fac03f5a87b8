package com.zalvevik.gba.touch;

// SKELETON: replaced by the game screen work.
class DualButton extends TouchRegion {
  DualButton(int left, int right) {
  }

  void setPressBoth(boolean pressBoth) {
  }

  @Override
  int getButtons(float x, float y) {
    return 0;
  }
}
