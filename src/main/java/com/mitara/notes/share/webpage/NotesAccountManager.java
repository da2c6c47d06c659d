/*
 * Implements the account contract on top of the stored values in BaseAccountManager, using the
 * platform AccountManager and broadcasts. requestTicket sends a broadcast carrying ACKCODE to the
 * cloud-sync package. The reply is handled by TicketResponseReceiver, which stores the ticket.
 * isAccountChanged compares the first system account of a fixed type with the stored ID, and login
 * opens the sync app's accounts screen for a result.
 */
package com.mitara.notes.share.webpage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mitara.notes.NotesApplication;
import com.mitara.notes.R;

public class NotesAccountManager extends BaseAccountManager implements ISmartisanAccountManager {
    final String CLOUDSYNC_PACKAGE_NAME = "com.mitara.cloudsync";
    @Override
    public void requestTicket() {
        final String ACTION_REQUEST_TICKET = "com.draberen.account.ticket.REQUEST";
        Intent intent = new Intent(ACTION_REQUEST_TICKET);
        intent.putExtra("secure_ack", ACKCODE);
        // setPackage limits delivery of the broadcast to that one package.
        intent.setPackage(CLOUDSYNC_PACKAGE_NAME);
        Context ctx = NotesApplication.getNotesContext();
        ctx.sendBroadcast(intent);
    }

    public boolean isAccountChanged() {
        boolean change = false;
        Account sysAccount = getAccount();
        // Returns true when no system account exists or when the names differ. For example, a
        // stored "" against an account named "u1" gives true, and equal names give false.
        if (sysAccount == null || !TextUtils.equals(sysAccount.name, getAccountID())) {
            change = true;
        }
        return change;
    }

    public Account getAccount() {
        String smartisanAccountType = "com.draberen";
        Account account = null;
        AccountManager accountManager = (AccountManager) NotesApplication.getNotesContext().getSystemService(Context.ACCOUNT_SERVICE);
        // When several accounts of this type exist, only the first is used.
        Account[] accounts = accountManager.getAccountsByType(smartisanAccountType);
        if (accounts.length == 0) {
            account = null;
        }else{
            account = accounts[0];
        }
        return account;
    }
    /*  for launch smartisan account */
    public void login(Activity act) {
        Intent intent = new Intent();
        intent.setClassName(CLOUDSYNC_PACKAGE_NAME, "com.mitara.accounts.AccountsActivity");
        intent.putExtra("smartisan_origin_app_tag", "register_login");
        int[] animId = new int[] { 0, 1 };
        intent.putExtra("anim_resource_id", animId);
        // The result comes back through the activity's onActivityResult with request code
        // SUBACTIVITY_ADD_NEW_ACCOUNT (1).
        act.startActivityForResult(intent, SUBACTIVITY_ADD_NEW_ACCOUNT);
        // Called right after starting the activity so the transition applies to that launch.
        act.overridePendingTransition(R.anim.pop_up_in, R.anim.fake_anim);
    }

    public String getAccountIDFromAccount() {
        Account account = getAccount();
        // Returns null when no account of this type exists.
        return account == null ? null : account.name;
    }
}
