/*
 * Synchronises notes, their position records and their image files between a local content
 * provider and a remote sync service. Scanning gathers dirty local note and position rows into
 * maps keyed by local id and asks the server which referenced images it lacks. The server change
 * lists then fill mDownloadList and mServerPosDirty, with addSnote and addSPos deciding for each
 * sync id whether it is an add, replace, create or delete. Uploads send images first, then note
 * and position JSON in capped batches, and the sync ids the server assigns come back as CREATE
 * entries. Downloads fetch each listed note and its missing images, and updateDiff applies the
 * result to the provider in batches flushed at 499 operations before clearing dirty flags.
 */
package com.draberen.common.sync.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.http.download.CommonDownloadExcutor;
import com.draberen.common.sync.http.download.DownloadExcutor;
import com.draberen.common.sync.task.note.CloudNote;
import com.draberen.common.sync.task.note.CloudNotePos;
import com.draberen.common.sync.task.note.NoteOperations;
import com.draberen.common.sync.task.note.NotePosOperations;
import com.draberen.common.sync.util.BatchOperation;
import com.draberen.common.sync.util.CloudSyncFile;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync task for notes under task id Constants.TO_SYNC_NOTES. Its collections are instance state
 * shared by all the hook methods below: scanning and parsing fill them, and the upload, download
 * and update steps consume them. resetData empties them between passes, and clearData may also
 * null them.
 */
public class NoteTask extends CloudSyncBaseTask {

    private static final String TAG = "NoteTask";

    // Define the note http protocol max lenth
    protected static final int MAX_JSON_SIZE_PER_UPLOAD = 1024 * 1024;

    // Used to indicate current insert note http's json size, use it to Control Insert note local db timing. (should < 300KB)
    private int mCurrentLength;

    /************ Detail related ****************/
    /* default as local _id is KEY */
    // Local data's dirty records
    protected HashMap<Integer, CloudNote> mLocalDetailDirty = new HashMap<Integer, CloudNote>();

    // Server sync list's dirty records
    protected List<CloudNote> mServerDetailDirty = new ArrayList<CloudNote>();

    // Records need downloaded from server
    protected Set<CloudNote> mDownloadList = new HashSet<CloudNote>();

    /************ Sending related ****************/
    // Used to save note_detail who need Insert into local db
    protected List<CloudNote> mAddNotesList = new ArrayList<CloudNote>();

    // All local sync ids mapped to local ids
    protected HashMap<String, Long> mLocalDetailSyncIds = null;

    /************ Image related ****************/
    protected List<String> mUploadImageList = new ArrayList<String>();
    /**
     * Image names that incoming notes reference but that are not yet in the image folder.
     * parseImageFromNote fills it and downloadImageDiff downloads each entry.
     */
    protected List<String> mDownloadImageList = new ArrayList<String>();
    /**
     * Image names whose local files must be removed because the server dropped them from a
     * replaced note or deleted the note. updateImageDiff removes them.
     */
    protected List<String> mDeleteImageList = new ArrayList<String>();
    /**
     * Shared downloader reused for every image fetched by downImage.
     */
    protected CommonDownloadExcutor mDownloader = new CommonDownloadExcutor();

    /************ Position related ****************/
    /* default as note_id is KEY */
    protected HashMap<Integer, CloudNotePos> mLocalPosDirty = new HashMap<Integer, CloudNotePos>();
    /**
     * Built lazily by queryLocalPosSyncIds from the notes table, mapping a note's sync id to its
     * local note _id. addSPos uses it to fill CloudNotePos.mNoteId, because positions are keyed by
     * note id.
     */
    protected HashMap<String, Long> mLocalPosSyncIds = null;
    /**
     * Position changes to apply locally, collected from server lists and from the syncid maps
     * returned after an upload. updatePosDiff sorts this list and applies it.
     */
    protected List<CloudNotePos> mServerPosDirty = new ArrayList<CloudNotePos>();

    public NoteTask(Context context) {
        super(context);
    }

    @Override
    protected void execute() throws Exception {
        // Must run first, because the first-login branch below and the later parsing all read
        // mIsFirstLogin.
        init();
        if (mIsFirstLogin && mHandleFirstLogin) {
            handleFirstLogin();
        }
        /*
         * The ordinary synchronization process
         */
        handleNormalSync();
    }

    @Override
    protected void init() throws Exception {
        // The first-login state is looked up per task id and account, so each account has its own
        // first-sync state for notes.
        mIsFirstLogin = CommonUtil.isFirstLogin(mContext, getTaskId(), mAccount.getId());
        mHandleFirstLogin = true;
    }

    @Override
    protected void scanDiff() throws Exception {
        CommonUtil.log(TAG, "scanDiff()" + getTaskId());
        // Seeds mDataChanged with the first-login flag. downloadDiff fetches the modified list
        // again through getSyncList while this flag is still set.
        mDataChanged = mIsFirstLogin;
        scanNoteDiff();
        scanPosDiff();
        scanImageDiff();
    }

