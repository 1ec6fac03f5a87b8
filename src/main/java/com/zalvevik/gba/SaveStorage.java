package com.zalvevik.gba;

import java.io.File;

// SKELETON: replaced by the ROM browser work.
public class SaveStorage {
  public static File getSaveDir() {
    return null;
  }

  public static File getBackupDir() {
    return null;
  }

  public static File getDownloadDir() {
    return null;
  }
}
