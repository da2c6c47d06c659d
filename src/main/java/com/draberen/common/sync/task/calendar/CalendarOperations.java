/*
 * Turns CloudEvent and CloudCalendar records into calendar-provider ContentProviderOperations and
 * appends them to a shared BatchOperation instead of writing at once. The event and calendar
 * constructors fill mValues from the record and queue an insert for ADD or an update by id for
 * REPLACE; any other operation queues nothing. Reminder methods then reuse the same instance: they
 * clear mValues, fill the reminder fields and queue an insert or update. The no-argument
 * addReminder points its event id at the operation queued just before it, so it must directly
 * follow the event insert. Every URI is marked as coming from a sync adapter and carries the
 * account name and type.
 */
package com.draberen.common.sync.task.calendar;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.draberen.common.sync.task.CloudObject;
import com.draberen.common.sync.util.BatchOperation;

public class CalendarOperations {
    private CloudEvent mCloudEvent;
    private CloudCalendar mCloudCalendar;
    private Account mAccount;
    /**
     * Shared by every operation this instance builds; the constructors fill it, and each reminder
     * method clears it first so event or calendar columns do not end up in a reminder row.
     */
    private ContentValues mValues = new ContentValues();
    private BatchOperation mBatchOperation;
    /**
     * The sync-adapter flag lets the provider accept writes to sync columns such as _SYNC_ID and
     * SYNC_DATA10.
     */
    public static final Uri CONTENT_EVENTS_URI = Events.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
    public static final Uri CONTENT_CALENDARS_URI = Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();

    /**
     * Only stores the batch; no operation is queued.
     */
    public CalendarOperations(BatchOperation batchOperation) {
        mBatchOperation = batchOperation;
    }

    public CalendarOperations(CloudEvent cloudEvent, Account account, BatchOperation batchOperation) {
        this(batchOperation);
        mCloudEvent = cloudEvent;
        mAccount = account;
        ContentProviderOperation.Builder operation = null;
        // Create a new calendar event
        if (cloudEvent.mOperation.equals(CloudObject.Operation.ADD)) {
            putEventValues();
            operation = newInsertCpo(CONTENT_EVENTS_URI, account).withValues(mValues);
        }
        // Update a calendarevent
        else if (cloudEvent.mOperation.equals(CloudObject.Operation.REPLACE)) {
            putEventValues();
            // The record's id becomes the row id in the path, so id 42 updates the events row at
            // the URI ending in 42.
            operation = newModifyCpo(ContentUris.withAppendedId(CONTENT_EVENTS_URI, Long.valueOf(mCloudEvent.mId)), account)
                    .withValues(mValues);
        }
        if (operation != null) {
            mBatchOperation.add(operation.build());
        }
    }

    public CalendarOperations(CloudCalendar cloudCal, Account account, BatchOperation mBatchOperation) {
        this(mBatchOperation);
        mCloudCalendar = cloudCal;
        mAccount = account;
        ContentProviderOperation.Builder operation = null;
        // Create a new calendar
        if (cloudCal.mOperation.equals(CloudObject.Operation.ADD)) {
            putCalendarValues();
            operation = newInsertCpo(CONTENT_CALENDARS_URI, account).withValues(mValues);
        }
        // Update a calendar
        else if (cloudCal.mOperation.equals(CloudObject.Operation.REPLACE)) {
            putCalendarValues();
            operation = newModifyCpo(
                    ContentUris.withAppendedId(CONTENT_CALENDARS_URI, Long.valueOf(mCloudCalendar.mId)),
                    account).withValues(mValues);
        }
        if (operation != null) {
            mBatchOperation.add(operation.build());
        }
    }

