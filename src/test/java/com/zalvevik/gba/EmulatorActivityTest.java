/*
 * Starts EmulatorActivity under Robolectric with a file URI, presses two controls on its game view
 * and checks the button flags. It then draws the view and checks the two lines of text.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class EmulatorActivityTest {
  @Test
  public void touchesOnTheGameScreenHoldButtons() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/roms/game.gba")));
    EmulatorActivity activity = Robolectric.buildActivity(EmulatorActivity.class, intent).setup().get();
    View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // The same formula as GameView.onSizeChanged, so these touch points fall inside the regions it
    // lays out.
    int w = view.getWidth(), h = view.getHeight(), s = Math.min(w, h) / 3;
    // A is the right half of the A/B pair at the bottom right; the pad is at the bottom left.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - s / 4, h - s / 4, 0));
    // 1 is bit 0, the A button.
    assertEquals(1, activity.controls.getButtons());
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w - s / 4, h - s / 4, 0));
    // The pad spans x 0 to s with its centre at (s/2, h - s/2). This point gives dx = -3s/8 and dy
    // = 0, so only LEFT is set.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, s / 8, h - s / 2, 0));
    // 32 is 1 << 5, LEFT in BUTTON_NAMES.
    assertEquals(32, activity.controls.getButtons());

    Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    view.draw(canvas);
    ShadowCanvas shadowCanvas = shadowOf(canvas);
    // onDraw draws the URI's last path segment first and then the names of the held buttons.
    assertEquals("game.gba", shadowCanvas.getDrawnTextEvent(0).text);
    assertEquals("LEFT", shadowCanvas.getDrawnTextEvent(1).text);
  }
}
