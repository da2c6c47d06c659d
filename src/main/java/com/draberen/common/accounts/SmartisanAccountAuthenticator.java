/*
 * Implements the Android account authenticator for the app's cloud account type. addAccount turns
 * down a second login with an error bundle. Otherwise it returns an intent for the AccountManager
 * to launch, which opens the app's own sign-in screen and passes along the response object so that
 * screen can report back. getAuthToken makes no server call: it hands back the ticket already
 * stored in the account's user data. The other callbacks refuse, answer false or return null.
 */
package com.draberen.common.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draberen.common.sync.util.Constants;

/**
 * The authenticator of the cloud account type, bound through SmartisanAccountService. Only one
 * account may exist; adding one opens the app's sign-in flow, and the account's token is its
 * ticket.
 */
public class SmartisanAccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept to reach the account singleton, the package name and AccountManager from the callbacks.
     */
    private Context mContext;

    public SmartisanAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing authenticator properties is not offered, so this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        // One account only: SmartisanAccountManager.addAccount refuses a second one as well.
        if (SmartisanAccountManager.getInstance(mContext).isLogin()) {
            result.putInt(AccountManager.KEY_ERROR_CODE,
                    AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "smartisan account exists");
            return result;
        }
        // setPackage below limits resolution of this action to this app, so only its own sign-in
        // screen can answer it.
        Intent intent = new Intent("com.draberen.account.action.NEW_ACCOUNT");
        intent.setPackage(mContext.getPackageName());
        // The sign-in screen can read this tag under KEY_APP_TAG to tell how it was opened.
        intent.putExtra(Constants.KEY_APP_TAG, Constants.APP_TAG_AUTHENTICATOR);
        // The response travels with the intent so the sign-in screen can deliver its result to the
        // AccountManager caller that is waiting.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        // A bundle holding KEY_INTENT makes AccountManager start the intent rather than treat the
        // bundle as a finished result.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The token is whatever is stored under KEY_TICKET. authTokenType is not consulted, and an
        // account with no stored ticket yields a null token.
        result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(mContext)
                .getUserData(account, SmartisanAccount.KEY_TICKET));
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
            String[] features) {
        Bundle result = new Bundle();
        // Every feature query is answered false, whatever features holds.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
