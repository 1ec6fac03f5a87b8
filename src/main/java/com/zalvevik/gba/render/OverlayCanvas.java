package com.zalvevik.gba.render;

import android.graphics.Bitmap;

// SKELETON: replaced by the game screen work.
public class OverlayCanvas {
  public static class OverlayImage {
  }

  public OverlayImage createImage(Bitmap bitmap, boolean filter) {
    return new OverlayImage();
  }

  public void bindImage(OverlayImage image) {
  }
}
