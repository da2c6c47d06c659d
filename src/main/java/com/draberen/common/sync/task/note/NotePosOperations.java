/*
 * Turns a CloudNotePos into one ContentProvider operation on the note position table and appends
 * it to a shared BatchOperation. ADD builds an insert; REPLACE builds an update that selects rows
 * by note id rather than by row id. Any other operation queues nothing.
 */
package com.draberen.common.sync.task.note;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.draberen.common.sync.task.CloudObject.Operation;
import com.draberen.common.sync.task.NoteTask.Query;
import com.draberen.common.sync.util.BatchOperation;

public class NotePosOperations {

    private Context mContext;
    
    private BatchOperation mBatchOperation;
    
    private ContentValues mValues = new ContentValues();
    
    public NotePosOperations( Context context,BatchOperation batchOperation) {
        mContext = context;
        mBatchOperation = batchOperation;
    }

    
    public static NotePosOperations createOrModifyNote(Context context, CloudNotePos cnp, BatchOperation batchOperation) {
        return new NotePosOperations(context, cnp, batchOperation);
    }
    
    /**
     * For REPLACE the selection is notesId, so every position row belonging to that note is
     * updated, not one row by its own id.
     */
    public NotePosOperations(Context context, CloudNotePos cnp, BatchOperation batchOperation) {
        this(context, batchOperation);
        Builder cpo = null;
        if(cnp.mOperation.equals(Operation.ADD)) {
            putEventValues(cnp, mValues);
            cpo = newInsertCpo(Query.POS_CONTENT_URI).withValues(mValues);
        } else if (cnp.mOperation.equals(Operation.REPLACE)){
            putEventValues(cnp, mValues);
            cpo = newModifyCpo(Query.POS_CONTENT_URI,cnp.mNoteId).withValues(mValues);
        }
        if(cpo != null) {
            batchOperation.add(cpo.build());
        }
    }
    
    /**
     * mNoteId must be numeric. With mPos "-1" and mDirty "" the values are just notesId and
     * pos_dirty=0, so the pos column is not written.
     */
    public static void putEventValues(CloudNotePos cnp,ContentValues cv) {
        cv.put("notesId", Integer.valueOf(cnp.mNoteId));
        if (!"-1".equals(cnp.mPos)) {
            cv.put("pos", Integer.valueOf(cnp.mPos));
        }
        cv.put("pos_dirty", Integer.valueOf((TextUtils.isEmpty(cnp.mDirty))?0:Integer.valueOf(cnp.mDirty)));
    }
    
    
    public static Builder newInsertCpo(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }
    
    /**
     * The note id is bound as a selection argument rather than joined into the selection text.
     */
    public static Builder newModifyCpo(Uri uri, String noteId) {
        return ContentProviderOperation.newUpdate(uri).withSelection("notesId=?", new String[]{noteId});
    }
    
    public static Builder newDeleteCpo(Uri uri, String noteId) {
        return ContentProviderOperation.newDelete(uri).withSelection("notesId=?", new String[]{noteId});
    }
}
