/*
 * Robolectric tests of DriveSyncAdapter's two-way save sync between SaveStorage's save folder and
 * a folder on a DriveStandIn server. Each test points the "sync" preferences at the server and an
 * account, resets the adapter singleton and registers a Messenger whose handler turns each status
 * message into a short string. sync() runs onPerformSync directly, idles the main looper and
 * returns those strings in order. The tests cover first and later syncs, deletions, other
 * accounts, sign-in and network failures, name matching that ignores case, and conflicts decided
 * by modification time, with replaced local copies kept in the backup folder.
 */
package com.zalvevik.gba.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.robolectric.RuntimeEnvironment;

import com.zalvevik.gba.SaveStorage;
import com.zalvevik.gba.stubs.DriveStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncAdapterTest {
    private static final Account ACCOUNT = new Account("player@example.com", "com.google");

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> statuses = new ArrayList<String>();
    private DriveStandIn drive;
    private String folder;
    private DriveSyncAdapter adapter;

    @Before
    public void setUp() throws Exception {
        drive = new DriveStandIn(0, 2);
        context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit()
                .putString("rootUrl", drive.getRootUrl())
                .putString("account", ACCOUNT.name)
                .commit();
        shadowOf(AccountManager.get(context)).addAccount(ACCOUNT);
        // The adapter is one per process, and Robolectric gives each test a new application.
        Field instance = DriveSyncAdapter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is cleared before getInstance, so this test's adapter is built on this test's
        // application and preferences.
        instance.set(null, null);
        Field folderName = DriveSyncAdapter.class.getDeclaredField("DRIVE_ROOT_FOLDER");
        folderName.setAccessible(true);
        // The remote folder name is read from the adapter's private constant, so files are put
        // into and read from the same folder it syncs.
        folder = (String) folderName.get(null);
        adapter = DriveSyncAdapter.getInstance(context);
        adapter.addMessenger(new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            String file = msg.getData().getString("file");
            // Each status is what, then the file name if given, otherwise arg1 when what is 0:
            // what 2 with a.sav becomes "2 a.sav", a final what 0 with arg1 0 becomes "0 0", and
            // what 1 alone stays "1".
            statuses.add(msg.what + (file != null ? " " + file : msg.what == 0 ? " " + msg.arg1 : ""));
            return true;
        })));
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    private List<String> sync(Account account, Bundle extras) {
        // The handler shares this list, so it is cleared first; the returned list is that same
        // object, which the next call clears again.
        statuses.clear();
        adapter.onPerformSync(account, extras, SyncProvider.AUTHORITY, null, new SyncResult());
        // Status messages are posted to the main looper, so they appear only after it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return statuses;
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    private static File write(String name, String content, long lastModified) throws IOException {
        File file = new File(SaveStorage.getSaveDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        // Modification times decide which side is newer, so each local file gets an explicit time
        // relative to now.
        file.setLastModified(lastModified);
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private String readRemote(String name) throws IOException {
        return new String(drive.readFile(folder, name), "UTF-8");
    }

    @Test
    public void firstSyncDownloadsAndUploads() throws Exception {
        drive.putFile(folder, "a.sav", "remote a".getBytes("UTF-8"));
        drive.putFile(folder, "empty.sav", new byte[0]);
        write("b.sav", "local b", System.currentTimeMillis() - 60000);

        // Expected order: syncing, downloads of the remote-only files (the empty one included),
        // the upload of the local-only file, then success with result 0.
        assertEquals(Arrays.asList("1", "2 a.sav", "2 empty.sav", "3 b.sav", "0 0"), sync(ACCOUNT, new Bundle()));
        assertEquals(Arrays.asList("a.sav", "b.sav", "empty.sav"), drive.listFiles(folder));
        assertEquals("remote a", read(new File(SaveStorage.getSaveDir(), "a.sav")));
        assertEquals("", read(new File(SaveStorage.getSaveDir(), "empty.sav")));
        assertEquals("local b", readRemote("b.sav"));
    }

    @Test
    public void laterSyncReplaysRemoteChangesAndUploadsLocalEdits() throws Exception {
        for (String name : new String[] {"keep.sav", "edit.sav", "old.sav", "gone.sav"}) {
            drive.putFile(folder, name, name.getBytes("UTF-8"));
        }
        write("mine.sav", "mine", System.currentTimeMillis() - 60000);
        sync(ACCOUNT, new Bundle());

        drive.putFile(folder, "new.sav", "new".getBytes("UTF-8"));
        drive.putFile(folder, "edit.sav", "edited remotely".getBytes("UTF-8"));
        drive.renameFile(folder, "old.sav", "renamed.sav");
        drive.trashFile(folder, "gone.sav");
        // A minute ahead of now, so the local edit counts as newer than the remote copy.
        write("mine.sav", "edited locally", System.currentTimeMillis() + 60000);

        // The new, edited and renamed remote files are downloaded, the trashed one gets no status,
        // and only the local edit is uploaded.
        assertEquals(Arrays.asList("1", "2 new.sav", "2 edit.sav", "2 renamed.sav", "3 mine.sav", "0 0"),
                sync(ACCOUNT, new Bundle()));
        assertEquals(Arrays.asList("edit.sav", "keep.sav", "mine.sav", "new.sav", "renamed.sav"),
                Arrays.asList(sorted(SaveStorage.getSaveDir().list())));
        assertEquals("edited remotely", read(new File(SaveStorage.getSaveDir(), "edit.sav")));
        assertEquals("old.sav", read(new File(SaveStorage.getSaveDir(), "renamed.sav")));
        // The local copy of the file trashed remotely ends up in the backup folder rather than
        // being lost.
        assertEquals("gone.sav", read(SaveStorage.getBackupDir().listFiles()[0]));
        assertEquals("edited locally", readRemote("mine.sav"));
        assertEquals(Arrays.asList("edit.sav", "keep.sav", "mine.sav", "new.sav", "renamed.sav"),
                drive.listFiles(folder));
    }

    @Test
    public void deletedSaveIsTrashedByNextSync() throws Exception {
        drive.putFile(folder, "a.sav", "a".getBytes("UTF-8"));
        drive.putFile(folder, "b.sav", "b".getBytes("UTF-8"));
        sync(ACCOUNT, new Bundle());

        new File(SaveStorage.getSaveDir(), "a.sav").delete();
        SaveSync saveSync = new SaveSync(context);
        // The case differs from the name on disk, yet the deletion still matches a.sav, and
        // recording it requests a sync with the upload extra set.
        saveSync.deleteSave("A.sav");
        saveSync.close();
        Bundle extras = ShadowContentResolver.getStatus(ACCOUNT, SyncProvider.AUTHORITY).syncExtras;
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD));

        // The recorded deletion trashes a.sav remotely without a status of its own.
        assertEquals(Arrays.asList("1", "0 0"), sync(ACCOUNT, extras));
        assertEquals(Arrays.asList("b.sav"), drive.listFiles(folder));

        // Deleted on both sides: the remote change drops the index row before the deletion runs
        new File(SaveStorage.getSaveDir(), "b.sav").delete();
        saveSync = new SaveSync(context);
        saveSync.deleteSave("b.sav");
        saveSync.close();
        drive.trashFile(folder, "b.sav");
        assertEquals(Arrays.asList("1", "0 0"), sync(ACCOUNT, new Bundle()));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("sync.db").getPath(), null, 0);
        // The deletions table in sync.db ends empty after this run, which still reports only
        // syncing and success.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "deletions"));
        db.close();
    }

    @Test
    public void otherAccountDoesNothing() throws Exception {
        write("a.sav", "a", System.currentTimeMillis());
        Account other = new Account("other@example.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(other);

        // A sync for an account other than the stored one posts no status at all and uploads
        // nothing.
        assertEquals(Arrays.asList(), sync(other, new Bundle()));
        assertEquals(Arrays.asList(), drive.listFiles(folder));
    }

    @Test
    public void signInAndNetworkFailuresEndInTheirStatus() throws Exception {
        Account missing = new Account("missing@example.com", "com.google");
        context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("account", missing.name).commit();
        // The stored account is not on the device, so the run ends with result 4 and posts a
        // notification asking to sign in again to it.
        assertEquals(Arrays.asList("1", "0 4"), sync(missing, new Bundle()));
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Sign in again to missing@example.com", shadowOf(notification).getContentText());

        context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("account", ACCOUNT.name).commit();
        drive.stop();
        // With the server stopped, the run ends with result 3 instead.
        assertEquals(Arrays.asList("1", "0 3"), sync(ACCOUNT, new Bundle()));
    }

    @Test
    public void localListingMergesWithIndexIgnoringCase() throws Exception {
        for (String name : new String[] {"a.sav", "C.sav", "e.sav"}) {
            drive.putFile(folder, name, name.getBytes("UTF-8"));
        }
        sync(ACCOUNT, new Bundle());
        // C.sav gone without a recorded deletion, B.sav new, e.sav edited, a.sav untouched
        new File(SaveStorage.getSaveDir(), "C.sav").delete();
        write("B.sav", "B", System.currentTimeMillis());
        write("e.sav", "e edited", System.currentTimeMillis() + 60000);

        // B.sav, only local, and e.sav, newer locally, are uploaded; C.sav, gone locally with no
        // recorded deletion, is downloaded again rather than trashed remotely.
        assertEquals(Arrays.asList("1", "3 B.sav", "3 e.sav", "2 C.sav", "0 0"), sync(ACCOUNT, new Bundle()));
        assertEquals("e edited", readRemote("e.sav"));
        assertEquals("C.sav", read(new File(SaveStorage.getSaveDir(), "C.sav")));
    }

    @Test
    public void firstSyncKeepsMatchingAndNewerLocalCopies() throws Exception {
        long now = System.currentTimeMillis();
        for (String name : new String[] {"same.sav", "newer.sav", "older.sav"}) {
            drive.putFile(folder, name, "remote".getBytes("UTF-8"));
        }
        File same = write("same.sav", "remote", now - 3600000);
        write("newer.sav", "newer", now + 3600000);
        write("older.sav", "older", now - 3600000);

        // same.sav already matches the remote content, so it is left alone with its time
        // unchanged; newer.sav is uploaded, and older.sav is replaced by the remote copy.
        assertEquals(Arrays.asList("1", "2 older.sav", "3 newer.sav", "0 0"), sync(ACCOUNT, new Bundle()));
        assertEquals(now - 3600000, same.lastModified());
        assertEquals("newer", readRemote("newer.sav"));
        assertEquals("remote", read(new File(SaveStorage.getSaveDir(), "older.sav")));
        // The backup name appends the replaced file's modification time: older.sav written at now
        // - 3600000 is kept as older.sav. followed by that number.
        assertEquals("older", read(new File(SaveStorage.getBackupDir(), "older.sav." + (now - 3600000))));
    }
}
