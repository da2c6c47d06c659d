/*
 * Turns a CloudNote into one ContentProvider operation on the notes table and appends it to a
 * shared BatchOperation that the caller applies later. The note constructor builds an insert for
 * ADD and an update by row id for REPLACE; any other operation queues nothing. putEventValues maps
 * the note's fields onto column values, and queryNotesNumber counts live notes directly through
 * the content resolver.
 */
package com.draberen.common.sync.task.note;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.draberen.common.sync.task.CloudObject.Operation;
import com.draberen.common.sync.task.NoteTask.Query;
import com.draberen.common.sync.util.BatchOperation;

public class NoteOperations {

    private Context mContext;

    private BatchOperation mBatchOperation;

    /**
     * Each instance fills these values once, for the single operation it builds.
     */
    private ContentValues mValues = new ContentValues();

    public NoteOperations(Context context, CloudNote cNote, BatchOperation batchOperation) {
        this(context, batchOperation);
        Builder cpo = null;
        // Only the ADD path writes pos, so a REPLACE update keeps the position already stored in
        // the row.
        if (cNote.mOperation.equals(Operation.ADD)) {
            putEventValues(cNote, mValues);
            mValues.put("pos", cNote.mPos);
            cpo = newInsertCpo(Query.CONTENT_URI).withValues(mValues);
        } else if (cNote.mOperation.equals(Operation.REPLACE)) {
            putEventValues(cNote, mValues);
            // mId must be a numeric string; it is appended to the URI so the update targets that
            // single row.
            cpo = newModifyCpo(ContentUris.withAppendedId(Query.CONTENT_URI, Long.valueOf(cNote.mId))).withValues(mValues);
        }

        if (cpo != null) {
            batchOperation.add(cpo.build());
        }
    }

    public NoteOperations(Context context, BatchOperation batchOperation) {
        mContext = context;
        mBatchOperation = batchOperation;
    }

    
    public static NoteOperations createOrModifyNote(Context context, CloudNote cn, BatchOperation batchOperation) {
        return new NoteOperations(context, cn, batchOperation);
    }

    /**
     * A call timestamp that is not numeric is stored as 0 instead of failing. deleted is parsed
     * with Integer.valueOf, so mDeleted must be numeric.
     */
    public static void putEventValues(CloudNote cn, ContentValues cv) {
        try {
            cv.put("call_timestamp", Long.valueOf(cn.mCallTimeStamp));
        } catch (NumberFormatException e) {
            cv.put("call_timestamp", Integer.valueOf(0));
        }
        cv.put("call_search_name", cn.mcallSearchName);
        cv.put("call_search_number", cn.mCallSearchNumber);
        cv.put("deleted", Integer.valueOf(cn.mDeleted));
        cv.put("detail", cn.mDetail);
        // An empty or null dirty flag is stored as 0; "1" is stored as 1.
        cv.put("dirty", Integer.valueOf(!(TextUtils.isEmpty(cn.mDirty))? Integer.valueOf(cn.mDirty):0));
        cv.put("favorite", cn.mFavorite);
        cv.put("location", cn.mLocation);
        cv.put("modify_time", cn.mModifyTime);
        cv.put("source_id", cn.mSyncId);
        cv.put("weather", cn.mWeather);
        cv.put("title", cn.mTitle);
        cv.put("markdown", cn.mMarkdown);
        cv.put("preset_tip", "0");// must set preset_tip 0 if get event from
                                  // cloud note;
    }


    /**
     * Counts rows that are neither deleted nor preset tips. If the query returns null, getCount
     * throws, the catch turns this into 0, and the finally skips closing.
     */
    public static int queryNotesNumber(Context context){
        Cursor c = context.getContentResolver().query(Query.CONTENT_URI, new String[] {
            "_id"
        }, "deleted = 0 and preset_tip = 0", null, null);
        
        int notesNumber = 0;
        try {
            notesNumber = c.getCount();
        } catch (Exception e) {
            notesNumber = 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return notesNumber;
    }
    
    public static Builder newInsertCpo(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public static Builder newModifyCpo(Uri uri) {
        return ContentProviderOperation.newUpdate(uri).withSelection("", null);
    }

    public static Builder newDeleteCpo(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }
}
