/*
 * Holds one note's position record for sync: the note id, its position, dirty and deleted flags,
 * and a sync id. It converts the record from a JSON object or a cursor row, and back to JSON for
 * upload. Both valueOf factories pass every key or column through set, which maps alternative
 * names onto one field and ignores the rest. Equality and hashing use the sync id alone, and
 * compareTo orders records by numeric position. NotePosOperations turns a record into insert or
 * update operations on the position table.
 */
package com.draberen.common.sync.task.note;

import android.database.Cursor;
import android.text.TextUtils;

import com.draberen.common.sync.task.CloudObject;
import com.draberen.common.sync.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudNotePos extends CloudObject implements Comparable {

    private static final String TAG = "CloudNotePos";

    public String mNoteId;

    /**
     * "-1" stands for a position not yet known; NotePosOperations.putEventValues leaves the pos
     * column out when it sees this value.
     */
    public String mPos = "-1";
    
    /**
     * Flags are kept as numeric strings such as "0" or "1" and parsed with Integer.valueOf when
     * written to the database.
     */
    public String mDirty = "0";
    public String mDeleted = "0";
    
    public boolean mInvalid = true;
    
    public CloudNotePos() {
        super(3);
    }

    /**
     * Each field is written only when non-empty, so absent values are left out of the object; "v"
     * is always 1. Any exception is printed and the partly filled object is still returned.
     */
    public JSONObject toJSONObject() {
        JSONObject job = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mId))
                putNumber(job, "_id", mNoteId);
            if (!TextUtils.isEmpty(mPos))
                putNumber(job, "pos", mPos);

            if (!TextUtils.isEmpty(mSyncId))
                job.put("sync_id", String.valueOf(mSyncId));
            
            if (!TextUtils.isEmpty(mDeleted))
                putNumber(job, "deleted", mDeleted);

            job.put("v", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return job;
    }

    /**
     * Every value is turned into a string with String.valueOf, so {"notesId":12,"pos":3} gives
     * mNoteId "12" and mPos "3". Keys that set does not know leave the record unchanged. A key
     * whose value cannot be read is logged and skipped, so parsing never stops early.
     */
    public static CloudNotePos valueOf(JSONObject jsonNote) {
        CloudNotePos cp = new CloudNotePos();
        @SuppressWarnings("unchecked")
        Iterator<String> it = jsonNote.keys();
        String key = null;
        Object val = null;
        while (it.hasNext()) {
            key = it.next();
            try {
                val = jsonNote.get(key);
                cp.set(key, String.valueOf(val));
            } catch (JSONException e) {
                e.printStackTrace();
                CommonUtil.log(TAG, "parse error,key is " + key);
            }
        }
        return cp;
    }

    /**
     * Fills the given record, or a new one when cp is null, from the cursor's current row; a null
     * cursor returns cp untouched. Each column is read as a string and passed to set, so pos_dirty
     * and pos_deleted land in mDirty and mDeleted. A column that throws on read is skipped.
     */
    public static CloudNotePos valueOf(CloudNotePos cp, Cursor cursor) {
        if (cp == null)
            cp = new CloudNotePos();

        if (cursor != null) {
            final String[] fields = cursor.getColumnNames();
            final int N = fields.length;
            String field = null;
            String val = null;
            int col;

            for (int i = 0; i < N; i++) {
                field = fields[i];
                try {
                    col = cursor.getColumnIndex(field);
                    val = cursor.getString(col);
                    cp.set(field, val);
                } catch (Exception e) {
                    continue;
                }
            }
        }

        return cp;
    }

    /**
     * The aliases let one method take both the JSON key names and the table column names. val is
     * cast to String, so callers must pass a String or null; any other type throws
     * ClassCastException.
     */
    protected void set(String key, Object val) {
        if (key.equals("_id")) {
            mId = (String) val;
        } else if (key.equals("notes_id") || key.equals("notesId")) {
            mNoteId = (String) val;
        } else if (key.equals("pos")) {
            mPos = (String) val;
        } else if (key.equals("dirty") || key.equals("pos_dirty")) {
            mDirty = (String) val;
        } else if (key.equals("deleted") || key.equals("pos_deleted")) {
            mDeleted = (String) val;
        } else if (key.equals("sync_id") || key.equals("source_id")) {
            mSyncId = (String) val;
        }
    }

    /**
     * Only a positive id produces a deleted record (mDeleted "1", operation DELETE); for zero or
     * less the default record comes back. The id goes into mId, while createDeletedNotes stores it
     * in mNoteId instead.
     */
    public static CloudNotePos createDeletedNotePos(int notePosId, String syncId) {
        CloudNotePos bm = new CloudNotePos();
        if (notePosId > 0) {
            bm.mDeleted = "1";
            bm.mId = String.valueOf(notePosId);
            if (!TextUtils.isEmpty(syncId)) {
                bm.mSyncId = syncId;
            }
            bm.mOperation = Operation.DELETE;
        }
        return bm;
    }

    @Override
    public boolean equals(Object bm) {
        // A record with an empty sync id equals nothing, not even itself; the position and ids
        // take no part.
        if (TextUtils.isEmpty(mSyncId) || bm == null)
            return false;
        if (bm instanceof CloudNotePos) {
            CloudNotePos cb = (CloudNotePos) bm;
            return mSyncId.equals(cb.mSyncId);
        }
        return false;
    }
    
    /**
     * Kept in step with equals by hashing the same sync id.
     */
    public int hashCode() {
        return mSyncId.hashCode();
    }

    /**
     * Only the position is compared; ids, flags and sync id are ignored.
     */
    public boolean equalsNotePosContent(CloudNotePos b) {
        return CommonUtil.persionalEqual(mPos, b.mPos);
    }

    /**
     * createDeletedNotes(7, "s") gives mNoteId "7", mSyncId "s", mDeleted "1" and operation
     * DELETE, and leaves mId unset.
     */
    public static CloudNotePos createDeletedNotes(int posId, String syncId) {
        CloudNotePos n = new CloudNotePos();
        if (posId > 0) {
            n.mDeleted = "1";
            n.mNoteId = String.valueOf(posId);
            if (!TextUtils.isEmpty(syncId)) {
                n.mSyncId = syncId;
            }
            n.mOperation = Operation.DELETE;
        }
        return n;
    }
    
    public void log() {
        CommonUtil.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        CommonUtil.log(TAG, "mOperation = " + mOperation.toString());
        CommonUtil.log(TAG, "mId = " + mId);
        CommonUtil.log(TAG, "mNoteId = " + mNoteId);
        CommonUtil.log(TAG, "mSyncId = " + mSyncId);
        CommonUtil.log(TAG, "mPos = " + mPos);
        CommonUtil.log(TAG, "mDirty = " + mDirty);
        CommonUtil.log(TAG, "mDeleted = " + mDeleted);
        CommonUtil.log(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    /**
     * Positions are parsed as integers, so "10" sorts after "9", unlike string order. An argument
     * that is not a CloudNotePos compares as equal (0).
     */
    @Override
    public int compareTo(Object another) {
        if (another instanceof CloudNotePos) {
            if (Integer.valueOf(mPos) > Integer.valueOf(((CloudNotePos)another).mPos)) {
                return 1;
            } else if (Integer.valueOf(mPos) < Integer.valueOf(((CloudNotePos)another).mPos)) {
                return -1;
            }
        }
        return 0;
    }

    
}
