package com.zalvevik.gba.touch;

/**
 * Two buttons side by side. With press-both, the middle third holds both.
 */
class DualButton extends TouchRegion {
  private final int left;
  private final int right;
  private boolean pressBoth;

  DualButton(int left, int right) {
    this.left = left;
    this.right = right;
  }

  void setPressBoth(boolean pressBoth) {
    this.pressBoth = pressBoth;
  }

  @Override
  protected int buttonsAt(float x, float y) {
    float fromCenter = x - bounds.exactCenterX();
    // Example: at width 120, within 20 pixels of the centre gives both. Without pressBoth, the
    // exact centre counts as right.
    if (pressBoth && Math.abs(fromCenter) < bounds.width() / 6f) {
      return left | right;
    }
    return fromCenter < 0 ? left : right;
  }
}
