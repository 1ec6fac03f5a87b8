package com.zalvevik.gba.touch;

// SKELETON: replaced by the game screen work.
class DpadControl extends TouchRegion {
  DpadControl(int left, int right, int up, int down) {
  }

  void setFourWay(boolean fourWay) {
  }

  @Override
  int getButtons(float x, float y) {
    return 0;
  }
}
