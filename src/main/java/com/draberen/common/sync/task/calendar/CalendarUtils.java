package com.draberen.common.sync.task.calendar;

import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarUtils {

    /**
     * Marks the uri as coming from the sync adapter of the given account, so the calendar provider
     * lets sync columns be written and leaves the rows' dirty flags alone.
     */
    public static Uri addSyncAdapterQueryParameter(Uri uri, String account, String accountType) {
        // With CALLER_IS_SYNCADAPTER set, the calendar provider requires both the account name and
        // the account type.
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
    }
}
