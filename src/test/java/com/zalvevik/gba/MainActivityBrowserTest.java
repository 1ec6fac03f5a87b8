/*
 * Robolectric tests of MainActivity's file browser. Helpers write ROM and save files under
 * external storage, start the activity with storage permission and a remembered last game, then
 * drive it through list clicks, context-menu items and the positive button of the latest dialog.
 * After each simulated tap the main looper is idled, so posted work finishes before the assertions
 * read the list, the dialog or the started intent. The tests cover folder navigation, the
 * first-run intro and permission request, shortcut creation, ROM and save deletion, patching, and
 * how rows are filtered and sorted.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import gba.emulator.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBrowserTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final File root = Environment.getExternalStorageDirectory();
  private final File roms = new File(root, "roms");

  /**
   * Creates the folder as needed and writes each int as one byte, since
   * FileOutputStream.write(int) keeps only the low eight bits; with no bytes the file is empty,
   * which is enough where only the name matters.
   */
  private File file(File dir, String name, int... bytes) throws IOException {
    dir.mkdirs();
    File file = new File(dir, name);
    FileOutputStream out = new FileOutputStream(file);
    for (int b : bytes) {
      out.write(b);
    }
    out.close();
    return file;
  }

  /** Starts the launcher screen, with storage permission granted and a remembered game. */
  private MainActivity start(String action, File lastGame) {
    // Both the grant and the stored last game must be in place before setup(), which runs the
    // activity through resume, so the first listing already has access and opens in the remembered
    // game's folder.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (lastGame != null) {
      app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
          .putString("lastGame", lastGame.getPath()).commit();
    }
    return Robolectric.buildActivity(MainActivity.class, new Intent(action).setClass(app, MainActivity.class))
        .setup().get();
  }

  private static List<String> names(MainActivity activity) {
    List<String> names = new ArrayList<String>();
    ListAdapter adapter = activity.getList().getAdapter();
    // A list with no adapter yet gives an empty result instead of a crash, which the first-start
    // test relies on while the permission is still missing.
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      names.add((String) adapter.getItem(i));
    }
    return names;
  }

  private static void click(MainActivity activity, String name) {
    // The position comes from the current row order, so callers pass the visible name rather than
    // an index; a name that is not listed gives -1.
    activity.getList().performItemClick(null, names(activity).indexOf(name), 0);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void contextItem(MainActivity activity, int id, String name) {
    final int position = names(activity).indexOf(name);
    // A bare RoboMenuItem carries no menu info, so getMenuInfo is overridden to report the row's
    // position, as a long press on that row would.
    activity.onContextItemSelected(new RoboMenuItem(id) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterView.AdapterContextMenuInfo(null, position, 0);
      }
    });
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static AlertDialog dialog() {
    // Returns whichever dialog was shown last, so each caller must read it right after the step
    // that opened it.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void clickOk() {
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent startedGame(MainActivity activity) {
    // Takes the next recorded startActivity intent off the queue, so a second call sees the one
    // after it; the component check makes sure it targets EmulatorActivity.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(EmulatorActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void browsesFoldersAndStartsPickedRom() throws IOException {
    File rom = file(roms, "game.gba");
    new File(roms, "sub").mkdirs();
    // old.gba does not exist but its folder does, so the list opens in roms: the parent entry
    // first, then folders, then ROMs.
    MainActivity activity = start(Intent.ACTION_MAIN, new File(roms, "old.gba"));
    assertEquals(Arrays.asList("..", "sub", "game.gba"), names(activity));
    click(activity, "sub");
    // The empty sub folder still lists the parent entry, so the user can go back up.
    assertEquals(Arrays.asList(".."), names(activity));
    click(activity, "..");
    click(activity, "game.gba");
    assertEquals(Uri.fromFile(rom), startedGame(activity).getData());
    // Picking a ROM also stores it as the last game.
    assertEquals(rom.getPath(), activity.getLastGame());
  }

  @Test
  public void firstStartShowsIntroThenAsksForStorage() throws IOException {
    file(root, "game.gba");
    // Built without start(), so no permission is granted and no last game is stored, as on a first
    // launch.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.app_intro),
        shadowOf(dialog()).getMessage().toString());
    // Nothing is listed until storage access is granted.
    assertTrue(names(activity).isEmpty());
    clickOk();
    // OK on the intro leads to a permission request with request code 1, which the test then
    // answers with a grant.
    assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
        new int[] { PackageManager.PERMISSION_GRANTED });
    assertTrue(names(activity).contains("game.gba"));
  }

  @SuppressWarnings("deprecation")
  @Test
  public void shortcutReturnsRenamedGameIntent() throws IOException {
    File rom = file(roms, "game.v1.gba");
    // With the shortcut action, picking a ROM opens a naming dialog instead of starting the game.
    MainActivity activity = start("android.intent.action.CREATE_SHORTCUT", rom);
    click(activity, "game.v1.gba");
    EditText name = (EditText) dialog().findViewById(R.id.name);
    // Only the last extension is removed: game.v1.gba becomes game.v1.
    assertEquals("game.v1", name.getText().toString());
    name.setText("My game");
    clickOk();
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals(MainActivity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("My game", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    assertEquals(Uri.fromFile(rom), ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());
    // The result carries the chosen label, an intent holding the ROM's URI and an icon resource.
    assertTrue(result.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
  }

  private MainActivity deleteRom(boolean deleteSaves) throws IOException {
    File rom = file(roms, "game.gba");
    MainActivity activity = start(Intent.ACTION_MAIN, rom);
    // Delete from the row's context menu asks for confirmation, naming the file and offering a box
    // to delete its saves too.
    contextItem(activity, R.id.delete_rom, "game.gba");
    assertEquals(activity.getString(R.string.delete_rom_confirm, "game.gba"),
        ((TextView) dialog().findViewById(R.id.delete_rom_confirm)).getText().toString());
    ((CheckBox) dialog().findViewById(R.id.delete_saves)).setChecked(deleteSaves);
    clickOk();
    assertFalse(rom.exists());
    // Once the only ROM is gone, only the parent entry remains.
    assertEquals(Arrays.asList(".."), names(activity));
    return activity;
  }

  @Test
  public void deleteRomWithSavesDeletesSavesAndSlots() throws IOException {
    // Covers the .sav beside the ROM, the .sav in the save folder and state slots ss0 and ss9
    // there; all four must be gone when the box is ticked.
    File[] saves = { file(roms, "game.sav"), file(SaveStorage.getSaveDir(), "game.sav"),
        file(SaveStorage.getSaveDir(), "game.ss0"), file(SaveStorage.getSaveDir(), "game.ss9") };
    deleteRom(true);
    for (File save : saves) {
      assertFalse(save.getName(), save.exists());
    }
  }

  @Test
  public void deleteRomWithoutSavesKeepsSav() throws IOException {
    File save = file(roms, "game.sav");
    deleteRom(false);
    // With the box clear, the battery save beside the ROM stays.
    assertTrue(save.exists());
  }

  @Test
  public void deleteBatterySaveDeletesBothCopies() throws IOException {
    File rom = file(roms, "game.gba");
    File beside = file(roms, "game.sav");
    File inSaveDir = file(SaveStorage.getSaveDir(), "game.sav");
    contextItem(start(Intent.ACTION_MAIN, rom), R.id.delete_battery_save, "game.gba");
    // Both the save beside the ROM and the one in the save folder are deleted, while the ROM
    // stays.
    assertFalse(beside.exists() || inSaveDir.exists());
    assertTrue(rom.exists());
  }

  @Test
  public void patchRomStartsPatchedGameOrShowsError() throws IOException {
    File rom = file(roms, "game.gba", 1, 2);
    // A patch file with the ROM's base name sits beside it; the test expects applying it to turn
    // the two-byte ROM {1, 2} into {1, 9}.
    file(roms, "game.ips", 'P', 'A', 'T', 'C', 'H', 0, 0, 1, 0, 1, 9, 'E', 'O', 'F');
    file(roms, "bad.gba");
    file(roms, "bad.ups", 'U', 'P', 'S', '1');
    MainActivity activity = start(Intent.ACTION_MAIN, rom);
    contextItem(activity, R.id.patch_rom, "game.gba");
    // The patched copy is written beside the original with " (patched)" before the extension, and
    // that copy is what gets started.
    File patched = new File(roms, "game (patched).gba");
    assertEquals(Uri.fromFile(patched), startedGame(activity).getData());
    assertArrayEquals(new byte[] { 1, 9 }, Files.readAllBytes(patched.toPath()));
    contextItem(activity, R.id.patch_rom, "bad.gba");
    assertEquals(activity.getString(R.string.patch_error_invalid_format),
        shadowOf(dialog()).getMessage().toString());
    // startedGame already took the first intent off the queue, so null here means the failed patch
    // started nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void listsParentFoldersThenRomsByNameIgnoringCase() throws IOException {
    for (String name : new String[] { "b.GBA", "a.agb", "C.bin", "notes.txt", "gba", "x.gba.zip" }) {
      file(root, name);
    }
    new File(root, "Zeta").mkdirs();
    new File(root, "alpha").mkdirs();
    // The last game's folder is gone, so the list opens at the root of external storage.
    MainActivity activity = start(Intent.ACTION_MAIN, new File(root, "gone/game.gba"));
    // Only .gba, .agb and .bin names count as ROMs, matched regardless of case, so notes.txt, a
    // bare gba and x.gba.zip are left out; folders and files are each sorted ignoring case, so
    // alpha precedes Zeta.
    assertEquals(Arrays.asList("..", "alpha", "Zeta", "a.agb", "b.GBA", "C.bin"), names(activity));
  }
}
