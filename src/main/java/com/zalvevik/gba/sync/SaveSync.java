package com.zalvevik.gba.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

/**
 * What the screens use of the sync: deletions, sync requests for the account chosen in the "sync"
 * preferences, and the adapter's status messages.
 */
public class SaveSync {
    /**
     * Same type the settings use when storing the account.
     */
    private static final String ACCOUNT_TYPE = "com.google";

    private final Context context;
    private final DriveSyncAdapter adapter;
    private final Handler handler;
    private final Messenger messenger;

    public SaveSync(Context context) {
        this(context, null);
    }

    /**
     * The adapter's status messages go to handler until close.
     */
    public SaveSync(Context context, Handler handler) {
        // Application context, so keeping this object holds no activity.
        this.context = context.getApplicationContext();
        this.handler = handler;
        // The same adapter SyncService hands to the sync framework.
        adapter = DriveSyncAdapter.getInstance(this.context);
        messenger = handler == null ? null : new Messenger(handler);
        if (messenger != null) {
            adapter.addMessenger(messenger);
        }
    }

    /**
     * The remote copy is trashed by an upload-only sync, unless the save is recreated before it.
     */
    public void deleteSave(String name) {
        // Recorded before the request, so the sync it starts sees the deletion.
        adapter.recordDeletion(name);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        requestSync(extras);
    }

    public void syncNow() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        requestSync(extras);
    }

    private void requestSync(Bundle extras) {
        // Read at each request, so an account change in settings applies to the next one.
        String accountName = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
                .getString("account", null);
        ContentResolver.requestSync(new Account(accountName, ACCOUNT_TYPE), SyncProvider.AUTHORITY,
                extras);
    }

    public void close() {
        // Without a handler nothing was added, so there is nothing to remove.
        if (messenger != null) {
            adapter.removeMessenger(messenger);
            // Messages already sent are dropped too.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