    private void putCalendarValues() {

        // The account name also serves as the owner account.
        mValues.put(Calendars._SYNC_ID, mCloudCalendar.mSyncId);
        mValues.put(Calendars.ACCOUNT_NAME, mAccount.name);
        mValues.put(Calendars.ACCOUNT_TYPE, mAccount.type);
        mValues.put(Calendars.OWNER_ACCOUNT, mAccount.name);

        mValues.put(Calendars.ALLOWED_REMINDERS, mCloudCalendar.mAllowedReminders);
        mValues.put(Calendars.CALENDAR_LOCATION, mCloudCalendar.mCalendarLocation);
        mValues.put(Calendars.CALENDAR_TIME_ZONE, mCloudCalendar.mCalendarTimeZone);
        mValues.put(Calendars.DELETED, 0);
        // An empty dirty flag gives 0; otherwise the text is parsed, so "1" gives 1 and
        // non-numeric text throws NumberFormatException.
        mValues.put(Calendars.DIRTY, (TextUtils.isEmpty(mCloudCalendar.mDirty) ? 0 : Integer.valueOf(mCloudCalendar.mDirty)));
        mValues.put(Calendars.NAME, mCloudCalendar.mName);

        // The display name falls back to the calendar name when empty.
        if (TextUtils.isEmpty(mCloudCalendar.mCalendarDisplayName)) {
            mValues.put(Calendars.CALENDAR_DISPLAY_NAME, mCloudCalendar.mName);
        } else {
            mValues.put(Calendars.CALENDAR_DISPLAY_NAME, mCloudCalendar.mCalendarDisplayName);
        }


        if (TextUtils.isEmpty(mCloudCalendar.mCalendarColor)) {
            mValues.putNull(Calendars.CALENDAR_COLOR);
        } else {
            // An ARGB colour may come as an unsigned 32-bit value above Integer.MAX_VALUE, e.g.
            // "4294967295" for opaque white; it keeps its 32 bits as the int the column holds.
            mValues.put(Calendars.CALENDAR_COLOR, Long.valueOf(mCloudCalendar.mCalendarColor).intValue());
        }
        // Empty fields get defaults: owner access, organizer may respond 1, sync events 1 and
        // visible 1. Time-zone change, partial update and max reminders are written as null
        // instead.
        if (TextUtils.isEmpty(mCloudCalendar.mCalendarAccessLevel)) {
            mValues.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        } else {
            mValues.put(Calendars.CALENDAR_ACCESS_LEVEL, mCloudCalendar.mCalendarAccessLevel);
        }

        if (TextUtils.isEmpty(mCloudCalendar.mCanOrganizerRespond)) {
            mValues.put(Calendars.CAN_ORGANIZER_RESPOND, 1);
        } else {
            mValues.put(Calendars.CAN_ORGANIZER_RESPOND, mCloudCalendar.mCanOrganizerRespond);
        }

        if (TextUtils.isEmpty(mCloudCalendar.mCanModifyTimeZone)) {
            mValues.putNull(Calendars.CAN_MODIFY_TIME_ZONE);
        } else {
            mValues.put(Calendars.CAN_MODIFY_TIME_ZONE, mCloudCalendar.mCanModifyTimeZone);
        }

        if (TextUtils.isEmpty(mCloudCalendar.mCanPartiallyUpdate)) {
            mValues.putNull(Calendars.CAN_PARTIALLY_UPDATE);
        } else {
            mValues.put(Calendars.CAN_PARTIALLY_UPDATE, mCloudCalendar.mCanPartiallyUpdate);
        }

        if (TextUtils.isEmpty(mCloudCalendar.mMaxReminders)) {
            mValues.putNull(Calendars.MAX_REMINDERS);
        } else {
            mValues.put(Calendars.MAX_REMINDERS, mCloudCalendar.mMaxReminders);
        }
        if (TextUtils.isEmpty(mCloudCalendar.mSyncEvents)) {
            mValues.put(Calendars.SYNC_EVENTS, 1);
        } else {
            mValues.put(Calendars.SYNC_EVENTS, mCloudCalendar.mSyncEvents);
        }
        if (TextUtils.isEmpty(mCloudCalendar.mVisible)) {
            mValues.put(Calendars.VISIBLE, 1);
        } else {
            mValues.put(Calendars.VISIBLE, mCloudCalendar.mVisible);
        }

    }
    
