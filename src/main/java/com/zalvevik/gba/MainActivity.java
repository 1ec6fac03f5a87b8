/*
 * Lists ROM files through the inherited browser and routes a chosen file either to
 * EmulatorActivity or, when launched with ACTION_CREATE_SHORTCUT, to a naming dialog that returns
 * a launcher-shortcut result and finishes. The chosen path is stored as "lastGame" in private
 * preferences. On a fresh start with none stored, an intro dialog is shown first, and loadFiles
 * does nothing until it is dismissed; then, on API 23+, storage permission is requested before
 * listing. A long-press menu offers ROM deletion, save deletion and patching, and the SaveSync
 * helper is created lazily only while sync is enabled and closed in onDestroy.
 */
package com.zalvevik.gba;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.sync.SaveSync;

import gba.emulator.R;

import java.io.File;

/**
 * Requires READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE
 */
public class MainActivity extends FileBrowserActivity {
  private SharedPreferences prefs;
  /**
   * True only until onResume shows the intro; while set, loadFiles skips listing so the permission
   * prompt waits for the dialog.
   */
  private boolean showIntro;
  /**
   * Set once in onCreate from the launch action; it hides the options and context menus and makes
   * a selection return a shortcut instead of starting a game.
   */
  private boolean shortcutMode;
  /**
   * Null until getSyncManager needs it with sync enabled; owned here and closed in onDestroy.
   */
  private SaveSync saveSync;

  public static class RenameRomDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private File romFile;

