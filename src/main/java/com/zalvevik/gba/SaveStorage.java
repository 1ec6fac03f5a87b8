package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;

/**
 * Folders of the app on external storage. Backup and download sit beside the save folder, not in
 * it, since sync uploads everything the save folder lists.
 */
public class SaveStorage {
  public static File getSaveDir() {
    return getDir("save");
  }

  public static File getBackupDir() {
    return getDir("backup");
  }

  public static File getDownloadDir() {
    return getDir("download");
  }

  /**
   * Every call creates GBA/<name> under external storage if absent, and returns the File either
   * way.
   */
  private static File getDir(String name) {
    File dir = new File(new File(Environment.getExternalStorageDirectory(), "GBA"), name);
    dir.mkdirs();
    return dir;
  }
}