    /**
     * Empty access level, all-day and extended-properties fields default to ACCESS_DEFAULT, 0 and
     * 0. Other fields are copied as given.
     */
    private void putEventValues(){
        mValues.put(Events._SYNC_ID, mCloudEvent.mSyncId);
        if (TextUtils.isEmpty(mCloudEvent.mAccessLevel)) {
            mValues.put(Events.ACCESS_LEVEL, Events.ACCESS_DEFAULT);
        } else {
            mValues.put(Events.ACCESS_LEVEL, mCloudEvent.mAccessLevel);
        }
        if (TextUtils.isEmpty(mCloudEvent.mAllDay)) {
            mValues.put(Events.ALL_DAY, 0);
        } else {
            mValues.put(Events.ALL_DAY, mCloudEvent.mAllDay);
        }

        mValues.put(Events.AVAILABILITY, mCloudEvent.mAvailability);

        mValues.put(Events.CALENDAR_ID, mCloudEvent.mCalendarId);

        // The dirty flag is handled as for calendars: empty gives 0, otherwise the text is parsed
        // as an int.
        mValues.put(Events.DIRTY, (TextUtils.isEmpty(mCloudEvent.mDirty) ? 0 : Integer.valueOf(mCloudEvent.mDirty)));

        mValues.put(Events.DELETED, 0);

        mValues.put(Events.DESCRIPTION, mCloudEvent.mDescription);
        // An empty end time is stored as null rather than an empty string.
        if (TextUtils.isEmpty(mCloudEvent.mDtEnd)) {
            mValues.putNull(Events.DTEND);
        } else {
            mValues.put(Events.DTEND, mCloudEvent.mDtEnd);
        }
        mValues.put(Events.DTSTART, mCloudEvent.mDtStart);

        mValues.put(Events.DURATION, mCloudEvent.mDuration);

        mValues.put(Events.EVENT_END_TIMEZONE, mCloudEvent.mEndTimeZone);
        mValues.put(Events.EXDATE, mCloudEvent.mExDate);
        mValues.put(Events.EXRULE, mCloudEvent.mExRule);
        mValues.put(Events.GUESTS_CAN_INVITE_OTHERS, mCloudEvent.mGuestCanInvite);
        mValues.put(Events.GUESTS_CAN_MODIFY, mCloudEvent.mGuestCanModify);
        mValues.put(Events.GUESTS_CAN_SEE_GUESTS, mCloudEvent.mGuestCanSeeGuest);

        mValues.put(Events.HAS_ALARM, mCloudEvent.mHasAlarm);

        mValues.put(Events.HAS_ATTENDEE_DATA, mCloudEvent.mHasAttendeeData);
        if (TextUtils.isEmpty(mCloudEvent.mHasExtendedProperties)) {
            mValues.put(Events.HAS_EXTENDED_PROPERTIES, 0);
        } else {
            mValues.put(Events.HAS_EXTENDED_PROPERTIES, mCloudEvent.mHasExtendedProperties);
        }
        mValues.put(Events.LAST_DATE, mCloudEvent.mLastDate);
        // Always written as 0, whatever the record holds.
        mValues.put(Events.LAST_SYNCED, 0);
        mValues.put(Events.EVENT_LOCATION, mCloudEvent.mLocation);
        mValues.put(Events.ORGANIZER, mCloudEvent.mOrganizer);
        mValues.put(Events.RDATE, mCloudEvent.mRDate);
        mValues.put(Events.RRULE, mCloudEvent.mRRule);
        mValues.put(Events.STATUS, mCloudEvent.mStatus);
        mValues.put(Events.EVENT_TIMEZONE, mCloudEvent.mTimezone);
        mValues.put(Events.TITLE, mCloudEvent.mTitle);
        // The original instance time and original sync id are written together, and only when the
        // instance time is present; otherwise both columns are left out of the values.
        if (!TextUtils.isEmpty(mCloudEvent.mOriginalInstanceTime)){
            mValues.put(Events.ORIGINAL_INSTANCE_TIME, mCloudEvent.mOriginalInstanceTime);
            mValues.put(Events.ORIGINAL_SYNC_ID, mCloudEvent.mOriginalSyncId);
        }
        // SYNC_DATA10 carries the calendar's sync id alongside the event.
        mValues.put(Events.SYNC_DATA10, mCloudEvent.mCalendarSyncId);
    }
    
    private void putRemindarValues() {
        // An empty method gives METHOD_DEFAULT; minutes are copied as given.
        if (TextUtils.isEmpty(mCloudEvent.mReminMethod)) {
            mValues.put(Reminders.METHOD, Reminders.METHOD_DEFAULT);
        } else {
            mValues.put(Reminders.METHOD, mCloudEvent.mReminMethod);
        }
        mValues.put(Reminders.MINUTES, mCloudEvent.mReminMinutes);
    }

