package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.stubs.DriveStandIn;
import com.zalvevik.gba.sync.DriveSyncAdapter;
import com.zalvevik.gba.sync.SaveSync;
import com.zalvevik.gba.sync.SyncProvider;
import com.zalvevik.gba.sync.SyncService;

import gba.emulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: on a phone the launcher is the host; here this class does the launcher's part under
 * Robolectric. It starts MainActivity on the ROM folder given as -Droms=DIR (copied into the
 * device's external storage), answers the intro and the storage permission as a user would, prints
 * the title and the rows, and writes target/screen.png. Not part of the test set.
 *
 * With -Daccount=NAME it also runs the Drive stand-in, points the "rootUrl" setting at it, adds
 * NAME to the device as a Google account and turns sync on for it in the settings as a user would;
 * -Dsaves=DIR and -Ddrive=DIR put saves into the save folder and into the Drive folder first, and
 * -Dsync=true runs one sync through SyncService's adapter, as the sync framework would, printing
 * its status messages and then the files of both folders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    // Without -Droms the current folder is copied; files already on the storage with the same
    // names are replaced.
    File roms = new File(System.getProperty("roms", "."));
    File storage = Environment.getExternalStorageDirectory();
    copyTree(roms, storage);

    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // Launched with the action and category a home screen uses.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    idle();
    // The intro dialog: OK.
    AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
    // The intro shows only on a first start, so a missing or already closed dialog is skipped.
    if (intro != null && intro.isShowing()) {
      intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
    }
    // The storage permission: Allow.
    String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    // Answered only when the activity asked; the grant comes before the callback so a check made
    // inside it sees the permissions.
    if (shadowOf(activity).getLastRequestedPermission() != null) {
      shadowOf(activity.getApplication()).grantPermissions(perms);
      activity.onRequestPermissionsResult(1, perms,
          new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
      idle();
    }

    System.out.println("Title: " + activity.getTitle());
    ListView list = activity.getList();
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + list.getItemAtPosition(i));
    }
    screenshot(activity.getWindow().getDecorView(), new File("target/screen.png"));
    if (System.getProperty("account") != null) {
      sync(activity, new Account(System.getProperty("account"), "com.google"));
    }
  }

  private static void sync(MainActivity activity, Account account) throws Exception {
    Context app = activity.getApplication();
    // The same constructor arguments that the sync dialog test uses.
    DriveStandIn drive = new DriveStandIn(0, 100);
    app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("rootUrl", drive.getRootUrl()).commit();
    shadowOf(AccountManager.get(app)).addAccount(account);
    // The folder name is private, so it is read by reflection; the copied files then land where
    // the adapter looks.
    java.lang.reflect.Field folderField = DriveSyncAdapter.class.getDeclaredField("DRIVE_ROOT_FOLDER");
    folderField.setAccessible(true);
    String folder = (String) folderField.get(null);
    // "-" is a folder that normally does not exist: listFiles then gives null and nothing is
    // copied.
    copyTree(new File(System.getProperty("saves", "-")), SaveStorage.getSaveDir());
    File[] remote = new File(System.getProperty("drive", "-")).listFiles();
    for (File file : remote == null ? new File[0] : remote) {
      drive.putFile(folder, file.getName(), Files.readAllBytes(file.toPath()));
    }

    // With sync off, the sync item opens the settings at "misc": tick the box, pick the account.
    shadowOf(activity).clickMenuItem(R.id.menu_sync);
    EmulatorSettings settings = Robolectric.buildActivity(EmulatorSettings.class,
        shadowOf(activity).getNextStartedActivity()).setup().get();
    ListView rows = settings.getListView();
    // Ticking "sync" starts the account picker for a result; sync stays off until that result is
    // answered below.
    for (int i = 0; i < rows.getCount(); i++) {
      if ("sync".equals(((Preference) rows.getItemAtPosition(i)).getKey())) {
        rows.performItemClick(null, i, 0);
      }
    }
    ShadowActivity shadow = shadowOf(settings);
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
    System.out.println("Sync: " + (EmulatorSettings.isSyncEnabled(app) ? "on for " + account.name : "off"));

    if (Boolean.getBoolean("sync")) {
      // Indexed by msg.what, so status codes run 0 to 3; on 0 (idle), arg1 carries the result.
      final String[] what = { "idle", "syncing", "downloading", "uploading" };
      SaveSync status = new SaveSync(app, new Handler(Looper.getMainLooper(), msg -> {
        String file = msg.getData().getString("file");
        System.out.println("  status: " + what[msg.what] + (msg.what == 0 ? ", result " + msg.arg1 : "")
            + (file != null ? " " + file : ""));
        return true;
      }));
      // Bound with the SyncAdapter action, as the sync framework binds it.
      ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
          Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")));
      // The adapter takes sync requests only from the system, as which the framework calls it.
      ShadowBinder.setCallingUid(Process.SYSTEM_UID);
      final CountDownLatch done = new CountDownLatch(1);
      // Heartbeats are ignored; only onFinished releases the wait.
      adapter.startSync(new ISyncContext.Stub() {
        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult result) {
          done.countDown();
        }
      }, SyncProvider.AUTHORITY, account, new Bundle());
      // Main looper work runs only when idled under Robolectric, so it is idled between 50 ms
      // waits while the sync runs.
      while (!done.await(50, TimeUnit.MILLISECONDS)) {
        idle();
      }
      // One more pass delivers statuses posted just before onFinished; close comes after it so
      // none of them are missed.
      idle();
      status.close();
    }
    System.out.println("Save folder: " + Arrays.toString(SaveStorage.getSaveDir().list()));
    System.out.println("Drive folder: " + drive.listFiles(folder));
    drive.stop();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * A missing or non-folder source gives a null listing, so only the target folder is created.
   */
  private static void copyTree(File from, File to) throws Exception {
    to.mkdirs();
    File[] files = from.listFiles();
    for (File file : files == null ? new File[0] : files) {
      File target = new File(to, file.getName());
      if (file.isDirectory()) {
        copyTree(file, target);
      } else {
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private static void screenshot(View view, File png) throws Exception {
    // createBitmap rejects a width or height of 0, so the decor view must be laid out; NATIVE
    // graphics mode makes draw produce real pixels.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen: " + png.getAbsolutePath());
  }
}
