package com.draberen.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.mitara.notes.share.webpage.BaseAccountManager;
import com.mitara.notes.share.webpage.ISmartisanAccountManager;

/**
 * Account adapter for the web-page share preview, backed by the shared account manager singleton
 * from the common accounts library. login starts the account activity for a result, and the share
 * preview uses that result to retry the share. isAccountChanged and getAccountIDFromAccount read
 * the current account each time and compare it with the ID that the base class stores.
 * requestTicket copies the account's ticket into the base class and then sends a broadcast so that
 * listeners can pick it up.
 */
public class RlsNotesAccountManager extends BaseAccountManager implements ISmartisanAccountManager {

    private SmartisanAccountManager mAccountManager;

    public RlsNotesAccountManager() {
        // Uses the application-wide context, not an activity, so holding the singleton does not
        // keep a screen alive.
        Context context = NewNotesApplication.getNotesContext();
        mAccountManager = SmartisanAccountManager.getInstance(context);
    }

    @Override
    public void login(Activity baseActivity) {
        Intent intent = new Intent("com.draberen.account.action.NEW_ACCOUNT");
        Context ctx = NewNotesApplication.getNotesContext();
        // Makes the intent explicit by pointing it at the sync activity in the app's own package,
        // even though it also carries an action string.
        intent.setClassName(ctx, "com.draberen.notes.sync.MainSyncActivity");
        intent.putExtra("smartisan_origin_app_tag", "register_login");
        // A pair of animation resources passed to the login screen: 0 for entry, which gives no
        // custom animation, and a slide-down for exit.
        int[] args = new int[]{0, R.anim.slide_down_out};
        intent.putExtra("mitara.intent.extra.ANIM_RESOURCE_ID", args);
        String backTxt = baseActivity.getResources().getString(R.string.activity_title_back);
        intent.putExtra("back_text", backTxt);
        // Request code SUBACTIVITY_ADD_NEW_ACCOUNT is what the share preview checks to retry
        // sharing after login.
        baseActivity.startActivityForResult(intent, SUBACTIVITY_ADD_NEW_ACCOUNT);
    }

    @Override
    public SmartisanAccount getAccount() {
        SmartisanAccount smartisanAccount = mAccountManager
                .getAccount();
        return smartisanAccount;
    }

    @Override
    public boolean isAccountChanged() {
        SmartisanAccount account = getAccount();
        if (account == null) {
            // A missing account counts as a change, so callers treat a logout as a different user.
            return true;
        }
        // TextUtils.equals treats two nulls as equal, so an account with no ID still matches a
        // stored null ID.
        return !TextUtils.equals(account.getId(), getAccountID());
    }

    @Override
    public void requestTicket() {
        String ticket = getAccount().getTicket();
        // The ticket is stored through updateTicket before the broadcast, so receivers read the
        // new value.
        updateTicket(ticket);
        Intent broadIntent = new Intent("com.mitara.notes.RECEVIVE_TICKET");
        Context ctx = NewNotesApplication.getNotesContext();
        ctx.sendBroadcast(broadIntent);
    }

    @Override
    public String getAccountIDFromAccount() {
        SmartisanAccount account = getAccount();
        return account == null ? null : account.getId();
    }

}
