package com.zalvevik.gba;

import com.zalvevik.gba.sync.SaveSync;

// SKELETON: replaced by the ROM browser work.
public class SaveSlotsActivity {
  static void deleteSlots(String romBaseName, SaveSync saveSync) {
  }
}
