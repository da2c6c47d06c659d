/*
 * Holds one calendar's columns as strings so they can move between a database cursor, JSON and the
 * sync layer. Both valueOf factories send every key through set, which copies known column names
 * into fields and ignores all others. toJsonObjetc writes the non-empty fields back out and uses
 * the sync id as the identifier in preference to the local id. Identity in equals and hashCode
 * rests on the sync id alone, while equalsCalendarsData compares the content fields to tell
 * whether a calendar changed. createDeletedCalendars builds a small record marked for deletion.
 */
package com.draberen.common.sync.task.calendar;

import android.database.Cursor;
import android.text.TextUtils;

import com.draberen.common.sync.task.CloudObject;
import com.draberen.common.sync.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudCalendar extends CloudObject {

    /**
     * Local row id kept as text; toJsonObjetc sends it, parsed as an integer, only when mSyncId is
     * empty.
     */
    public String mId;
    /**
     * Filled from either "sync_id" or "_sync_id"; it is the only field equals and hashCode look
     * at.
     */
    public String mSyncId;
    public String mDeleted; //"1" means deleted.
    public String mDirty;

    protected String mName;
    protected String mCalendarDisplayName;
    protected String mCalendarColor;
    protected String mCalendarColorIndex;
    protected String mCalendarAccessLevel;
    
    protected String mSyncEvents;
    protected String mCalendarLocation;
    protected String mCalendarTimeZone;
    protected String mIsPrimary;
    protected String mCanOrganizerRespond;
    protected String mCanModifyTimeZone;
    protected String mCanPartiallyUpdate;
    protected String mMaxReminders;
    protected String mAllowedReminders;
    protected String mAllowedAvailability;
    protected String mAllowedAttendeeTypes;
    protected String mVisible;


    public CloudCalendar() {
        super(2);
    }

    /**
     * True only when the display name is non-empty and exactly matches mName: name "Home" with
     * display name "Home" gives true, while a null display name gives false even if mName is also
     * null.
     */
    public boolean isDefaultCalendar() {
        return !TextUtils.isEmpty(mCalendarDisplayName) && TextUtils.equals(mCalendarDisplayName, mName);
    }

    /**
     * Keys must match exactly, including case; unknown keys are dropped silently. Because
     * "sync_id" and "_sync_id" both land in mSyncId, whichever arrives last wins.
     */
    public void set(String key, String value) {
        if (TextUtils.equals(key, "_id")) {
            mId = value;
        } else if (TextUtils.equals(key, "sync_id")||TextUtils.equals(key, "_sync_id")) {
            mSyncId = value;
        } else if (TextUtils.equals(key, "name")) {
            mName = value;
        } else if (TextUtils.equals(key, "calendar_displayName")) {
            mCalendarDisplayName = value;
        } else if (TextUtils.equals(key, "calendar_color")) {
            mCalendarColor = value;
        } else if (TextUtils.equals(key, "calendar_color_index")) {
            mCalendarColorIndex = value;
        } else if (TextUtils.equals(key, "calendar_access_level")) {
            mCalendarAccessLevel = value;
        } else if (TextUtils.equals(key, "sync_events")) {
            mSyncEvents = value;
        } else if (TextUtils.equals(key, "calendar_location")) {
            mCalendarLocation = value;
        } else if (TextUtils.equals(key, "calendar_timezone")) {
            mCalendarTimeZone = value;
        } else if (TextUtils.equals(key, "isPrimary")) {
            mIsPrimary = value;
        } else if (TextUtils.equals(key, "canOrganizerRespond")) {
            mCanOrganizerRespond = value;
        } else if (TextUtils.equals(key, "canModifyTimeZone")) {
            mCanModifyTimeZone = value;
        } else if (TextUtils.equals(key, "canPartiallyUpdate")) {
            mCanPartiallyUpdate = value;
        } else if (TextUtils.equals(key, "maxReminders")) {
            mMaxReminders = value;
        } else if (TextUtils.equals(key, "allowedReminders")) {
            mAllowedReminders = value;
        } else if (TextUtils.equals(key, "allowedAvailability")) {
            mAllowedAvailability = value;
        } else if (TextUtils.equals(key, "allowedAttendeeTypes")) {
            mAllowedAttendeeTypes = value;
        } else if (TextUtils.equals(key, "visible")) {
            mVisible = value;
        } else if (TextUtils.equals(key, "deleted")) {
            mDeleted = value;
        } else if (TextUtils.equals(key, "dirty")) {
            mDirty = value;
        }
    }

    /**
     * Builds the outgoing JSON from non-empty fields only, so null and "" fields are left out
     * instead of being sent as blanks.
     */
    public JSONObject toJsonObjetc() {
        JSONObject json = new JSONObject();
        try {
            // Only one identifier is written: with mSyncId "abc" and mId "7" the output has
            // "sync_id":"abc" and no "_id"; only with mSyncId empty is "_id":7 added.
            if (!TextUtils.isEmpty(mSyncId)) {
                json.put("sync_id", mSyncId);
            }else if (!TextUtils.isEmpty(mId)) {
                // _id and deleted are the only values turned into numbers; all other fields go out
                // as strings. If mId is not a decimal integer, Integer.valueOf throws, the catch
                // below ends the build, and the fields put so far are returned.
                json.put("_id", Integer.valueOf(mId));
            }
            if (!TextUtils.isEmpty(mName)) {
                json.put("name", mName);
            }
            if (!TextUtils.isEmpty(mCalendarDisplayName)) {
                json.put("calendar_displayName", mCalendarDisplayName);
            }
            if (!TextUtils.isEmpty(mCalendarColor)) {
                json.put("calendar_color", mCalendarColor);
            }
            if (!TextUtils.isEmpty(mCalendarColorIndex)) {
                json.put("calendar_color_index", mCalendarColorIndex);
            }
            if (!TextUtils.isEmpty(mCalendarAccessLevel)) {
                json.put("calendar_access_level", mCalendarAccessLevel);
            }
            if (!TextUtils.isEmpty(mSyncEvents)) {
                json.put("sync_events", mSyncEvents);
            }
            if (!TextUtils.isEmpty(mCalendarLocation)) {
                json.put("calendar_location", mCalendarLocation);
            }
            if (!TextUtils.isEmpty(mCalendarTimeZone)) {
                json.put("calendar_timezone", mCalendarTimeZone);
            }
            if (!TextUtils.isEmpty(mIsPrimary)) {
                json.put("isPrimary", mIsPrimary);
            }
            if (!TextUtils.isEmpty(mCanOrganizerRespond)) {
                json.put("canOrganizerRespond", mCanOrganizerRespond);
            }
            if (!TextUtils.isEmpty(mCanModifyTimeZone)) {
                json.put("canModifyTimeZone", mCanModifyTimeZone);
            }
            if (!TextUtils.isEmpty(mCanPartiallyUpdate)) {
                json.put("canPartiallyUpdate", mCanPartiallyUpdate);
            }
            if (!TextUtils.isEmpty(mMaxReminders)) {
                json.put("maxReminders", mMaxReminders);
            }
            if (!TextUtils.isEmpty(mAllowedReminders)) {
                json.put("allowedReminders", mAllowedReminders);
            }
            if (!TextUtils.isEmpty(mAllowedAvailability)) {
                json.put("allowedAvailability", mAllowedAvailability);
            }
            if (!TextUtils.isEmpty(mAllowedAttendeeTypes)) {
                json.put("allowedAttendeeTypes", mAllowedAttendeeTypes);
            }
            if (!TextUtils.isEmpty(mVisible)) {
                json.put("visible", mVisible);
            }
            if (!TextUtils.isEmpty(mDeleted)) {
                json.put("deleted", Integer.valueOf(mDeleted));
            }
            // Written last, so it is missing whenever an earlier put or number parse threw.
            json.put("v", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Dumps the fields under the "CalendarEntity" tag between two marker lines; mOperation comes
     * from CloudObject.
     */
    public void log() {
        CommonUtil.log("CalendarEntity", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        CommonUtil.log("CalendarEntity", "mOperation = " + mOperation);
        CommonUtil.log("CalendarEntity", "isDefaultCalendar = " + isDefaultCalendar());
        CommonUtil.log("CalendarEntity", "mId = " + mId);
        CommonUtil.log("CalendarEntity", "mSyncId = " + mSyncId);
        CommonUtil.log("CalendarEntity", "mDeleted = " + mDeleted);
        CommonUtil.log("CalendarEntity", "mDirty = " + mDirty);
        CommonUtil.log("CalendarEntity", "mName = " + mName);
        CommonUtil.log("CalendarEntity", "mCalendarDisplayName = " + mCalendarDisplayName);
        CommonUtil.log("CalendarEntity", "mCalendarColor = " + mCalendarColor);
        CommonUtil.log("CalendarEntity", "mCalendarColorIndex = " + mCalendarColorIndex);
        CommonUtil.log("CalendarEntity", "mCalendarAccessLevel = " + mCalendarAccessLevel);
        CommonUtil.log("CalendarEntity", "mVisible = " + mVisible);
        CommonUtil.log("CalendarEntity", "mSyncEvents = " + mSyncEvents);
        CommonUtil.log("CalendarEntity", "mCalendarLocation = " + mCalendarLocation);
        CommonUtil.log("CalendarEntity", "mCalendarTimeZone = " + mCalendarTimeZone);
        CommonUtil.log("CalendarEntity", "mIsPrimary = " + mIsPrimary);
        CommonUtil.log("CalendarEntity", "mCanOrganizerRespond = " + mCanOrganizerRespond);
        CommonUtil.log("CalendarEntity", "mCanModifyTimeZone = " + mCanModifyTimeZone);
        CommonUtil.log("CalendarEntity", "mCanPartiallyUpdate = " + mCanPartiallyUpdate);
        CommonUtil.log("CalendarEntity", "mMaxReminders = " + mMaxReminders);
        CommonUtil.log("CalendarEntity", "mAllowedReminders = " + mAllowedReminders);
        CommonUtil.log("CalendarEntity", "mAllowedAvailability = " + mAllowedAvailability);
        CommonUtil.log("CalendarEntity", "mAllowedAttendeeTypes = " + mAllowedAttendeeTypes);
        CommonUtil.log("CalendarEntity", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    /**
     * Creates a new calendar from every key of the JSON object. Each value is turned into text
     * with String.valueOf, so the number 5 becomes "5" and a JSON null becomes the text "null".
     * Unlike the cursor version, this text is not filtered out.
     */
    public static CloudCalendar valueOf(JSONObject jsonCalendar) {
        CloudCalendar c = new CloudCalendar();
        Iterator<String> keys = jsonCalendar.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = jsonCalendar.get(key);
                c.set(key, String.valueOf(value));
            } catch (JSONException e) {
                e.printStackTrace();
                CommonUtil.log("rawCalendar", "parse error,key is " + key);
            }

        }
        return c;
    }

    /**
     * Fills a calendar from the columns of the current cursor row.
     *
     * @param c calendar to fill, or null to create a new one
     * @param cursor
     * @return CloudCalendar
     */
    public static CloudCalendar valueOf(CloudCalendar c, Cursor cursor) {
        // Passing an existing calendar lets this row's columns overlay values set earlier; columns
        // skipped below leave those earlier values in place.
        if(c==null){
            c = new CloudCalendar();
        }
        if(cursor!=null){
            // Only the current row is read; moving the cursor is left to the caller.
            String[] ColumnNames = cursor.getColumnNames();

            for (String column : ColumnNames) {
                try {
                    // Looks up each column by its own name. getString returns the text form of
                    // numeric columns, so ids and flags arrive as strings like the other fields.
                    String value = cursor.getString(cursor.getColumnIndex(column));
                    // Empty values and the literal text "null" are skipped, so they never
                    // overwrite a field that already holds a value.
                    if(!TextUtils.isEmpty(value) && !value.equals("null")) {
                        c.set(column, value);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    CommonUtil.log("rawCalendar", "parse error,key is " + column);
                }

            }
        }

        return c;
    }

    /**
     * When syncId is empty or calendarId is zero or negative, a blank calendar is returned with no
     * deleted flag, no ids and no operation set by this method. Callers can detect that case by
     * its null mSyncId.
     */
    public static CloudCalendar createDeletedCalendars(int calendarId, String syncId){
        CloudCalendar c = new CloudCalendar();
        if(TextUtils.isEmpty(syncId) || calendarId<=0){
            return c;
        }
        // "1" marks the record as deleted; toJsonObjetc sends it as the integer 1.
        c.mDeleted = "1";
        if(!TextUtils.isEmpty(syncId)) {
            c.mSyncId = syncId;
        }
        c.mId = String.valueOf(calendarId);
        // Tags the record so the sync layer handles it as a deletion.
        c.mOperation = Operation.DELETE;
        return c;
    }


    /**
     * Two calendars match only when this one has a non-empty sync id equal to the other's. A
     * record without a sync id never equals any calendar, itself included, so such records are
     * never found by lookups in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(!TextUtils.isEmpty(mSyncId) && o != null && o instanceof CloudCalendar) {
            CloudCalendar c = (CloudCalendar) o;
            result = mSyncId.equals(c.mSyncId);
        }

        return result;
    }

    /**
     * Consistent with equals: equal calendars share a sync id and so share a hash. Records without
     * a sync id all hash to 0.
     */
    @Override
    public int hashCode() {
        return mSyncId == null ? 0 : mSyncId.hashCode();
    }


    /**
     * Compares the 17 content fields with CommonUtil.persionalEqual and leaves out mId, mSyncId,
     * mDeleted and mDirty. Two rows with different ids but the same settings therefore compare
     * equal. A null argument throws NullPointerException.
     */
    public boolean equalsCalendarsData(CloudCalendar calendar) {

        return CommonUtil.persionalEqual(mName, calendar.mName)
                && CommonUtil.persionalEqual(mCalendarDisplayName, calendar.mCalendarDisplayName)
                && CommonUtil.persionalEqual(mCalendarColor, calendar.mCalendarColor)
                && CommonUtil.persionalEqual(mCalendarColorIndex, calendar.mCalendarColorIndex)
                && CommonUtil.persionalEqual(mCalendarAccessLevel, calendar.mCalendarAccessLevel)
                && CommonUtil.persionalEqual(mSyncEvents, calendar.mSyncEvents)
                && CommonUtil.persionalEqual(mCalendarLocation, calendar.mCalendarLocation)
                && CommonUtil.persionalEqual(mCalendarTimeZone, calendar.mCalendarTimeZone)
                && CommonUtil.persionalEqual(mIsPrimary, calendar.mIsPrimary)
                && CommonUtil.persionalEqual(mCanOrganizerRespond, calendar.mCanOrganizerRespond)
                && CommonUtil.persionalEqual(mCanModifyTimeZone, calendar.mCanModifyTimeZone)
                && CommonUtil.persionalEqual(mCanPartiallyUpdate, calendar.mCanPartiallyUpdate)
                && CommonUtil.persionalEqual(mMaxReminders, calendar.mMaxReminders)
                && CommonUtil.persionalEqual(mAllowedReminders, calendar.mAllowedReminders)
                && CommonUtil.persionalEqual(mAllowedAvailability, calendar.mAllowedAvailability)
                && CommonUtil.persionalEqual(mAllowedAttendeeTypes, calendar.mAllowedAttendeeTypes)
                && CommonUtil.persionalEqual(mVisible, calendar.mVisible);
    }

}
