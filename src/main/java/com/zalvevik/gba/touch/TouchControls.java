/*
 * Turns touches on a view into a button bitmask for the base class. setRegions builds one touch
 * region per named rectangle and, unless controls are hidden, attaches each to a single overlay
 * image decoded from one drawable, which drawOverlay then draws. onTouch binds each new pointer to
 * the region it lands in, or the nearest within pressThreshold, and on every handled event ORs the
 * buttons of all bound pointers into updateButtons, which vibrates when a new bit appears.
 * applyPreferences sets the threshold and vibration, so it should run before touches arrive; until
 * setRegions runs there are no regions and touches press nothing.
 */
package com.zalvevik.gba.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.input.TouchControlBase;
import com.zalvevik.gba.skin.ButtonDrawables;
import com.zalvevik.gba.render.OverlayCanvas;
import com.zalvevik.gba.render.OverlayCanvas.OverlayImage;
import com.zalvevik.gba.list.Haptics;
import com.zalvevik.gba.list.HapticFeedback;

import gba.emulator.R;

import java.util.ArrayList;
import java.util.Map;

public class TouchControls extends TouchControlBase implements View.OnTouchListener {
  private final SharedPreferences prefs;
  /**
   * Rebuilt by each setRegions call; list order decides which region wins when a point lies inside
   * two.
   */
  private final ArrayList<TouchRegion> regions = new ArrayList<TouchRegion>(10);
  /**
   * Maps a pointer id to the region it pressed on down; a pointer keeps that region while it
   * moves, even off its bounds.
   */
  private final SparseArray<TouchRegion> activePointers = new SparseArray<TouchRegion>(4);
  private OverlayImage overlayImage;
  private Context context;
  private View view;
  /**
   * Largest distance in pixels from a region at which a touch still counts; 0 needs a hit inside,
   * Integer.MAX_VALUE accepts any distance.
   */
  private int pressThreshold;
  /**
   * True when the layout supplies a "menu" rectangle.
   */
  private boolean menuVisible;
  private HapticFeedback haptics;