    /**
     * The path goes into the arguments bundle rather than only a field so it survives when the
     * fragment manager recreates the dialog, for example after rotation; onCreate rebuilds romFile
     * from it.
     */
    public static RenameRomDialog newInstance(File romFile) {
      RenameRomDialog frag = new RenameRomDialog();
      Bundle args = new Bundle();
      args.putString("file", romFile.getAbsolutePath());
      frag.setArguments(args);
      return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      String romPath = getArguments().getString("file");
      romFile = new File(romPath);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      View v = getActivity().getLayoutInflater().inflate(R.layout.rename_dialog, null);
      EditText name = (EditText) v.findViewById(R.id.name);
      // Prefills the name without its extension and selects all of it, so typing replaces it.
      name.setText(baseName(romFile));
      name.selectAll();
      return new AlertDialog.Builder(getActivity()).setTitle(R.string.shortcut_name).setView(v)
          .setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // The field is found through the dialog because the view inflated in onCreateDialog is not
      // kept; the text goes to returnShortcut, which ends the activity.
      Dialog d = (Dialog) dialog;
      EditText name = (EditText) d.findViewById(R.id.name);
      ((MainActivity) getActivity()).returnShortcut(romFile, name.getText().toString());
    }
  }

  public static class DeleteRomDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private File romFile;

    public static DeleteRomDialog newInstance(File romFile) {
      DeleteRomDialog frag = new DeleteRomDialog();
      Bundle args = new Bundle();
      args.putString("file", romFile.getAbsolutePath());
      frag.setArguments(args);
      return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      String romPath = getArguments().getString("file");
      romFile = new File(romPath);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      View v = getActivity().getLayoutInflater().inflate(R.layout.delete_rom_dialog, null);
      TextView message = (TextView) v.findViewById(R.id.delete_rom_confirm);
      // The file name fills the format argument of the confirm string.
      message.setText(getResources().getString(R.string.delete_rom_confirm, romFile.getName()));
      return new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_rom).setView(v)
          .setPositiveButton(android.R.string.ok, this).setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      Dialog d = (Dialog) dialog;
      // Reached only from the OK button, since cancel has no listener; the checkbox decides
      // whether save files go along with the ROM.
      CheckBox checkBox = (CheckBox) d.findViewById(R.id.delete_saves);
      ((MainActivity) getActivity()).deleteRom(romFile, checkBox.isChecked());
    }
  }

  public static class AboutDialog extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Not cancelable, so only the OK button dismisses it, which reaches onDismiss and starts the
      // delayed file load.
      setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.app_icon).setTitle(R.string.app_name)
          .setMessage(R.string.app_intro).setPositiveButton(android.R.string.ok, null).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      MainActivity activity = (MainActivity) getActivity();
      // getActivity can be null if the fragment is dismissed after detaching, and the load is
      // skipped then.
      if (activity != null) {
        activity.loadFiles();
      }
    }
  }

  /**
   * Strips only the last extension: "Game.v1.gba" gives "Game.v1", "README" is unchanged, and
   * ".gba" gives an empty string.
   */
  public static String baseName(File romFile) {
    String filename = romFile.getName();
    int dotPos = filename.lastIndexOf('.');
    if (dotPos >= 0) {
      filename = filename.substring(0, dotPos);
    }
    return filename;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    String action = getIntent().getAction();
    // shortcutMode and prefs are set before super.onCreate because the overridden getLastGame and
    // loadFiles read this state if the superclass calls them during creation.
    shortcutMode = Intent.ACTION_CREATE_SHORTCUT.equals(action);
    prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
    // The intro appears only on a launch with no saved game; a restored instance skips it so
    // rotation does not show it again.
    if (savedInstanceState == null && getLastGame() == null) {
      showIntro = true;
    }
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setTitle(shortcutMode ? R.string.create_shortcut : R.string.load_rom);
    // Registers this activity as the list's context menu source; onCreateContextMenu decides
    // whether a menu appears.
    getList().setOnCreateContextMenuListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Nulling after close lets a later getSyncManager call start a new helper.
    if (saveSync != null) {
      saveSync.close();
      saveSync = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (showIntro) {
      // Cleared before the dialog shows so later resumes do not repeat it and so loadFiles, called
      // from the dialog's dismissal, proceeds.
      showIntro = false;
      showDialog(new AboutDialog());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    if (!shortcutMode) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main, menu);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean returnVal = true;
    switch (item.getItemId()) {
    case R.id.menu_settings:
      startActivity(new Intent(this, EmulatorSettings.class));
      break;
    case R.id.menu_sync:
      // With sync disabled the item opens the settings screen at the "misc" key instead, where
      // sync can be turned on.
      if (EmulatorSettings.isSyncEnabled(this)) {
        showDialog(new SyncDialog());
      } else {
        startActivity(EmulatorSettings.createIntent(this, "misc"));
      }
      break;
    default:
      returnVal = super.onOptionsItemSelected(item);
      break;
    }
    return returnVal;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    if (!shortcutMode) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      File file = fileAt(info.position);
      // Only non-directory entries outside shortcut mode get the delete and patch items.
      if (!file.isDirectory()) {
        menu.setHeaderTitle(file.getName());
        getMenuInflater().inflate(R.menu.main_context, menu);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    File file = fileAt(info.position);
    switch (item.getItemId()) {
    case R.id.delete_rom:
      showDialog(DeleteRomDialog.newInstance(file));
      return true;
    case R.id.delete_battery_save:
      // getSyncManager returns null when sync is disabled, in which case only the local .sav files
      // are removed.
      deleteSaveFiles(file, getSyncManager());
      return true;
    case R.id.patch_rom:
      patchRom(file);
      // fall through
    default:
      return super.onContextItemSelected(item);
    }
  }

  private static final int REQ_READ_FILES = 1;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case REQ_READ_FILES:
      // Only the first result, the read permission, is checked; a denial leaves the list unloaded
      // until loadFiles runs again.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        loadFiles();
      }
      break;
    }
  }

  @SuppressLint("InlinedApi")
  @Override
  protected void loadFiles() {
    if (!showIntro) {
      // Below API 23 storage permissions are granted at install, so the list loads directly;
      // otherwise read and write are requested together and listing resumes in
      // onRequestPermissionsResult.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
          && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        ActivityCompat.requestPermissions(this, perms, REQ_READ_FILES);
      } else {
        super.loadFiles();
      }
    }
  }

  @Override
  protected String getLastGame() {
    return prefs.getString("lastGame", null);
  }

  @Override
  protected String[] getRomFilters() {
    return getResources().getStringArray(R.array.gba_rom_filters);
  }

  @Override
  protected void onRomSelected(File romFile) {
    // commit writes synchronously, so the path is stored before the next activity starts; shortcut
    // mode records it too, which also counts as a last game for the intro check.
    prefs.edit().putString("lastGame", romFile.getAbsolutePath()).commit();
    if (!shortcutMode) {
      startActivity(createGameIntent(romFile));
    } else {
      showDialog(RenameRomDialog.newInstance(romFile));
    }
  }

  private SaveSync getSyncManager() {
    // Returns null whenever sync is disabled and no helper exists; callers pass that null on to
    // deleteSaveFiles, which then skips the remote delete.
    if (saveSync == null && EmulatorSettings.isSyncEnabled(this)) {
      saveSync = new SaveSync(this);
    }
    return saveSync;
  }

  /**
   * For "/roms/Game.gba" the base is "/roms/Game"; each suffix from patch_file_filters is appended
   * to look for a patch, and success writes "/roms/Game (patched).gba" and selects it as if the
   * user had picked it.
   */
  private void patchRom(File romFile) {
    String romPath = romFile.getAbsolutePath();
    int dotPos = romPath.lastIndexOf('.');
    String base = dotPos >= 0 ? romPath.substring(0, dotPos) : romPath;
    boolean patchExists = false;
    for (String patchFilter : getResources().getStringArray(R.array.patch_file_filters)) {
      File patchFile = new File(base + patchFilter);
      if (patchFile.exists()) {
        patchExists = true;
        break;
      }
    }
    // -1 stays when no patch file exists, giving the not-found message that names the base plus
    // ".ips"; any result other than 0, -1, -3 or -4 shows the generic I/O error.
    int code = -1;
    if (patchExists) {
      String outputPath = base + " (patched).gba";
      code = Link.patchRom(outputPath, romPath);
      if (code == 0) {
        selectFile(new File(outputPath));
        return;
      }
    }
    String msg = null;
    switch (code) {
    case -3:
      msg = getString(R.string.patch_error_invalid_format);
      break;
    case -4:
      msg = getString(R.string.patch_error_rom_mismatch);
      break;
    case -1:
      msg = getString(R.string.patch_error_file_not_found, new File(base).getName() + ".ips");
      break;
    default:
      msg = getString(R.string.patch_error_io);
      break;
    }
    new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(android.R.string.ok, null)
        .show();
  }

  void deleteRom(File romFile, boolean deleteSaves) {
    // Save files are removed only when the ROM itself was deleted, and the list is refreshed only
    // then.
    if (romFile.delete()) {
      if (deleteSaves) {
        SaveSync saveSync = getSyncManager();
        deleteSaveFiles(romFile, saveSync);
        // Slot files are keyed by the same extension-less name that deleteSaveFiles uses.
        SaveSlotsActivity.deleteSlots(baseName(romFile), saveSync);
      }
      refreshFiles(romFile);
    }
  }

  private static void deleteSaveFiles(File romFile, SaveSync saveSync) {
    String saveName = romFile.getName();
    // Builds the same name as baseName plus ".sav", then removes it beside the ROM and in the
    // shared save directory; delete results are ignored, so a missing file is not an error.
    int dotPos = saveName.lastIndexOf('.');
    if (dotPos >= 0) {
      saveName = saveName.substring(0, dotPos);
    }
    saveName += ".sav";
    new File(romFile.getParentFile(), saveName).delete();
    new File(SaveStorage.getSaveDir(), saveName).delete();
    if (saveSync != null) {
      saveSync.deleteSave(saveName);
    }
  }

  private Intent createGameIntent(File romFile) {
    // An explicit component plus a file URI lets the same intent serve both a direct start and a
    // shortcut.
    return new Intent(Intent.ACTION_VIEW, Uri.fromFile(romFile), this, EmulatorActivity.class);
  }

  @SuppressWarnings("deprecation")
  void returnShortcut(File romFile, String name) {
    Intent intent = new Intent();
    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createGameIntent(romFile));
    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,
        R.drawable.app_icon));
    setResult(RESULT_OK, intent);
    finish();
  }

  private void showDialog(DialogFragment dialog) {
    dialog.show(getSupportFragmentManager(), null);
  }
}
