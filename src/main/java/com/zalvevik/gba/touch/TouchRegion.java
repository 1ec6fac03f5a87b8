package com.zalvevik.gba.touch;

import android.graphics.Rect;

import com.zalvevik.gba.render.OverlayCanvas;
import com.zalvevik.gba.render.OverlayCanvas.OverlayImage;
import com.zalvevik.gba.skin.ButtonDrawables.Sprite;

/**
 * A control on the touch screen: its bounds, its sprites and whether a pointer holds it.
 */
abstract class TouchRegion {
  /**
   * Set by layout before any distance, press or draw call.
   */
  protected Rect bounds;
  private Sprite sprite;
  /**
   * Example: 30 pixels off with weight 20 gives 60; weight 10 leaves pixels unchanged.
   */
  private int weight;
  private boolean pressed;
  private boolean attached;

  void layout(Rect bounds, Sprite sprite, int weight) {
    this.bounds = bounds;
    this.sprite = sprite;
    this.weight = weight;
  }

  // Zero inside the bounds, else the pixel distance from them scaled by weight/10
  int distanceTo(float x, float y) {
    float dx = Math.max(0, Math.max(bounds.left - x, x - bounds.right));
    float dy = Math.max(0, Math.max(bounds.top - y, y - bounds.bottom));
    return (int) (Math.hypot(dx, dy) * weight / 10);
  }

  /**
   * The buttons for a pointer at this point; the region stays pressed until released.
   */
  int getButtons(float x, float y) {
    // Any query marks the region pressed, even for a point outside it; only release clears it.
    pressed = true;
    return buttonsAt(x, y);
  }

  protected abstract int buttonsAt(float x, float y);

  void release() {
    pressed = false;
  }

  /**
   * Only marks the region; the canvas and image are not kept.
   */
  void attach(OverlayCanvas canvas, OverlayImage image) {
    attached = true;
  }

  void unload(OverlayCanvas canvas) {
    attached = false;
  }

  // Draws from the image bound to the canvas
  void draw(OverlayCanvas canvas) {
    if (attached) {
      // Uses whichever image is bound to the canvas at this moment.
      canvas.draw(pressed ? sprite.pressed : sprite.up, bounds);
    }
  }
}
