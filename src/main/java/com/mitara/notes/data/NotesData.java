/*
 * Holds one note's row as public fields copied out of a Cursor positioned on that row. The Cursor
 * constructor and update run the same by-name column read, so an existing object can be refreshed
 * in place from a newer cursor.
 */
package com.mitara.notes.data;

import android.database.Cursor;

public class NotesData {
    /**
     * Stays -1 until a row is read, since the no-argument constructor sets nothing.
     */
    public long mId = -1;
    public long mTime = 0;
    /**
     * -1 means no position is known; updatePositionToMax sends no move for it.
     */
    public int mPos = -1;
    public String mTitle;
    public String mDetail;
    public String mThumbPic;
    public String mSourceID;
    public String mLocation;
    public int mWeather;
    public int mFav;
    public long mCallTime;
    public String mCallNumber = null;
    public String mCallName;
    public int mDirty = 0;
    public int mDelete;
    public String mWeibo;
    public int mMarkdown;
    public int mLineCount;
    public int mPresetTip;
    public boolean mContainsImg = false;

    public NotesData() { }

    public NotesData(Cursor cursor) {
        init(cursor);
    }

    /**
     * Reads the current row only, so the cursor must already be moved onto it. Every column except
     * thumb_pic and detail must be in the projection, because getColumnIndex gives -1 for a
     * missing name and -1 is not a valid column to read.
     */
    private void init(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mTime = cursor.getLong(cursor.getColumnIndex("modify_time"));
        mPos = cursor.getInt(cursor.getColumnIndex("pos"));
        mLocation = cursor.getString(cursor.getColumnIndex("location"));
        mWeather = cursor.getInt(cursor.getColumnIndex("weather"));
        mFav = cursor.getInt(cursor.getColumnIndex("favorite"));
        mCallTime = cursor.getLong(cursor.getColumnIndex("call_timestamp"));
        mCallNumber = cursor.getString(cursor.getColumnIndex("call_search_number"));
        mCallName = cursor.getString(cursor.getColumnIndex("call_search_name"));
        mDirty = cursor.getInt(cursor.getColumnIndex("dirty"));
        mDelete = cursor.getInt(cursor.getColumnIndex("deleted"));
        mSourceID = cursor.getString(cursor.getColumnIndex("source_id"));
        mTitle = cursor.getString(cursor.getColumnIndex("title"));
        mWeibo = cursor.getString(cursor.getColumnIndex("weibo_text"));
        mMarkdown = cursor.getInt(cursor.getColumnIndex("markdown"));
        mPresetTip = cursor.getInt(cursor.getColumnIndex("preset_tip"));
        // thumb_pic and detail are optional: when absent the fields keep their prior values, which
        // is null on a new object or the old text on update.
        int index = cursor.getColumnIndex("thumb_pic");
        if(index != -1) {
            mThumbPic = cursor.getString(index);
        }
        index = cursor.getColumnIndex("detail");
        if(index != -1) {
            mDetail = cursor.getString(index);
        }
    }

    public void update(Cursor cursor) {
        init(cursor);
    }
}