  public TouchControls(View view) {
    this.view = view;
    view.setOnTouchListener(this);
    context = view.getContext();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Override
  public void release() {
    super.release();
    view.setOnTouchListener(null);
  }

  @Override
  public void applyPreferences(SharedPreferences prefs) {
    if (prefs.getBoolean("enableVibrator", false)) {
      // An existing feedback object is kept across calls; turning the option off drops it so
      // updateButtons stops vibrating.
      if (haptics == null) {
        haptics = Haptics.create(view);
      }
    } else {
      haptics = null;
    }
    // Sensitivity 7 at 320 dpi gives 10*320/3 = 1066 pixels, about 3.3 inches; 1 gives about 1.1
    // inches and 9 gives 10. Steps 0 and 10 take the extremes so the divisor 10 - sensitivity
    // never reaches zero.
    int pressSensitivity = prefs.getInt("controlsSensitivity", 7);
    if (pressSensitivity <= 0) {
      pressThreshold = 0;
    } else if (pressSensitivity >= 10) {
      pressThreshold = Integer.MAX_VALUE;
    } else {
      int dpi = context.getResources().getDisplayMetrics().densityDpi;
      pressThreshold = (10 * dpi) / (10 - pressSensitivity);
    }
  }

  public boolean isMenuVisible() {
    return menuVisible;
  }

  public void loadOverlay(OverlayCanvas canvas) {
  }

  public void unloadOverlay(OverlayCanvas canvas) {
    // Regions and image are dropped together, so a later setRegions builds a fresh image on the
    // canvas it is given.
    regions.clear();
    overlayImage = null;
  }

  public void setRegions(OverlayCanvas canvas, Map<String, Rect> rects) {
    // Old regions release what they hold on the canvas before the list is rebuilt.
    for (TouchRegion region : regions) {
      region.unload(canvas);
    }
    regions.clear();
    for (String type : rects.keySet()) {
      // Unknown keys yield null from createRegion and are skipped.
      TouchRegion region = createRegion(type, rects.get(type), prefs);
      if (region != null) {
        regions.add(region);
      }
    }
    menuVisible = rects.get("menu") != null;
    if (!regions.isEmpty()) {
      // With hideControls set the regions still take touches but are not attached to the image.
      if (!prefs.getBoolean("hideControls", false)) {
        // One image is shared by all regions and reused across layout changes.
        if (overlayImage == null) {
          overlayImage = createOverlayImage(canvas);
        }
        for (TouchRegion region : regions) {
          region.attach(canvas, overlayImage);
        }
      }
    }
  }

  public void drawOverlay(OverlayCanvas canvas) {
    // Nothing draws until an image exists, so controls hidden on the first layout draw nothing.
    if (overlayImage != null) {
      canvas.bindImage(overlayImage);
      for (TouchRegion region : regions) {
        region.draw(canvas);
      }
    }
  }

  private OverlayImage createOverlayImage(OverlayCanvas canvas) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // inScaled false keeps the bitmap at its stored pixel size instead of scaling by screen
    // density, and ARGB_8888 keeps an alpha channel for the transparency step.
    options.inScaled = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.vkeypad, options);
    int transparency = prefs.getInt("controlsTransparency", 0);
    // Levels 1 to 10 map to paint alpha 55+20*(10-transparency): 1 gives 235, 10 gives 55. Any
    // other value keeps the image opaque.
    if (transparency > 0 && transparency <= 10) {
      Bitmap transImage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(transImage);
      Paint paint = new Paint();
      paint.setAlpha(55 + 20 * (10 - transparency));
      c.drawBitmap(image, 0, 0, paint);
      image = transImage;
    }
    return canvas.createImage(image, true);
  }

  // True if newBits contains a bit that compareTo does not have
  private static boolean hasNewBits(int compareTo, int newBits) {
    // For compareTo 0101 and newBits 0110 the XOR is 0011 and masking with newBits leaves 0010, so
    // true; a change that only clears bits gives false.
    return (((compareTo ^ newBits) & newBits) != 0);
  }

  @Override
  protected void updateButtons(int buttonFlags) {
    if (haptics != null) {
      // Vibration fires only when a button is newly pressed, not on release or an unchanged set;
      // the check uses currentButtons before the base class receives the new flags.
      if (hasNewBits(currentButtons, buttonFlags)) {
        haptics.vibrate();
      }
    }
    super.updateButtons(buttonFlags);
  }

  /**
   * Combination entries OR the single flags: "a+b" is 3 = 1|2, "tl+tr" is 768 = 512|256, "tl+a" is
   * 513 = 512|1. Types not listed return null.
   */
  private static TouchRegion createRegion(String type, Rect rect, SharedPreferences prefs) {
    TouchRegion region = null;
    if ("dpad".equals(type)) {
      region = new DpadControl(32, 16, 64, 128);
      ((DpadControl) region).setFourWay(prefs.getBoolean("dpad4Way", false));
      region.layout(rect, ButtonDrawables.dpad, 10);
    } else if ("ab".equals(type)) {
      region = new DualButton(2, 1);
      ((DualButton) region).setPressBoth(prefs.getBoolean("abButtonPress", false));
      region.layout(rect, ButtonDrawables.abButtons, 10);
    } else if ("a".equals(type)) {
      region = new SimpleButton(1);
      region.layout(rect, ButtonDrawables.aButton, 10);
    } else if ("b".equals(type)) {
      region = new SimpleButton(2);
      region.layout(rect, ButtonDrawables.bButton, 10);
    } else if ("turbo_ab".equals(type)) {
      region = new DualButton(8192, 4096);
      ((DualButton) region).setPressBoth(prefs.getBoolean("abButtonPress", false));
      region.layout(rect, ButtonDrawables.turboAbButtons, 10);
    } else if ("a+b".equals(type)) {
      region = new SimpleButton(3);
      region.layout(rect, ButtonDrawables.abCombo, 10);
    } else if ("tl".equals(type)) {
      region = new SimpleButton(512);
      region.layout(rect, ButtonDrawables.lButton, 15);
    } else if ("tr".equals(type)) {
      region = new SimpleButton(256);
      region.layout(rect, ButtonDrawables.rButton, 15);
    } else if ("tl+tr".equals(type)) {
      region = new SimpleButton(768);
      region.layout(rect, ButtonDrawables.lrCombo, 15);
    } else if ("tl+a".equals(type)) {
      region = new SimpleButton(513);
      region.layout(rect, ButtonDrawables.laCombo, 15);
    } else if ("tl+b".equals(type)) {
      region = new SimpleButton(514);
      region.layout(rect, ButtonDrawables.lbCombo, 15);
    } else if ("tr+a".equals(type)) {
      region = new SimpleButton(257);
      region.layout(rect, ButtonDrawables.raCombo, 15);
    } else if ("tr+b".equals(type)) {
      region = new SimpleButton(258);
      region.layout(rect, ButtonDrawables.rbCombo, 15);
    } else if ("start".equals(type)) {
      region = new DualButton(4, 8);
      region.layout(rect, ButtonDrawables.startSelect, 100);
    } else if ("load".equals(type)) {
      region = new SimpleButton(65536);
      region.layout(rect, ButtonDrawables.loadState, 1000);
    } else if ("save".equals(type)) {
      region = new SimpleButton(131072);
      region.layout(rect, ButtonDrawables.saveState, 1000);
    } else if ("ff".equals(type)) {
      region = new SimpleButton(262144);
      region.layout(rect, ButtonDrawables.fastForward, 1000);
    } else if ("ss".equals(type)) {
      region = new SimpleButton(524288);
      region.layout(rect, ButtonDrawables.screenshot, 1000);
    } else if ("menu".equals(type)) {
      region = new SimpleButton(1048576);
      region.layout(rect, ButtonDrawables.menu, 1000);
    }
    return region;
  }

  // Region containing the point, else the nearest one within the press threshold
  private TouchRegion findRegion(float evx, float evy) {
    // With distances 12 and 40 and a threshold of 1066 the first region is chosen; with threshold
    // 0 neither is, since only a distance of zero or less is accepted then.
    int leastDistance = Integer.MAX_VALUE;
    TouchRegion closestRegion = null;
    for (TouchRegion region : regions) {
      int distance = region.distanceTo(evx, evy);
      if (distance <= 0) {
        return region;
      }
      if (leastDistance > distance) {
        leastDistance = distance;
        closestRegion = region;
      }
    }
    if (leastDistance > pressThreshold) {
      closestRegion = null;
    }
    return closestRegion;
  }

  @SuppressLint("InlinedApi")
  @Override
  public boolean onTouch(View v, MotionEvent ev) {
    int action = ev.getAction();
    // The low byte holds the action and the next byte the index of the pointer it concerns: 0x0105
    // is ACTION_POINTER_DOWN for pointer index 1.
    int actionMasked = action & MotionEvent.ACTION_MASK;
    if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN
        || actionMasked == MotionEvent.ACTION_POINTER_UP) {
      int activeIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      // Indexes shift as fingers lift, so the stable pointer id is the map key.
      int pointerId = MotionEventCompat.getPointerId(ev, activeIndex);
      if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
        // Removing the lifted pointer before the combining loop drops its buttons from this
        // event's flags.
        TouchRegion region = activePointers.get(pointerId);
        if (region != null) {
          region.release();
          activePointers.delete(pointerId);
        }
      } else {
        TouchRegion region = findRegion(MotionEventCompat.getX(ev, activeIndex),
            MotionEventCompat.getY(ev, activeIndex));
        // A touch beyond every region's reach is not tracked and presses nothing.
        if (region != null) {
          activePointers.put(pointerId, region);
        }
      }
    } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
      // The final up or a cancel releases every tracked region, and the empty map makes the flags
      // below 0, releasing all buttons.
      for (int i = 0, len = activePointers.size(); i < len; ++i) {
        activePointers.valueAt(i).release();
      }
      activePointers.clear();
    } else if (actionMasked != MotionEvent.ACTION_MOVE && actionMasked != MotionEvent.ACTION_OUTSIDE) {
      // Other actions are reported as not consumed and leave the buttons unchanged.
      return false;
    }
    // Combine the buttons under every tracked pointer
    int pointerCount = MotionEventCompat.getPointerCount(ev);
    int buttonFlags = 0;
    for (int i = 0; i < pointerCount; ++i) {
      // Each region computes its flags from the pointer's current position, so a held pointer's
      // flags can change as it moves.
      TouchRegion region = activePointers.get(MotionEventCompat.getPointerId(ev, i));
      if (region != null) {
        buttonFlags |= region.getButtons(MotionEventCompat.getX(ev, i), MotionEventCompat.getY(ev, i));
      }
    }
    updateButtons(buttonFlags);
    return true;
  }
}
