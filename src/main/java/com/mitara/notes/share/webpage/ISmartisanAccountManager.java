/*
 * Contract for an account manager: request and check a ticket, read the system account, launch
 * login, and store or remove the saved ticket and account ID.
 */
package com.mitara.notes.share.webpage;

import android.app.Activity;

public interface ISmartisanAccountManager {
    public void requestTicket();
    public boolean isAccountChanged();
    public Object getAccount();
    public void login(Activity act);
    public String getAccountIDFromAccount();
    public String getAccountID();
    public String getTicket();
    public void removeTicket();
    public void updateTicket(String ticket);
    public void removeAccountID();
    public void updateAccountID(String accountId);
}
