package com.zalvevik.gba;

import com.zalvevik.gba.list.BaseListActivity;

import java.io.File;

// SKELETON: replaced by the ROM browser work.
public abstract class FileBrowserActivity extends BaseListActivity {
  protected abstract String getLastGame();

  protected abstract String[] getRomFilters();

  protected abstract void onRomSelected(File romFile);

  protected void loadFiles() {
  }

  File fileAt(int position) {
    return null;
  }

  void selectFile(File file) {
  }

  void refreshFiles(File file) {
  }
}
