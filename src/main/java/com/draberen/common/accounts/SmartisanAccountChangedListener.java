/*
 * Callback for account add, remove and per-field update events sent by SmartisanAccountManager.
 */
package com.draberen.common.accounts;

import android.accounts.Account;

public interface SmartisanAccountChangedListener {
    void onAddAccount(Account smartisanAccount);

    abstract void onRemoveAccount(Account smartisanAccount, boolean clearData);

    abstract void onUpdateAccount(int type, String value);


}
