/*
 * Keeps the app's save directory in step with one Drive folder, for the single account saved in
 * the "sync" preferences. Each sync first finds or creates the folder. It then pulls remote state,
 * either as a full listing into a fresh SQLite index or by replaying the Drive change feed from a
 * stored page token. Finally it pushes local edits, deletions and new files. The index maps Drive
 * file ids to local names, to the local mtime seen at the last sync and to the remote head
 * revision, and comparing disk times against it is how both directions detect changes. Progress
 * goes to registered messengers, and a volatile flag lets a cancel stop the loops between files.
 */
package com.zalvevik.gba.sync;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalvevik.gba.SaveStorage;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;
import com.google.common.io.Files;

import gba.emulator.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DriveSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Codes sent as a message's what are SYNCING, IDLE, DOWNLOADING_FILE and UPLOADING_FILE. The
     * outcome codes travel in arg1 of the final IDLE message, so equal numbers in the two groups
     * are read from different fields.
     */
    private static final int STATUS_SYNCING = 1;
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_CANCELED = 1;
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_NETWORK_ERROR = 3;
    private static final int STATUS_AUTH_ERROR = 4;
    private static final int STATUS_API_ERROR = 5;
    private static final int STATUS_DOWNLOADING_FILE = 2;
    private static final int STATUS_UPLOADING_FILE = 3;

    /**
     * A fixed id means a new auth-failure notification replaces the previous one instead of
     * stacking.
     */
    private static final int AUTH_NOTIFICATION_ID = 1;

    private static final String TAG = "myboy-sync";
    private static final String DB_FILENAME = "sync.db";
    private static final String DRIVE_ROOT_FOLDER = "MyBoy";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * With the drive.file scope, listings and change feeds only cover files this app created or
     * was given access to.
     */
    private static final String[] scopes = new String[] {
        "https://www.googleapis.com/auth/drive.file"
    };

    /**
     * Single shared adapter, so messengers registered by the app and the sync thread use the same
     * instance.
     */
    private static DriveSyncAdapter sInstance;
    /**
     * Guarded by this object's monitor through the synchronized add, remove and broadcast methods.
     */
    private final ArrayList<Messenger> messengers = new ArrayList<Messenger>();
    private final SQLiteOpenHelper dbHelper;
    /**
     * Set from another thread by onSyncCanceled and polled between files and pages; cleared at the
     * end of each onPerformSync.
     */
    private volatile boolean canceled;
    /**
     * Cached Drive client, rebuilt when the synced account changes.
     */
    private Drive driveService;
    private String lastAccountName;

    /**
     * Lazily creates the single instance; synchronized so two callers can't each build one.
     */
    public static synchronized DriveSyncAdapter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DriveSyncAdapter(context);
        }

        return sInstance;
    }

    private DriveSyncAdapter(Context context) {
        // autoInitialize is true, so initialization requests are answered by marking the account
        // syncable rather than by calling onPerformSync.
        super(context, true);

        // Version 1 schema; any version change, up or down, rebuilds it from scratch.
        dbHelper = new SQLiteOpenHelper(context, DB_FILENAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // One row per synced file: Drive id, local name, the local mtime in milliseconds
                // recorded at the last sync, and the Drive head revision at that time.
                db.execSQL("CREATE TABLE files(" +
                        "id VARCHAR PRIMARY KEY, " +
                        "name VARCHAR COLLATE NOCASE NOT NULL, " +
                        "last_modified DATETIME NOT NULL, " +
                        "revision VARCHAR NOT NULL)");
                // Names are unique ignoring case, so a second Drive file whose name differs only
                // in case fails its insert with a constraint error, which callers log and skip.
                db.execSQL("CREATE UNIQUE INDEX filename_idx ON files(name)");
                // Ids of indexed files deleted locally, waiting to be trashed on Drive by the next
                // upload phase.
                db.execSQL("CREATE TABLE deletions(" +
                        "id VARCHAR PRIMARY KEY)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Dropping the change token forces the next sync down the full-listing path, which
                // refills the new empty tables.
                getContext().getSharedPreferences("sync", Context.MODE_PRIVATE)
                        .edit()
                        .remove("changesPageToken")
                        .apply();

                db.execSQL("DROP TABLE IF EXISTS files");
                db.execSQL("DROP TABLE IF EXISTS deletions");

                onCreate(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Downgrades are handled like upgrades: clear the token and recreate empty tables.
                onUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    @Override
    public void onSyncCanceled() {
        // Only raises the flag; the running sync notices it at its next check and returns early.
        canceled = true;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        SharedPreferences prefs = getContext().getSharedPreferences("sync", Context.MODE_PRIVATE);
        String accountName = prefs.getString("account", null);
        // Only the account saved under "account" is synced; calls for any other account, or when
        // none is saved, return without broadcasting anything.
        if (!account.name.equals(accountName)) {
            return;
        }
        Log.d(TAG, "Performing sync for account: " + account.name);

        // The client is reused across syncs of the same account and rebuilt when the account
        // differs from the last one used.
        if (driveService == null || !account.name.equals(lastAccountName)) {
            driveService = createDriveService(account);
            lastAccountName = account.name;
        }

        // Listeners first get SYNCING, then after the work one IDLE message whose arg1 holds the
        // outcome.
        broadcastStatus(STATUS_SYNCING, null, STATUS_IDLE);
        int finalStatus;
        // UserRecoverableAuthIOException and HttpResponseException are both IOException
        // subclasses, so they are caught first to get their own codes. A run that returned early
        // on cancel reports STATUS_CANCELED.
        try {
            syncAccount(account, syncResult, extras);
            finalStatus = canceled ? STATUS_CANCELED : STATUS_IDLE;
        } catch (UserRecoverableAuthIOException e) {
            finalStatus = STATUS_AUTH_ERROR;
        } catch (HttpResponseException e) {
            finalStatus = STATUS_API_ERROR;
        } catch (IOException e) {
            finalStatus = STATUS_NETWORK_ERROR;
        } catch (Throwable e) {
            e.printStackTrace();
            finalStatus = STATUS_ERROR;
        }
        Log.d(TAG, "Sync finished: " + finalStatus);
        broadcastStatus(STATUS_IDLE, null, finalStatus);
        // Reset after reporting, so a cancel aimed at this run doesn't stop the next one.
        canceled = false;
    }

    private void syncAccount(Account account, SyncResult syncResult, Bundle extras)
            throws IOException {
        SharedPreferences prefs = getContext().getSharedPreferences("sync", Context.MODE_PRIVATE);
        try {
            // The folder lookup goes first because every listing and change filter below is keyed
            // by its id.
            String folderId = getOrCreateFolderId(DRIVE_ROOT_FOLDER);
            String changesPageToken = prefs.getString("changesPageToken", null);
            String storedFolderId = prefs.getString("folderId", null);
            // A different folder id (first run, or a folder newly created because none was found)
            // makes the stored token meaningless, so it is dropped and a full listing follows.
            if (!folderId.equals(storedFolderId)) {
                prefs.edit()
                        .remove("changesPageToken")
                        .putString("folderId", folderId)
                        .apply();
                changesPageToken = null;
            }
            if (canceled) return;

            File sramDir = SaveStorage.getSaveDir();
            // An upload-only sync request skips pulling remote changes.
            if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
                String nextPageToken;
                if (changesPageToken == null) {
                    // No change token yet: rebuild the local index from a full listing
                    clearTables(dbHelper.getWritableDatabase());
                    // The start token is taken before the listing, so changes made while the
                    // listing runs are replayed on the next sync rather than missed.
                    nextPageToken = driveService.changes().getStartPageToken()
                            .execute().getStartPageToken();
                    populateFromRemote(folderId, sramDir, syncResult);
                } else {
                    nextPageToken = applyChanges(folderId, sramDir, changesPageToken, syncResult);
                }
                // A canceled pull leaves the old token stored, so the next sync repeats the
                // interrupted work.
                if (canceled) return;
                prefs.edit()
                        .putString("changesPageToken", nextPageToken)
                        .apply();
            }

            // The "downloadOnly" extra skips the upload phase.
            if (!extras.getBoolean("downloadOnly", false)) {
                uploadChanges(folderId, sramDir);
            }
        } catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
            syncResult.stats.numAuthExceptions++;
            // The notification's intent lets the user grant access; the rethrow makes
            // onPerformSync report STATUS_AUTH_ERROR.
            showAuthNotification(getContext(), account.name,
                    e.getIntent(), AUTH_NOTIFICATION_ID);
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            // Counting an IO exception tells the sync framework the run failed softly, so it may
            // be retried later.
            syncResult.stats.numIoExceptions++;
            throw e;
        }
    }

    public static GoogleAccountCredential createCredential(Context context) {
        // Used by createDriveService; public, so other code can request a credential with the same
        // scope.
        return GoogleAccountCredential.usingOAuth2(context, Arrays.asList(scopes));
    }

    synchronized void addMessenger(Messenger messenger) {
        messengers.add(messenger);
    }

    synchronized void removeMessenger(Messenger messenger) {
        messengers.remove(messenger);
    }

    /**
     * Iterates from the end, so removing a messenger whose process died doesn't shift the ones
     * still to be visited. Each recipient gets its own Message, since a sent Message can't be
     * reused.
     */
    private synchronized void broadcastStatus(int what, String filename, int arg1) {
        for (int i = messengers.size() - 1; i >= 0; i--) {
            Message msg = Message.obtain(null, what, arg1, 0);
            if (filename != null) {
                Bundle data = new Bundle();
                data.putString("file", filename);
                msg.setData(data);
            }
            try {
                messengers.get(i).send(msg);
            } catch (RemoteException e) {
                messengers.remove(i);
            }
        }
    }

    private Drive createDriveService(Account account) {
        // The backoff lets the credential retry token fetches with growing delays.
        GoogleAccountCredential credential = createCredential(getContext())
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccount(account);
        Drive.Builder builder = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                GsonFactory.getDefaultInstance(),
                credential);
        // An optional "rootUrl" preference replaces the Drive API's default endpoint.
        String rootUrl = getContext().getSharedPreferences("sync", Context.MODE_PRIVATE)
                .getString("rootUrl", null);
        if (rootUrl != null) builder.setRootUrl(rootUrl);
        return builder
                .setApplicationName("myboy")
                .build();
    }

    /**
     * Looks only for a non-trashed folder directly under the Drive root and takes the first match
     * if several exist. With none, it creates one, which Drive places in the root since no parent
     * is set.
     */
    private String getOrCreateFolderId(String folderName) throws IOException {
        String q = String.format("'root' in parents and name='%s' and"
                + " mimeType='application/vnd.google-apps.folder' and trashed=false",
                folderName);
        FileList files = driveService.files().list()
                .setQ(q)
                .setFields("files(id)")
                .execute();
        List<com.google.api.services.drive.model.File> result = files.getFiles();
        if (!result.isEmpty()) {
            return result.get(0).getId();
        } else {
            com.google.api.services.drive.model.File folder = new com.google.api.services.drive.model.File();
            folder.setName(folderName);
            folder.setMimeType(FOLDER_MIME_TYPE);
            return driveService.files()
                    .create(folder)
                    .setFields("id")
                    .execute()
                    .getId();
        }
    }

    /**
     * Rejects names that are empty, "." or "..", or that contain a separator, so each accepted
     * Drive name maps to a single entry directly inside the save directory.
     */
    private static boolean isLocalFileName(String name) {
        return name != null && name.length() > 0
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
    }

    /**
     * Linear scan over the file's parent ids.
     */
    private static boolean hasParent(com.google.api.services.drive.model.File file, String parent) {
        for (String id : file.getParents()) {
            if (parent.equals(id)) return true;
        }
        return false;
    }

    private static void showAuthNotification(Context context, String accountName, Intent i,
            int notificationId) {
        // NEW_TASK is needed because the activity is started from a non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_FROM_BACKGROUND);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and refreshes its
        // extras on each failure.
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setContentText(context.getString(R.string.sync_failed_message_auth, accountName))
                .setContentTitle(context.getString(R.string.sync_failed_title))
                .setSmallIcon(android.R.drawable.ic_dialog_alert);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                notificationId, builder.build());
    }

    private static void clearTables(SQLiteDatabase db) {
        db.delete("files", null, null);
        db.delete("deletions", null, null);
    }

    /**
     * Appends the current mtime, so each version of a file gets its own backup name; for example
     * game.sav with mtime 12345 becomes game.sav.12345 in the backup directory.
     */
    private static File getBackupFile(File file) {
        return new File(SaveStorage.getBackupDir(), file.getName() + "." + file.lastModified());
    }

    /**
     * Lower-case hex digits indexed by a 4-bit value.
     */
    private static final char[] hexDigits = new char[] {'0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'a', 'b',
        'c', 'd', 'e', 'f'
    };

    // Returns null if the checksum can't be computed
    private static String computeMd5(File file) {
        FileInputStream in = null;
        // Stays null unless the whole file was read and hashed; IO and digest failures are
        // swallowed, and the null return then never matches a Drive checksum.
        String result = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
            // ends exactly at EOF.
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            byte[] md5 = digest.digest();
            StringBuilder sb = new StringBuilder(md5.length * 2);
            for (byte b : md5) {
                // Each byte becomes two hex digits, high nibble first. The mask after the shift
                // drops sign extension: byte -93 (0xA3) shifts to -6, masks to 10 and prints 'a',
                // then the low nibble prints '3'.
                sb.append(hexDigits[(b >> 4) & 0x0f]);
                sb.append(hexDigits[b & 0x0f]);
            }
            result = sb.toString();
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Decides what ends up on disk for a remote file and returns the mtime to record as
     * last_modified. lastModifiedTime is the baseline stored at the last sync, or 0 for a file not
     * indexed yet. A returned value below the disk mtime makes the next upload scan treat the file
     * as locally modified.
     */
    private long prepareLocalFile(com.google.api.services.drive.model.File remoteFile, File localFile,
            long lastModifiedTime)
            throws IOException {
        // A missing local file reports 0, which never exceeds the threshold, so it is simply
        // downloaded.
        long localLastModified = localFile.lastModified();
        if (localLastModified > lastModifiedTime) {
            // Local copy changed since the last sync: keep it if it matches the remote one,
            // leave it for upload if it is newer, otherwise back it up before overwriting
            if (remoteFile.getMd5Checksum() != null
                    && remoteFile.getMd5Checksum().equalsIgnoreCase(computeMd5(localFile))) {
                // Same content: nothing is downloaded and the current mtime becomes the baseline,
                // so the file isn't uploaded either.
                return localLastModified;
            }
            // Local edit newer than the Drive copy: recording the older remote time keeps the disk
            // mtime above the baseline, so uploadChanges sends the local file up. For example,
            // baseline 100, disk 300, remote 200: returns 200, and 300 > 200 marks the file
            // modified.
            if (localLastModified > remoteFile.getModifiedTime().getValue()) {
                return remoteFile.getModifiedTime().getValue();
            }

            try {
                // An older local edit with different content is copied to the backup directory
                // before the download overwrites it.
                Files.copy(localFile, getBackupFile(localFile));
            } catch (IOException e) {
                e.printStackTrace();
                // Without a backup the local edits stay, and this sync fails before the download
                throw e;
            }
        }
        downloadFile(remoteFile.getId(), localFile);
        // The fresh download's mtime becomes the baseline, so the download isn't uploaded back.
        return localFile.lastModified();
    }

    /**
     * Streams into a .crdownload file in the download directory and only renames it over the
     * destination once the stream has closed, so a failed download leaves the save file as it was.
     */
    private void downloadFile(String id, File destFile) throws IOException {
        // Listeners get DOWNLOADING_FILE with the file name in the message data.
        broadcastStatus(STATUS_DOWNLOADING_FILE, destFile.getName(), 0);
        File partialFile = new File(SaveStorage.getDownloadDir(), destFile.getName() + ".crdownload");

        FileOutputStream out = new FileOutputStream(partialFile);
        try {
            driveService.files().get(id)
                    .executeMediaAndDownloadTo(out);
        } catch (HttpResponseException e) {
            // 416: requested range not satisfiable, returned for empty files
            if (e.getStatusCode() != 416) throw e;
        } finally {
            out.close();
        }

        // A failed rename is turned into an IOException, so the sync reports an error.
        if (!partialFile.renameTo(destFile)) throw new IOException("Error creating file: "
                + destFile.getName());
        Log.i(TAG, "Download file: " + destFile.getName());
    }

    /**
     * Pages through every non-folder, non-trashed file directly in the sync folder, downloads each
     * as needed and inserts its index row with one reused statement. It relies on the caller's
     * transaction, which the wrapper below opens.
     */
    private void populateFromRemote(SQLiteDatabase db, String folderId, File targetDir,
            SyncResult syncResult) throws IOException {
        String q = String.format("'%s' in parents" +
                " and mimeType!='application/vnd.google-apps.folder' and trashed=false",
                folderId);
        // null asks for the first page; the loop ends when Drive returns no next token.
        String pageToken = null;
        SQLiteStatement insertStmt = db.compileStatement("INSERT INTO files VALUES(?, ?, ?, ?)");
        try {
            do {
                FileList files = driveService.files().list()
                        .setQ(q)
                        .setFields("nextPageToken, files(id, name, modifiedTime, headRevisionId, md5Checksum)")
                        .setPageToken(pageToken)
                        .execute();
                for (com.google.api.services.drive.model.File file : files.getFiles()) {
                    // Returning here skips the commit in the wrapper, so the partial index rolls
                    // back, while files already downloaded stay on disk.
                    if (canceled) return;
                    if (!isLocalFileName(file.getName())) {
                        Log.w(TAG, "Invalid file name: " + file.getName());
                        continue;
                    }
                    File localFile = new File(targetDir, file.getName());
                    // The statement is reused for each row, so old bindings are cleared first.
                    insertStmt.clearBindings();
                    insertStmt.bindString(1, file.getId());
                    insertStmt.bindString(2, file.getName());
                    // With threshold 0, any existing local file goes through the checksum and time
                    // comparison instead of being overwritten outright.
                    insertStmt.bindLong(3, prepareLocalFile(file, localFile, 0));
                    insertStmt.bindString(4, file.getHeadRevisionId());

                    try {
                        insertStmt.executeInsert();
                        syncResult.stats.numInserts++;
                    } catch (SQLiteConstraintException e) {
                        // A name already indexed, ignoring case, fails the unique index; the file
                        // is logged and left out of the index.
                        Log.w(TAG, "Duplicated file: " + file.getName());
                    }
                }
                pageToken = files.getNextPageToken();
            } while (pageToken != null);
        } finally {
            insertStmt.close();
        }
    }

    /**
     * Wraps the listing in one transaction, so the rebuilt index is committed whole, or rolled
     * back on cancel or on an exception.
     */
    private void populateFromRemote(String folderId, File targetDir, SyncResult syncResult)
            throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            populateFromRemote(db, folderId, targetDir, syncResult);
            if (canceled) return;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replays the change feed from pageToken and applies each change to disk and to the index.
     * Returns the newStartPageToken for the next sync, or null when canceled, which the caller
     * never stores.
     */
    private String applyChanges(String folderId, File targetDir, String pageToken,
            SyncResult syncResult) throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String[] columns = new String[] {
            "name", "last_modified", "revision"
        };
        // Reused across changes; each use assigns them first.
        String[] args = new String[1];
        ContentValues values = new ContentValues();
        // Stays at the incoming token unless a page carries newStartPageToken, which Drive sets
        // only on the last page.
        String nextToken = pageToken;
        outerloop:
        do {
            ChangeList pageResult = driveService.changes()
                    .list(pageToken)
                    .setFields("nextPageToken, newStartPageToken, changes(fileId, removed, file(id, name, parents, trashed, modifiedTime, headRevisionId, md5Checksum))")
                    .execute();
            for (Change change : pageResult.getChanges()) {
                if (canceled) {
                    nextToken = null;
                    break outerloop;
                }
                String id = change.getFileId();
                // getRemoved is tested first in the check below, so the file's fields are only
                // read when the change isn't a removal.
                com.google.api.services.drive.model.File remoteFile = change.getFile();
                // Removed, trashed, moved out of the sync folder or not usable as a local file name
                boolean deleted = change.getRemoved() || remoteFile.getTrashed() || !hasParent(remoteFile, folderId)
                        || !isLocalFileName(remoteFile.getName());

                args[0] = id;
                Cursor c = db.query("files", columns, "id = ?", args, null, null, null);
                // Unknown id: a file new to the folder, or one moved into it. There is nothing to
                // do if it also counts as deleted.
                if (!c.moveToNext()) {
                    c.close();
                    if (!deleted) {
                        File localFile = new File(targetDir, remoteFile.getName());
                        values.clear();
                        values.put("id", id);
                        values.put("name", remoteFile.getName());
                        // Threshold 0, as in a full listing, since this file has no baseline yet.
                        values.put("last_modified", prepareLocalFile(remoteFile, localFile, 0));
                        values.put("revision", remoteFile.getHeadRevisionId());
                        try {
                            db.insertOrThrow("files", null, values);
                            syncResult.stats.numInserts++;
                        } catch (SQLiteConstraintException e) {
                            Log.w(TAG, "Duplicated file: " + remoteFile.getName());
                        }
                    }
                    continue;
                }

                String localFilename = c.getString(c.getColumnIndexOrThrow("name"));
                long localLastModified = c.getLong(c.getColumnIndexOrThrow("last_modified"));
                String localRevision = c.getString(c.getColumnIndexOrThrow("revision"));
                c.close();

                File localFile = new File(targetDir, localFilename);
                if (deleted) {
                    args[0] = id;
                    // The row is removed in every deleted case. A kept local copy then has no row,
                    // so the next upload scan pushes it as a new Drive file.
                    db.delete("files", "id = ?", args);

                    // Keep local edits made after the last sync
                    if (localFile.lastModified() <= localLastModified) {
                        // The local copy is moved to the backup directory, not removed.
                        localFile.renameTo(getBackupFile(localFile));
                        syncResult.stats.numDeletes++;
                        Log.i(TAG, "Delete local file: " + localFile.getName());
                    }
                    continue;
                }
                // A rename on Drive is mirrored by renaming the local file first, so
                // prepareLocalFile works on it under its new name.
                boolean renamed = !localFilename.equals(remoteFile.getName());
                if (renamed) {
                    File newFile = new File(targetDir, remoteFile.getName());
                    localFile.renameTo(newFile);
                    Log.i(TAG, "Rename local file: " + localFile.getName());
                    localFile = newFile;
                }
                // A rename or a new head revision refreshes the file; passing the stored baseline
                // lets prepareLocalFile keep local edits made since the last sync.
                if (renamed || !localRevision.equals(remoteFile.getHeadRevisionId())) {
                    values.clear();
                    values.put("name", remoteFile.getName());
                    values.put("last_modified", prepareLocalFile(remoteFile, localFile, localLastModified));
                    values.put("revision", remoteFile.getHeadRevisionId());
                    args[0] = id;
                    db.update("files", values, "id = ?", args);
                    syncResult.stats.numUpdates++;
                }
            }

            if (pageResult.getNewStartPageToken() != null) nextToken = pageResult.getNewStartPageToken();
            pageToken = pageResult.getNextPageToken();
        } while (pageToken != null);

        return nextToken;
    }

    /**
     * Deletions are processed before the scan, so rows of files just trashed on Drive are gone and
     * the scan doesn't queue them as outdated and download them again.
     */
    private void uploadChanges(String folderId, File sramDir) throws IOException {
        processDeletions(sramDir);

        ArrayList<FileEntry> modifiedFiles = new ArrayList<FileEntry>();
        ArrayList<FileEntry> outdatedFiles = new ArrayList<FileEntry>();
        scanLocalChanges(sramDir, modifiedFiles, outdatedFiles);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // New files (null id) are created in the sync folder and indexed ones are updated in
        // place. Drive's modifiedTime is set to the local mtime, and the index records that mtime
        // as the new baseline, so the file isn't uploaded again.
        for (FileEntry fileEntry : modifiedFiles) {
            if (canceled) return;
            broadcastStatus(STATUS_UPLOADING_FILE, fileEntry.name, 0);

            File localFile = new File(sramDir, fileEntry.name);
            FileContent content = new FileContent(null, localFile);
            com.google.api.services.drive.model.File f = new com.google.api.services.drive.model.File()
            .setName(localFile.getName())
                    .setModifiedTime(new DateTime(localFile.lastModified()));
            if (fileEntry.id == null) {
                f.setParents(Arrays.asList(folderId));
                f = driveService.files()
                        .create(f, content)
                        .setFields("id, headRevisionId")
                        .execute();
                ContentValues values = new ContentValues();
                values.put("id", f.getId());
                values.put("name", localFile.getName());
                values.put("last_modified", localFile.lastModified());
                values.put("revision", f.getHeadRevisionId());
                // insert, unlike insertOrThrow, reports a conflict by returning -1 rather than
                // throwing.
                db.insert("files", null, values);
            } else {
                f = driveService.files()
                        .update(fileEntry.id, f, content)
                        .setFields("headRevisionId")
                        .execute();
                ContentValues values = new ContentValues();
                values.put("last_modified", localFile.lastModified());
                values.put("revision", f.getHeadRevisionId());
                db.update("files", values, "id = ?", new String[] {
                    fileEntry.id
                });
            }

            Log.i(TAG, "Upload file: " + localFile.getName());
        }

        // Indexed files missing locally are downloaded again; only the baseline mtime is updated,
        // and the stored revision is left as it was.
        for (FileEntry fileEntry : outdatedFiles) {
            if (canceled) return;
            File localFile = new File(sramDir, fileEntry.name);
            downloadFile(fileEntry.id, localFile);

            ContentValues values = new ContentValues();
            values.put("last_modified", localFile.lastModified());
            db.update("files", values, "id = ?", new String[] {
                fileEntry.id
            });
        }
    }

    /**
     * Copies the id of the indexed row with this name into deletions for the next upload phase.
     * The NOCASE column makes the match ignore case, and a name not in the index records nothing.
     */
    public void recordDeletion(String filename) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "INSERT INTO deletions SELECT id FROM files WHERE name = " +
                DatabaseUtils.sqlEscapeString(filename);
        db.execSQL(sql);
    }

    /**
     * Trashes each recorded file on Drive and drops its index row, then clears the deletion entry
     * in every case.
     */
    private void processDeletions(File sramDir) throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The LEFT JOIN keeps deletion entries whose files row is already gone; their name is
        // null, so they are just discarded.
        Cursor c = db.rawQuery("SELECT deletions.id, name FROM deletions " +
                "LEFT JOIN files ON files.id = deletions.id", null);
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                String name = c.getString(1);
                String[] args = new String[] {
                    id
                };

                // Only trash the remote copy if the file wasn't recreated locally
                if (name != null && !new File(sramDir, name).exists()) {
                    // Trashing, rather than deleting permanently, leaves the file recoverable on
                    // Drive.
                    driveService.files()
                            .update(id, new com.google.api.services.drive.model.File()
                                    .setTrashed(Boolean.TRUE))
                            .execute();
                    db.delete("files", "id = ?", args);
                    Log.i(TAG, "Delete remote file: " + name);
                }

                db.delete("deletions", "id = ?", args);
            }
        } finally {
            c.close();
        }
    }

    /**
     * One item of the merge result; a null id means the file exists only locally and must be
     * created on Drive.
     */
    private static class FileEntry {
        String id;
        String name;

        FileEntry(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    // Merges the sorted local listing with the sorted index to find files to upload and download
    private void scanLocalChanges(File targetDir, List<FileEntry> modifiedFiles,
            List<FileEntry> obsoleteFiles) {
        // list returns null when the directory is missing or unreadable, in which case nothing is
        // queued.
        String[] files = targetDir.list();
        if (files == null) return;

        // Both orders must agree for the merge to pair names; the index sorts with NOCASE, which
        // matches this case-insensitive sort for ASCII names.
        Arrays.sort(files, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query("files", new String[] {
            "id", "name", "last_modified"
        }, null, null, null, null, "name ASC");
        // Moves to the first row; on an empty index the cursor is already after the last row and
        // the loop below is skipped.
        c.moveToNext();
        int i = 0;
        while (i < files.length && !c.isAfterLast()) {
            String filename = c.getString(c.getColumnIndexOrThrow("name"));
            // If cmp > 0, the local name sorts first, has no index row and is a new upload. If cmp
            // < 0, the index row has no local file and is queued for download. For example, disk
            // [a, c] against index [a, b]: a is paired and checked by mtime, b is queued for
            // download, and c, left after the cursor ends, is queued for upload.
            int cmp = filename.compareToIgnoreCase(files[i]);
            if (cmp == 0) {
                long lastModified = c.getLong(c.getColumnIndexOrThrow("last_modified"));
                // Only a disk mtime above the recorded baseline counts as a local edit.
                if (new File(targetDir, files[i]).lastModified() > lastModified) {
                    String id = c.getString(c.getColumnIndexOrThrow("id"));
                    modifiedFiles.add(new FileEntry(id, filename));
                }
                i++;
                c.moveToNext();
                continue;
            } else if (cmp > 0) {
                modifiedFiles.add(new FileEntry(null, files[i]));
                i++;
                continue;
            } else {
                String id = c.getString(c.getColumnIndexOrThrow("id"));
                obsoleteFiles.add(new FileEntry(id, filename));
                c.moveToNext();
            }
        }
        // Rows left after the listing runs out have no local file.
        while (!c.isAfterLast()) {
            String id = c.getString(c.getColumnIndexOrThrow("id"));
            String filename = c.getString(c.getColumnIndexOrThrow("name"));
            obsoleteFiles.add(new FileEntry(id, filename));
            c.moveToNext();
        }
        c.close();
        // Local names left after the index runs out are new files.
        while (i < files.length) {
            modifiedFiles.add(new FileEntry(null, files[i]));
            i++;
        }
    }
}
