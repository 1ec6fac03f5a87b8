package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;

// Temporary copy for the sync tests; the ROM browser area writes the real one.
public class SaveStorage {
  public static File getSaveDir() {
    File dir = new File(Environment.getExternalStorageDirectory(), "GBA/save");
    dir.mkdirs();
    return dir;
  }

  public static File getBackupDir() {
    File dir = new File(Environment.getExternalStorageDirectory(), "GBA/backup");
    dir.mkdirs();
    return dir;
  }

  public static File getDownloadDir() {
    File dir = new File(Environment.getExternalStorageDirectory(), "GBA/download");
    dir.mkdirs();
    return dir;
  }
}
