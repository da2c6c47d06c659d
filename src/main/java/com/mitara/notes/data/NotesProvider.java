/*
 * Stores notes in an SQLite database opened through NotesDatabaseHelper, and serves them to other
 * components as a content provider. Each note row in notes_file is paired with an ordering row in
 * notes_pos, linked by notesId. A static UriMatcher turns each URI into an integer code, and
 * query, insert, bulkInsert, update, delete and getType branch on that code to pick the tables
 * and, for item URIs, add an "_id = n" clause. Writes through the with-pos URIs keep both tables
 * in step: new notes get a notes_pos row at max(pos)+1, and their pos rows are removed before the
 * notes are deleted. Every successful write goes through notifyChange, and onCreate must run first
 * because it creates the helper that every method uses.
 */
package com.mitara.notes.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data provider for the Notes application.  This primarily manages two tables,
 * notes_file and notes_pos, holding note information and note positions respectively.
 * We also provide a search interface through this provider.
 */
public class NotesProvider extends ContentProvider {

    /**
     * Passed unchanged to NotesDatabaseHelper in onCreate; every method reaches the database only
     * through that helper.
     */
    private static final String DB_FILENAME = "notes_info.db";
    private static final int DB_VERSION = 20;

    /**
     * Keys that update reads from its ContentValues for the UPDATE_POS URI: the position a note
     * leaves and the position it moves to.
     */
    public static final String FROM_POSITON = "from";
    public static final String TO_FOSITION = "to";

    /**
     * Authority of every URI registered in URI_MATCHER and of every content URI built below, so
     * changing it changes all URIs callers must use.
     */
    private static String URI_AUTHORITY = "com.draberen.notes.notesinfo";
    private static final String OS_URI_AUTHORITY = "com.mitara.notes.notesinfo";

    /**
     * Unregistered URIs match NO_MATCH, which the methods handle differently: delete returns 0,
     * getType, insert and update throw IllegalArgumentException, bulkInsert returns -1 and query
     * returns null.
     */
    private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    // Integer used to distinguish between single note and multiple notes URIs
    private static final int NOTES_TABLE_WITH_POS = 1;

    private static final int NOTES_TABLE_WITH_POS_ID = 2;
    /**
     * The NO_POS codes address notes_file alone, with no join to notes_pos.
     */
    private static final int NOTES_TABLE_NO_POS = 3;

    private static final int NOTES_TABLE_NO_POS_ID = 4;

    /**
     * Codes for reading and writing notes_pos rows directly.
     */
    private static final int NOTES_POS_TABLE = 5;

    private static final int NOTES_POS_TABLE_ID = 6;

    /**
     * Matched only by update, which moves one note to another position and shifts the notes in
     * between.
     */
    private static final int UPDATE_POS = 7;

    /**
     * Matched by query and getType only; the search itself is done row by row in query.
     */
    private static final int USER_SEARCH = 8;

    static {
        // The "#" patterns accept only a numeric last segment, so item codes always carry a
        // numeric id that the methods parse or paste into SQL.
        URI_MATCHER.addURI(URI_AUTHORITY, "notes_file",
                NOTES_TABLE_WITH_POS);
        URI_MATCHER.addURI(URI_AUTHORITY, "notes_file/#",
                NOTES_TABLE_WITH_POS_ID);
        URI_MATCHER.addURI(URI_AUTHORITY, "notes_file_no_pos",
                NOTES_TABLE_NO_POS);

        URI_MATCHER.addURI(URI_AUTHORITY, "notes_file_no_pos/#",
                NOTES_TABLE_NO_POS_ID);

        URI_MATCHER.addURI(URI_AUTHORITY, "notes_pos",
                NOTES_POS_TABLE);

        URI_MATCHER.addURI(URI_AUTHORITY, "notes_pos/#",
                NOTES_POS_TABLE_ID);

        URI_MATCHER.addURI(URI_AUTHORITY, "notes_pos_update",
                UPDATE_POS);

        // The path has no slash between "notes_file" and "user_search", so USER_SEARCH_URI must be
        // used exactly as built below.
        URI_MATCHER.addURI(URI_AUTHORITY, "notes_fileuser_search",
                USER_SEARCH);

    }

    // URI definitions for notes
    public static final Uri CONTENT_URI_NOTES = Uri.parse("content://" + URI_AUTHORITY
            + "/notes_file");


