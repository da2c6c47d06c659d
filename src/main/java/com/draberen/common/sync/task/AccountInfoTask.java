/*
 * Syncs the signed-in user's account profile with the server as a sync task. A run fetches the
 * user info and writes any email, phone, nickname or verification flag that differs through the
 * account manager. It marks the avatar for download when the server's avatar hash differs from the
 * local one, and may push the user's agreement state. The download step then fetches the avatar,
 * reading a flag the upload step sets, so it must run after that step. The Last-Modified header of
 * the info response becomes the version written to the sync log.
 */
package com.draberen.common.sync.task;

import android.content.Context;
import android.text.TextUtils;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.util.AccountsUtil;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.sync.util.ErrorCodeUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountInfoTask extends CloudSyncBaseTask {
    private static final String TAG = "AccountInfoTask";
    /**
     * Set when the server's avatar hash differs from the local one; read by downloadDiff.
     */
    private boolean mNeedDownload = false;

    public AccountInfoTask(Context context) {
        super(context);
    }

    /**
     * Runs only init, uploadDiff and downloadDiff, with a cancel check between them; the scan and
     * update steps are empty here, so the base class's step sequences are not used.
     */
    @Override
    protected void execute() throws Exception {
        init();
        checkCanceled();
        uploadDiff();
        checkCanceled();
        downloadDiff();
    }

    @Override
    protected void init() throws Exception {
        // Forces the user-info request on every run, since uploadDiff fetches only when this is
        // true.
        mDataChanged=true;
    }

    @Override
    protected void updateDiff() throws Exception {
    }

    @Override
    protected void scanDiff() throws Exception {
    }

    @Override
    protected void uploadDiff() throws Exception {
        CommonUtil.log(TAG, "uploadDiff()"+this.getTaskId());
        String url = "https://api-account.example/v2/w/";
        CommonUtil.log(TAG, "mDataChanged = " + mDataChanged);
        if(mDataChanged){
           getUserInfo(url);
        }

        //check whether upload the agree info
        if (!mAccount.isAgreeSync() && mAccount.isAgree()) {
            // Reached only when the user has agreed but that has not been synced; the response's
            // agree value is then stored on the account, in the account manager and in the
            // agree-time cache.
            final String agreeUrl = "https://api-sync-cloud.example/" + mAccount.getId() + ".json";
            CommonHttpUtils.putInCurrentThread(agreeUrl, null, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                }

                // An error from the agreement request does nothing here; unlike getUserInfo's
                // error handler, it does not throw.
                @Override
                public void onError(int errorCode, String errorInfo) throws Exception {
                }

                @Override
                public void onEnd(String resultString, HashMap<String, String> respondHeaders)
                        throws Exception {
                    JSONObject json = new JSONObject(resultString);
                    mAccount.setAgree(json.getString("agree"));
                    mAccountManager.updateAgree(json.getString("agree"));
                    CommonUtil.setUserAgreeTimeCache(json.getString("agree"));
                }
            }, mAccount.getTicket(), null);
        }
    }

    /**
     * Requests the account info with the user's ticket and applies the response in the callback;
     * an error response is logged and thrown as an exception from the callback.
     */
    private void getUserInfo(String url) throws Exception {
        CommonHttpUtils.get(url, new HttpCallBackListener() {

            @Override
            public void onStart(String url) {
            }

            @Override
            public void onError(int errorCode, String errorInfo) throws Exception {
                CommonUtil.log(TAG, "onError() errorCode=" + errorCode + " errorInfo" + errorInfo);
                throw new Exception("get account info error");
            }

            @Override
            public void onEnd(String resultString, HashMap<String, String> respondHeaders)
                    throws Exception {
                JSONObject json = new JSONObject(resultString);
                int errno = json.getInt("errno");
                // An errno that marks the account invalid removes the account, clearing server
                // data when the errno calls for it, and clears the task executor.
                if (ErrorCodeUtil.isAccountInvalid(errno)) {
                    boolean clearData = ErrorCodeUtil.isClearServerData(errno);
                    SmartisanAccountManager.getInstance(mContext).removeAccount(clearData,null);
                    ThreadExecutorManager.getInstance().clear();
                }
                if (json.getInt("errno") == 0) {
                    json = json.getJSONObject("data");
                    SmartisanAccount account = SmartisanAccount.valueOf(json);
                    // The avatar field is compared as a hash with the stored photo hash; any
                    // mismatch, including a null local hash against a set server one, marks the
                    // avatar for download and takes the new photo URL from the parsed account.
                    String serverPhotoMd5 = json.getString("avatar");
                    String localPhotoMd5 = mAccount.getPhotoMd5();
                    if (!TextUtils.equals(serverPhotoMd5,localPhotoMd5)) {
                        mNeedDownload = true;
                        mAccount.setPhotoURL(account.getPhotoURL());
                    }
                    // Each profile field is written through the account manager only when it
                    // differs from the current account.
                    if (!TextUtils.equals(mAccount.getEmail(), account.getEmail())) {
                        mAccountManager.updateEmail(account.getEmail());
                    }
                    if (!TextUtils.equals(mAccount.getPhone(),account.getPhone())) {
                        mAccountManager.updatePhone(account.getPhone());
                    }
                    if (!TextUtils.equals(mAccount.getNickname(), account.getNickname())) {
                        mAccountManager.updateNick(account.getNickname());
                    }
                    if (mAccount.isEmailVerify() != account.isEmailVerify()) {
                        mAccountManager.updateEmailVerify(account.isEmailVerify());
                    }
                    if (mAccount.isPhoneVerify() != account.isPhoneVerify()) {
                        mAccountManager.updatePhoneVerify(account.isPhoneVerify());
                    }
                    // Becomes the version logged by insertDB; if the header is absent it stays
                    // null and no log row is written.
                    mCurrentVersion = respondHeaders.get("Last-Modified");
                }
            }
        }, mAccount.getTicket(),null, true);
    }

    @Override
    protected void downloadDiff() throws Exception {
        CommonUtil.log(TAG, "downloadDiff()"+this.getTaskId());
        //download avatar
        if (mNeedDownload) {
            // Uses the photo URL that getUserInfo set during uploadDiff.
            AccountsUtil.downloadAccountAvatar(mContext,mAccount.getPhotoURL());
        }
    }

    @Override
    protected void scanServerDiff() throws Exception {
    }

    @Override
    public int getTaskId() {
        // The task factory maps this same id to this class, and equals compares tasks by it.
        return Constants.TO_SYNC_ACCOUNT_INFO;
    }

    @Override
    protected String getCurrentVersion() {
        return mCurrentVersion;
    }

    @Override
    protected void insertDB(String Status, String... result) {
        // Status is the run's result passed in by destroy; the changed ids are ignored, and a row
        // is written only when an info response supplied a Last-Modified value.
        if (!TextUtils.isEmpty(mCurrentVersion)) {
            mDbHelper.insertLog(getTaskId(),Status, getCurrentVersion(),System.currentTimeMillis(),mAccount.getId());
        }
    }

    @Override
    protected void clearData() {
    }
}
