/*
 * Answers SearchManager suggestion requests. A suggestion query returns notes whose detail, call
 * number or call name contains the typed text, and a shortcut refresh returns one note again by
 * its id. Both paths query the notes provider under this app's identity and map each row into a
 * MatrixCursor over the six search columns. Insert, update and delete change nothing and getType
 * gives null, so the provider only reads.
 */
package com.mitara.notes.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;

public class SearchSuggestionProvider  extends ContentProvider {
    static String AUTHORITY = "";
    static final String OS_AUTHORITY = "com.mitara.notes.data.SearchSuggestionProvider";
    static final String NEW_AUTHORITY = "com.draberen.notes.SearchSuggestionProvider";
    static {
        // Static initializers run in textual order, so AUTHORITY is already set when the next
        // block registers its URIs under it; moving this block below that one would register them
        // under the empty string.
        AUTHORITY = NEW_AUTHORITY;
    }
    private static final UriMatcher sURLMatcher;
    private static final int SEARCH_SUGGEST = 0;
    private static final int SHORTCUT_REFRESH = 1;
    static {
        // Create and initialize URI matcher.
        sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sURLMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // Each path is registered bare and with one trailing segment, which for a shortcut carries
        // the note id that refresh reads.
        sURLMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        sURLMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        sURLMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
    }
    /**
     * Column order is fixed: every row array built below fills these positions in turn, the last
     * one with the note id used as shortcut id.
     */
    private String[] mVirtualColumns = { SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID };
    private Context mContext;
    @Override
    public boolean onCreate() {
        mContext = getContext();
        return true;
    }
    @Override
    public String getType(Uri uri) {
        return null;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // An unmatched URI falls through and returns null.
        switch (sURLMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                cursor = getSuggestions(uri, selectionArgs);
                break;
            case SHORTCUT_REFRESH:
                cursor = refresh(uri);
                break;
        }
        return cursor;
    }
    private Cursor getSuggestions(Uri uri, String[] selectionArgs) {
        long identity = 0;
        Cursor cusor = null;
        try {
            // The nested provider query runs with this app's identity instead of the caller's, and
            // the finally block restores it even on error.
            identity = Binder.clearCallingIdentity();
            MatrixCursor result = new MatrixCursor(mVirtualColumns);
            String selection = NotesUtil.createSearchSelection("detail", "call_search_number", "call_search_name");
            String txt = selectionArgs[0];
            NotesDebug.d("SearchSuggestionProvider-query" + (selection));
            Cursor c = mContext.getContentResolver().query(NotesProvider.CONTENT_URI_NOTES, new String[]{ "_id",
                    "detail", "call_search_number", "call_search_name",
                    "modify_time"},
                    selection, new String[]{"%" + txt + "%", "%" + txt + "%", "%" + txt + "%"},
                    "pos DESC");
            NotesDebug.d("SearchSuggestionProvider-query"+(null==c)+selection);
            if (c != null) {
                try{
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        long time = c.getLong(c.getColumnIndex("modify_time"));
                        String hourText = NotesUtil.buildTime(time);
                        String agoText = NotesUtil.buildAgoText(mContext, time);
                        String timeText = agoText + " " + hourText;

                        // Values line up with mVirtualColumns: intent data, action, extra data
                        // (the typed text), trimmed detail, time text and shortcut id.
                        Object[] objs = new Object[]{ "Notes", id, selectionArgs[0], c.getString(c.getColumnIndex("detail")).trim(), timeText, id };

                        String allDetail = c.getString(c.getColumnIndex("detail"));
                        String callNumber = c.getString(c.getColumnIndex("call_search_number"));
                        String callName = c.getString(c.getColumnIndex("call_search_name"));
                        NotesDebug.d("SearchSuggestionProvider-querycallNumber:" + callNumber + " callName:" + callName);
                        String newStr = selectionArgs[0];
                        // The SQL match is rechecked in Java: a row is kept when the number or
                        // name contains the text ignoring case, or the detail passes
                        // isContainsSearchText.
                        if((callNumber != null && NotesUtil.findStrInTextIgnCase(newStr,callNumber))||
                                (callName != null && NotesUtil.findStrInTextIgnCase(newStr,callName))||
                                NotesUtil.isContainsSearchText(allDetail,newStr)) {
                            result.addRow(objs);
                        }
                    }
                }catch(Exception e){
                    // A failure on one row ends the loop; rows already added are still returned.
                    NotesDebug.d("SearchSuggestionProvider-queryERROR" + e.getLocalizedMessage());
                }finally{
                    c.close();
                }
            }
            cusor = result;
        }finally{
            Binder.restoreCallingIdentity(identity);
        }
        return cusor;
    }
    private Cursor refresh(Uri uri) {
        long identity = 0;
        try {
            identity = Binder.clearCallingIdentity();
            // Needs a segment after the shortcut path, e.g. search_suggest_shortcut/42 gives row
            // id 42.
            if (uri.getPathSegments().size() > 1) {
                String rowID = uri.getLastPathSegment();
                // The extra data from the query string is echoed into the extra-data column so the
                // refreshed row matches the original suggestion.
                String extraData = uri.getQueryParameter(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA);
                try {
                    long id = Long.parseLong(rowID);
                    // A non-numeric id throws NumberFormatException, caught below, and the method
                    // then returns null as it does for a missing or deleted note.
                    String selection = "_id = " + id + " AND deleted == 0";
                    Cursor c = mContext.getContentResolver().query(NotesProvider.CONTENT_URI_NOTES, new String[]{"_id",
                            "detail", "modify_time"}
                            , selection, null, "pos DESC");
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                MatrixCursor result = new MatrixCursor(mVirtualColumns);
                                id = c.getLong(0);
                                long time = c.getLong(c.getColumnIndex("modify_time"));
                                String hourText = NotesUtil.buildTime(time);
                                String agoText = NotesUtil.buildAgoText(mContext, time);
                                String timeText = agoText + " " + hourText;
                                Object[] objs = new Object[]{ "Notes", id, extraData, c.getString(c.getColumnIndex("detail")).trim(), timeText, id };
                                result.addRow(objs);
                                return result;
                            }
                        } finally {
                            c.close();
                        }
                    }
                } catch (Exception e) {
                    NotesDebug.d("SearchSuggestionProvider-refresh" + "  " + e.getLocalizedMessage());
                }
            }
        }finally{
            Binder.restoreCallingIdentity(identity);
        }
        return null;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
