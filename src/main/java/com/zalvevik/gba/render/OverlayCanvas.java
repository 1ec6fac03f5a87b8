package com.zalvevik.gba.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws sprites of a bound image into the Canvas of the frame being drawn.
 */
public class OverlayCanvas {
  /**
   * A bitmap with its Paint; filter smooths the bitmap when it is scaled.
   */
  public static class OverlayImage {
    private final Bitmap bitmap;
    private final Paint paint = new Paint();

    private OverlayImage(Bitmap bitmap, boolean filter) {
      this.bitmap = bitmap;
      paint.setFilterBitmap(filter);
    }
  }

  /**
   * draw needs both: canvas comes from setCanvas each frame, image from bindImage.
   */
  private Canvas canvas;
  private OverlayImage image;

  /**
   * Set by the view before each frame's drawing.
   */
  public void setCanvas(Canvas canvas) {
    this.canvas = canvas;
  }

  public OverlayImage createImage(Bitmap bitmap, boolean filter) {
    return new OverlayImage(bitmap, filter);
  }

  public void bindImage(OverlayImage image) {
    this.image = image;
  }

  // Scales the source rectangle of the bound image into the target rectangle
  public void draw(Rect source, Rect target) {
    // source is in bitmap pixels, target in canvas pixels.
    canvas.drawBitmap(image.bitmap, source, target, image.paint);
  }
}
