package com.zalvevik.gba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.render.OverlayCanvas;
import com.zalvevik.gba.touch.TouchControls;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in game screen: the GBA emulation core (CPU, video, sound) is not part of this source and
 * is not rebuilt. In its place the screen shows the ROM's file name and the buttons held now. It is
 * the real host of the touch controls.
 */
public class EmulatorActivity extends Activity {
  // Indexed by bit: A is 1, B 2, ..., MENU 1 << 20
  private static final String[] BUTTON_NAMES = { "A", "B", "SELECT", "START", "RIGHT", "LEFT", "UP",
      "DOWN", "R", "L", null, null, "TURBO A", "TURBO B", null, null, "LOAD STATE", "SAVE STATE",
      "FAST FORWARD", "SCREENSHOT", "MENU" };
  /**
   * Shared by layout, drawing and unloading; onDraw points it at each frame's Canvas before the
   * controls draw.
   */
  private final OverlayCanvas overlayCanvas = new OverlayCanvas();
  private String romName;
  /**
   * Package-visible; the test reads the held buttons through it.
   */
  TouchControls controls;

  private class GameView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Buttons shown by the last onDraw, compared with the live ones to decide whether to redraw.
     */
    private int drawnButtons;

    GameView(Context context) {
      super(context);
      setBackgroundColor(Color.BLACK);
      textPaint.setColor(Color.WHITE);
      textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // The pad is a third of the shorter side; the other controls keep their sprites' shapes.
      int s = Math.min(w, h) / 3;
      // Example: on 1080 by 1920, s is 360, so the pad is 360 by 360 at the bottom left and the
      // A/B pair 360 by 180 at the bottom right.
      Map<String, Rect> layout = new HashMap<String, Rect>();
      layout.put("dpad", new Rect(0, h - s, s, h));
      layout.put("ab", new Rect(w - s, h - s / 2, w, h));
      layout.put("tl", new Rect(0, 0, s / 2, s / 4));
      layout.put("tr", new Rect(w - s / 2, 0, w, s / 4));
      layout.put("start", new Rect((w - s) / 2, h - s / 4, (w + s) / 2, h));
      layout.put("menu", new Rect((w - s / 2) / 2, 0, (w + s / 2) / 2, s / 4));
      controls.setRegions(overlayCanvas, layout);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      // The touch listener updates the buttons; redraw only when they change.
      boolean handled = super.dispatchTouchEvent(event);
      if (controls.getButtons() != drawnButtons) {
        invalidate();
      }
      return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Recorded before drawing, so dispatchTouchEvent compares against what is on screen.
      drawnButtons = controls.getButtons();
      float line = textPaint.getTextSize() * 1.5f;
      canvas.drawText(romName, line, getHeight() / 2 - line, textPaint);
      canvas.drawText(buttonNames(drawnButtons), line, getHeight() / 2, textPaint);
      overlayCanvas.setCanvas(canvas);
      controls.drawOverlay(overlayCanvas);
    }
  }

  /**
   * Space-separated names of the set bits, in BUTTON_NAMES order. Bits with a null name, or at 21
   * and above, are skipped. Example: 0x21 gives "A LEFT".
   */
  private static String buttonNames(int buttons) {
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < BUTTON_NAMES.length; ++i) {
      if ((buttons & (1 << i)) != 0 && BUTTON_NAMES[i] != null) {
        names.append(names.length() > 0 ? " " : "").append(BUTTON_NAMES[i]);
      }
    }
    return names.toString();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The launching Intent must carry a data Uri; the name shown is its last path segment.
    romName = getIntent().getData().getLastPathSegment();
    GameView view = new GameView(this);
    setContentView(view);
    // Created before the first layout pass, whose onSizeChanged needs controls.
    controls = new TouchControls(view);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Applied on every resume, so changes made in settings take effect on return.
    controls.applyPreferences(PreferenceManager.getDefaultSharedPreferences(this));
  }

  @Override
  protected void onDestroy() {
    // Held buttons are cleared, then the overlay is unloaded from the same OverlayCanvas used for
    // drawing.
    controls.release();
    controls.unloadOverlay(overlayCanvas);
    super.onDestroy();
  }
}
