package com.zalvevik.gba.touch;

import android.graphics.Rect;

import com.zalvevik.gba.render.OverlayCanvas;
import com.zalvevik.gba.skin.ButtonDrawables;

// SKELETON: replaced by the game screen work.
abstract class TouchRegion {
  void layout(Rect bounds, ButtonDrawables.Sprite sprite, int weight) {
  }

  int distanceTo(float x, float y) {
    return Integer.MAX_VALUE;
  }

  abstract int getButtons(float x, float y);

  void release() {
  }

  void attach(OverlayCanvas canvas, OverlayCanvas.OverlayImage image) {
  }

  void unload(OverlayCanvas canvas) {
  }

  void draw(OverlayCanvas canvas) {
  }
}
