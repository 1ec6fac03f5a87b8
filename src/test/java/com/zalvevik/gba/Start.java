package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: on a phone the launcher is the host; here this class does the launcher's part under
 * Robolectric. It starts MainActivity on the ROM folder given as -Droms=DIR (copied into the
 * device's external storage), answers the intro and the storage permission as a user would, prints
 * the title and the rows, and writes target/screen.png. Not part of the test set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    File roms = new File(System.getProperty("roms", "."));
    File storage = Environment.getExternalStorageDirectory();
    copyTree(roms, storage);

    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    idle();
    // The intro dialog: OK.
    AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
    if (intro != null && intro.isShowing()) {
      intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
    }
    // The storage permission: Allow.
    String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    if (shadowOf(activity).getLastRequestedPermission() != null) {
      shadowOf(activity.getApplication()).grantPermissions(perms);
      activity.onRequestPermissionsResult(1, perms,
          new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
      idle();
    }

    System.out.println("Title: " + activity.getTitle());
    ListView list = activity.getList();
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + list.getItemAtPosition(i));
    }
    screenshot(activity.getWindow().getDecorView(), new File("target/screen.png"));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void copyTree(File from, File to) throws Exception {
    to.mkdirs();
    File[] files = from.listFiles();
    for (File file : files == null ? new File[0] : files) {
      File target = new File(to, file.getName());
      if (file.isDirectory()) {
        copyTree(file, target);
      } else {
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static void screenshot(View view, File png) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: " + png.getAbsolutePath());
  }
}
