package com.draberen.common.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the SyncAdapter for the sync framework (manifest: android.content.SyncAdapter with
 * xml/syncadapter_notes). One adapter serves the whole process.
 */
public class SyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        // Each service instance runs onCreate. The lock and null check keep one adapter for the
        // whole process.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter is set by now.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
