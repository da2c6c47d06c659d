/*
 * Base for sync tasks that each handle one sync type for the current account on a worker thread.
 * run checks network and account, reports start and calls the subclass's execute; handleFirstLogin
 * and handleNormalSync give step orders that subclasses can use, with a cancel check before each
 * step. Cancelling only sets a flag, and the next checkCanceled throws, so the step in progress
 * finishes first. Each run ends in destroy, which logs the result, unregisters the account
 * listener and reports success or error. spyServer compares server and local versions to decide
 * whether data changed.
 */
package com.draberen.common.sync.task;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountChangedListener;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.db.CommonDBHelper;
import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.util.CommonUtil;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class CloudSyncBaseTask implements SmartisanAccountChangedListener, Runnable {

    private static final String TAG = "CloudSyncBaseTask";

    /**
     * Set once by cancel; checkCanceled reads it between steps.
     */
    protected boolean mIsCancelled = false;

    protected String mCurrentVersion;

    protected Context mContext;

    protected Thread mCurrentThread;

    protected SmartisanAccount mAccount;

    protected SmartisanAccountManager mAccountManager;

    protected CommonDBHelper mDbHelper;

    /**
     * The run's outcome: stays "OK" on success, otherwise holds an error text or exception
     * message; destroy reports success only for "OK".
     */
    protected String mResult = "OK";

    protected long mQueuePriority;

    protected static final int MAX_JSON_COUNT_PER_UPLOAD = 800;

    protected static final int MAX_OPERATIONS_PER_YIELD_POINT = 499;
    protected static final int MAX_NO_DISTURB_PER_YIELD_POINT = 30;

    protected Status mStatus = Status.IDLE;

    protected String resultMessage;

    protected CloudSyncTaskListener mCloudSyncTaskListener = null;

    protected ContentResolver mResolver = null;
    protected HashMap<String, Long> mLocalSyncIds = null;

    protected boolean mIsFirstLogin = false;

    protected boolean mHandleFirstLogin = false;

    /**
     * AccountInfoTask reads it to decide whether to fetch; spyServer can set it but never clears
     * it.
     */
    protected boolean mDataChanged = false;

    protected boolean mManual = false;

    /**
     * Filled by parseErrorInfo from an error response and passed to the listener's onError.
     */
    protected int mErrorCode = 0;

    public static enum Status {
        IDLE, RUNNING, CANCELLED, FINISHED
    }

    /**
     * Reads the current account at construction and registers this task for account changes;
     * destroy removes the registration.
     */
    public CloudSyncBaseTask(Context context) {
        mContext = context;
        mDbHelper = new CommonDBHelper(context);
        mAccountManager = SmartisanAccountManager.getInstance(context);
        mAccount = mAccountManager.getAccount();
        CommonUtil.setUserAgreeTimeCache(mAccount.getAgree());
        mAccountManager.registerAccountsUpdateListener(this);
        mResolver = mContext.getContentResolver();
    }

    @Override
    public void run() {
        CommonUtil.log(TAG, "run()");
        // Set before any check, so the finally block always runs destroy, and the early return
        // below calls it directly.
        mCurrentThread = Thread.currentThread();
        mStatus = Status.RUNNING;
        // Without network or an account the task ends at once with an error result, before onStart
        // is reported.
        if (!CommonUtil.isConnected(mContext) || mAccount == null) {
            mResult = "net work net avaliable or account is null";
            destroy();
            return;
        }
        try {
            if (mCloudSyncTaskListener != null) {
                mCloudSyncTaskListener.onStart(getTaskId());
            }
            checkCanceled();

            execute();

        } catch (Exception e) {
            e.printStackTrace();
            // A cancel ends here with the message "Cancelled.."; an exception with no message
            // leaves mResult null, which destroy also treats as an error.
            mResult = e.getMessage();
        } finally {
            if (mCurrentThread != null) {
                this.destroy();
            }
        }
    }

    protected abstract void init() throws Exception;

    protected abstract void execute() throws Exception ;

    /**
     * On first login scanServerDiff takes the place of uploadDiff; otherwise the order matches
     * handleNormalSync.
     */
    protected void handleFirstLogin() throws Exception {
        checkCanceled();
        scanDiff();
        checkCanceled();
        scanServerDiff();
        checkCanceled();
        downloadDiff();
        checkCanceled();
        updateDiff();
    }

    protected void handleNormalSync() throws Exception {
        checkCanceled();
        scanDiff();
        checkCanceled();
        uploadDiff();
        checkCanceled();
        downloadDiff();
        checkCanceled();
        updateDiff();
    }

    protected abstract void scanDiff() throws Exception;

    protected abstract void uploadDiff() throws Exception;

    protected abstract void downloadDiff() throws Exception;

    protected abstract void updateDiff() throws Exception;

    protected abstract void scanServerDiff() throws Exception;

    public abstract int getTaskId();

    public void setCloudSyncTaskListener(CloudSyncTaskListener listener) {
        mCloudSyncTaskListener = listener;
    }

    public void setQueuePriority(long priority) {
        mQueuePriority = priority;
    }

    public long getQueuePriority() {
        return mQueuePriority;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Only flags the task; a running step is not interrupted, and the exception comes at the next
     * checkCanceled.
     */
    public void cancel() {
        CommonUtil.log("BaseTask", "cancel " + this.getTaskId());
        if (!mIsCancelled) {
            mIsCancelled = true;
            mStatus = Status.CANCELLED;
        }
    }

    protected void checkCanceled() throws Exception {
        if (mIsCancelled) {
            throw new Exception("Cancelled..");
        }
    }

    protected void destroy() {
        CommonUtil.log(TAG, "destroy");
        // Skipped once onRemoveAccount has cleared the account; logging failures are swallowed so
        // the rest of the teardown still runs.
        if (mDbHelper != null && mAccount != null) {
            try {
                insertDB(mResult);
            } catch (Exception e) {
                //insert error
            }
        }

        clearData();
        mDbHelper = null;

        if (mLocalSyncIds != null) {
            mLocalSyncIds.clear();
            mLocalSyncIds = null;
        }
        // Holding the global lock keeps the listener report and the executor count check from
        // interleaving with other code that takes the same lock.
        synchronized (CommonUtil.sGlobalLock) {
            mAccountManager.unRegisterAccountsUpdateListener(this);
            if ("OK".equals(mResult)) {
                if (mCloudSyncTaskListener != null) {
                    mCloudSyncTaskListener.onSuccess(getTaskId());
                }
            } else {
                if (mCloudSyncTaskListener != null) {
                    mCloudSyncTaskListener.onError(getTaskId(), mErrorCode);
                }
            }
            CommonUtil.log(TAG, "destroy and " + ThreadExecutorManager.getInstance().getTaskCount());
            // When the executor reports no tasks left, the cached versions are reset, the wake
            // lock is released and the next alarm is scheduled.
            if (ThreadExecutorManager.getInstance().getTaskCount() == 0) {
                CommonUtil.putVersions(mContext, "", "", "", "");
                CommonUtil.releaseWakeLock();
                CommonUtil.startAlarm(mContext);
            }
        }
        // Any later use of mContext by this task sees null.
        mContext = null;
        mStatus = Status.FINISHED;
    }

    /**
     * Two tasks are equal when their task ids match, and a task also equals an Integer holding its
     * id, so lookups by equals can use either form.
     */
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof CloudSyncBaseTask) {
            result = getTaskId() == ((CloudSyncBaseTask)object).getTaskId() ? true : false;
        } else if (object instanceof Integer) {
            result = getTaskId() == ((Integer) object).intValue() ? true : false;
        }
        return result;
    }

    protected abstract void insertDB(String result, String... changedIds);

    protected abstract void clearData();

    protected abstract String getCurrentVersion();

    @Override
    public void onAddAccount(Account account) {
    }

    @Override
    public void onRemoveAccount(Account acount, boolean removeData) {
        CommonUtil.log(TAG, "onRemoveAccount " + removeData);
        // With the account and listener cleared, destroy writes no log row and makes neither the
        // success nor the error callback.
        mAccount = null;
        mCloudSyncTaskListener = null;
    }

    @Override
    public void onUpdateAccount(int type, String value) {
        // An account removed before an update arrives ends the task through destroy.
        if (mAccount == null) {
            CommonUtil.log(TAG, "when update account,but account is null!");
            destroy();
            return;
        }
        switch (type) {
            // Type ID_TICKET carries a new ticket. Updating it keeps later requests in this run
            // authenticated.
            case SmartisanAccount.ID_TICKET: // ticket changed
                mAccount.setTicket(value);
                break;
            default:
                break;
        }
    }

    /**
     * Sets mDataChanged on a manual sync or when the cached server version for this task differs
     * from the last logged sync version. Example: non-manual, cached "v2" and logged "v1" gives
     * true; both "v2" leaves the flag as it was.
     */
    protected void spyServer() throws Exception {
        String cachedVersion = CommonUtil.getCloudSyncSharedPreferences(mContext).getString("version" + this.getTaskId(), "");
        if (mManual) {
            // A manual sync clears all cached versions so the next non-manual run fetches them
            // again; mDataChanged is set true below regardless.
            CommonUtil.putVersions(mContext, "", "", "", "");
        }else {
            if (TextUtils.isEmpty(cachedVersion)) {
                // An empty cache triggers one fetch of all versions, after which the value is read
                // again.
                getVersions();
                cachedVersion = CommonUtil.getCloudSyncSharedPreferences(mContext).getString("version" + this.getTaskId(), "");
            }
        }

        String version = mDbHelper.getLastSyncVerByType(this.getTaskId(), mAccount.getId());
        if (TextUtils.equals(cachedVersion, version) && !mManual) {
        }else {
            mDataChanged = true;
        }
        CommonUtil.log(TAG,"mDataChanged = "+mDataChanged + ";mManual = "+mManual);
    }

    private void getVersions() throws Exception {
        CommonUtil.log(TAG, "getVersions");
        String url = "https://api-sync-cloud.example/" + mAccount.getId() + "/version.json";
        CommonHttpUtils.get(url, new HttpCallBackListener() {

            @Override
            public void onStart(String url) {
            }

            @Override
            public void onError(int errorCode, String errorInfo) throws Exception {
                parseErrorInfo(errorInfo);
                throw new Exception("get spy error" + errorCode);
            }

            @Override
            public void onEnd(String resultString, HashMap<String, String> respondHeaders) throws Exception {
                JSONObject json = new JSONObject(resultString);
                String contactsVersion = json.getString("contacts");
                String calendarVersion = json.getString("calendar");
                String notesVersion = json.getString("notes");
                // The no-disturb version may be missing or null and is then stored as empty; a
                // missing contacts, calendar or notes key makes getString throw.
                String nodisturbVersion = json.isNull("nodisturb") ? "" : json.getString("nodisturb");
                CommonUtil.putVersions(mContext, contactsVersion, calendarVersion, notesVersion,nodisturbVersion);
            }
        }, mAccount.getTicket(), null, true);
    }

    public boolean isManual() {
        return mManual;
    }

    public void setManual(boolean manual) {
        mManual = manual;
    }

    /**
     * Toast needs a Looper on the calling thread, so a new thread prepares one and loops to show
     * the message.
     */
    public void showToast(final String msg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Takes errno when present and not null, otherwise code; text that is not JSON or has neither
     * key leaves mErrorCode unchanged.
     */
    protected void parseErrorInfo(String errorInfo) {
        try {
            JSONObject json = new JSONObject(errorInfo);
            if(!json.isNull("errno")){
                mErrorCode = json.getInt("errno");
            } else if (!json.isNull("code")) {
                mErrorCode = json.getInt("code");
            }
        }catch (Exception e){
        }
    }
}
