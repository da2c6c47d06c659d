/*
 * Opens the sync library's SQLite file and offers insert, delete and query addressed by uri. Every
 * call first turns the uri into a table name through getTable. That method knows only the log uri,
 * so any other uri throws IllegalArgumentException before the database is opened. getInstance
 * keeps one helper per process, built on the application context.
 */
package com.draberen.common.sync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.draberen.common.sync.db.Columns.LOG;

/**
 * The sync library's own database. Its only table is the sync log, addressed by
 * LOG.LOG_CONTENT_URI.
 */
public class SyncDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "common_sync.db";

    /**
     * onUpgrade is empty, so raising this number would leave the existing table and its columns
     * unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    private static SyncDatabaseHelper sInstance;

    private SyncDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SyncDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is stored, so the singleton keeps no activity alive.
            sInstance = new SyncDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _ID values from being reused after rows are deleted.
        db.execSQL("CREATE TABLE " + LOG.LogTable + " ("
                + LOG._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + LOG.TASK_TYPE + " INTEGER,"
                + LOG.RESULT + " TEXT,"
                + LOG.TIME + " INTEGER,"
                + LOG.UID + " TEXT,"
                + LOG.VERSION + " TEXT,"
                + LOG.DATA1 + " TEXT,"
                + LOG.DATA2 + " TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String getTable(Uri uri) {
        if (LOG.LOG_CONTENT_URI.equals(uri)) {
            return LOG.LogTable;
        }
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    public long insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(getTable(uri), null, values);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every log row. The return value is the number of rows removed.
        return getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    /**
     * sortOrder may end with a LIMIT clause, e.g. "time DESC LIMIT 1".
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // groupBy and having are always null, so callers can filter and sort but not aggregate.
        return getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }
}
