/*
 * A bound service whose onBind returns the binder of DriveSyncAdapter.getInstance, built with the
 * application context.
 */
package com.zalvevik.gba.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync framework the process-wide DriveSyncAdapter.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return DriveSyncAdapter.getInstance(getApplicationContext()).getSyncAdapterBinder();
    }
}
