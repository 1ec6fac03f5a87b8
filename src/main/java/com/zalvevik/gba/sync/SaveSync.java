package com.zalvevik.gba.sync;

import android.content.Context;

// SKELETON: replaced by the Drive sync work.
public class SaveSync {
  public SaveSync(Context context) {
  }

  public void deleteSave(String name) {
  }

  public void close() {
  }
}