    private void scanNoteDiff() throws Exception {
        ContentResolver resolver = mContext.getContentResolver();
        // The selection returns only rows with dirty = 1 and preset_tip = 0, so a deleted row is
        // seen here only when it is also flagged dirty.
        Cursor c = resolver.query(Query.CONTENT_URI, null, Query.SELECTION_DIRTY, null, null);

        try {
            while (c.moveToNext()) {
                checkCanceled();

                int _id = c.getInt(c.getColumnIndex(Query._ID));
                String syncId = c.getString(c.getColumnIndex(Query.SOURCEID));

                boolean isDirty = (1 == c.getInt(c.getColumnIndex(Query.DIRTY)));
                boolean isDeleted = (1 == c.getInt(c.getColumnIndex(Query.DELETED)));

                // A deleted row only needs its local id and sync id for the server delete, so the
                // rest of the row is not parsed. The map key is _id, so each row yields one entry.
                if (isDeleted) {
                    CloudNote note = CloudNote.createDeletedNotes(_id, syncId);
                    mLocalDetailDirty.put(_id, note);
                    continue;
                }

                if (isDirty) {
                    // A dirty row that is not deleted is parsed whole from the cursor, so its full
                    // content can be uploaded.
                    CloudNote cloudnote = CloudNote.valueOf(null, c);
                    mLocalDetailDirty.put(_id, cloudnote);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a cancellation raised by checkCanceled, is replaced by a
            // generic exception. The finally block still closes the cursor.
            throw new Exception("scan diff error");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void scanPosDiff() throws Exception {
        ContentResolver resolver = mContext.getContentResolver();
        // Same scan as scanNoteDiff but over the position table. Entries are keyed by the owning
        // note id, so a note has at most one dirty position entry.
        Cursor c = resolver.query(Query.POS_CONTENT_URI, null, Query.POS_SELECTION_DIRTY, null, null);

        try {
            while (c.moveToNext()) {
                checkCanceled();
                int noteId = c.getInt(c.getColumnIndex(Query.POS_NOTES_ID));
                String syncId = c.getString(c.getColumnIndex(Query.POS_SYNCID));
                boolean isDirty = (1 == c.getInt(c.getColumnIndex(Query.POS_DIRTY)));
                boolean isDeleted = (1 == c.getInt(c.getColumnIndex(Query.POS_DELETED)));

                if (isDeleted) {
                    // A deleted position keeps only its note id and sync id, which are all the
                    // server delete and the later local delete need.
                    CloudNotePos pos = CloudNotePos.createDeletedNotes(noteId, syncId);
                    mLocalPosDirty.put(noteId, pos);
                    continue;
                }

                if (isDirty) {
                    CloudNotePos cloudpos = CloudNotePos.valueOf(null, c);
                    mLocalPosDirty.put(noteId, cloudpos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("scan pos diff error");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void scanImageDiff() throws Exception {
        // parse local detail list
        CommonUtil.log(TAG, "getuploadImagesList()" + getTaskId());
        // Built as image name to MD5 of the local file bytes. Repeated names collapse into one
        // key.
        JSONObject images = new JSONObject();
        for (CloudNote note : mLocalDetailDirty.values()) {
            // Only notes that are not deleted and have detail items are checked; a deleted note's
            // images need no upload.
            if (note.mDetailList != null && note.mDetailList.size() > 0 && !note.mDeleted.equals("1")) {
                for (CloudNote.NoteDetailInfo detail : note.mDetailList) {
                    if (detail.mType == CloudNote.DetailType.IMAGE) {
                        // Only IMAGE details are hashed. The bytes come from getImagesByName,
                        // which returns null for a name outside the image folder or a missing
                        // file.
                        images.put(detail.mSrc, CommonUtil.getPhotoMD5(getImagesByName(detail.mSrc)));
                    }
                }
            }
        }
        // The status request is skipped entirely when no dirty note references an image, so
        // mUploadImageList then stays empty.
        if (images.length() > 0) {
            JSONObject data = new JSONObject();
            data.put("add", images);
            // Sent on the current thread with body {"add": {name: md5, ...}}. The reply's
            // "missing" array names the images the server lacks.
            CommonHttpUtils.postInCurrentThread("https://api-sync-cloud.example/v2/" + mAccount.getId()
                    + "/f/note/image/status/", data, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                }

                @Override
                public void onError(int errorCode, String errorInfo) throws Exception {
                    parseErrorInfo(errorInfo);
                    throw new Exception("get image status error");
                }

                @Override
                public void onEnd(String result, HashMap<String, String> headers) throws Exception {
                    // Only data.missing is read. For example, a reply listing ["a.jpg"] queues
                    // a.jpg for uploadImageDiff.
                    JSONObject jResult = new JSONObject(result).getJSONObject("data");
                    parseImagesFromJson(jResult);

                }
            }, mAccount.getTicket(), null);
        }


    }

    private void parseImagesFromJson(JSONObject json) throws Exception {
        // getJSONArray throws when "missing" is absent, which surfaces through the onEnd callback.
        JSONArray missing = json.getJSONArray("missing");
        if (missing.length() > 0) {
            int length = missing.length();
            for (int i = 0; i < length; i++) {
                String imageName = (String) missing.get(i);
                mUploadImageList.add(imageName);
            }
        }
    }

    @Override
    protected void scanServerDiff() throws Exception {
        CommonUtil.log(TAG, "scanServerDiff()" + getTaskId());
        // First request: the change list since the last stored sync version, passed as the version
        // argument. Its Cloud-Version header becomes mCurrentVersion, which insertDB later
        // records.
        CommonHttpUtils.get("https://api-sync-cloud.example/v2/" + mAccount.getId() + "/m/note/?listOnly=true",
                new HttpCallBackListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onError(int errorCode, String errorInfo) throws Exception {
                parseErrorInfo(errorInfo);
                throw new Exception("get modified note sync list error");
            }

            @Override
            public void onEnd(String result, HashMap<String, String> headers) throws Exception {
                JSONObject jResult = new JSONObject(result).getJSONObject("data");
                // Passing false marks these entries as changes since the last sync. During first
                // login this is what sets mIsModifiedByServerBeforeFirstLogin on them.
                parseNotesFromJson(jResult, false);

                mCurrentVersion = headers.get("Cloud-Version");
            }
        }, mAccount.getTicket(), mDbHelper.getLastSyncVerByType(getTaskId(), mAccount.getId()),
                true);

        // Second request to the same list with no version, so the server returns its full list.
        // These entries are parsed with isDownloadAll true and do not update mCurrentVersion.
        CommonHttpUtils.get("https://api-sync-cloud.example/v2/" + mAccount.getId() + "/m/note/?listOnly=true",
                new HttpCallBackListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onError(int errorCode, String errorInfo) throws Exception {
                parseErrorInfo(errorInfo);
                throw new Exception("get all note sync list error");
            }

            @Override
            public void onEnd(String result, HashMap<String, String> headers) throws Exception {
                JSONObject jResult = new JSONObject(result).getJSONObject("data");
                // Entries already taken from the first request are filtered again: mDownloadList
                // is a set, and addSPos skips positions already in mServerPosDirty.
                parseNotesFromJson(jResult, true);

            }
        }, mAccount.getTicket(), null,
                true);
    }

    /**
     * The "note" part carries note details and the "note-extra" part carries positions. Both keys
     * must be present, or getJSONObject throws.
     */
    protected void parseNotesFromJson(JSONObject result, boolean isDownloadAll) throws Exception {
        parseDetailFromJson(result.getJSONObject("note"), isDownloadAll);
        parsePosFromJson(result.getJSONObject("note-extra"), isDownloadAll);
    }

    private void parseDetailFromJson(JSONObject result, boolean isDownloadAll) throws Exception {
        // On first login, server deletions are ignored so that nothing local is removed before the
        // local data has been merged.
        if (!mIsFirstLogin) {
            parseDeletedDetailFromJson(result);
        }
        // Replace entries are processed on every pass, first login included.
        parseReplaceDetailFromJson(result, isDownloadAll);
    }

    private void parsePosFromJson(JSONObject result, boolean isDownloadAll) throws Exception {
        if (!mIsFirstLogin) {
            parseDeletedPosFromJson(result);
        }
        parseReplacePosFromJson(result, isDownloadAll);
    }

    /**
     * Used to parse all local note deleted operation
     *
     * @param result
     * @throws Exception
     */
    private void parseDeletedDetailFromJson(JSONObject result)
            throws Exception {
        try {
            // A missing or null "delete" field means no server deletions. Parse errors are only
            // printed, so the remaining ids in a malformed list are skipped without failing the
            // sync.
            if (!result.isNull("delete")) {
                JSONArray deleteSyncIds = result.getJSONArray("delete");
                for (int i = 0; i < deleteSyncIds.length(); i++) {
                    CloudNote note = new CloudNote();
                    String syncId = deleteSyncIds.getString(i);
                    note.mOperation = CloudObject.Operation.DELETE;
                    note.mSyncId = syncId;
                    // addSnote accepts a delete only for a sync id present locally and fills in
                    // the local _id, which parseImageFromNote then needs to find the note's images
                    // to remove.
                    if (addSnote(note)) {
                        parseImageFromNote(note);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseDeletedPosFromJson(JSONObject result)
            throws Exception {
        try {
            // Position deletes only queue a DELETE when the sync id is known locally. addSPos
            // resolves it to the owning note's local _id.
            if (!result.isNull("delete")) {
                JSONArray deleteSyncIds = result.getJSONArray("delete");
                for (int i = 0; i < deleteSyncIds.length(); i++) {
                    CloudNotePos pos = new CloudNotePos();
                    String syncId = deleteSyncIds.getString(i);
                    pos.mOperation = CloudObject.Operation.DELETE;
                    pos.mSyncId = syncId;
                    addSPos(pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseReplaceDetailFromJson(JSONObject result, boolean isPulledAllData)
            throws JSONException {
        try {
            // Only the keys of "replace" are used here. Each key is a sync id whose full note is
            // fetched later by downloadNoteDiff.
            if (!result.isNull("replace")) {
                JSONObject updates = result.getJSONObject("replace");
                Iterator<String> keys = updates.keys();
                while (keys.hasNext()) {
                    String syncId = keys.next();
                    CloudNote note = new CloudNote();
                    note.mSyncId = syncId;
                    /**
                     * Authentication local database there exists a sync_id
                     * replace,there are not replace add
                     */
                    Cursor c = mResolver.query(Query.CONTENT_URI, new String[]{
                            Query._ID
                    }, "source_id=?", new String[]{
                            syncId
                    }, null);
                    // A sync id already stored locally becomes REPLACE and an unknown one becomes
                    // ADD. addSnote checks this again against its cached map.
                    if (c.moveToFirst()) {
                        note.mOperation = CloudObject.Operation.REPLACE;
                    } else {
                        note.mOperation = CloudObject.Operation.ADD;
                    }
                    // Only entries from the since-last-version list are flagged during first
                    // login, which lets addSnote detect conflicts with local edits.
                    if (mIsFirstLogin && !isPulledAllData) {
                        note.mIsModifiedByServerBeforeFirstLogin = true;
                    }
                    c.close();
                    // Added to a set, so the same sync id met in both list requests collapses when
                    // CloudNote's equals and hashCode treat the entries as equal.
                    mDownloadList.add(note);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseReplacePosFromJson(JSONObject result, boolean isPulledAllData) throws JSONException {
        try {
            if (!result.isNull("replace")) {
                JSONObject updates = result.getJSONObject("replace");
                Iterator<String> keys = updates.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Unlike notes, the list already carries the position content, so it is parsed
                    // immediately and never downloaded separately.
                    CloudNotePos pos = CloudNotePos.valueOf(updates.getJSONObject(key));
                    pos.mSyncId = key;
                    pos.mOperation = CloudObject.Operation.REPLACE;
                    if (mIsFirstLogin && !isPulledAllData) {
                        pos.mIsModifiedByServerBeforeFirstLogin = true;
                    }
                    addSPos(pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a server-side note change is queued in mServerDetailDirty and adjusts its
     * operation and local id. It returns true when the note was queued, and also for the
     * first-login conflict case. Callers use true to go on with image handling and local
     * insertion.
     */
    protected boolean addSnote(CloudNote note) {
        // The sync-id cache is loaded on first use and reused until resetData nulls it.
        if (mLocalDetailSyncIds == null) {
            queryLocalNoteSyncIds();
        }
        // First-login conflict: a server-modified note that matches a local dirty note by
        // CloudNote.equals but differs in content is kept as a separate copy.
        if (mIsFirstLogin && (note.mIsModifiedByServerBeforeFirstLogin)) {
            for (CloudNote item : mLocalDetailDirty.values()) {
                // The server copy loses its local and sync ids and becomes a dirty ADD.
                // downloadNoteDiff then inserts it as a new local row, and being dirty it is
                // uploaded later as a new note, so neither side's edits are lost.
                if (item.mOperation != CloudObject.Operation.DELETE && !TextUtils.isEmpty(item.mSyncId) && item.equals(note) && !item.equalsNoteContent(note)) {
                    // dirty note items need upload with new syncId create
                    note.mId = null;
                    note.mSyncId = null;
                    note.mOperation = CloudObject.Operation.ADD;
                    // marked note as dirty, so it will upload.
                    note.mDirty = "1";
                    return true;
                }
            }
            // identical: as dirty data exist in both sides, only happens in first-time login scenario

        }
        // Outside first login every change is processed. During first login, a note equal to a
        // local dirty note is skipped unless the server flagged it, because the local copy is
        // uploaded instead.
        if (!mIsFirstLogin || !mLocalDetailDirty.values().contains(note) || (note.mIsModifiedByServerBeforeFirstLogin)) {
            if (note.mOperation.equals(CloudObject.Operation.ADD)) {
                // An ADD for a sync id already stored locally is dropped, since the row exists.
                if (mLocalDetailSyncIds.containsKey(note.mSyncId)) {
                    return false;
                }
            } else if (note.mOperation.equals(CloudObject.Operation.REPLACE)) {
                // A REPLACE for an unknown sync id turns into an ADD, so downloadNoteDiff inserts
                // it. A known one receives the local _id used for the update.
                if (!mLocalDetailSyncIds.containsKey(note.mSyncId)) {
                    note.mOperation = CloudObject.Operation.ADD;
                } else {
                    note.mId = String.valueOf(mLocalDetailSyncIds.get(note.mSyncId));
                }
            } else if (note.mOperation.equals(CloudObject.Operation.CREATE)) {
                // A CREATE carries a sync id the server just assigned; if another local row
                // already has it, false is returned and updateCreateDetail handles the clash.
                if (mLocalDetailSyncIds.containsKey(note.mSyncId)) {
                    return false;
                }
            } else if (note.mOperation.equals(CloudObject.Operation.DELETE)) {
                // Deleting a note that is not stored locally is a no-op, so false is returned.
                // Otherwise the local _id is attached for the row delete.
                if (!mLocalDetailSyncIds.containsKey(note.mSyncId)) {
                    return false;
                }
                note.mId = mLocalDetailSyncIds.get(note.mSyncId).toString();
            }

            // The list membership test uses CloudNote.equals, so an entry equal to one already
            // queued is not added twice and false is returned.
            if (!mServerDetailDirty.contains(note)) {
                return mServerDetailDirty.add(note);
            }
            return false;
        }
        return false;
    }

    /**
     * Position counterpart of addSnote. It resolves the sync id to the owning note's local _id and
     * queues the change in mServerPosDirty, returning whether it was added.
     */
    private boolean addSPos(CloudNotePos pos) {
        if (mLocalPosSyncIds == null) {
            queryLocalPosSyncIds();
        }

        if (mIsFirstLogin && (pos.mIsModifiedByServerBeforeFirstLogin)) {
            for (CloudNotePos item : mLocalPosDirty.values()) {
                if (item.mOperation != CloudObject.Operation.DELETE && TextUtils.isEmpty(item.mSyncId)) {
                }
            }
        }
        // do not add same dirty positions with 1st login
        if (mIsFirstLogin && (mLocalPosDirty.values().contains(pos))) {
            return false;
        }
        // An ADD whose sync id is already stored locally is dropped.
        if (pos.mOperation.equals(CloudObject.Operation.ADD)) {
            if (mLocalPosSyncIds.containsKey(pos.mSyncId)) {
                return false;
            }
        } else if (pos.mOperation.equals(CloudObject.Operation.REPLACE)) {
            // An unknown sync id turns a REPLACE into an ADD. updatePosDiff then resolves its note
            // id by sync id, which works once the note itself has been inserted.
            if (!mLocalPosSyncIds.containsKey(pos.mSyncId)) {
                pos.mOperation = CloudObject.Operation.ADD;
            } else {
                pos.mNoteId = String.valueOf(mLocalPosSyncIds.get(pos.mSyncId));
            }
        }
        // A CREATE from the upload reply is dropped when the sync id is already known. Its mNoteId
        // already holds the local note id the server echoed.
        if (pos.mOperation.equals(CloudObject.Operation.CREATE)) {
            if (mLocalPosSyncIds.containsKey(pos.mSyncId)) {
                return false;
            }
        }
        // Deletes of unknown positions are dropped. Known ones receive the local note id that the
        // provider delete targets.
        if (pos.mOperation.equals(CloudObject.Operation.DELETE)) {
            if (!mLocalPosSyncIds.containsKey(pos.mSyncId)) {
                return false;
            }
            pos.mNoteId = mLocalPosSyncIds.get(pos.mSyncId).toString();
        }

        if (!mServerPosDirty.contains(pos)) {
            return mServerPosDirty.add(pos);
        }
        return false;
    }

    /**
     * Reads every note row, dirty or not, so that addSnote can tell existing sync ids from new
     * ones. Rows with an empty or null source_id are skipped.
     */
    protected void queryLocalNoteSyncIds() {
        if (mLocalDetailSyncIds == null) {
            Cursor c = mResolver.query(Query.CONTENT_URI, new String[]{
                    Query.SOURCEID,
                    Query._ID
            }, null, null, null);
            // The map is created before the loop, so an empty table still leaves a non-null map
            // and the query is not repeated.
            mLocalDetailSyncIds = new HashMap<String, Long>();
            while (c.moveToNext()) {
                String sync = c.getString(c.getColumnIndex(Query.SOURCEID));
                long _id = c.getLong(c.getColumnIndex(Query._ID));
                // A duplicate source_id keeps the _id of the last row the cursor returned.
                if (!TextUtils.isEmpty(sync)) {
                    mLocalDetailSyncIds.put(sync, _id);
                }
            }
            c.close();
        }
    }

    /**
     * Also reads the notes table, because a position is identified by its note's _id. The
     * resulting map therefore gives, for each note sync id, the local note _id.
     */
    protected void queryLocalPosSyncIds() {
        if (mLocalPosSyncIds == null) {
            Cursor c = mResolver.query(Query.CONTENT_URI, new String[]{
                    Query.SOURCEID,
                    Query._ID
            }, null, null, null);

            mLocalPosSyncIds = new HashMap<String, Long>();
            while (c.moveToNext()) {
                String sync = c.getString(c.getColumnIndex(Query.SOURCEID));
                long _id = c.getLong(c.getColumnIndex(Query._ID));
                if (!TextUtils.isEmpty(sync)) {
                    mLocalPosSyncIds.put(sync, _id);
                }
            }
            c.close();
        }
    }

    @Override
    protected void uploadDiff() throws Exception {
        CommonUtil.log(TAG, "uploadDiff()" + getTaskId());
        // Images are sent before the note JSON, so the server already holds the files that the
        // uploaded notes reference.
        uploadImageDiff();
        uploadNoteDiff();
    }

    private void uploadImageDiff() throws Exception {
        // Each missing image is uploaded in turn. An error callback throws and stops the remaining
        // uploads.
        for (String imageName : mUploadImageList) {
            uploadImage(imageName);
        }
    }

    /**
     * Sends the file bytes with their MD5 and detected image type. An image whose bytes cannot be
     * read is silently skipped.
     */
    private void uploadImage(String imageName) throws Exception {
        byte[] images = getImagesByName(imageName);
        if (images != null) {
            CommonHttpUtils.putPhoto("https://api-sync-cloud.example/v2/" + mAccount.getId() + "/f/note/image/"
                    + imageName + "/",
                    images, new HttpCallBackListener() {

                        @Override
                        public void onStart(String url) {
                        }

                        @Override
                        public void onError(int errorCode, String errorInfo) throws Exception {
                            parseErrorInfo(errorInfo);
                            throw new Exception("upload image error");
                        }

                        @Override
                        public void onEnd(String result, HashMap<String, String> headers) throws Exception {

                        }
                    }, mAccount.getTicket(),
                    null, CommonUtil.getPhotoMD5(images), true, CommonUtil.getImageType(images));
        }

    }

    /**
     * Returns the whole file as bytes, or null when the name is null, leaves the image folder, is
     * missing or is not a plain file, or when reading fails with an IOException.
     */
    private byte[] getImagesByName(String name) {
        byte[] bs = null;
        FileInputStream localInputStream = null;
        ByteArrayOutputStream localByteArrayOutputStream = null;
        // The name is appended directly to the storage path, so the containment check on the next
        // lines decides whether the path is accepted.
        String imagePath = Constants.NOTE_IMAGE_STORAGE_PATH + name;
        try {
            File f = new File(imagePath);
            // The containment check runs before any file access, so a name such as ../x.jpg is
            // never opened.
            if (isInImageDirectory(name) && f.exists() && f.isFile()) {
                localInputStream = new FileInputStream(f);
                localByteArrayOutputStream = new ByteArrayOutputStream(1000);
                byte[] b = new byte[1000];
                int n;
                while ((n = localInputStream.read(b)) != -1) {
                    localByteArrayOutputStream.write(b, 0, n);
                }
                localInputStream.close();
                localByteArrayOutputStream.close();
                // Reading uses a 1000-byte buffer until read returns -1. For example, a 2500-byte
                // file is read as 1000 + 1000 + 500 bytes.
                return localByteArrayOutputStream.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bs;
    }

    /**
     * True only when the canonical parent of storage path + name is the canonical image folder or
     * lies below it. Canonical paths resolve .. segments, so they cannot move the file outside the
     * folder.
     */
    private static boolean isInImageDirectory(String name) throws IOException {
        if (name == null) {
            return false;
        }
        // Both sides are canonicalised so that symbolic links and .. segments are compared in
        // resolved form.
        File base = new File(Constants.NOTE_IMAGE_STORAGE_PATH).getCanonicalFile();
        File parent = new File(Constants.NOTE_IMAGE_STORAGE_PATH + name).getCanonicalFile().getParentFile();
        // Walks up from the file's parent. For "a.jpg" the first parent is the folder itself, so
        // true. "sub/a.jpg" matches one level up. "../a.jpg" starts above the folder and never
        // meets it, so the loop ends at the root and returns false.
        while (parent != null) {
            if (parent.equals(base)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * Packs dirty notes and positions into request bodies {"note": [...], "note-extra": [...]}. A
     * body is sent as soon as it exceeds MAX_JSON_SIZE_PER_UPLOAD bytes or holds more than 800
     * entries in either array.
     */
    private void uploadNoteDiff() throws Exception {
        CommonUtil.log(TAG, "uploadNoteDiff() detail dirty size is : " + mLocalDetailDirty.size()
                + " pos dirty size is : " + mLocalPosDirty.size());
        JSONObject jResult = new JSONObject();
        JSONArray jNote = new JSONArray();
        JSONArray jPos = new JSONArray();

        // Dirty notes come first, and each is sent together with its own dirty position when there
        // is one.
        for (CloudNote note : mLocalDetailDirty.values()) {
            checkCanceled();
            jNote.put(note.toJSONObject());
            // Only the first dirty position whose mNoteId equals the note's mId is paired with it.
            for (CloudNotePos pos : mLocalPosDirty.values()) {
                if (note.mId.equals(pos.mNoteId)) {
                    // Clearing mInvalid marks the position as already sent, so the second loop,
                    // which adds only positions with mInvalid set, skips it.
                    pos.mInvalid = false;
                    jPos.put(pos.toJSONObject());
                    break;
                }
            }
            // The check runs after appending, so a batch can exceed the limit by one entry. For
            // example, when the 801st note is appended, jNote.length() is 801, above 800, and all
            // 801 notes go in one request.
            if (jPos.toString().getBytes().length + jNote.toString().getBytes().length > MAX_JSON_SIZE_PER_UPLOAD
                    || jPos.length() > 800 || jNote.length() > 800) {
                CommonUtil.log(TAG,
                        "In note_detail dirty,This json size > 1M or upload json count > 800,Upload this json firstly !!!");
                jResult.put("note", jNote);
                jResult.put("note-extra", jPos);
                uploadNote(jResult);
                // The body and arrays are replaced rather than cleared, so each request gets its
                // own new JSON objects.
                jResult = new JSONObject();
                jNote = new JSONArray();
                jPos = new JSONArray();
            }
        }
        // Second pass: dirty positions whose notes were not dirty, so they were not paired above.
        // Reused arrays may still hold notes left from the first loop.
        for (CloudNotePos pos : mLocalPosDirty.values()) {
            // Only positions still marked invalid are added. The size test below runs for every
            // position, so an oversized remainder from the first loop is also flushed here.
            if (pos.mInvalid) {
                jPos.put(pos.toJSONObject());
            }
            // Same byte and count limits as above, except that the note count is not tested, since
            // this loop adds no notes.
            if (jPos.toString().getBytes().length + jNote.toString().getBytes().length > MAX_JSON_SIZE_PER_UPLOAD
                    || jPos.length() > 800) {
                CommonUtil.log(TAG, "In note_pos dirty,This json size > 1M or upload json count > 800,Upload this json firstly !!!");
                jResult.put("note", jNote);
                jResult.put("note-extra", jPos);
                uploadNote(jResult);
                jResult = new JSONObject();
                jNote = new JSONArray();
                jPos = new JSONArray();
            }
        }
        // Sends whatever remains after both loops. Nothing is sent when there were no dirty rows.
        if (jPos.length() > 0 || jNote.length() > 0) {
            CommonUtil.log(TAG, "Upload the left json !!!");
            jResult.put("note", jNote);
            jResult.put("note-extra", jPos);
            uploadNote(jResult);
        }
    }

    /**
     * Posts one batch together with the last sync version. The reply's syncid maps are turned into
     * CREATE entries for both notes and positions.
     */
    private void uploadNote(JSONObject dirtyJson) throws Exception {
        CommonHttpUtils.postInCurrentThread("https://api-sync-cloud.example/v2/" + mAccount.getId()
                + "/m/note/sync/?listOnly=true", dirtyJson, new HttpCallBackListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onError(int errorCode, String errorInfo) throws Exception {
                parseErrorInfo(errorInfo);
                throw new Exception("upload note error");
            }

            @Override
            public void onEnd(String resultString, HashMap<String, String> headers) throws Exception {
                // Both data.note and data.note-extra are read from the reply. A missing one makes
                // getJSONObject throw inside the callback.
                JSONObject result = new JSONObject(resultString);
                updateCreateDetail(result.getJSONObject("data").getJSONObject("note"));
                updateCreatePos(result.getJSONObject("data").getJSONObject("note-extra"));
            }
        }, mAccount.getTicket(), mDbHelper.getLastSyncVerByType(getTaskId(), mAccount.getId()));
    }

    /**
     * Each syncid entry maps a local note _id, given as a string key, to the sync id the server
     * assigned. Entries accepted by addSnote are later applied in updateDetailDiff, which stores
     * the sync id and clears the dirty flag.
     */
    private void updateCreateDetail(JSONObject detail) throws Exception {
        try {
            // A missing syncid object, or any other error in the outer block, is swallowed, so the
            // batch then records no new sync ids.
            JSONObject updates = detail.getJSONObject("syncid");
            Iterator<String> keys = updates.keys();
            while (keys.hasNext()) {
                CloudNote note = new CloudNote();
                String key = keys.next();
                note.mOperation = CloudObject.Operation.CREATE;
                note.mId = key;
                note.mSyncId = updates.getString(key);
                // Rejection means the assigned sync id already belongs to some local row, or that
                // an equal CREATE is already queued.
                if (!addSnote(note)) {
                    // deal with  servre return syncid local has contains
                    try {
                        CommonUtil.log(TAG, "servre return syncid local has contains");
                        // The key must parse as an integer local id. Otherwise the exception is
                        // printed and this entry is skipped.
                        int k = Integer.valueOf(key);
                        ContentValues cv = new ContentValues();
                        // A new local id in the range 1000000 + k up to 1100000 + k. For example,
                        // k = 12 and a random value of 0.25 give 25000 + 1000000 + 12 = 1025012.
                        int d = (int) (100000.0 * Math.random() + 1E06 + k);
                        // The row is moved to the new _id and marked dirty, so it is sent again on
                        // a later sync rather than keeping the clashing sync id.
                        cv.put(Query._ID, d);
                        cv.put(Query.DIRTY, 1);
                        mResolver.update(Query.CONTENT_URI, cv, "_id=" + k, null);
                        cv.clear();
                        // The position row follows its note to the new id and is also marked
                        // dirty, keeping the notesId link intact.
                        cv.put(Query.POS_NOTES_ID, d);
                        cv.put(Query.POS_DIRTY, 1);
                        mResolver.update(Query.POS_CONTENT_URI, cv, "notesId=" + k, null);

                        // Removing the old id from both dirty maps stops resetLocalChaned from
                        // clearing the dirty flags that were just set. The int is boxed to match
                        // the Integer keys.
                        mLocalDetailDirty.remove(k);
                        mLocalPosDirty.remove(k);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each key is a local note id and each value the assigned position sync id. Accepted entries
     * become CREATE positions whose pos_dirty updatePosDiff clears. Any error, such as a missing
     * syncid object, is swallowed.
     */
    private void updateCreatePos(JSONObject posJson) throws Exception {
        try {
            JSONObject updates = posJson.getJSONObject("syncid");
            Iterator<String> keys = updates.keys();
            while (keys.hasNext()) {
                CloudNotePos pos = new CloudNotePos();
                String key = keys.next();
                pos.mOperation = CloudObject.Operation.CREATE;
                pos.mNoteId = key;
                pos.mSyncId = updates.getString(key);
                addSPos(pos);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void downloadDiff() throws Exception {
        CommonUtil.log(TAG, "downloadDiff()" + getTaskId());
        // spyServer runs first. getSyncList then requests the changes since the last version only
        // when mDataChanged is set.
        spyServer();
        if (mDataChanged) {
            getSyncList();
        }
        downloadNoteDiff();
        downloadImageDiff();
    }

    private void downloadNoteDiff() throws Exception {
        // One request per queued sync id. Replies are parsed in the callback, and a parse error
        // rethrows and stops the loop.
        for (final CloudNote note : mDownloadList) {
            checkCanceled();
            CommonHttpUtils.get("https://api-sync-cloud.example/v2/" + mAccount.getId() + "/r/note/" + note.mSyncId,
                    new HttpCallBackListener() {
                        @Override
                        public void onStart(String url) {
                        }

                        @Override
                        public void onError(int errorCode, String errorInfo) throws Exception {
                            parseErrorInfo(errorInfo);
                            throw new Exception("download note error");
                        }

                        @Override
                        public void onEnd(String resultString, HashMap<String, String> headers) throws Exception {
                            JSONObject result = new JSONObject(resultString);
                            result = result.getJSONObject("data");
                            try {
                                // The server reply supplies the content. The sync id, the
                                // operation chosen during parsing and the first-login flag are
                                // copied from the queued entry, because the reply is not trusted
                                // to carry them.
                                CloudNote n = CloudNote.valueOf(result);
                                n.mSyncId = note.mSyncId;
                                n.mOperation = note.mOperation;
                                n.mIsModifiedByServerBeforeFirstLogin = note.mIsModifiedByServerBeforeFirstLogin;
                                // addSnote may turn REPLACE into ADD, or handle a first-login
                                // conflict by turning the note into an ADD without ids. The
                                // operation is therefore checked only after the call.
                                if (addSnote(n)) {
                                    parseImageFromNote(n);
                                    if (n.mOperation.equals(CloudObject.Operation.ADD)) {
                                        // ADD notes are buffered rather than written through the
                                        // batch. The reply length in characters feeds the 300000
                                        // threshold in addNoteIntoDB.
                                        addNoteIntoDB(n, resultString.length(), false);
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure while parsing or queuing this note aborts the whole
                                // download step with one generic exception.
                                e.printStackTrace();
                                throw new Exception("note net parse error");
                            }
                        }
                    }, mAccount.getTicket(), null,
                    true);
        }
    }

    /**
     * Makes sure the image folder exists before downloading into it.
     */
    private void downloadImageDiff() throws Exception {
        CommonUtil.log(TAG, "download server's image size is : " + mDownloadImageList.size());

        final File imageDirectory = new File(Constants.NOTE_IMAGE_STORAGE_PATH);
        if (!imageDirectory.exists()) {
            imageDirectory.mkdirs();
        }
        if (imageDirectory.exists()) {
            // An empty .nomedia file tells Android media scanners to skip the folder, so note
            // images do not appear in gallery apps.
            File file = new File(imageDirectory, ".nomedia");
            if (!file.exists()) {
                file.createNewFile();
            }
        }
        // Each missing image is downloaded in list order. Names outside the folder are skipped
        // inside downImage.
        for (String imageName : mDownloadImageList) {
            downImage(imageName);
        }
    }

    /**
     * Downloads one image into the note image folder, sending the account ticket as the Ticket
     * parameter. Names failing isInImageDirectory are logged and skipped without a request.
     */
    private void downImage(String imageName) throws Exception {
        if (!isInImageDirectory(imageName)) {
            CommonUtil.log(TAG, "skip image outside image directory");
            return;
        }
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("Ticket", mAccount.getTicket());
        String url = "https://api-sync-cloud.example/v2/" + mAccount.getId() + "/f/note/image/" + imageName + "/";
        mDownloader.startDownloadFile(url, Constants.NOTE_IMAGE_STORAGE_PATH + imageName, new DownloadExcutor.DownloadProgressListener() {

            @Override
            public void onStop(CloudSyncFile info) {
            }

            @Override
            public void onStart(CloudSyncFile info) {
            }

            @Override
            public void onProgress(CloudSyncFile info) {
            }

            @Override
            public void onPause(CloudSyncFile info) {
            }

            @Override
            public void onError(CloudSyncFile info)
                    throws Exception {
                // A failed download removes the partial file, so a later parseImageFromNote sees
                // it as missing and queues it again.
                if (info.exists()) {
                    info.delete();
                }
            }

            @Override
            public void onCompleted(CloudSyncFile info) {
            }
        }, param);
    }

    /**
     * Same request and parsing as the first call in scanServerDiff: changes since the last stored
     * version, with mCurrentVersion taken from the Cloud-Version header.
     */
    private void getSyncList() throws Exception {
        CommonHttpUtils.get("https://api-sync-cloud.example/v2/" + mAccount.getId() + "/m/note/", new HttpCallBackListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onError(int errorCode, String errorInfo) throws Exception {
                parseErrorInfo(errorInfo);
                throw new Exception("get note sync list error");
            }

            @Override
            public void onEnd(String result, HashMap<String, String> headers) throws Exception {
                JSONObject jResult = new JSONObject(result).getJSONObject("data");
                parseNotesFromJson(jResult, false);
                mCurrentVersion = headers.get("Cloud-Version");
            }
        }, mAccount.getTicket(), mDbHelper.getLastSyncVerByType(getTaskId(), mAccount.getId()), true);
    }

    /**
     * Works out which image files a server change requires. ADD queues missing images for
     * download, REPLACE queues missing ones and marks locally referenced images the server no
     * longer lists for deletion, and DELETE marks all of the note's local images for deletion.
     */
    private void parseImageFromNote(CloudNote n) throws Exception {
        // Lists the names currently in the image folder once per note, so each image reference is
        // checked against the files actually present.
        ArrayList<String> localImagesInSDCard = CommonUtil.getFilesNameByDirectory(new File(Constants.NOTE_IMAGE_STORAGE_PATH));
        if (n.mOperation.equals(CloudObject.Operation.ADD)) {
            if (n.mDetailList != null) {
                for (int i = 0; i < n.mDetailList.size(); i++) {
                    // Any detail type other than TEXT is treated as a file reference. Only names
                    // not already on disk are queued.
                    if (!n.mDetailList.get(i).mType.equals(CloudNote.DetailType.TEXT) && !localImagesInSDCard.contains(n.mDetailList.get(i).mSrc)) {
                        mDownloadImageList.add(n.mDetailList.get(i).mSrc);
                    }
                }
            }
        } else if (n.mOperation.equals(CloudObject.Operation.REPLACE)) {
            // Collects every non-text name in the server version, which is needed next to find
            // local images it dropped.
            ArrayList<String> serverModifiedImages = new ArrayList<String>();
            if (n.mDetailList != null) {
                for (int i = 0; i < n.mDetailList.size(); i++) {
                    if (!n.mDetailList.get(i).mType.equals(CloudNote.DetailType.TEXT)) {
                        serverModifiedImages.add(n.mDetailList.get(i).mSrc);
                        if (!localImagesInSDCard.contains(n.mDetailList.get(i).mSrc)) {
                            mDownloadImageList.add(n.mDetailList.get(i).mSrc);
                        }
                    }
                }
            }
            // mId was set by addSnote to the local _id. The images the stored note references are
            // read before the row is updated.
            ArrayList<String> localImagesInDB = getImagesById(n.mId);
            for (String localImageName : localImagesInDB) {
                if (!serverModifiedImages.contains(localImageName)) {
                    mDeleteImageList.add(localImageName);
                }
            }
        } else if (n.mOperation.equals(CloudObject.Operation.DELETE)) {
            // A delete removes every image the local note referenced, looked up before
            // updateDetailDiff deletes the row.
            ArrayList<String> localImagesInDB = getImagesById(n.mId);
            for (String localImageName : localImagesInDB) {
                mDeleteImageList.add(localImageName);
            }
        }
    }

    /**
     * Returns the IMAGE sources of the stored note with this local id. The list is empty when no
     * row matches, and any failure is rethrown as a generic exception. noteId must parse as a
     * long.
     */
    private ArrayList<String> getImagesById(String noteId) throws Exception {
        ArrayList<String> localImages = new ArrayList<String>();

        // The local id is appended to the notes URI, so at most the first returned row is used.
        Cursor c = mResolver.query(ContentUris.withAppendedId(Query.CONTENT_URI, Long.valueOf(noteId)), null, null, null,
                null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    CloudNote cloudnote = CloudNote.valueOf(null, c);
                    for (CloudNote.NoteDetailInfo detail : cloudnote.mDetailList) {
                        if (detail.mType.equals(CloudNote.DetailType.IMAGE)) {
                            localImages.add(detail.mSrc);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("scan diff error");
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return localImages;
    }

    /**
     * Returns the local note _id stored with the given sync id, or null when no row has it, so a
     * position can be attached to a note inserted by sync id.
     */
    private String getPosNoteIdBySyncId(String syncId) {
        String posNoteId = null;
        Cursor c = mResolver.query(Query.CONTENT_URI, new String[] {
                Query._ID
        }, Query.SELECTION_SYNCID,
                new String[] {
                        syncId
                }, null);
        try {
            if (c.moveToFirst()) {
                posNoteId = c.getString(c.getColumnIndex(Query._ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return posNoteId;
    }

    /**
     * Add note to DB
     *
     * @param note          note need insert
     * @param length        length of current note's json length
     * @param insertAnyway  if this param is true, will insert local db anyway,else will hold on if length < 300KB
     */
    protected void addNoteIntoDB(CloudNote note, int length, boolean insertAnyway) {
        // Buffers notes and writes them with one bulkInsert once the summed lengths exceed 300000
        // or insertAnyway is true. Passing a null note with insertAnyway true only flushes the
        // buffer.
        CommonUtil.log(TAG, "addNoteIntoDB()" + getTaskId());
        if (note != null) {
            mAddNotesList.add(note);
            mCurrentLength += length;
            note.log();
        }

        // For example, three notes whose replies are 120000 characters each give 120000, then
        // 240000 with no write, then 360000, which exceeds 300000 and inserts all three at once.
        if (mCurrentLength > 300000 || insertAnyway) {
            ContentValues[] arrayValues = new ContentValues[mAddNotesList.size()];
            for (int i = 0; i < mAddNotesList.size(); i++) {
                ContentValues value = new ContentValues();
                NoteOperations.putEventValues(mAddNotesList.get(i), value);
                arrayValues[i] = value;
            }
            // The buffer and the length counter are reset only after the insert, so a failed
            // bulkInsert leaves both as they were.
            mResolver.bulkInsert(Query.CONTENT_URI, arrayValues);
            mAddNotesList.clear();
            mCurrentLength = 0;
        }
    }

    /**
     * Applies the collected changes: notes first, then positions, which need the local ids of
     * newly inserted notes, then image deletions.
     */
    @Override
    protected void updateDiff() throws Exception {
        CommonUtil.log(TAG, "updateDiff()" + mServerDetailDirty.size());
        updateDetailDiff();
        updatePosDiff();
        updateImageDiff();

        // On a normal sync, the dirty flags of the rows just uploaded are cleared, then positions
        // dirtied during this run are scanned and uploaded again.
        if (!mIsFirstLogin) {
            resetLocalChaned();
            checkPosNeedUpload();
        } else {
            // On first login, the notes and positions are marked dirty using an empty selection,
            // so the following normal sync uploads what was merged.
            setNoteDirty(1);
            setPosDirty(1);
            insertDB("OK", "first login");
            // clearData runs while mIsFirstLogin is still true, so the collections are emptied but
            // not nulled and stay usable for the normal sync that follows.
            clearData();
            mIsFirstLogin = false;
        }
    }

    /**
     * Applies mServerDetailDirty: deletes and replaces go through one batch, while creates update
     * their row directly.
     */
    private void updateDetailDiff() throws Exception {
        // Flushes the buffered downloaded ADD notes first, so the notes exist before positions
        // look them up.
        addNoteIntoDB(null, 0, true);
        BatchOperation batchOperation = new BatchOperation(mContext, mResolver);
        for (final CloudNote note : mServerDetailDirty) {
            checkCanceled();
            note.log();
            try {
                // mId was filled with the local _id by addSnote, so this deletes the matching row
                // by URI.
                if (note.mOperation.equals(CloudObject.Operation.DELETE)) {
                    batchOperation.add(NoteOperations.newDeleteCpo(ContentUris.withAppendedId(Query.CONTENT_URI,
                            Long.valueOf(note.mId))).build());
                } else if (note.mOperation.equals(CloudObject.Operation.REPLACE)) {
                    NoteOperations.createOrModifyNote(mContext, note, batchOperation);
                } else if (note.mOperation.equals(CloudObject.Operation.CREATE)) {
                    // A CREATE stores the server-assigned sync id on the local row and clears its
                    // dirty flag immediately, outside the batch.
                    ContentValues cv = new ContentValues();
                    cv.put(Query.DIRTY, 0);
                    cv.put(Query.SOURCEID, note.mSyncId);
                    mResolver.update(Query.CONTENT_URI, cv, "_id=?",
                            new String[] {
                                    note.mId
                            });
                }
                // Runs the batch once it reaches 499 operations, keeping each batch bounded. For
                // example, 1200 deletes run as 499, 499, then 202 in the final execute.
                if (batchOperation.size() >= 499) {
                    batchOperation.execute(Query.AUTHORITIES_NOTE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("update diff error");
            }
        }
        // Runs whatever remains in the batch after the loop.
        batchOperation.execute(Query.AUTHORITIES_NOTE);
    }


    /**
     * Applies mServerPosDirty in the order given by CloudNotePos's comparison, then gives a new
     * position to each downloaded note that received none.
     */
    protected void updatePosDiff() throws Exception {
        BatchOperation batchOperation = new BatchOperation(mContext, mResolver);
        // Sorting uses CloudNotePos's own ordering, so each type of change is applied in a defined
        // order.
        Collections.sort(mServerPosDirty);
        for (final CloudNotePos pos : mServerPosDirty) {
            checkCanceled();
            pos.log();
            try {
                if (pos.mOperation.equals(CloudObject.Operation.DELETE)) {
                    batchOperation.add(NotePosOperations.newDeleteCpo(Query.POS_CONTENT_URI,
                            pos.mNoteId).build());
                } else if (pos.mOperation.equals(CloudObject.Operation.REPLACE)) {
                    NotePosOperations.createOrModifyNote(mContext, pos, batchOperation);
                } else if (pos.mOperation.equals(CloudObject.Operation.CREATE)) {
                    ContentValues cv = new ContentValues();
                    cv.put(Query.POS_DIRTY, 0);
                    mResolver.update(Query.POS_CONTENT_URI, cv, "notesId=?",
                            new String[] {
                                    pos.mNoteId
                            });
                } else if (pos.mOperation.equals(CloudObject.Operation.ADD)) {
                    // An ADD position is linked to its note through the note's sync id. This
                    // depends on updateDetailDiff having inserted the note already.
                    pos.mNoteId = getPosNoteIdBySyncId(pos.mSyncId);
                    // A position whose note is not stored locally is skipped, not created
                    // unlinked.
                    if (pos.mNoteId == null) {
                        CommonUtil.log(TAG, "the note_id is null!!!");
                        continue;
                    }
                    NotePosOperations.createOrModifyNote(mContext, pos, batchOperation);
                }

                if (batchOperation.size() >= 499) {
                    batchOperation.execute(Query.AUTHORITIES_NOTE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("update note position diff error");
            }
        }
        // add pos for v1 diff note
        for (CloudNote detail : mDownloadList) {
            // Only notes that were new locally are considered. Replaced notes already have
            // position rows.
            if (detail.mOperation.equals(CloudObject.Operation.ADD)) {
                boolean isHasPos = false;
                for (CloudNotePos pos : mServerPosDirty) {
                    // A note uploaded in this run is listed back as ADD; its position is the CREATE one.
                    if (pos.mSyncId.equals(detail.mSyncId)) {
                        isHasPos = true;
                        break;
                    }
                }
                // With no position from the server, a dirty default position is created, so a
                // later sync uploads it.
                if (!isHasPos) {
                    CloudNotePos addPos = new CloudNotePos();
                    addPos.mOperation = CloudObject.Operation.ADD;
                    addPos.mNoteId = getPosNoteIdBySyncId(detail.mSyncId);
                    addPos.mDirty = "1";
                    NotePosOperations.createOrModifyNote(mContext, addPos, batchOperation);
                    CommonUtil .log(TAG,"the note from v1 has no pos,add pos's note_id : " +addPos.mNoteId);
                }
                if (batchOperation.size() >= 499) {
                    batchOperation.execute(Query.AUTHORITIES_NOTE);
                }
            }
        }
        batchOperation.execute(Query.AUTHORITIES_NOTE);
    }

    /**
     * Deletes the files collected in mDeleteImageList. This runs after the row updates, so the
     * notes referring to them are already gone or changed.
     */
    private void updateImageDiff() throws Exception {
        CommonUtil.log(TAG, "delete local image size is : " + mDeleteImageList.size());
        for (String imageName : mDeleteImageList) {
            deleteLocalImage(imageName);
        }
    }

    private void deleteLocalImage(String imageName) throws Exception {
        // Names that resolve outside the image folder are ignored, so no file outside it is
        // deleted.
        if (!isInImageDirectory(imageName)) {
            return;
        }
        String filepath = Constants.NOTE_IMAGE_STORAGE_PATH + imageName;
        File file = new File(filepath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Sets the dirty column to the given value using an empty selection, so the update is not
     * narrowed to any particular row.
     */
    private void setNoteDirty(int isDirty) {
        ContentValues cv = new ContentValues();
        cv.put(Query.DIRTY, isDirty);
        mContext.getContentResolver().update(Query.CONTENT_URI, cv, "", null);
    }

    private void setPosDirty(int isDirty) {
        ContentValues cv = new ContentValues();
        cv.put(Query.POS_DIRTY, isDirty);
        mContext.getContentResolver().update(Query.POS_CONTENT_URI, cv, "", null);
    }

    /**
     * Second position pass after a normal sync. The reset empties the note maps and caches first,
     * so the upload that follows sends only dirty positions.
     */
    private void checkPosNeedUpload() throws Exception {
        // Also nulls the sync-id caches, so addSPos reloads them and sees notes inserted in this
        // run.
        resetData();
        scanPosDiff();
        // With mLocalDetailDirty empty, only the position loop of uploadNoteDiff sends data. The
        // CREATE replies are then applied by updatePosDiff.
        uploadNoteDiff();
        updatePosDiff();
        resetLocalPosChanged();
    }

    /**
     * Clears the local change flags of everything scanned in this run, notes first and then
     * positions.
     */
    protected void resetLocalChaned() {
        resetLocalDetailChanged();
        resetLocalPosChanged();
    }

    /**
     * Local rows whose DELETE was uploaded are now removed from the provider. Other uploaded rows
     * only have dirty set back to 0.
     */
    protected void resetLocalDetailChanged() {
        BatchOperation batchOperation = new BatchOperation(mContext, mResolver);
        for (CloudNote note : mLocalDetailDirty.values()) {
            note.log();
            // Deletes go through the batch, flushed at 499 operations, while flag resets are
            // single immediate updates.
            if (note.mOperation.equals(CloudObject.Operation.DELETE)) {
                batchOperation.add(NoteOperations.newDeleteCpo(ContentUris.withAppendedId(Query.CONTENT_URI,
                        Long.valueOf(note.mId))).build());
                if (batchOperation.size() >= 499) {
                    batchOperation.execute(Query.AUTHORITIES_NOTE);
                }
            } else {
                // Rows whose ids were moved by updateCreateDetail are no longer in the map, so
                // they keep the dirty flag set there.
                ContentValues cv = new ContentValues();
                cv.put(Query.DIRTY, 0);
                mResolver.update(Query.CONTENT_URI, cv, "_id=?",
                        new String[] {
                                note.mId
                        });
            }
        }
        batchOperation.execute(Query.AUTHORITIES_NOTE);
    }

    /**
     * Same as resetLocalDetailChanged for positions. Deletes are keyed by note id, and the other
     * rows have pos_dirty set back to 0.
     */
    protected void resetLocalPosChanged() {
        BatchOperation batchOperation = new BatchOperation(mContext, mResolver);
        for (CloudNotePos pos : mLocalPosDirty.values()) {
            pos.log();
            if (pos.mOperation.equals(CloudObject.Operation.DELETE)) {
                batchOperation
                        .add(NotePosOperations.newDeleteCpo(Query.POS_CONTENT_URI, pos.mNoteId).build());
                if (batchOperation.size() >= 499) {
                    batchOperation.execute(Query.AUTHORITIES_NOTE);
                }
            } else {
                ContentValues cv = new ContentValues();
                cv.put(Query.POS_DIRTY, 0);
                mResolver.update(Query.POS_CONTENT_URI, cv, "notesId=?",
                        new String[] {
                                pos.mNoteId
                        });
            }
        }
        batchOperation.execute(Query.AUTHORITIES_NOTE);
    }

    /**
     * Identifies this task for the stored sync version, the first-login check and the log entries.
     */
    @Override
    public int getTaskId() {
        return Constants.TO_SYNC_NOTES;
    }

    @Override
    protected String getCurrentVersion() {
        return mCurrentVersion;
    }

    /**
     * Logs the sync result together with the version reached, then stores the current note count
     * in shared preferences.
     */
    @Override
    protected void insertDB(String result, String... data) {
        // When no Cloud-Version header was received, the stored last version is kept, so the
        // logged version never becomes empty through this path.
        if (TextUtils.isEmpty(mCurrentVersion)) {
            mCurrentVersion = mDbHelper.getLastSyncVerByType(getTaskId(), mAccount.getId());
        }
        // The same type code 3 is passed to the log and to the count preference.
        mDbHelper.insertLog(3, result, getCurrentVersion(), System.currentTimeMillis(), mAccount.getId(), data);
        CommonUtil.saveCountToSharedPreference(mContext, 3, "" + NoteOperations.queryNotesNumber(mContext));
    }

    /**
     * Empties every list and map for a new pass. The sync-id caches are also nulled, so the next
     * addSnote or addSPos reloads them from the provider.
     */
    protected void resetData() {
        if (mLocalDetailDirty != null) {
            mLocalDetailDirty.clear();
        }
        if (mServerDetailDirty != null) {
            mServerDetailDirty.clear();
        }
        if (mDownloadList != null) {
            mDownloadList.clear();
        }
        if (mDownloadImageList != null) {
            mDownloadImageList.clear();
        }
        if (mUploadImageList != null) {
            mUploadImageList.clear();
        }
        if (mDeleteImageList != null) {
            mDeleteImageList.clear();
        }
        // Nulling here, and not just clearing, is what makes queryLocalNoteSyncIds query the
        // provider again.
        if (mLocalDetailSyncIds != null) {
            mLocalDetailSyncIds.clear();
            mLocalDetailSyncIds = null;

        }
        if (mLocalPosSyncIds != null) {
            mLocalPosSyncIds.clear();
            mLocalPosSyncIds = null;
        }
        if (mLocalPosDirty != null) {
            mLocalPosDirty.clear();
        }
        if (mServerPosDirty != null) {
            mServerPosDirty.clear();
        }
    }

    /**
     * Always resets the collections. It nulls them only outside first login, when no further pass
     * in this run uses them.
     */
    @Override
    protected void clearData() {
        resetData();
        // During first-login handling, updateDiff calls this before clearing mIsFirstLogin, so the
        // fields stay non-null for the normal sync.
        if (!mIsFirstLogin) {
            mLocalDetailDirty = null;
            mServerDetailDirty = null;
            mDownloadList = null;
            mUploadImageList = null;
            mDownloadImageList = null;
            mDeleteImageList = null;
            mLocalPosDirty = null;
            mServerPosDirty = null;
        }
    }

    /**
     * Provider URIs, column names and selections shared by the queries and updates above. Notes
     * and positions live under the same authority, which is also the one passed to every batch
     * execute.
     */
    public static final class Query {
        public static final String AUTHORITIES_NOTE = "com.draberen.notes.notesinfo";

        /**
         * Note rows are read and written through the notes_file_no_pos path, which positions do
         * not use.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITIES_NOTE
                + "/notes_file_no_pos");

        /**
         * Position rows are linked to notes through notesId, which holds the note's local _id.
         */
        public static final Uri POS_CONTENT_URI = Uri.parse("content://" + AUTHORITIES_NOTE
                + "/notes_pos");

        public static final String _ID = "_id"; // 本地id
        public static final String SOURCEID = "source_id"; // 同步数据的id

        public static final String POS_NOTES_ID = "notesId";
        public static final String POS_SYNCID = SOURCEID;
        public static final String POS_DIRTY = "pos_dirty";// 修改数据
        public static final String DIRTY = "dirty";// 修改数据
        public static final String DELETED = "deleted";// 删除数据
        public static final String POS_DELETED = DELETED;// 删除数据
        /**
         * Dirty scans exclude rows with preset_tip set, so those rows are never uploaded.
         */
        public static final String SELECTION_DIRTY = DIRTY + " = 1 AND preset_tip = 0";
        public static final String SELECTION_SYNCID = SOURCEID + " =?";
        public static final String POS_SELECTION_DIRTY = POS_DIRTY + " = 1 AND preset_tip = 0";
        /**
         * Selects a position by its note id.
         */
        public static final String POS_SELECTION_NOTEID = POS_NOTES_ID + " =?";
    }
}
