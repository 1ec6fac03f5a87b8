package com.zalvevik.gba.touch;

/**
 * Direction pad: the direction of the pointer from the pad's centre.
 */
class DpadControl extends TouchRegion {
  // tan(22.5°): closer to an axis than this, a point lies outside the diagonal sectors
  private static final float DIAGONAL = 0.41421356f;
  private final int left;
  private final int right;
  private final int up;
  private final int down;
  private boolean fourWay;

  /**
   * Flags for each direction, ORed together on diagonals.
   */
  DpadControl(int left, int right, int up, int down) {
    this.left = left;
    this.right = right;
    this.up = up;
    this.down = down;
  }

  void setFourWay(boolean fourWay) {
    this.fourWay = fourWay;
  }

  @Override
  protected int buttonsAt(float x, float y) {
    float dx = x - bounds.exactCenterX();
    float dy = y - bounds.exactCenterY();
    float ax = Math.abs(dx);
    float ay = Math.abs(dy);
    // Four-way keeps the nearer axis only; eight-way gives both flags in a diagonal's 45° sector.
    float ratio = fourWay ? 1 : DIAGONAL;
    int buttons = 0;
    // With four-way, an exact diagonal, like the centre itself, sets neither flag.
    if (ax > ay * ratio) {
      buttons |= dx > 0 ? right : left;
    }
    if (ay > ax * ratio) {
      buttons |= dy > 0 ? down : up;
    }
    return buttons;
  }
}
