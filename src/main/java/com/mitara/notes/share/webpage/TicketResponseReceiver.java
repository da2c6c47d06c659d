/*
 * Handles the ticket response broadcast. It decrypts the extra with ACKCODE, stores the result
 * encrypted through updateTicket, then broadcasts RECEVIVE_TICKET so listeners know a ticket
 * arrived.
 */
package com.mitara.notes.share.webpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TicketResponseReceiver extends BroadcastReceiver {
    public static final String ACTION_SMARTISAN_CLOUD_ACCOUNT = "com.draberen.account.ticket.RESPONSE";

    public static final String ACCOUNT_TICKET = "secure_ticket";

    public static final String RECEVIVE_TICKET = "com.mitara.notes.RECEVIVE_TICKET";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and the null check avoids calling equals on a null action.
        if (intent.getAction() != null && intent.getAction().equals(ACTION_SMARTISAN_CLOUD_ACCOUNT)) {
            // A fresh manager works here because all instances share one preference file.
            NotesAccountManager manager = new NotesAccountManager();
            manager.updateTicket(manager.getReallyResponseValue(intent.getStringExtra(ACCOUNT_TICKET)));
            Intent broadIntent = new Intent(RECEVIVE_TICKET);
            // This notification is sent whether or not decryption succeeded.
            context.sendBroadcast(broadIntent);
        }
    }
}
