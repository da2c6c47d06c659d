/*
 * Keeps the app's single cloud account in step between the Android AccountManager and a static
 * in-memory SmartisanAccount cache. A lazily created singleton registers itself for system account
 * changes and reloads the cache from stored user data. It tells SmartisanAccountChangedListener
 * subscribers when the account is added, removed or has a field changed. Field updates go through
 * preAccountsUpdate, which writes user data first, then notifies listeners, then patches the
 * cache. Adding runs on the caller's thread, while removal runs on a new thread that calls a
 * pre-remove hook, clears the cache and then deletes the system account.
 */
package com.draberen.common.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.draberen.common.sync.SyncCommonApplication;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

import java.util.concurrent.CopyOnWriteArrayList;

public class SmartisanAccountManager implements OnAccountsUpdateListener {

    private static SmartisanAccountManager sInstance = null;
    private Context mContext;
    private AccountManager mAccountManager;
    /**
     * Static cache of the account; null when logged out or during removal, and reused as the same
     * object on reload so its data listeners stay attached.
     */
    private static SmartisanAccount sSmartisanAccount;

    private CopyOnWriteArrayList<SmartisanAccountChangedListener> mUpdateListeners;

    /**
     * With updateImmediately true, onAccountsUpdated is also delivered once for the accounts
     * present at registration, so the cache gets loaded without an explicit call; a null handler
     * means callbacks arrive on the main thread.
     */
    private SmartisanAccountManager(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
        mUpdateListeners = new CopyOnWriteArrayList<SmartisanAccountChangedListener>();
        mAccountManager.addOnAccountsUpdatedListener(this, null, true);
    }