    /**
     * Rows inserted here get no notes_pos row, so they do not appear in the joined results of
     * CONTENT_URI_NOTES.
     */
    public static final Uri CONTENT_URI_NOTES_NO_POS = Uri.parse("content://" + URI_AUTHORITY
            + "/notes_file_no_pos");

    /**
     * Base of the URI that insert returns for a new notes_pos row.
     */
    private static final Uri CONTENT_URI_POS = Uri.parse("content://" + URI_AUTHORITY
            + "/notes_pos");

    /**
     * Only update accepts this URI; the other write methods do not match it.
     */
    public static final Uri CONTENT_URI_UPDATE_POS = Uri.parse("content://" + URI_AUTHORITY
            + "/notes_pos_update");

    /**
     * Queries on this URI expect the search text in selectionArgs[0].
     */
    public static final Uri USER_SEARCH_URI = Uri.parse("content://" + URI_AUTHORITY
            + "/notes_fileuser_search");



    /**
     * Created in onCreate; each public method asks it for a writable database.
     */
    private NotesDatabaseHelper mOpenHelper;


    /**
     * Removes rows by URI code and returns the count of notes_file or notes_pos rows deleted. Item
     * URIs use only the id from the path and ignore selection. The with-pos collection URI deletes
     * the notes_pos rows of the matched notes inside one transaction before deleting the notes.
     * The no-pos URIs delete notes_file rows only, leaving their notes_pos rows in place.
     * Unmatched URIs delete nothing and return 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int delCount = 0;
        int match = URI_MATCHER.match(uri);

        if (match == NOTES_TABLE_WITH_POS_ID
                || match == NOTES_TABLE_NO_POS_ID) {
            // The "#" pattern guarantees digits, so parsing cannot fail on a matched URI.
            Long id = Long.parseLong(uri.getLastPathSegment());
            if (match == NOTES_TABLE_WITH_POS_ID) {
                // Only the with-pos item URI removes the note's position row; the no-pos item URI
                // leaves it.
                db.delete("notes_pos", "notesId = " + id, null);
            }
            delCount = db.delete("notes_file", "_id =" + id, null);
            if (delCount > 0) {
                notifyChange(uri);
            }
        } else if (match == NOTES_TABLE_WITH_POS) {
            // The transaction makes the position deletes and the note deletes commit or roll back
            // together.
            db.beginTransaction();
            Cursor cursor = null;
            try {
                try {
                    cursor = db.query("notes_file", new String[]{
                            "_id"
                    }, selection, selectionArgs, null, null, null);
                    // When no note matches the selection, no notes_pos delete is run.
                    if (cursor != null && cursor.getCount() > 0) {
                        long[] ids = new long[cursor.getCount()];
                        int k = 0;
                        while (cursor.moveToNext()) {
                            ids[k] = cursor.getLong(cursor
                                    .getColumnIndexOrThrow("_id"));
                            k++;
                        }
                        // For ids {3, 7}, Arrays.toString gives "[3, 7]" and the replacements give
                        // "notesId in (3, 7)".
                        String scene = "notesId in " + Arrays.toString(ids)
                                .replace("[", "(").replace("]", ")");
                        db.delete("notes_pos", scene, null);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // The same selection is run again, now against notes_file, to delete the notes
                // whose ids were just collected.
                delCount = db.delete("notes_file", selection,
                        selectionArgs);

                if (delCount > 0) {
                    notifyChange(uri);
                }
                db.setTransactionSuccessful();
            } catch (Throwable e) {
                // the transaction is rolled back
                Log.e(NotesProvider.class.getName(), e.getMessage(), e);
                throw e;
            } finally {
                db.endTransaction();
            }
        } else if (match == NOTES_TABLE_NO_POS) {
            // notes_pos rows pointing at these notes are not touched.
            delCount = db.delete("notes_file", selection, selectionArgs);

            if (delCount > 0) {
                notifyChange(uri);
            }
        } else if (match == NOTES_POS_TABLE
                || match == NOTES_POS_TABLE_ID) {
            if (match == NOTES_POS_TABLE_ID) {
                // The id from the path is ANDed onto any caller selection; "pos > ?" becomes "pos
                // > ? AND _id = 12".
                selection = concatSelections(selection, "_id = "
                        + uri.getLastPathSegment());
            }
            delCount = db.delete("notes_pos", selection,
                    selectionArgs);

            if (delCount > 0) {
                notifyChange(uri);
            }
        }


        // Zero both when nothing matched and when the URI code is not handled.
        return delCount;
    }

    /**
     * Collection URIs report the dir type and item URIs the item type; UPDATE_POS is not listed,
     * so it throws like an unknown URI.
     */
    @Override
    public String getType(Uri uri) {
        String contentType;

        switch (URI_MATCHER.match(uri)) {
            case NOTES_TABLE_WITH_POS:
            case NOTES_TABLE_NO_POS:
            case NOTES_POS_TABLE:
            case USER_SEARCH:
                contentType = "vnd.android.cursor.dir/vnd.com.mitara.notes";
                break;
            case NOTES_TABLE_WITH_POS_ID:
            case NOTES_TABLE_NO_POS_ID:
            case NOTES_POS_TABLE_ID:
                contentType = "vnd.android.cursor.item/vnd.com.mitara.notes";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL : " + uri);
        }

        return contentType;
    }

