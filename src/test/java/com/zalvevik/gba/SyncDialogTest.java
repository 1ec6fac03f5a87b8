/*
 * Tests SyncDialog against a sync run by DriveSyncAdapter over a DriveStandIn server. The account
 * and the server URL go into the "sync" preferences, the adapter singleton is reset, and one
 * remote and one local save are set up. The dialog's message is then read after each main-looper
 * task to record the statuses it shows: for a good run, for a run with the server stopped, and for
 * a run after the dialog is dismissed.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zalvevik.gba.stubs.DriveStandIn;
import com.zalvevik.gba.sync.DriveSyncAdapter;
import com.zalvevik.gba.sync.SyncProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncDialogTest {
  private static final Account ACCOUNT = new Account("player@example.com", "com.google");

  // Runs one sync as the framework would and returns each status the dialog showed in turn.
  private static List<String> sync(Context context, TextView message) {
    // onPerformSync is called directly with no provider client; statuses reach the dialog as
    // main-looper tasks, which are run one at a time below so that every text change is seen, not
    // only the last.
    DriveSyncAdapter.getInstance(context).onPerformSync(ACCOUNT, new Bundle(), SyncProvider.AUTHORITY, null,
        new SyncResult());
    List<String> shown = new ArrayList<String>();
    while (!shadowOf(Looper.getMainLooper()).isIdle()) {
      shadowOf(Looper.getMainLooper()).runOneTask();
      shown.add(message.getText().toString());
    }
    return shown;
  }

  @Test
  public void showsStatusesAndSyncsNow() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    DriveStandIn drive = new DriveStandIn(0, 100);
    context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("rootUrl", drive.getRootUrl())
        .putString("account", ACCOUNT.name).commit();
    shadowOf(AccountManager.get(context)).addAccount(ACCOUNT);
    // The adapter is one per process, and Robolectric gives each test a new application.
    Field instance = DriveSyncAdapter.class.getDeclaredField("sInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    Field folder = DriveSyncAdapter.class.getDeclaredField("DRIVE_ROOT_FOLDER");
    folder.setAccessible(true);
    drive.putFile((String) folder.get(null), "a.sav", new byte[] {1});
    new File(SaveStorage.getSaveDir(), "b.sav").createNewFile();

    FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    SyncDialog dialog = new SyncDialog();
    dialog.show(activity.getSupportFragmentManager(), null);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog alert = (AlertDialog) dialog.getDialog();
    // The positive button requests a manual sync and leaves the dialog open to show its progress.
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(alert.isShowing());
    assertTrue(ShadowContentResolver.getStatus(ACCOUNT, SyncProvider.AUTHORITY).syncExtras
        .getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

    TextView message = (TextView) alert.findViewById(android.R.id.message);
    assertEquals(Arrays.asList("Syncing…", "Downloading a.sav", "Uploading b.sav", "Sync complete"),
        sync(context, message));
    drive.stop();
    // With the server stopped, the run ends in a network error and shows no download or upload
    // status.
    assertEquals(Arrays.asList("Syncing…", "Sync failed: network error"), sync(context, message));

    dialog.dismiss();
    shadowOf(Looper.getMainLooper()).idle();
    // Once the dialog is dismissed it gets no statuses: no task reaches the main looper during the
    // sync, so the list stays empty.
    assertEquals(Arrays.asList(), sync(context, message));
  }
}
