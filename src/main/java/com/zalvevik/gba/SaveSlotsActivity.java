package com.zalvevik.gba;

import com.zalvevik.gba.sync.SaveSync;

import java.io.File;

public class SaveSlotsActivity {
  /**
   * Deletes the state slots "<romBaseName>.ss0" to ".ss9" in the save folder.
   */
  static void deleteSlots(String romBaseName, SaveSync saveSync) {
    for (int slot = 0; slot < 10; slot++) {
      String fileName = romBaseName + ".ss" + slot;
      new File(SaveStorage.getSaveDir(), fileName).delete();
      // Without saveSync only local files go; otherwise all ten names are queued for remote
      // deletion, even ones that never existed.
      if (saveSync != null) {
        saveSync.deleteSave(fileName);
      }
    }
  }
}