    /**
     * Builds the same object as modifyEvent: insert or update depends on the record's mOperation,
     * not on which factory is called.
     */
    public static CalendarOperations createNewEvent(CloudEvent cloudEvent, Account account, BatchOperation batchOperations) {
        return new CalendarOperations(cloudEvent, account, batchOperations);
    }
    
    public static CalendarOperations createNewCalendar(CloudCalendar cloudCal, Account account, BatchOperation mBatchOperation){
        return new CalendarOperations(cloudCal, account, mBatchOperation);
    }

    public static CalendarOperations modifyEvent(CloudEvent cloudEvent, Account account, BatchOperation batchOperations) {
        return new CalendarOperations(cloudEvent, account, batchOperations);

    }
    
    /**
     * Identical to createNewCalendar; the record's operation decides the action.
     */
    public static CalendarOperations modifyCalendar(CloudCalendar cloudCal, Account account, BatchOperation mBatchOperation){
        return new CalendarOperations(cloudCal, account, mBatchOperation);
    }

    /**
     * Meant to be chained right after an event insert, because the reminder takes its event id
     * from the last queued operation.
     */
    public CalendarOperations addReminder() {
        mValues.clear();
        putRemindarValues();
        addInsertReminderOp();
        return this;
    }

    /**
     * Updates the reminder row with the given id using the current event's reminder fields.
     */
    public CalendarOperations modifyReminder(long id) {
        mValues.clear();
        putRemindarValues();
        addModifyReminderOp(ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, id));
        return this;
    }

    /**
     * Takes an explicit event id instead of a back-reference, for events that already have a row.
     */
    public CalendarOperations addReminder(long eventId) {
        mValues.clear();
        putRemindarValues();
        mValues.put(Reminders.EVENT_ID, eventId);
        ContentProviderOperation.Builder operation = newInsertCpo(CalendarContract.Reminders.CONTENT_URI, mAccount);
        operation.withValues(mValues);
        mBatchOperation.add(operation.build());
        return this;
    }

    private void addInsertReminderOp() {
        ContentProviderOperation.Builder operation = newInsertCpo(CalendarContract.Reminders.CONTENT_URI, mAccount);
        operation.withValues(mValues);
        // the event id comes from the operation added just before
        operation.withValueBackReference(Reminders.EVENT_ID, mBatchOperation.size() - 1);
        mBatchOperation.add(operation.build());
    }

    private void addModifyReminderOp(Uri uri) {
        ContentProviderOperation.Builder operation = newModifyCpo(uri, mAccount);
        operation.withValues(mValues);
        mBatchOperation.add(operation.build());
    }

    /**
     * Yielding lets the provider commit between operations of a long batch; the delete and update
     * builders below do the same.
     */
    public static ContentProviderOperation.Builder newInsertCpo(Uri uri, Account account) {
        return ContentProviderOperation.newInsert(uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .build()).withYieldAllowed(true);
    }

    public static ContentProviderOperation.Builder newModifyCpo(Uri uri, Account account) {
        return ContentProviderOperation.newUpdate(uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .build()).withYieldAllowed(true);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, Account account) {
        return ContentProviderOperation.newDelete(uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .build()).withYieldAllowed(true);
    }

    public static int queryCalendarEventsNumber(Context context, Account account){
        Cursor c = context.getContentResolver().query(
                CalendarOperations.CONTENT_EVENTS_URI,
                new String[]{Events._ID},
                Events.DELETED + " = 0  AND " + Events.STATUS + " != " + Events.STATUS_CANCELED
                        + " AND " + Events.ACCOUNT_NAME + " = ? AND " + Events.ACCOUNT_TYPE + " = ? ",
                new String[]{account.name, account.type}, null);
        int count = 0;
        try {
            // If the query returns null, getCount throws, the exception is caught and 0 is
            // returned.
            count = c.getCount();
        } catch (Exception e) {
            // query failed, count stays 0
        } finally {
            if(c != null)
                c.close();
        }
        return count;
    }
}
