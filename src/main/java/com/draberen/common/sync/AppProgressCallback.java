package com.draberen.common.sync;

import android.content.Context;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.sync.task.CloudSyncBaseTask;

/**
 * The implementing class is loaded by name and created with its no-argument constructor on every
 * call, so it must have a public no-argument constructor and keep no state between calls.
 */
public interface AppProgressCallback {
    /**
     * Returns the sync task of the current application.
     *
     * @param context current application context
     */
    CloudSyncBaseTask getCurrentTask(Context context);

    /**
     * Gives the application a chance to do some work, such as cleaning its data,
     * before an account is removed.
     *
     * @param account user
     * @param clear   whether the user data should be cleared
     * @return a runnable to run first, or null
     */
    Runnable preRemoveAccount(SmartisanAccount account, boolean clear);

    /**
     * Gives the application a chance to do some work before an account is added.
     *
     * @param account user
     * @return a runnable to run first, or null
     */
    Runnable preAddAccount(SmartisanAccount account);
}