    /**
     * Runs the whole batch inside one transaction. super.applyBatch calls back into insert, update
     * and delete on this provider, whose own begin/end calls nest inside this one. If an operation
     * throws, setTransactionSuccessful is skipped and every operation in the batch rolls back.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the URI of the new row, or null when an SQLiteException is caught. The SQLException
     * thrown for a failed with-pos note insert is a superclass of SQLiteException, so it is not
     * caught and reaches the caller, as does the IllegalArgumentException for an unmatched URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {


        Uri recUri = null;
        SQLiteDatabase db = null;
        try{
            db = mOpenHelper.getWritableDatabase();
            int match = URI_MATCHER.match(uri);
            if (match == NOTES_TABLE_WITH_POS) {
                // A caller's pos is dropped; the position is assigned here and stored in
                // notes_pos.
                if (values.containsKey("pos")) {
                    values.remove("pos");
                }
                Cursor cursor = null;
                int pos = 0;
                try {
                    // max(pos) over an empty table returns one NULL row, which getInt reads as 0,
                    // so the first note gets pos 1; with a maximum of 5 the new note gets 6.
                    cursor = db.rawQuery("SELECT  max(pos)  FROM "
                            + "notes_pos", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        pos = cursor.getInt(0);
                        pos++;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Fills thumb_pic from detail before the row is written.
                insertThumbIfNeed(values);
                long id = db.insert("notes_file", "", values);
                // db.insert returns -1 on failure; the throw skips creating a notes_pos row for a
                // note that does not exist.
                if (id == -1) {
                    throw new SQLException();
                } else {
                    ContentValues cvNotesPos = new ContentValues();
                    cvNotesPos.put("notesId", id);
                    cvNotesPos.put("pos", pos);
                    db.insert("notes_pos", null, cvNotesPos);
                }
                // The returned URI is the with-pos item URI for the new note id.
                recUri = ContentUris.withAppendedId(CONTENT_URI_NOTES, id);
                notifyChange(recUri);
            } else if (match == NOTES_TABLE_NO_POS) {
                // No notes_pos row is created here, so the INNER JOIN used by with-pos queries
                // will not return this note.
                if (values.containsKey("pos")) {
                    values.remove("pos");
                }
                insertThumbIfNeed(values);
                long id = db.insert("notes_file", null, values);
                recUri = ContentUris.withAppendedId(CONTENT_URI_NOTES_NO_POS, id);
                notifyChange(recUri);
            } else if (match == NOTES_POS_TABLE) {

                // A new position row always gets max(pos)+1, whatever pos the caller asked for.
                int posIns = 0;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT  max(pos)  FROM " + "notes_pos", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        posIns = cursor.getInt(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                posIns++;
                int pos = posIns;
                if (values.containsKey("pos")) {
                    int posC = values.getAsInteger("pos");
                    // A differing requested pos is marked with pos_dirty = 1: with max 4 and a
                    // requested pos of 2, the row is stored with pos 5 and pos_dirty 1, while a
                    // requested pos of 5 leaves pos_dirty as given.
                    if (pos != posC) {
                        values.put("pos_dirty", 1);
                    }

                }
                values.put("pos", pos);

                long id = db.insert("notes_pos", null, values);
                recUri = ContentUris.withAppendedId(CONTENT_URI_POS, id);
                notifyChange(recUri);
            } else {
                // Not an SQLiteException, so the catch below does not swallow it.
                throw new IllegalArgumentException();
            }
        }catch (SQLiteException e){
            // the insert failed, null is returned
        }

        // Null when an SQLiteException was caught.
        return recUri;
    }

    /**
     * Acts only when values holds a "detail" key: thumb_pic becomes the first image source parsed
     * from detail, or "" when detail is empty or has no image. Without that key, thumb_pic is left
     * as the caller set it. Used by insert, bulkInsert and update.
     */
    private void insertThumbIfNeed(ContentValues values) {
        if (values.containsKey("detail")) {
            String detail = values.getAsString("detail");
            if (!TextUtils.isEmpty(detail)) {
                String thumb = NotesUtil.parseFirstImgSrcs(detail);
                if (!TextUtils.isEmpty(thumb)) {
                    values.put("thumb_pic", thumb);
                } else {
                    values.put("thumb_pic", "");
                }
            } else {
                values.put("thumb_pic", "");
            }
        }
    }

