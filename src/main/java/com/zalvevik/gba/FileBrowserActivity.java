/*
 * Lists one folder at a time, starting in the last game's folder if it still exists, else at the
 * root of external storage. loadFiles rebuilds the list after each folder change, from the
 * folder's entries and the subclass's filename suffixes. It fills files and the list of names
 * shown, in the same order, so a list position indexes both. A click goes through fileAt to
 * selectFile, which enters folders and passes any other file to onRomSelected.
 */
package com.zalvevik.gba;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvevik.gba.list.BaseListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists one folder at a time: ".." for its parent, then its folders, then the ROMs matching
 * getRomFilters(), each group sorted by name ignoring case.
 */
public abstract class FileBrowserActivity extends BaseListActivity {
  /**
   * Ignoring case, "apple" sorts before "Zelda", although plain String order puts uppercase
   * letters first.
   */
  private static final Comparator<File> BY_NAME = new Comparator<File>() {
    @Override
    public int compare(File a, File b) {
      return a.getName().compareToIgnoreCase(b.getName());
    }
  };
  /**
   * Rebuilt in full by each loadFiles call; position i of the adapter is files.get(i), because the
   * names are built from this list in one pass.
   */
  private final List<File> files = new ArrayList<File>();
  private File currentDir;

  protected abstract String getLastGame();

  protected abstract String[] getRomFilters();

  protected abstract void onRomSelected(File romFile);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Opens where the last game was, if that folder is still there.
    String lastGame = getLastGame();
    File lastDir = lastGame != null ? new File(lastGame).getParentFile() : null;
    currentDir = lastDir != null && lastDir.isDirectory() ? lastDir : Environment.getExternalStorageDirectory();
    loadFiles();
  }

  protected void loadFiles() {
    List<File> dirs = new ArrayList<File>();
    List<File> roms = new ArrayList<File>();
    String[] filters = getRomFilters();
    File[] entries = currentDir.listFiles();
    // listFiles gives null for a folder that cannot be read.
    for (File file : entries != null ? entries : new File[0]) {
      if (file.isDirectory()) {
        dirs.add(file);
      } else if (isRom(file.getName(), filters)) {
        roms.add(file);
      }
    }
    Collections.sort(dirs, BY_NAME);
    Collections.sort(roms, BY_NAME);
    files.clear();
    // The root has no parent, so it gets no ".." row, and position 0 is then its first folder.
    File parent = currentDir.getParentFile();
    if (parent != null) {
      files.add(parent);
    }
    files.addAll(dirs);
    files.addAll(roms);
    List<String> names = new ArrayList<String>();
    for (File file : files) {
      // An identity check, so only the parent entry added above is shown as "..".
      names.add(file == parent ? ".." : file.getName());
    }
    applyAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
  }

  private static boolean isRom(String name, String[] filters) {
    for (String filter : filters) {
      // Compares the name's last filter.length() characters, ignoring case: for "Game.GBA" and a
      // filter ".gba" the last four match. A filter longer than the name gives a negative offset,
      // for which regionMatches returns false.
      if (name.regionMatches(true, name.length() - filter.length(), filter, 0, filter.length())) {
        return true;
      }
    }
    return false;
  }

  File fileAt(int position) {
    return files.get(position);
  }

  void selectFile(File file) {
    if (file.isDirectory()) {
      currentDir = file;
      loadFiles();
    } else {
      onRomSelected(file);
    }
  }

  void refreshFiles(File file) {
    loadFiles();
  }

  @Override
  protected void handleItemClick(ListView listView, View view, int position, long id) {
    selectFile(fileAt(position));
  }
}
