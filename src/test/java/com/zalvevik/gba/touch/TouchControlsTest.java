/*
 * Tests TouchControls by feeding it MotionEvents on a fixed layout and checking the button mask
 * that getButtons returns after each event. layOut stores the preferences and the screen regions,
 * touch builds one event with any number of pointers, and tap presses and then lifts. In the
 * assertions, bit 1 is A, 2 is B, 16 is right, 32 is left, 64 is up and 128 is down. A View
 * subclass counts haptic feedback calls, and a recording OverlayCanvas keeps what is drawn, so
 * vibration and the overlay can be checked too.
 */
package com.zalvevik.gba.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.render.OverlayCanvas;
import com.zalvevik.gba.skin.ButtonDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
  /**
   * Index 1 is shifted into the action's pointer-index bits, so these two actions report the
   * second pointer, not the first, going down or up.
   */
  private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP,
      SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
      SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
  private int vibrations;
  private final View view = new View(context) {
    @Override
    public boolean performHapticFeedback(int feedbackConstant, int flags) {
      vibrations++;
      return true;
    }
  };
  private final RecordingCanvas canvas = new RecordingCanvas();
  private TouchControls controls;

  private static class RecordingCanvas extends OverlayCanvas {
    final List<Rect> drawn = new ArrayList<Rect>();
    Bitmap image;

    @Override
    public OverlayImage createImage(Bitmap bitmap, boolean filter) {
      image = bitmap;
      return super.createImage(bitmap, filter);
    }

    @Override
    public void draw(Rect source, Rect target) {
      // Only the source rectangle is kept, because it identifies which sprite was drawn; nothing
      // is painted.
      drawn.add(source);
    }
  }

  // Pad 0..100, A/B right beside it (B left half, A right half), menu far above
  private void layOut(int sensitivity, boolean option) {
    // One flag sets the 4-way pad, press-both A/B, vibration and hidden controls together, and
    // commit stores the values before the new TouchControls reads them.
    prefs.edit().putInt("controlsSensitivity", sensitivity).putBoolean("dpad4Way", option)
        .putBoolean("abButtonPress", option).putBoolean("enableVibrator", option)
        .putBoolean("hideControls", option).commit();
    controls = new TouchControls(view);
    controls.applyPreferences(prefs);
    Map<String, Rect> layout = new HashMap<String, Rect>();
    layout.put("dpad", new Rect(0, 200, 100, 300));
    layout.put("ab", new Rect(100, 250, 200, 300));
    layout.put("menu", new Rect(150, 0, 250, 25));
    controls.setRegions(canvas, layout);
  }

  // Pointers 0, 1, ... at the given x, y pairs
  private int touch(int action, float... xy) {
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; ++i) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Each pointer shares one event time of 0, and getButtons is read after onTouch, so the result
    // is the mask left by this action.
    controls.onTouch(view, MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    return controls.getButtons();
  }

  private int tap(float x, float y) {
    int buttons = touch(DOWN, x, y);
    touch(UP, x, y);
    return buttons;
  }

  @Test
  public void pointerFindsRegionWithinThreshold() {
    layOut(5, false);
    // Inside B's edge, though nearer the pad's centre than the A/B centre
    assertEquals(2, tap(101, 255));
    // Sensitivity 5 gives 10 * dpi / 5, which is twice the density in pixels. At 160 dpi that is
    // 320, so y = 200 - 320 + 5 = -115 still hits up and -125 misses.
    int threshold = 10 * context.getResources().getDisplayMetrics().densityDpi / 5;
    assertEquals(64, tap(50, 200 - threshold + 5));
    assertEquals(0, tap(50, 200 - threshold - 5));
    // The menu's weight keeps a near miss off it: the A/B pair wins
    assertEquals(1, tap(255, 30));
    layOut(0, false);
    // Sensitivity 0 leaves no margin, so a point 2 px above the pad gives nothing, while x = 1
    // just inside its left edge gives left.
    assertEquals(0, tap(50, 198));
    assertEquals(32, tap(1, 250));
    layOut(10, false);
    assertEquals(1, tap(5000, 5000));
  }

  @Test
  public void liftedPointerDropsOnlyItsButtons() {
    layOut(7, false);
    assertEquals(32, touch(DOWN, 10, 250));
    // Pointer 1 lands on A at (190, 290) while pointer 0 holds left, so the mask is 32 | 1.
    // Lifting pointer 1 then drops only A, and the final up clears left.
    assertEquals(33, touch(SECOND_DOWN, 10, 250, 190, 290));
    assertEquals(32, touch(SECOND_UP, 10, 250, 190, 290));
    assertEquals(32, touch(MotionEvent.ACTION_MOVE, 10, 250));
    assertEquals(0, touch(UP, 10, 250));
  }

  @Test
  public void padDirectionsAndPressBoth() {
    layOut(7, false);
    // Eight-way: 45° up-right gives both, 18° gives right only
    assertEquals(16 | 64, tap(80, 220));
    assertEquals(16, tap(80, 240));
    assertEquals(128 | 32, tap(25, 275));
    assertEquals(1, tap(160, 260));
    layOut(7, true);
    // In four-way mode the larger offset wins: 30 right against 25 up gives right, and 20 right
    // against 30 up gives up.
    assertEquals(16, tap(80, 225));
    assertEquals(64, tap(70, 220));
    // Press-both: the middle third holds B and A
    assertEquals(3, tap(160, 260));
    // The A/B region spans x from 100 to 200, so its middle third runs from about 133 to 167: 160
    // gives both, 130 gives B and 170 gives A.
    assertEquals(2, tap(130, 260));
    assertEquals(1, tap(170, 260));
  }

  @Test
  public void vibratesOnlyOnNewButtons() {
    layOut(7, true);
    touch(DOWN, 190, 290);
    touch(MotionEvent.ACTION_MOVE, 192, 290);
    assertEquals(1, vibrations);
    // The new pointer adds left, which is a newly pressed button, hence the second vibration. The
    // earlier 2 px move stayed on A, and the lifts that follow add none.
    touch(SECOND_DOWN, 190, 290, 10, 250);
    assertEquals(2, vibrations);
    touch(SECOND_UP, 190, 290, 10, 250);
    touch(UP, 190, 290);
    assertEquals(2, vibrations);
  }

  @Test
  public void overlayDrawsPressedSpritesUnlessHidden() {
    layOut(7, true);
    controls.drawOverlay(canvas);
    assertTrue(canvas.drawn.isEmpty());

    layOut(7, false);
    touch(DOWN, 190, 290);
    controls.drawOverlay(canvas);
    assertEquals(3, canvas.drawn.size());
    assertTrue(canvas.drawn.contains(ButtonDrawables.abButtons.pressed));
    assertTrue(canvas.drawn.contains(ButtonDrawables.dpad.up));
    touch(UP, 190, 290);
    canvas.drawn.clear();
    controls.drawOverlay(canvas);
    assertTrue(canvas.drawn.contains(ButtonDrawables.abButtons.up));
    // Opaque art is the decoded image itself; levels 1 to 10 draw it into a translucent copy
    assertFalse(canvas.image.isMutable());
    // This is set before layOut so the new TouchControls reads it through applyPreferences.
    prefs.edit().putInt("controlsTransparency", 10).commit();
    layOut(7, false);
    assertTrue(canvas.image.isMutable());
    assertEquals(480, canvas.image.getWidth());
  }
}