    /**
     * Double-checked creation; only the first caller's context is kept and later contexts are
     * ignored.
     */
    public static SmartisanAccountManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SmartisanAccountManager.class) {
                if (sInstance == null) {
                    sInstance = new SmartisanAccountManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the first account of the app's type, or null when none exists; every login check
     * uses this live lookup rather than the cache.
     */
    private Account _getAccount() {
        Account[] accounts = mAccountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
        return accounts.length == 0 ? null : accounts[0];
    }

    /**
     * Returns the cache unless any argument is passed; the flag's value is never read, so
     * getAccount(false) reloads too. On reload each field is read from stored user data into the
     * same object, so its notifying setters fire even for unchanged values. Verify flags become
     * true only when stored as exactly "true"; a missing key gives false.
     */
    public SmartisanAccount getAccount(boolean... refresh) {
        if (sSmartisanAccount != null && refresh.length == 0) {
            return sSmartisanAccount;
        }

        Account account = _getAccount();
        if (account == null) {
            CommonUtil.log("SmartisanAccountManager", "getLocalSmartianAccount is null");
            return null;
        }

        if (sSmartisanAccount == null) {
            sSmartisanAccount = new SmartisanAccount();
        }
        sSmartisanAccount.setId(mAccountManager.getUserData(account, SmartisanAccount.KEY_UID));
        sSmartisanAccount.setEmail(mAccountManager.getUserData(account, SmartisanAccount.KEY_EMAIL));
        sSmartisanAccount.setEmailVerify("true".equals(mAccountManager.getUserData(account, SmartisanAccount.KEY_EMAIL_VERIFY)));
        sSmartisanAccount.setNickname(mAccountManager.getUserData(account, SmartisanAccount.KEY_NICK));
        sSmartisanAccount.setTicket(mAccountManager.getUserData(account, SmartisanAccount.KEY_TICKET));
        sSmartisanAccount.setPhone(mAccountManager.getUserData(account, SmartisanAccount.KEY_PHONE));
        sSmartisanAccount.setPhoneVerify("true".equals(mAccountManager.getUserData(account, SmartisanAccount.KEY_PHONE_VERIFY)));
        sSmartisanAccount.setAgree(mAccountManager.getUserData(account, SmartisanAccount.KEY_AGREE));
        sSmartisanAccount.setPhotoMd5(mAccountManager.getUserData(account, SmartisanAccount.KEY_PHOTO));
        sSmartisanAccount.setPhotoURL(mAccountManager.getUserData(account, SmartisanAccount.KEY_PHOTO_URL));

        return sSmartisanAccount;
    }

    public synchronized boolean isLogin() {
        return (_getAccount() != null);
    }

    /**
     * Throws when the argument is null or an account of this type already exists. The cache is set
     * before anything is written, and the Bundle uses the same keys getAccount() reads, so a later
     * reload returns the same values.
     */
    public synchronized void addAccount(SmartisanAccount account) throws Exception {
        if (account == null) {
            throw new Exception("smartisanAccount is null!!!");
        }

        if (_getAccount() != null) {
            throw new Exception("smartisan account exists");
        }
        sSmartisanAccount = account;
        account.log();
        Account localAccount = account.getAccount();

        Bundle params = new Bundle();
        params.putString(SmartisanAccount.KEY_EMAIL, account.getEmail());
        params.putString(SmartisanAccount.KEY_EMAIL_VERIFY, String.valueOf(account.isEmailVerify()));
        params.putString(SmartisanAccount.KEY_NICK, account.getNickname());
        params.putString(SmartisanAccount.KEY_TICKET, account.getTicket());
        params.putString(SmartisanAccount.KEY_PHONE, account.getPhone());
        params.putString(SmartisanAccount.KEY_PHONE_VERIFY, String.valueOf(account.isPhoneVerify()));
        params.putString(SmartisanAccount.KEY_PHOTO, account.getPhotoMd5());
        params.putString(SmartisanAccount.KEY_PHOTO_URL, account.getPhotoURL());
        params.putString(SmartisanAccount.KEY_AGREE, account.getAgree());
        params.putString(SmartisanAccount.KEY_UID, account.getId());

        // The ticket is stored as the account password.
        mAccountManager.addAccountExplicitly(localAccount, account.getTicket(), params);
        // Calendar and notes are both marked syncable. Automatic sync is turned on only when
        // CommonUtil.isSystemSupportSyncable() is false, and in that mode setSyncEnable and
        // isSyncEnable use CommonUtil's saved flag instead of this setting.
        ContentResolver.setIsSyncable(localAccount, "com.android.calendar", 1);
        ContentResolver.setIsSyncable(localAccount, "com.draberen.notes.notesinfo", 1);
        ContentResolver.setSyncAutomatically(localAccount, "com.android.calendar",
                !CommonUtil.isSystemSupportSyncable());
        ContentResolver.setSyncAutomatically(localAccount, "com.draberen.notes.notesinfo",
                CommonUtil.isSystemSupportSyncable() ? false : true);
        // The pre-add hook runs in the background, so listeners notified on the next line may see
        // the new account before that hook has finished.
        new InitAddAccount().execute(account);
        onAccountsUpdated(localAccount, ACCOUNTS_ADD);
    }

    /**
     * When the system handles sync settings, the flag is set for the task's authority; otherwise
     * taskId is not passed on and one saved flag covers every task. Does nothing when logged out.
     */
    public void setSyncEnable(int taskId, boolean enabled) {
        Account localAccount = _getAccount();
        if (localAccount != null) {
            if (CommonUtil.isSystemSupportSyncable()) {
                ContentResolver.setSyncAutomatically(localAccount, getAuthority(taskId), enabled);
            } else {
                CommonUtil.saveTaskSyncEnabed(mContext, enabled);
            }
        }
    }

    /**
     * False when logged out; otherwise reads the same source setSyncEnable writes for the current
     * mode.
     */
    public boolean isSyncEnable(int taskId) {
        Account localAccount = _getAccount();
        return localAccount == null ? false : (CommonUtil.isSystemSupportSyncable() ? ContentResolver
                .getSyncAutomatically(localAccount, getAuthority(taskId)) : CommonUtil.isTaskSyncEnabled(mContext));
    }

    /**
     * Task ids match SyncAdapter: TO_SYNC_CALENDARS is calendar, TO_SYNC_NOTES is notes; any other
     * id gives null.
     */
    private String getAuthority(int taskId) {
        String authority = null;
        switch (taskId) {
            case Constants.TO_SYNC_CALENDARS:
                authority = "com.android.calendar";
                break;
            case Constants.TO_SYNC_NOTES:
                authority = "com.draberen.notes.notesinfo";
                break;
        }
        return authority;
    }

    /**
     * Empty or null tickets are ignored, whereas the text updates below ignore only null and so
     * accept an empty string.
     */
    public void updateTicket(String ticket) {
        CommonUtil.log("SmartisanAccountManager", "updateTicket");
        if (_getAccount() == null || TextUtils.isEmpty(ticket)) {
            return;
        }
        preAccountsUpdate(SmartisanAccount.ID_TICKET, ticket);
    }

    public void updatePhone(String phone) {
        if (_getAccount() == null || phone == null)
            return;
        preAccountsUpdate(SmartisanAccount.ID_PHONE, phone);
    }

    public void updateNick(String nick) {
        if (_getAccount() == null || nick == null)
            return;
        preAccountsUpdate(SmartisanAccount.ID_NICK, nick);
    }

    public void updateEmail(String email) {
        if (_getAccount() == null || email == null)
            return;
        preAccountsUpdate(SmartisanAccount.ID_EMAIL, email);
    }

    public void updatePhoto(String photo) {
        if (_getAccount() == null || photo == null)
            return;
        preAccountsUpdate(SmartisanAccount.ID_PHOTO, photo);
    }

    public void updatePhoneVerify(boolean verify) {
        if (_getAccount() == null)
            return;
        preAccountsUpdate(SmartisanAccount.ID_PHONE_VERIFY, String.valueOf(verify));
    }

    public void updateEmailVerify(boolean verify) {
        if (_getAccount() == null)
            return;
        preAccountsUpdate(SmartisanAccount.ID_EMAIL_VERIFY, String.valueOf(verify));
    }

    public void updateAgree(String agree) {
        if (_getAccount() == null)
            return;
        preAccountsUpdate(SmartisanAccount.ID_AGREE, String.valueOf(agree));
    }

    /**
     * Returns at once; when no account exists nothing runs and the listener is never called.
     * Otherwise a new thread works in a fixed order: onStart, the pre-remove hook (given the
     * cached account and joined so it finishes first), clearing the cache, then the blocking
     * system removal. Passing any noBroadcast argument suppresses the remove notification.
     */
    public synchronized void removeAccount(final boolean clearData, final OptionListener listener, final Object... noBroadcast) {
        CommonUtil.log("SmartisanAccountManager", "removeLocalSmartisanAccount!!!");
        final Account account = _getAccount();
        if (account != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SmartisanAccount oldAccount = sSmartisanAccount;
                    try {
                        if (listener != null) {
                            listener.onStart(null);
                        }

                        Runnable preInvokeRunnable = SyncCommonApplication.getInstance()
                                .getPreRemoveAccountInvokeRunnable(oldAccount, clearData);
                        if (preInvokeRunnable != null) {
                            Thread preInvokeThread = new Thread(preInvokeRunnable);
                            preInvokeThread.start();
                            preInvokeThread.join();
                        }

                        // The cache is cleared before the system removal; removal through this
                        // path then does not send a second remove notification from the system
                        // callback.
                        synchronized (SmartisanAccountManager.this) {
                            sSmartisanAccount = null;
                        }

                        AccountManagerFuture<Boolean> future = mAccountManager.removeAccount(
                                account, null, null);
                        // getResult() blocks until the account manager finishes, which is why this
                        // runs on its own thread.
                        boolean result = future.getResult().booleanValue();
                        if (result) {
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                            if (noBroadcast.length == 0) {
                                onAccountsUpdated(account, ACCOUNTS_REMOVE, clearData);
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(null);
                            }
                            // Removal failed: restore the cached account
                            sSmartisanAccount = oldAccount;
                        }
                    } catch (Exception e) {
                        // After an exception the cache is restored only if the system account
                        // still exists, so a removal that went through but failed afterwards stays
                        // logged out.
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onError(null);
                        }
                        synchronized (SmartisanAccountManager.this) {
                            if (_getAccount() != null) {
                                sSmartisanAccount = oldAccount;
                            }
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Duplicates are skipped; the copy-on-write list lets listeners register or unregister while a
     * notification loop is running.
     */
    public void registerAccountsUpdateListener(SmartisanAccountChangedListener listener) {
        if (!mUpdateListeners.contains(listener)) {
            mUpdateListeners.add(listener);
        }
    }

    public void unRegisterAccountsUpdateListener(SmartisanAccountChangedListener listener) {
        if (mUpdateListeners.contains(listener))
            mUpdateListeners.remove(listener);
    }

    private static final int ACCOUNTS_ADD = 0x00;
    private static final int ACCOUNTS_REMOVE = 0x01;

    /**
     * For ACCOUNTS_REMOVE the caller must pass clearData, since clearData[0] is read; every remove
     * caller here does, and add callers pass none.
     */
    private void onAccountsUpdated(Account account, int type, boolean... clearData) {
        for (SmartisanAccountChangedListener listener : mUpdateListeners) {
            switch (type) {
                case ACCOUNTS_ADD:
                    listener.onAddAccount(account);
                    break;
                case ACCOUNTS_REMOVE:
                    listener.onRemoveAccount(account, clearData[0]);
                    break;
            }
        }
    }


    /**
     * Runs the application's pre-add hook off the caller's thread and waits for it; errors are
     * printed and the task always returns null.
     */
    private class InitAddAccount extends AsyncTask<SmartisanAccount, String, String> {

        @Override
        protected String doInBackground(SmartisanAccount... args) {
            try {
                Runnable preInvokeRunnable = SyncCommonApplication.getInstance()
                        .getPreAddAccountInvokeRunnable(args[0]);
                if (preInvokeRunnable != null) {
                    Thread preInvokeThread = new Thread(preInvokeRunnable);
                    preInvokeThread.start();
                    preInvokeThread.join();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Skips writing and broadcasting when the stored value is unchanged, e.g. setting the same
     * nickname twice does nothing. A null cache, as during a removal, is skipped; getAccount()
     * reloads it from the stored user data.
     */
    private synchronized void preAccountsUpdate(int type, String value) {
        CommonUtil.log("SmartisanAccountManager", "preAccountsUpdate " + SmartisanAccount.getKey(type));
        Account account = _getAccount();
        if (account != null) {
            // Compares with the stored user data, not the cache, so the check still works when the
            // cache is null.
            String old = mAccountManager.getUserData(account, SmartisanAccount.getKey(type));
            if (!TextUtils.equals(old, value)) {
                mAccountManager.setUserData(account, SmartisanAccount.getKey(type), value);
                // Listeners run before the cache is patched, so one that reads getAccount()
                // without refresh at this point still sees the old value.
                onAccountsUpdated(type, value);
                if (sSmartisanAccount != null) {
                    sSmartisanAccount.update(type, value);
                }
            }
        }
    }

    private void onAccountsUpdated(int type, String value) {
        CommonUtil.log("SmartisanAccountManager", "onAccountsUpdated and brocast " + SmartisanAccount.getKey(type));
        for (SmartisanAccountChangedListener listener : mUpdateListeners) {
            listener.onUpdateAccount(type, value);
        }
    }

    /**
     * The system calls this on every account change. When our account is gone but the cache is
     * still set, listeners get a remove with clearData false and the cache is cleared. Otherwise
     * the cache is reloaded once for each account of our type in the list.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        CommonUtil.log("onAccountsUpdated", "system account manager called");

        if (_getAccount() == null) {
            CommonUtil.log("onAccountsUpdated", "removed!!");
            if (sSmartisanAccount != null) {
                onAccountsUpdated(sSmartisanAccount.getAccount(), ACCOUNTS_REMOVE, false);
                synchronized (this) {
                    sSmartisanAccount = null;
                }
            }
        } else {
            for (Account account : accounts) {
                if (account.type.equals(Constants.ACCOUNT_TYPE)) {
                    getAccount(true);
                }
            }
        }
    }
}
