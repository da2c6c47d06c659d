/*
 * Creates and removes a device-only calendar under a fixed account name and type. Both calls add
 * the sync adapter query parameters, which the calendar provider requires before it accepts
 * inserts into Calendars. removeLocalAccount deletes every calendar matching the same type and
 * name, so it undoes any number of createLocalAccount calls.
 */
package com.draberen.common.sync.task.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract.Calendars;

/**
 * The local calendar that keeps events on the device while no cloud account holds them.
 */
public class CreateLocalAccountUtil {
    private static final String LOCAL_TYPE = "LOCAL";
    private static final String LOCAL_NAME = "SmartisanLocalAccount";

    /**
     * Arguments for the selection "account_type=? AND account_name=?".
     */
    public static final String[] SELECT_ARGS = {
            LOCAL_TYPE, LOCAL_NAME
    };

    private static final String SELECTION = Calendars.ACCOUNT_TYPE + "=? AND " + Calendars.ACCOUNT_NAME + "=?";

    /**
     * Nothing checks for an existing calendar first, so each call inserts another row.
     */
    public static void createLocalAccount(Context context) {
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, LOCAL_NAME);
        values.put(Calendars.ACCOUNT_TYPE, LOCAL_TYPE);
        values.put(Calendars.NAME, LOCAL_NAME);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, "LocalDisplayName");
        values.put(Calendars.OWNER_ACCOUNT, LOCAL_NAME);
        // Owner access and SYNC_EVENTS 1 make the calendar writable and keep its events on the
        // device.
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        context.getContentResolver().insert(CalendarUtils.addSyncAdapterQueryParameter(Calendars.CONTENT_URI,
                LOCAL_NAME, LOCAL_TYPE), values);
    }

    public static void removeLocalAccount(Context context) {
        context.getContentResolver().delete(CalendarUtils.addSyncAdapterQueryParameter(Calendars.CONTENT_URI,
                LOCAL_NAME, LOCAL_TYPE), SELECTION, SELECT_ARGS);
    }
}
