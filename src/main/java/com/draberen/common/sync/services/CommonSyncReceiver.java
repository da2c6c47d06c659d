/*
 * Turns broadcasts into sync service starts. If any package's data is cleared, the request becomes
 * a user-data sync for the notes task. If the cleared package is the notes app, its sync log is
 * also deleted first. No service is started without a network connection and a logged-in account.
 * For the three accepted actions, a wake lock is taken and the service is started with the
 * intent's taskId, manual and isChecked extras.
 */
package com.draberen.common.sync.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.db.CommonDBHelper;
import com.draberen.common.sync.task.ThreadExecutorManager;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

public class CommonSyncReceiver extends BroadcastReceiver {
    private static final String TAG = "CloudSyncReceiver";

    private ThreadExecutorManager mPool = ThreadExecutorManager.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        CommonUtil.log(TAG, action);
        // When the newnotes data is cleared, drop its sync log and request a user data sync
        if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
            String packageName = intent.getData().getSchemeSpecificPart();
            if ("com.draberen.newnotes".equals(packageName)) {
                CommonDBHelper dbHelper = new CommonDBHelper(context);
                // Deleting the task TO_SYNC_NOTES log makes the next sync treat the notes data as
                // never synced.
                dbHelper.deleteLog(Constants.TO_SYNC_NOTES);
            }
            // This rewrite is outside the package check, so clearing any package's data triggers a
            // notes sync request.
            action = "com.draberen.cloudsync.user_data_sync_changed";
            intent.putExtra("taskId", Constants.TO_SYNC_NOTES);
        }
        if (!CommonUtil.isConnected(context)
                || !SmartisanAccountManager.getInstance(context).isLogin()) {
            return;
        }
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)
                || "com.draberen.cloudsync.alarm_time_out".equals(action)
                || "com.draberen.cloudsync.user_data_sync_changed".equals(action)) {
            // The wake lock taken here is released by the service only when its task pool is
            // empty.
            CommonUtil.acquireWakeLock(context);
            // A missing taskId gives 0, which the service treats as the application's own task id.
            int taskId = intent.getIntExtra("taskId", 0);
            boolean mannual = intent.getBooleanExtra("manual", false);
            boolean isChecked = intent.getBooleanExtra("isChecked", true);
            CommonUtil.startService(context, taskId, mannual, isChecked);
        }
    }
}
