/*
 * Moves calendars and events between a LOCAL-typed calendar account and the account type held in
 * Constants.ACCOUNT_TYPE, working only through the calendar ContentResolver.
 * updateSmartisanAccount checks for LOCAL calendars: when there are none it inserts a new
 * calendar, moves the local calendar's events into it and then removes the local account;
 * otherwise it rewrites the local calendar row's account columns in place.
 * onPreRemoveSmartisanAccount goes the other way, recreating the local account before moving cloud
 * events back into it. Writes go through CalendarUtils.addSyncAdapterQueryParameter URIs, and
 * event moves run in pages of EVENT_COUNT_PER_PAGE rows.
 */
package com.draberen.common.sync.task.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.draberen.common.sync.util.Constants;

import java.util.TimeZone;

public class SmartisanAccountUpdater {
    Context mContext;
    ContentResolver mResolver;
    public static final String ACCOUNT_TYPE = "com.draberen";
    /**
     * Upper bound on rows that one paged update in updateEventsAccountType touches.
     */
    private static final int EVENT_COUNT_PER_PAGE = 100;
    public SmartisanAccountUpdater(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    public void updateSmartisanAccount(String accountName,String accountType,String calendarName,String calendarDisplayName){
        // Only the row count of this cursor is read; the projection is kept to _ID.
        Cursor c = mResolver.query(Calendars.CONTENT_URI,
                new String[] {
                    Calendars._ID,
                }, Calendars.ACCOUNT_TYPE + "=?", new String[] {
                    "LOCAL"
                }, null);
        
        try {
            
            if(c.getCount() == 0){ // no local calendar: create the Smartisan calendar and move local events into it
                // The returned URI carries the new calendar's id, which
                // moveLocalEventsToSmartisanCloud extracts as the target of the move.
                Uri uri = addSmartisanAccount(accountName, accountType, calendarName, calendarDisplayName);
                moveLocalEventsToSmartisanCloud(uri,accountName);
                // Runs after the events have been moved, so the local account is dropped only once
                // its events belong to the new calendar.
                CreateLocalAccountUtil.removeLocalAccount(mContext);
            }
            else {
                // In this branch no new calendar is inserted; the existing local calendar row
                // itself is reassigned to the cloud account.
                moveLocalCalendarToSmartisanCloud(accountName,calendarDisplayName);
            }
        } catch (RuntimeException rte) {
            throw rte;
        } finally{
            if (c != null  ) {
                c.close(); 
            }
        }
    }
    /**
     * Three updates run in order, and ContentValues is cleared between them so that no column from
     * an earlier step is written again. The first reassigns the local calendar row to the cloud
     * account. The second and third then go through a sync adapter URI for the new account name
     * and type.
     */
    private void moveLocalCalendarToSmartisanCloud(String accountName,String accountDisplayName){
        // move the local calendar over to the Smartisan account
        ContentValues cv = new ContentValues();
        cv.put(Calendars.ACCOUNT_NAME, accountName);
        cv.put(Calendars.ACCOUNT_TYPE,Constants.ACCOUNT_TYPE );
        cv.put(Calendars.OWNER_ACCOUNT, accountName);
        // NAME takes the display-name argument rather than a separate internal name.
        cv.put(Calendars.NAME, accountDisplayName);
        
        mContext.getContentResolver().update(CalendarUtils.addSyncAdapterQueryParameter(Calendars.CONTENT_URI, 
                "SmartisanLocalAccount", "LOCAL"),
                cv, "account_name='SmartisanLocalAccount' AND account_type='LOCAL'", null);
        cv.clear();
        // A second pass that sets only the display name.
        cv.put(Calendars.CALENDAR_DISPLAY_NAME, accountDisplayName);
        // rename calendars still carrying the local display name or flagged with cal_sync5=1
        mContext.getContentResolver().update(CalendarUtils.addSyncAdapterQueryParameter(Calendars.CONTENT_URI, 
                accountName, Constants.ACCOUNT_TYPE),cv, 
                Calendars.CALENDAR_DISPLAY_NAME + "='LocalDisplayName' or " + Calendars.CAL_SYNC5 + "='1'", null);
        cv.clear();
        // Sets DIRTY to 0 only where it is null, so rows that already have a DIRTY value keep it.
        cv.put(Calendars.DIRTY, 0);
        mContext.getContentResolver().update(CalendarUtils.addSyncAdapterQueryParameter(Calendars.CONTENT_URI, 
                accountName, Constants.ACCOUNT_TYPE),cv, 
                Calendars.DIRTY+" is null" ,null);
        
    }
    /**
     * Inserts one calendar row owned by accountName and returns the provider's URI for that row,
     * or whatever insert returns when it fails.
     */
    public Uri addSmartisanAccount(String accountName,String accountType,String calendarName,String calendarDisplayName){
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, accountName);
        calendar.put(Calendars.ACCOUNT_TYPE, accountType);
        calendar.put(Calendars.NAME, calendarName);
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, calendarDisplayName);
        // ARGB color: fully opaque blue.
        calendar.put(Calendars.CALENDAR_COLOR, 0xFF0000FF);
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendar.put(Calendars.OWNER_ACCOUNT, accountName);
        calendar.put(Calendars.VISIBLE, 1);
        calendar.put(Calendars.SYNC_EVENTS, 1);
        calendar.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The calendar is created with DIRTY 0, marked as not changed locally.
        calendar.put(Calendars.DIRTY, 0);
        Uri uri = CalendarUtils.addSyncAdapterQueryParameter(Calendars.CONTENT_URI, accountName,accountType);
        return mResolver.insert(uri, calendar);
    }

    /**
     * Order matters: the local account must exist first, because moveSmartisanCloudEventsToLocal
     * looks up the local calendar id and returns without moving anything when it finds 0.
     */
    public void onPreRemoveSmartisanAccount(){
        CreateLocalAccountUtil.createLocalAccount(mContext);
        moveSmartisanCloudEventsToLocal();
     
    }
    
    /**
     * Returns the _ID of the first calendar with this account type, or 0 when none matches;
     * callers treat 0 as not found.
     */
    private long getCalendarIdByType(String accountType) {
        long calendarId = 0;
        Cursor c = mResolver.query(Calendars.CONTENT_URI,
                new String[] {
                    Calendars._ID,
                }, Calendars.ACCOUNT_TYPE + "=?", new String[] {
                    accountType
                }, null);
        try {
            if (c.moveToFirst()) {
                calendarId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return calendarId;
    }
    /**
     * Same lookup as getCalendarIdByType, narrowed to one account name; returns 0 when no row
     * matches.
     */
    private long getCalendarId(String accountType,String accountName) {
        long calendarId = 0;
        Cursor c = mResolver.query(Calendars.CONTENT_URI,
                new String[] {
                    Calendars._ID,
                }, Calendars.ACCOUNT_TYPE + "=? AND "+Calendars.ACCOUNT_NAME + "=?",  
                new String[] {
                    accountType,accountName
                }, null);
        try {
            if (c.moveToFirst()) {
                calendarId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return calendarId;
    }
    /**
     * This returns the ACCOUNT_NAME of the first calendar of the type, or null when there is none. The
     * caller uses it as the account name in the sync adapter URI.
     */
    private String getCalendarNameByType(String accountType) {
        String calendarName = null;
        Cursor c = mResolver.query(Calendars.CONTENT_URI,
                new String[] {
                    Calendars.ACCOUNT_NAME,
                }, Calendars.ACCOUNT_TYPE + "=?", new String[] {
                    accountType
                }, null);
        try {
            if (c.moveToFirst()) {
                calendarName = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return calendarName;
    }
    private void moveSmartisanCloudEventsToLocal() {
        long smartisanCalendarId = getCalendarIdByType(Constants.ACCOUNT_TYPE);//get smartisancloud account calendar id
        String smartisanAccountName = getCalendarNameByType(Constants.ACCOUNT_TYPE);
        long localCalendarId = getCalendarId("LOCAL","SmartisanLocalAccount");
        // Either calendar missing means there is no source or no target, so nothing is moved.
        if(smartisanCalendarId == 0 || localCalendarId == 0){
            return;
        }
        ContentValues val = new ContentValues();
        val.put(Events.CALENDAR_ID, localCalendarId);
        // Moved events are written with DIRTY 0 along with their new calendar id.
        val.put(Events.DIRTY, 0);
        // The sync adapter URI uses the account name read from the cloud calendar row, which may
        // be null when no such row exists.
        Uri urlEvents = CalendarUtils.addSyncAdapterQueryParameter(Events.CONTENT_URI, smartisanAccountName,Constants.ACCOUNT_TYPE);
        
        updateEventsAccountType(urlEvents,val,smartisanCalendarId);
    }
    private void moveLocalEventsToSmartisanCloud(Uri uri ,String accountName){
        long localCalendarId = getLocalCalendarId(mContext);
        // Id 0 from getLocalCalendarId means no local calendar was found.
        if(localCalendarId <=0 ){
            return;
        }
        // parseId reads the trailing id segment of the insert URI; a URI ending in /7 yields 7.
        long calendarId = ContentUris.parseId(uri);
        ContentValues val = new ContentValues();
        val.put(Events.CALENDAR_ID, calendarId);
        Uri urlEvents = CalendarUtils.addSyncAdapterQueryParameter(Events.CONTENT_URI, accountName, Constants.ACCOUNT_TYPE);
        updateEventsAccountType(urlEvents,val,localCalendarId);
    }
    /**
     * Each pass rewrites CALENDAR_ID for up to EVENT_COUNT_PER_PAGE non-deleted events of the
     * source calendar. Rows moved in one pass no longer match CALENDAR_ID=?, so the next pass
     * takes the next batch. For example, with 230 events the passes return 100, 100 and 30, and
     * the loop stops; with 200 events they return 100, 100 and 0.
     */
    private void updateEventsAccountType(Uri eventUri,ContentValues val,long CalendarId){
        // update in pages until a page comes back smaller than the page size
        while (true) {
            int count = mResolver.update(eventUri, val, Events.CALENDAR_ID + "=? AND "
                    + Events.DELETED + "=0" +" ORDER BY "+ Events._ID + " DESC LIMIT "
                    + EVENT_COUNT_PER_PAGE, new String[] {
                        String.valueOf(CalendarId)
                    });
            if (count != EVENT_COUNT_PER_PAGE) {
                return;
            }
        }
    }
    
    /**
     * The account type and name for the lookup come from CreateLocalAccountUtil.SELECT_ARGS.
     * Returns 0 when no calendar matches.
     */
    private long getLocalCalendarId(Context context) {
        long calendarId = 0;
        Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI, new String[] {
            Calendars._ID
        }, Calendars.ACCOUNT_TYPE + "=? AND " + Calendars.ACCOUNT_NAME + "=?", CreateLocalAccountUtil.SELECT_ARGS, null);
        try {
            if (cursor.moveToFirst()) {
                calendarId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendarId;
    }
}
