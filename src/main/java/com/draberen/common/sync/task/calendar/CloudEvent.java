/*
 * A plain holder for one calendar event. Every field is a public string, with no checks or
 * conversion here, so parsing to numbers or booleans happens wherever the values are read or
 * written.
 */
package com.draberen.common.sync.task.calendar;

import com.draberen.common.sync.task.CloudObject;

/**
 * One calendar event as the calendar sync exchanges it; CalendarOperations copies each field into
 * the matching Events or Reminders column.
 */
public class CloudEvent extends CloudObject {

    /**
     * Times, flags and ids are all kept as strings; a null field simply means the value was not
     * set.
     */
    public String mAccessLevel;
    public String mAllDay;
    public String mAvailability;
    public String mCalendarId;
    public String mDirty;
    public String mDescription;
    public String mDtEnd;
    public String mDtStart;
    public String mDuration;
    public String mEndTimeZone;
    public String mExDate;
    public String mExRule;
    public String mGuestCanInvite;
    public String mGuestCanModify;
    public String mGuestCanSeeGuest;
    public String mHasAlarm;
    public String mHasAttendeeData;
    public String mHasExtendedProperties;
    public String mLastDate;
    public String mLocation;
    public String mOrganizer;
    public String mRDate;
    public String mRRule;
    public String mStatus;
    public String mTimezone;
    public String mTitle;
    public String mOriginalInstanceTime;
    public String mOriginalSyncId;
    public String mCalendarSyncId;
    /**
     * The reminder is stored as one method and one minutes value, so this holder carries at most
     * one reminder per event.
     */
    public String mReminMethod;
    public String mReminMinutes;

    public CloudEvent() {
        super(2);
    }
}
