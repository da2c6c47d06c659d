/*
 * Runs sync requests one at a time on a background HandlerThread. onStartCommand turns each intent
 * into a message with a taskId, a manual flag and an add/remove choice. An add request first
 * queues an account-info task when the account has not agreed to sync. It then queues the
 * requested task, but only if that task is the application's own and sync is enabled for it. A
 * remove request drops the task from the shared pool. After each message the wake lock is released
 * if no tasks remain. Removing the account clears local item data, the pool and the avatar file,
 * and records an exit log.
 */
package com.draberen.common.sync.services;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.draberen.common.accounts.SmartisanAccountChangedListener;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.SyncCommonApplication;
import com.draberen.common.sync.db.CommonDBHelper;
import com.draberen.common.sync.task.CloudSyncBaseTask;
import com.draberen.common.sync.task.CloudSyncTaskFactory;
import com.draberen.common.sync.task.ThreadExecutorManager;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

public class CommonSyncService extends Service {

    private static final String TAG = "CommonSyncService";

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private Context mContext;
    private ThreadExecutorManager mPool = ThreadExecutorManager.getInstance();
    private SmartisanAccountChangedListener mAccountCallback = new SmartisanAccountChangedListener() {
        @Override
        public void onAddAccount(Account account) {

        }

        @Override
        public void onUpdateAccount(int error, String reason) {
        }

        @Override
        public void onRemoveAccount(Account account, boolean isDelete) {
            CommonUtil.clearAllItemData(mContext);
            mPool.clear();
            CommonDBHelper dbHelper = new CommonDBHelper(mContext);
            // Records whether the account was deleted, when this happened and the account name.
            dbHelper.insertExitLog(isDelete, System.currentTimeMillis(), account.name);
            CommonUtil.deleteNativePhotoFile(mContext, "avatar.png");
        }
    };

    private static final int REMOVE_TASK = 0;
    private static final int ADD_TASK = 1;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int taskId = msg.arg1;
            // The cast is safe only because onStartCommand always stores a Boolean in obj.
            boolean mannual = (Boolean) msg.obj;
            if (msg.arg2 == REMOVE_TASK) {
                CommonUtil.log(TAG, "Remove task, taskId = " + taskId);
                removeTaskInPool(taskId);
                releaseWakeLock();
                return;
            }
            CommonUtil.log(TAG, "handleMessage(), taskId = " + taskId);
            switch (taskId) {
                // Task id 0 stands for the application's own task id, as the receiver sends 0 when
                // no taskId extra is given.
                case 0:
                    syncCommon(SyncCommonApplication.getInstance().getTaskId(), mannual);
                    break;
                case Constants.TO_SYNC_CALENDARS:
                case Constants.TO_SYNC_NOTES:
                case Constants.TO_SYNC_ACCOUNT_INFO:
                    syncCommon(taskId, mannual);
                    break;
                default:
                    break;
            }
            releaseWakeLock();
        }

    }

    private void releaseWakeLock() {
        // The lock is kept while any task is still pooled, so an earlier task keeps the device
        // awake until it finishes.
        if (mPool.getTaskCount() == 0) {
            CommonUtil.releaseWakeLock();
        }
    }

    private void syncCommon(int taskId, boolean mannual) {
        CommonUtil.log(TAG, "begin synchronizing in service and task id is " + taskId);
        if (!(SmartisanAccountManager.getInstance(this).isLogin())) {
            CommonUtil.log(TAG, "There is no smartisan account.");
            return;
        }

        // first to sync user information, to identify whether the user allowed the accounts to sync
        if (!(SmartisanAccountManager.getInstance(this).getAccount().isAgreeSync())) {
            CommonUtil.log(TAG, "Synchronizing in service and task id is "
                    + Constants.TO_SYNC_ACCOUNT_INFO + " ......");
            CloudSyncBaseTask task = CloudSyncTaskFactory.getTask(this, Constants.TO_SYNC_ACCOUNT_INFO);
            task.setManual(mannual);
            addTaskInPool(task);
        }

        // second to sync other content, requires that sync common content button is checked.
        if (taskId != SyncCommonApplication.getInstance().getTaskId()) {
            return;
        }

        if (SmartisanAccountManager.getInstance(this).isSyncEnable(taskId)) {
            CommonUtil.log(TAG, "Synchronizing in service and task id is " + taskId + " ......");
            CloudSyncBaseTask task = CloudSyncTaskFactory.getTask(this, taskId);
            task.setManual(mannual);
            addTaskInPool(task);
        }

    }

    private void addTaskInPool(CloudSyncBaseTask task) {
        // The global lock keeps pool changes from overlapping with other code that holds the same
        // lock.
        synchronized (CommonUtil.sGlobalLock) {
            mPool.executeTask(task);
        }
    }

    private void removeTaskInPool(int taskId) {
        synchronized (CommonUtil.sGlobalLock) {
            mPool.removeTask(taskId);
        }
    }


    @Override
    public void onCreate() {
        CommonUtil.log(TAG, "onCreate()");
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        if (CommonUtil.getDeviceIMEI() == null) {
            CommonUtil.getDeviceIMEI(this);
        }

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mContext = this;
        SmartisanAccountManager.getInstance(mContext).registerAccountsUpdateListener(mAccountCallback);
        initApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CommonUtil.log(TAG, "onStartCommand()");
        // Any pending alarm is cancelled on every start command, before the request is queued.
        CommonUtil.cancelAlarm();
        Message msg = mServiceHandler.obtainMessage();
        // A null intent, such as a sticky restart, or an intent without a taskId extra queues
        // nothing.
        if (intent != null && intent.getIntExtra("taskId", -1) != -1) {
            msg.arg1 = intent.getIntExtra("taskId", 0);
            msg.obj = intent.getBooleanExtra("manual", false);
            // An isChecked value of false turns the request into removal of that task.
            msg.arg2 = intent.getBooleanExtra("isChecked", true) ? ADD_TASK : REMOVE_TASK;
            mServiceHandler.sendMessage(msg);
        }
        return START_STICKY;
    }

    private void initApplication() {
        CommonUtil.getDeviceIMEI(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        CommonUtil.log(TAG, "onBind()");
        return null;
    }

    @Override
    public void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        // Messages not yet handled are dropped, so queued requests are lost when the service is
        // destroyed.
        mServiceHandler.removeCallbacksAndMessages(null);
        SmartisanAccountManager.getInstance(this).unRegisterAccountsUpdateListener(mAccountCallback);
    }

}