    /**
     * Inserts all rows in one transaction and returns vas.length when the sum of the new row ids
     * is positive, else -1. An unmatched URI runs no branch, so the sum stays 0 and -1 is
     * returned. For ids 7 and 8 the sum is 15 and 2 is returned. A failed row insert adds -1 to
     * the sum.
     */
    @Override
    public int bulkInsert(Uri url, ContentValues[] vas) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        long sin = 0;
        int match = URI_MATCHER.match(url);
        try {
            if (match == NOTES_TABLE_WITH_POS) {
                int posIns = 0;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT  max(pos)  FROM " + "notes_pos", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        posIns = cursor.getInt(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Rows are ordered by their requested pos so the notes get consecutive positions
                // in that order: with max 10 and requested 3, 1, 2, they are inserted as 1, 2, 3
                // and get pos 11, 12, 13. The sort reorders the caller's array in place.
                ContentValues[] cvs = bubbleSortByPos(vas);
                // One ContentValues is reused for every position row and cleared before each use.
                ContentValues cv = new ContentValues();
                for (ContentValues vsi : cvs) {
                    insertThumbIfNeed(vsi);
                    if (vsi.containsKey("pos")) {
                        vsi.remove("pos");
                    }

                    long id = db.insert("notes_file", null, vsi);
                    cv.clear();
                    cv.put("notesId", id);
                    posIns++;
                    cv.put("pos", posIns);
                    db.insert("notes_pos", null, cv);
                    // The ids are summed only to decide the return value and whether to notify.
                    sin += id;
                }
            } else if (match == NOTES_TABLE_NO_POS) {
                // Rows keep any pos key here and get no notes_pos row.
                for (ContentValues vsi : vas) {
                    insertThumbIfNeed(vsi);
                    long id = db.insert("notes_file", null, vsi);
                    sin += id;
                }
            } else if (match == NOTES_POS_TABLE) {
                int posIns = 0;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT  max(pos)  FROM " + "notes_pos", null);
                    if (cursor != null && cursor.moveToFirst()) {
                        posIns = cursor.getInt(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Same rules as a single notes_pos insert: rows are assigned max+1, max+2, and so
                // on after sorting, and each row whose requested pos differs from its assigned one
                // gets pos_dirty = 1.
                ContentValues[] cvs = bubbleSortByPos(vas);
                for (ContentValues vsi : cvs) {
                    posIns++;
                    int pos = posIns;
                    if (vsi.containsKey("pos")) {
                        int posC = vsi.getAsInteger("pos");
                        if (pos != posC) {
                            vsi.put("pos_dirty", 1);
                        }

                    }
                    vsi.put("pos", pos);
                    long id = db.insert("notes_pos", null, vsi);
                    sin += id;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // One notification covers the whole batch, and it is sent only after the transaction has
        // ended.
        if (sin > 0) {
            notifyChange(url);
            return vas.length;
        }

        return -1;
    }

    /**
     * Sorts the array in place by "pos" and returns the same array. A missing pos counts as 0. The
     * swaps can reorder rows whose pos values are equal.
     */
    public ContentValues[] bubbleSortByPos(ContentValues[] strs) {

        boolean isSorted = false;
        // For each i, every later element is compared with strs[i] and swapped in when smaller, so
        // strs[i] ends up holding the smallest remaining pos. For pos 3, 1, 2: i = 0 swaps 3 and 1
        // giving 1, 3, 2; i = 1 swaps 3 and 2 giving 1, 2, 3. Arrays of zero or one element are
        // returned untouched.
        for (int i = 0; i < strs.length - 1; i++) {
            isSorted = true;
            for (int j = i + 1; j < strs.length; j++) {
                Integer posi = strs[i].getAsInteger("pos");
                if (posi == null) {
                    posi = 0;
                }
                Integer posii = strs[j].getAsInteger("pos");
                if (posii == null) {
                    posii = 0;
                }
                if (posi > posii) {
                    isSorted = false;
                    ContentValues swap;
                    swap = strs[i];
                    strs[i] = strs[j];
                    strs[j] = swap;
                }
            }
        }

        return strs;
    }

    /**
     * Only constructs the helper; each method obtains the database from it when called.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new NotesDatabaseHelper(this.getContext(), DB_FILENAME, null, DB_VERSION);
        return true;
    }

    /**
     * Builds "notes_file INNER JOIN notes_pos ON notes_file._id = notes_pos.notesId"; notes
     * without a position row are left out of joined results.
     */
    private static String joinNotesAndPosTables() {
        StringBuilder join = new StringBuilder();
        join.append("notes_file");
        join.append(" INNER JOIN ");
        join.append("notes_pos");
        join.append(" ON ");
        join.append("notes_file");
        join.append(".");
        join.append("_id");
        join.append(" = ");
        join.append("notes_pos");
        join.append(".");
        join.append("notesId");
        return join.toString();
    }

    /**
     * Both joined tables have an _id column, so a bare "_id" would be ambiguous; it becomes
     * "notes_file._id AS _id" so callers still read a column named _id. A null projection is
     * replaced by NotesDatabaseHelper.NOTES_COLUMNS.
     */
    private static String[] createUnionProjection(String[] projection) {
        if (projection == null) {
            projection = NotesDatabaseHelper.NOTES_COLUMNS;
        }

        String[] unionProjection = new String[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (projection[i].equals("_id")) {
                unionProjection[i] = "notes_file._id AS _id";
            } else {
                unionProjection[i] = projection[i];
            }
        }
        return unionProjection;
    }

    /**
     * Returns null for a null or empty selection, which the query builder treats as no filter.
     * With table "notes_file", "_id = ? AND dirty = 1" becomes "notes_file._id = ? AND dirty = 1".
     */
    private static String createUnionSelection(String selection, String table) {

        String select = null;
        if (!TextUtils.isEmpty(selection)) {
            // Every "_id" in the selection is rewritten to "<table>._id". "source_id" is first
            // protected as "sourceId" so its inner "_id" is not rewritten, then restored. Other
            // column names that contain "_id" are still rewritten.
            select = selection.replace("source_id", "sourceId")
                    .replace("_id", table + "._id")
                    .replace("sourceId", "source_id");
        }
        return select;
    }

    /**
     * Dispatches reads by URI code and sets each result's notification URI so observers see later
     * writes. Any exception, including the IllegalArgumentException for an unknown URI, is logged
     * and null is returned. When the selection contains "dirty" and the URI has no check_imgs
     * parameter, SaveBitmapService.ensureImageSaved runs with the same selection before the query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try{
            db = mOpenHelper.getWritableDatabase();
            boolean needCheckImgs = false;
            // The contains check also matches selections on "pos_dirty".
            if (!TextUtils.isEmpty(selection) && selection.contains("dirty")) {
                String extraCheckImgs = uri.getQueryParameter("check_imgs");
                if (TextUtils.isEmpty(extraCheckImgs)) {
                    needCheckImgs = true;
                }
            }

            int match = URI_MATCHER.match(uri);

            if (match == NOTES_TABLE_WITH_POS_ID
                    || match == NOTES_TABLE_WITH_POS) {

                if (match == NOTES_TABLE_WITH_POS_ID) {
                    // The id clause is added before createUnionSelection, so its _id is qualified
                    // as notes_file._id.
                    selection = concatSelections(selection, "_id = "
                            + uri.getLastPathSegment());
                }
                // ensureImageSaved receives the selection before the union rewrite, with
                // unqualified column names.
                if (needCheckImgs) {
                    SaveBitmapService.ensureImageSaved(getContext(), selection, selectionArgs);
                }
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                String table = joinNotesAndPosTables();
                qb.setTables(table);
                projection = createUnionProjection(projection);
                selection = createUnionSelection(selection, "notes_file");
                c = qb.query(db, projection, selection, selectionArgs,
                        null, null, sortOrder);

                if (c != null) {
                    // Observers of this cursor are told of writes through notifyChange, which also
                    // notifies CONTENT_URI_NOTES.
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return c;
            } else if (match == NOTES_TABLE_NO_POS
                    || match == NOTES_TABLE_NO_POS_ID) {

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("notes_file");
                // Without the join, the selection keeps plain "_id" and needs no rewriting.
                if (match == NOTES_TABLE_NO_POS_ID) {
                    selection = concatSelections(selection, "_id = "
                            + uri.getLastPathSegment());
                }
                if (needCheckImgs) {
                    SaveBitmapService.ensureImageSaved(getContext(), selection, selectionArgs);
                }
                c = qb.query(db, projection, selection, selectionArgs,
                        null, null, sortOrder);

                if (c != null) {
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return c;
            } else if (USER_SEARCH == match) {
                // The result columns are the caller's projection, but each added row holds
                // eighteen values in a fixed order, from _id to preset_tip, so the projection must
                // name exactly those columns in that order; otherwise addRow throws and the catch
                // below records it.
                MatrixCursor cursor = new MatrixCursor(projection);
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

                String table = joinNotesAndPosTables();
                qb.setTables(table);
                c = qb.query(db, createUnionProjection(projection),
                        createUnionSelection(selection, "notes_file"), selectionArgs, null, null,
                        sortOrder);
                Exception error = null;
                NotesDebug.d("SEARCH--> selection: " + selection);
                NotesDebug.d("SEARCH--> Cursor Count: " + c.getCount());
                if (c != null) {
                    try {
                        // The first and last characters of the search argument are removed before
                        // matching, so "%abc%" becomes "abc".
                        String select = selectionArgs[0].substring(1,
                                selectionArgs[0].length() - 1);

                        while (c.moveToNext()) {
                            String allDetail = c.getString(c.getColumnIndex("detail"));
                            String callSearchNumber = c.getString(c
                                    .getColumnIndex("call_search_number"));
                            String callSearchName = c.getString(c
                                    .getColumnIndex("call_search_name"));
                            // The SQL query has already applied the caller's selection; this pass
                            // keeps a row if the text is found, ignoring case, in the call number
                            // or call name, and otherwise checks the detail text.
                            if ((callSearchNumber != null && NotesUtil.findStrInTextIgnCase(select,
                                    callSearchNumber))
                                    || (callSearchName != null && NotesUtil.findStrInTextIgnCase(
                                    select, callSearchName))) {
                                cursor.addRow(new Object[]{
                                        c.getInt(c.getColumnIndex("_id")),
                                        c.getLong(c.getColumnIndex("modify_time")),
                                        c.getInt(c.getColumnIndex("pos")),
                                        c.getString(c.getColumnIndex("location")),
                                        c.getInt(c.getColumnIndex("weather")),
                                        c.getInt(c.getColumnIndex("favorite")),
                                        c.getLong(c.getColumnIndex("call_timestamp")),
                                        c.getString(c.getColumnIndex("call_search_number")),
                                        c.getString(c.getColumnIndex("call_search_name")),
                                        c.getInt(c.getColumnIndex("dirty")),
                                        c.getInt(c.getColumnIndex("deleted")),
                                        c.getString(c.getColumnIndex("source_id")),
                                        c.getString(c.getColumnIndex("title")),
                                        c.getString(c.getColumnIndex("detail")),
                                        c.getString(c.getColumnIndex("weibo_text")),
                                        c.getString(c.getColumnIndex("thumb_pic")),
                                        c.getInt(c.getColumnIndex("markdown")),
                                        c.getInt(c.getColumnIndex("preset_tip"))

                                });
                            } else if (NotesUtil.isContainsSearchText(allDetail, select)) {
                                // Same row layout as above; a row is added at most once because
                                // the two tests are joined by else.
                                cursor.addRow(new Object[]{
                                        c.getInt(c.getColumnIndex("_id")),
                                        c.getLong(c.getColumnIndex("modify_time")),
                                        c.getInt(c.getColumnIndex("pos")),
                                        c.getString(c.getColumnIndex("location")),
                                        c.getInt(c.getColumnIndex("weather")),
                                        c.getInt(c.getColumnIndex("favorite")),
                                        c.getLong(c.getColumnIndex("call_timestamp")),
                                        c.getString(c.getColumnIndex("call_search_number")),
                                        c.getString(c.getColumnIndex("call_search_name")),
                                        c.getInt(c.getColumnIndex("dirty")),
                                        c.getInt(c.getColumnIndex("deleted")),
                                        c.getString(c.getColumnIndex("source_id")),
                                        c.getString(c.getColumnIndex("title")),
                                        c.getString(c.getColumnIndex("detail")),
                                        c.getString(c.getColumnIndex("weibo_text")),
                                        c.getString(c.getColumnIndex("thumb_pic")),
                                        c.getInt(c.getColumnIndex("markdown")),
                                        c.getInt(c.getColumnIndex("preset_tip"))
                                });
                            }
                        }
                    } catch (Exception e) {
                        NotesDebug.d("SEARCH--> While Error:" + e.getMessage(), e);
                        // The error is kept only to decide whether to set the notification URI.
                        error = e;
                    } finally {
                        // The source cursor is always closed, since its rows are copied into the
                        // MatrixCursor.
                        c.close();
                    }

                    // The search result watches CONTENT_URI_NOTES, which every write notifies
                    // through notifyChange.
                    if (error == null && cursor != null) {
                        cursor.setNotificationUri(getContext()
                                .getContentResolver(), CONTENT_URI_NOTES);
                    }
                }
                // on a search error the rows matched so far are still returned
                return cursor;
            } else if (NOTES_POS_TABLE == match || NOTES_POS_TABLE_ID == match) {
                // notes_pos is joined to notes_file so deleted and source_id come from the note.
                // The caller's projection is ignored and replaced by projectionI.
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

                String table = joinNotesAndPosTables();
                qb.setTables(table);
                if (match == NOTES_POS_TABLE_ID) {
                    String apend = "notes_pos._id ="
                            + uri.getLastPathSegment();
                    // appendWhere adds the id condition separately from the caller's selection,
                    // qualified with notes_pos because both tables have _id.
                    qb.appendWhere(apend);
                }
                // Caller references to _id are qualified as notes_pos._id.
                selection = createUnionSelection(selection, "notes_pos");
                String[] projectionI = new String[]{
                        "notes_pos._id AS _id",
                        "notesId", "pos_dirty", "pos", "deleted",
                        "source_id"
                };

                c = qb.query(db, projectionI, selection, selectionArgs, null,
                        null, sortOrder);

                if (c != null) {
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return c;
            } else {
                throw new IllegalArgumentException();
            }
        }catch (Exception e){
            // String.valueOf keeps a null message from throwing while logging; newlines are
            // flattened to "--".
            NotesDebug.d(" Exception:" + String.valueOf(e.getLocalizedMessage()).replaceAll("\n", "--"));
        }
        return null;
    }

    /**
     * Runs each update in one transaction and notifies only when the count is positive. Any
     * exception skips setTransactionSuccessful, so nothing is committed. Note URIs default dirty
     * to 1, and a soft delete (dirty = 1 and deleted = 1) also removes image files and flags
     * position rows. UPDATE_POS moves one note between positions.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        int updatecount = 0;
        try {
            int match = URI_MATCHER.match(uri);
            if (match == UPDATE_POS) {
                // Moving from 5 to 2: row 5 is parked at pos 0, rows 4, 3, 2 become 5, 4, 3, and
                // the parked row becomes 2. Shifting in descending order, or in ascending order
                // for moves to a higher pos, means each target pos has just been vacated, so no
                // two rows merge. This only works while no other row holds pos 0, which insert
                // never assigns.
                int position = values.getAsInteger(FROM_POSITON);
                int toposition = values.getAsInteger(TO_FOSITION);
                // Every row touched by the move is marked pos_dirty = 1.
                String up_a = "update notes_pos set pos=0,pos_dirty = 1 where pos=" + position
                        + "";
                db.execSQL(up_a);
                if (position > toposition) {
                    for (int i = position - 1; i >= toposition; i--) {
                        String up_b = "update notes_pos set pos=pos+1,pos_dirty = 1 where pos=" + i
                                + "";
                        db.execSQL(up_b);
                    }
                } else {
                    for (int i = position + 1; i <= toposition; i++) {
                        String up_b = "update notes_pos set pos=pos-1,pos_dirty = 1 where pos=" + i
                                + "";
                        db.execSQL(up_b);
                    }
                }
                // Puts the parked row at its target position.
                String up_c = "update notes_pos set pos=" + toposition + "," + "pos_dirty"
                        + " = " + 1 + " where " + "pos" + "=" + 0;
                db.execSQL(up_c);
                // The count is computed from the distance, not from the rows changed: 5 to 2 gives
                // 4.
                updatecount = Math.abs(position - toposition) + 1;
            } else if (match == NOTES_TABLE_WITH_POS
                    || match == NOTES_TABLE_NO_POS
                    || match == NOTES_TABLE_WITH_POS_ID
                    || match == NOTES_TABLE_NO_POS_ID) {

                // thumb_pic is regenerated only when the update includes detail.
                insertThumbIfNeed(values);

                // Positions are not changed through note URIs; they move only through UPDATE_POS
                // or the notes_pos URIs.
                if (values.containsKey("pos")) {
                    values.remove("pos");
                }
                // A caller can set dirty explicitly, for example to 0; otherwise the update marks
                // the note dirty.
                if (!values.containsKey("dirty")) {
                    values.put("dirty", 1);
                }
                if (match == NOTES_TABLE_WITH_POS_ID
                        || match == NOTES_TABLE_NO_POS_ID) {
                    selection = concatSelections(selection, "_id = "
                            + uri.getLastPathSegment());
                }

                // For a soft delete, each matching note's detail is parsed and its image files are
                // deleted before the row is updated; the note rows remain, with deleted set.
                if (values.containsKey("dirty")
                        && values.containsKey("deleted")
                        && values.getAsInteger("dirty") == 1
                        && values.getAsInteger("deleted") == 1) {
                    Cursor cursor = null;
                    try {
                        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                        qb.setTables("notes_file");
                        qb.setStrict(true);
                        cursor = qb.query(db, new String[]{
                                "_id", "detail"
                        }, selection, selectionArgs, null, null, null);
                        // The ids collected here select the position rows flagged below.
                        long[] ids = new long[cursor.getCount()];
                        int k = 0;
                        while (cursor.moveToNext()) {
                            ids[k] = cursor.getLong(cursor.getColumnIndexOrThrow(
                                    "_id"));
                            String detail = cursor.getString(
                                    cursor.getColumnIndex("detail"));
                            List<String> file = NotesUtil.parseImgSrcs(detail);
                            for (String path : file) {
                                if (!TextUtils.isEmpty(path)) {
                                    NotesUtil.deleteImageFile(getContext(), path);
                                }
                            }
                            k++;
                        }
                        // Only the with-pos URIs flag the notes' position rows as pos_dirty;
                        // no-pos URIs leave notes_pos untouched.
                        if (match == NOTES_TABLE_WITH_POS || match == NOTES_TABLE_WITH_POS_ID) {
                            String scene = "notesId in " + Arrays.toString(ids)
                                    .replace("[", "(").replace("]", ")");
                            ContentValues values1 = new ContentValues();
                            values1.put("pos_dirty", 1);
                            db.update("notes_pos", values1, scene, null);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // The caller's selection, with any id clause, now updates notes_file with the
                // adjusted values.
                updatecount = db.update("notes_file", values,
                        selection, selectionArgs);

            } else if (match == NOTES_POS_TABLE
                    || match == NOTES_POS_TABLE_ID) {

                if (match == NOTES_POS_TABLE_ID) {
                    selection = concatSelections(selection, "_id = " + uri
                            .getLastPathSegment());
                }
                // Values are written as given; no dirty default or thumbnail handling applies to
                // notes_pos.
                updatecount = db.update("notes_pos", values,
                        selection, selectionArgs);
            } else {
                throw new IllegalArgumentException();
            }
            db.setTransactionSuccessful();
            if (updatecount > 0) {
                notifyChange(uri);
            }
        } catch (SQLiteException e) {
            // The exception is printed and rethrown; endTransaction in finally then rolls back.
            e.printStackTrace();
            throw e;
        } finally {
            db.endTransaction();
        }

        // For UPDATE_POS this is the computed count, for the other URIs the rows updated.
        return updatecount;
    }

    /**
     * Notify the change of specific URI and also all CONTENT_URI_NOTES
     * observers.
     */
    private void notifyChange(Uri uri) {
        // A write to notes_file/7 notifies that URI and then CONTENT_URI_NOTES; when the URI
        // already equals CONTENT_URI_NOTES it is notified only once.
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        if (!CONTENT_URI_NOTES.equals(uri)) {
            cr.notifyChange(CONTENT_URI_NOTES, null);
        }
    }

    /**
     * Concat the two given SQL queries.  Returns Query1 AND Query2 if both are non-empty, returns
     * Query1 alone if only Query1 is non-empty, and returns Query2 otherwise.
     */
    private static String concatSelections(String query1, String query2) {
        String selection = null;
        if (!TextUtils.isEmpty(query1)) {
            if (!TextUtils.isEmpty(query2)) {
                // "pos > ?" and "_id = 3" give "pos > ? AND _id = 3"; when both are empty, query2
                // is returned as it is, which may be null.
                selection = query1 + " AND " + query2;
            } else {
                selection = query1;
            }
        } else {
            selection = query2;
        }
        return selection;
    }

}
