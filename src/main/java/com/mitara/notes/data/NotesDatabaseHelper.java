/*
 * Creates, upgrades and downgrades the SQLite database that keeps notes in one table and their
 * list order in a separate position table. A new database gets both tables plus eight preset tip
 * notes, each paired with a position row. onUpgrade steps from the stored version one version at a
 * time through fall-through switch cases and runs each migration in its own transaction. Some
 * migrations rebuild the notes table by renaming it, recreating it and copying rows back; others
 * add a column only when a probe query finds it missing. A failed step, an unknown old version or
 * any downgrade drops both tables and recreates them through onCreate, and the full-install flag
 * in NotesUtil records which path ran.
 */
package com.mitara.notes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.mitara.notes.R;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;

/**
 * Runs through the standard SQLiteOpenHelper lifecycle, so onCreate, onUpgrade and onDowngrade run
 * when the database is first opened, not in the constructor.
 */
public class NotesDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "NotesDatabaseHelper";

    /**
     * Holds the note content; list order is kept in TABLE_NOTES_POS, linked by NOTES_ID to this
     * table's _id.
     */
    public static final String TABLE_NOTES = "notes_file";
    /**
     * Temporary name for the notes table while the version 6, 7 and 13 migrations rebuild it; each
     * of those drops it after copying.
     */
    public static final String TABLE_NOTES_OLD = "old_notes_file";
    /**
     * One row per placed note: NOTES_ID holds the note's _id and POSITION its 1-based place in the
     * list, as written by insertDefaultRows and the version 13 migration.
     */
    public static final String TABLE_NOTES_POS = "notes_pos";

    public static final String NOTES_ID = "notesId";

    public static final String MODIFY_TIME = "modify_time";
    public static final String LOCATION = "location";
    public static final String WEATHER = "weather";
    public static final String FAVORITE = "favorite";
    public static final String CALLINFO = "call_info";
    public static final String CALL_TIMESTAMP = "call_timestamp";
    public static final String CALL_NUMBER = "call_search_number";
    public static final String CALL_NAME = "call_search_name";
    public static final String DIRTY = "dirty";
    public static final String DELETED = "deleted";
    public static final String SOURCEID = "source_id";
    public static final String POSITION = "pos";
    public static final String DETAIL = "detail";
    public static final String WEIBOTEXT = "weibo_text";
    public static final String TITLE = "title";
    public static final String THUMB_PIC = "thumb_pic";
    public static final String MARKDOWN = "markdown";
    public static final String NOTES_WEBPAGE_SHARED = "notes_webpage_shared";
    public static final String PRESET_TIP = "preset_tip";
    public static final String NOTES_CONTENT_MD5 = "notes_content_md5";

    public static final String POS_DIRTY = "pos_dirty";

    /**
     * Whitelist of columns the version 13 migration copies when it rebuilds the notes table.
     * POSITION is listed, but that migration sends it to the position table instead. MARKDOWN,
     * PRESET_TIP, NOTES_CONTENT_MD5 and CALLINFO are not listed, so that copy leaves them out.
     */
    public static final String[] NOTES_COLUMNS = {
            BaseColumns._ID,
            MODIFY_TIME,
            LOCATION,
            WEATHER,
            FAVORITE,
            CALL_TIMESTAMP,
            CALL_NUMBER,
            CALL_NAME,
            DIRTY,
            DELETED,
            SOURCEID,
            TITLE,
            DETAIL,
            WEIBOTEXT,
            THUMB_PIC,
            POSITION
    };

    /**
     * Kept to load the preset tip strings from resources during creation and upgrades.
     */
    private Context mContext;

    public NotesDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * Also reached from onDowngrade and from the fallback at the end of onUpgrade after both
     * tables are dropped, so it runs against a database that has neither table. It marks the
     * install as full on every path.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables must exist before the preset rows are inserted into them.
        createNotesTable(db);
        insertDefaultRows(db);
        NotesUtil.setFullInstall(true);
    }

    /**
     * Builds the current schema. The version 6, 7 and 13 migrations call it after renaming the old
     * notes table, so the rebuilt table gets every column listed here, with _id as AUTOINCREMENT.
     */
    private void createNotesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + TABLE_NOTES
                + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MODIFY_TIME + " LONG, "
                + LOCATION + " TEXT, "
                + WEATHER + " INTEGER, "
                + FAVORITE + " INTEGER, "
                + CALL_TIMESTAMP + " INTEGER DEFAULT 0, "
                + CALL_NUMBER + " TEXT, "
                + CALL_NAME + " TEXT, "
                + DIRTY + " INTEGER DEFAULT 1, "
                + DELETED + " INTEGER DEFAULT 0, "
                + SOURCEID + " TEXT, "
                + TITLE + " TEXT, "
                + DETAIL + " TEXT, "
                + WEIBOTEXT + " TEXT, "
                + THUMB_PIC + " TEXT, "
                + MARKDOWN + " INTERGER DEFAULT 0, "
                + PRESET_TIP + " INTERGER DEFAULT 0, "
                + NOTES_CONTENT_MD5 + " TEXT "
                + ");");

        // Position table: each new row gets dirty = 1 unless a value is given.
        db.execSQL("CREATE TABLE "
                + TABLE_NOTES_POS
                + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + NOTES_ID + " LONG, "
                + POSITION + " LONG, "
                + POS_DIRTY + " INTEGER DEFAULT 1"
                + ");");
    }

    /**
     * Inserts one text tip as a preset note, then a position row that points at the new note's
     * _id, and returns that _id. The title comes from NotesUtil.formatTitle of the same text.
     * MARKDOWN is written as 0 and PRESET_TIP as 1.
     */
    private long insertPresetTip(SQLiteDatabase db, long pos, String tipString, boolean isMardDown) {
        ContentValues values = new ContentValues();
        ContentValues posValues = new ContentValues();

        values.put(DETAIL, tipString);
        values.put(TITLE, NotesUtil.formatTitle(tipString));
        values.put(FAVORITE, 0);
        values.put(MARKDOWN, 0);
        values.put(PRESET_TIP, 1);
        values.put(MODIFY_TIME, System.currentTimeMillis());
        values.put(DIRTY, 1);
        values.put(DELETED, 0);
        // The returned row id becomes the position row's NOTES_ID, so the note has to be inserted
        // first.
        long id = db.insert(TABLE_NOTES, null, values);

        posValues.put(NOTES_ID, id);
        posValues.put(POSITION, pos);
        db.insert(TABLE_NOTES_POS, null, posValues);

        values.clear();
        return id;
    }

    /**
     * Inserts a preset tip that holds an image span. NotesUtil.getNewDetail turns the raw string
     * into the stored detail. The title is the first line of that detail after image spans are
     * replaced by newlines. THUMB_PIC comes from the first image through getImageFile. Like
     * insertPresetTip, it pairs the note with a position row and returns the note's _id.
     */
    private long insertImagePresetTip(SQLiteDatabase db, long pos, String tipString) {
        final String NEWLINE = "\n";
        String newDetail = NotesUtil.getNewDetail(tipString);
        String[] strArray = NotesUtil.replaceImageSpanByNewString(newDetail, NEWLINE).split(NEWLINE);

        ContentValues values = new ContentValues();
        values.put(DETAIL, newDetail);
        values.put(TITLE, strArray[0]);
        values.put(FAVORITE, 0);
        values.put(MARKDOWN, 0);
        values.put(PRESET_TIP, 1);
        values.put(MODIFY_TIME, System.currentTimeMillis());
        values.put(DIRTY, 1);
        values.put(DELETED, 0);
        values.put(THUMB_PIC, getImageFile(newDetail));
        long id = db.insert(TABLE_NOTES, null, values);
        // The same ContentValues is cleared and reused for the position row.
        values.clear();
        values.put(NOTES_ID, id);
        values.put(POSITION, pos);
        db.insert(TABLE_NOTES_POS, null, values);
        return id;
    }

    /**
     * Seeds a new database with eight preset tips, whose positions 1 to 8 follow array order. So
     * first_start_tip6 gets position 1 and first_start_tip1 gets position 8. Only first_start_tip8
     * takes the image path.
     */
    private void insertDefaultRows(SQLiteDatabase db) {
        int ids[] = {
            R.string.first_start_tip6,
            R.string.first_start_tip4,
            R.string.first_start_tip7,
            R.string.first_start_tip5,
            R.string.first_start_tip8,
            R.string.first_start_tip3,
            R.string.first_start_tip2,
            R.string.first_start_tip1
        };
        // Any failure is logged. Because setTransactionSuccessful is then never reached,
        // endTransaction rolls back every tip inserted so far, and onCreate still goes on with
        // empty tables.
        try {
            db.beginTransaction();
            for(int i=0;i<ids.length;i++){
                if (ids[i] == R.string.first_start_tip8) {
                    insertImagePresetTip(db, i + 1, mContext.getString(ids[i]));
                } else {
                    // The boolean is true only for first_start_tip5.
                    insertPresetTip(db, i + 1, mContext.getString(ids[i]), ids[i] == R.string.first_start_tip5);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Both tables are dropped before onCreate because createNotesTable has no IF NOT EXISTS clause
     * and would fail if either table were still present.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The user data is dropped and the database is rebuilt from scratch.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES_POS);
        onCreate(db);
    }

    /**
     * Case N upgrades to N+1 only when currentVersion > N; otherwise it returns. Control then
     * falls through to the next case. For example, with oldVersion 7 and currentVersion 10, cases
     * 7, 8 and 9 run the steps to 8, 9 and 10; case 10 then finds 10 > 10 false and returns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        NotesDebug.d("oldVersion:" + oldVersion + "  currentVersion:" + currentVersion);
        // Cleared here so that only the fallback rebuild below, through onCreate, sets it back to
        // true.
        NotesUtil.setFullInstall(false);
        // Versions 1 to 5 share one path and go straight to the version 6 rebuild.
        switch (oldVersion) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            if (currentVersion > 5) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion6(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    // A step that throws is rolled back by endTransaction in the finally block.
                    // The break then leaves the switch, skips every later step and reaches the
                    // drop-and-recreate code below.
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                    // Don't need to break; Fall through to the next upgrade procedure

                }
            } else {
                return ;
            }
        case 6:
            if (currentVersion > 6) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion7(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                    // Don't need to break; Fall through to the next upgrade procedure
                }
            } else {
                return ;
            }
        case 7:
            if (currentVersion > 7) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion8(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
            // Don't need to break; Fall through to the next upgrade procedure
        case 8:
            if (currentVersion > 8) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion9(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
            // Don't need to break; Fall through to the next upgrade procedure
        case 9:
            if (currentVersion > 9) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion10(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 10:
            if (currentVersion > 10) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion11(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 11:
            if (currentVersion > 11) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion12(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 12:
            if (currentVersion > 12) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion13(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 13:
            if (currentVersion > 13) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion14(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 14:
            if (currentVersion > 14) {
                db.beginTransaction();
                try {
                    // This step and the steps to 16 through 20 catch their own exceptions. A
                    // failure inside them is only logged: the transaction is still marked
                    // successful, whatever ran before the error commits, and the chain goes on.
                    upgradeDatabaseToVersion15(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 15:
            if (currentVersion > 15) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion16(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 16:
            if (currentVersion > 16) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion17(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 17:
            if (currentVersion > 17) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion18(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 18:
            if (currentVersion > 18) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion19(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
            } else {
                return ;
            }
        case 19:
            if (currentVersion > 19) {
                db.beginTransaction();
                try {
                    upgradeDatabaseToVersion20(db);
                    db.setTransactionSuccessful();
                } catch (Throwable ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    break;
                } finally {
                    db.endTransaction();
                }
                // Version 20 is the last step, so the method returns here whether or not it ran; a
                // currentVersion above 20 gets no further migration.
                return ;
            } else {
                return ;
            }
        // Any oldVersion outside 1 to 19, including 20 and above, breaks here and reaches the
        // rebuild below.
        default:
            break;
        }
        // A failed upgrade or an unknown oldVersion drops the table, this should be avoided!
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES_POS);
        // onCreate reseeds the preset tips and sets the install back to full.
        onCreate(db);
    }

    /**
     * Finds the first preset note whose detail is exactly the English PRESET_TIP_MARKDOWN text and
     * replaces its detail and title with the localized first_start_tip5 string. Notes whose detail
     * differs, including empty ones, stay as they are, and no match means no update.
     */
    private void upgradeDatabaseToVersion20(SQLiteDatabase db) {
        final String PRESET_TIP_MARKDOWN = "Markdown Preset Tip.";
        Cursor cursor_preset = null;
        try {
            cursor_preset = db.query(TABLE_NOTES, null, PRESET_TIP + " = 1", null, null, null,
                null);

            if (cursor_preset != null && cursor_preset.moveToFirst()) {
                long presetMarkdownId = -1;
                int idIndex = cursor_preset.getColumnIndex(BaseColumns._ID);
                int detailIndex = cursor_preset.getColumnIndex(NotesDatabaseHelper.DETAIL);
                String markdownTip = mContext.getString(R.string.first_start_tip5);
                // Scans rows in query order and stops at the first match, so at most one note is
                // rewritten even if several have the same text.
                while (true) {
                    String detail = cursor_preset.getString(detailIndex);
                    if (!TextUtils.isEmpty(detail) && detail.equals(PRESET_TIP_MARKDOWN)) {
                        presetMarkdownId = cursor_preset.getLong(idIndex);
                        break;
                    }
                    if (!cursor_preset.moveToNext()) {
                        break;
                    }
                }
                // The value stays -1 when nothing matched. AUTOINCREMENT ids start at 1, so any id
                // that was found passes this check.
                if (presetMarkdownId > 0) {
                    ContentValues values = new ContentValues();
                    values.put(NotesDatabaseHelper.DETAIL, markdownTip);
                    values.put(
                            NotesDatabaseHelper.TITLE,
                            NotesUtil.formatTitle(NotesUtil.trim(markdownTip)));
                    values.put(NotesDatabaseHelper.PRESET_TIP, 1);
                    db.update(TABLE_NOTES, values, BaseColumns._ID + " ="
                            + presetMarkdownId, null);
                }
            }
        } catch (Exception e) {
            NotesDebug.error("upgradeDatabaseToVersion20: Error", e);
        } finally {
            if (cursor_preset != null) {
                cursor_preset.close();
            }
        }
    }

    /**
     * Appends the image tip first_start_tip8 after the last position: max(pos) over the position
     * table plus one. For example, positions up to 9 give the new tip position 10.
     */
    private void upgradeDatabaseToVersion19(SQLiteDatabase db) {
        // Insert preset tip
        Cursor cursor = null;
        try {
            cursor = db.query(NotesDatabaseHelper.TABLE_NOTES_POS, new String[] { "max(pos)" },
                    null, null, null, null, null);
            // An aggregate query returns one row even on an empty table, so this branch runs
            // whenever the query succeeds.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                long rowNo = cursor.getLong(0);
                long pos = rowNo + 1;
                String title = mContext.getString(R.string.first_start_tip8);
                insertImagePresetTip(db, pos, title);
            }
        } catch (Exception e) {
            NotesDebug.error("upgradeDatabaseToVersion19: Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Appends the text tip first_start_tip7 at max(pos) + 1, the same way as the version 19 step.
     */
    private void upgradeDatabaseToVersion18(SQLiteDatabase db) {
        // Insert preset tip
        Cursor cursor = null;
        try {
            cursor = db.query(NotesDatabaseHelper.TABLE_NOTES_POS, new String[] { "max(pos)" },
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                long rowNo = cursor.getLong(0);
                long pos = rowNo + 1;
                String title = mContext.getString(R.string.first_start_tip7);
                insertPresetTip(db, pos, title, false);
            }
        } catch (Exception e) {
            NotesDebug.error("upgradeDatabaseToVersion18: Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds the notes_content_md5 text column when the probe finds it missing; existing rows hold
     * NULL there. Errors are logged and then ignored.
     */
    private void upgradeDatabaseToVersion17(SQLiteDatabase db) {
        try {
            if (!isColumExists(db, TABLE_NOTES, NOTES_CONTENT_MD5)) {
                String sql = String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
                        TABLE_NOTES, NOTES_CONTENT_MD5);
                db.execSQL(sql);

                NotesDebug.d("upgradeDatabaseToVersion17: " + sql);
            }
        } catch (Exception e) {
            NotesDebug.error("upgradeDatabaseToVersion17: Error", e);
        }
    }

    /**
     * Appends the text tip first_start_tip6 at max(pos) + 1.
     */
    private void upgradeDatabaseToVersion16(SQLiteDatabase db) {
        // Insert preset tip
        Cursor cursor = null;
        try {
            cursor = db.query(NotesDatabaseHelper.TABLE_NOTES_POS, new String[] { "max(pos)" },
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                long rowNo = cursor.getLong(0);
                long pos = rowNo + 1;
                String title = mContext.getString(R.string.first_start_tip6);
                insertPresetTip(db, pos, title, false);
            }
        } catch (Exception e) {
            NotesDebug.error("upgradeDatabaseToVersion16: Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Makes sure the preset_tip column exists and resets it to 0 on every note. It then marks the
     * notes with _id 1 to 4 as presets and appends first_start_tip5 at max(pos) + 1 as a new
     * preset. An exception skips all remaining work and is only logged.
     */
    private void upgradeDatabaseToVersion15(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            if (!isColumExists(db, TABLE_NOTES, PRESET_TIP)) {
                String sql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER",
                        TABLE_NOTES, PRESET_TIP);
                db.execSQL(sql);

                NotesDebug.d("upgradeDatabaseToVersion15: " + sql);
            }

            // set all data as false
            ContentValues values = new ContentValues();
            values.put(PRESET_TIP, 0);
            db.update(TABLE_NOTES, values, null, null);

            // mark preset data as true
            values.clear();
            values.put(PRESET_TIP, 1);
            // Rows are picked by _id alone, not by their content.
            db.update(
                    TABLE_NOTES,
                    values,
                    "(" + BaseColumns._ID + " = 1 or " + BaseColumns._ID + " = 2 or " + BaseColumns._ID
                        + " = 3 or " + BaseColumns._ID + " = 4)",
                    null);

            // Insert preset tip
            cursor = db.query(NotesDatabaseHelper.TABLE_NOTES_POS, new String[] { "max(pos)" },
                    null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                long rowNo = cursor.getLong(0);
                long pos = rowNo + 1;
                String title = mContext.getString(R.string.first_start_tip5);
                insertPresetTip(db, pos, title, true);
            }
        } catch (Exception e) {
            NotesDebug.error("upgradeDatabaseToVersion15: Error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Probes for a column by selecting it from the table; a query error, which is not logged,
     * counts as the column being absent. The names are formatted straight into the SQL, and every
     * caller here passes the class's own constants.
     */
    private boolean isColumExists(SQLiteDatabase db, String tableOrViewName, String columnName) {
        String sql = String.format("select %s from %s;", columnName, tableOrViewName);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            // The query only fails when the column is missing, even on an empty table
            if (cursor != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds the markdown column and sets it to 0 on every existing note, but only when the column
     * is missing; if it is present, nothing changes. Unlike the later steps it does not catch
     * errors, so a failure here sends onUpgrade to the full rebuild.
     */
    private void upgradeDatabaseToVersion14(SQLiteDatabase db) {
        if (!isColumExists(db, TABLE_NOTES, MARKDOWN)) {
            String sql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER;",
                    TABLE_NOTES, MARKDOWN);
            db.execSQL(sql);

            NotesDebug.d("upgradeDatabaseToVersion14: " + sql);
            ContentValues values = new ContentValues();
            values.put(MARKDOWN, 0);
            db.update(TABLE_NOTES, values, null, null);
        }
    }

    /**
     * Rebuilds the notes table in the current schema. It renames the table, recreates it, copies
     * rows back in batches of five ordered by modify_time and then drops the old table. Each batch
     * fetches rows with modify_time greater than the last value seen, so it picks up where the
     * previous batch stopped.
     */
    private void upgradeDatabaseToVersion6(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NOTES + " RENAME TO " + TABLE_NOTES_OLD + ";");
        createNotesTable(db);

        // maxId starts one past the largest old _id. It supplies a fresh id to each row whose _id
        // is below 1 and goes up by one after each use.
        Cursor cursor = db.query(NotesDatabaseHelper.TABLE_NOTES_OLD, new String[] { "max(_id)" }, null,
                null, null, null, null);
        cursor.moveToFirst();
        int maxId = cursor.getInt(0) + 1;
        cursor.close();
        Cursor countcursor = db.query(NotesDatabaseHelper.TABLE_NOTES_OLD, null, null, null, null,
                null, null);
        if (countcursor != null && countcursor.getCount() > 0) {
            countcursor.moveToFirst();
            int totalNotesNum = countcursor.getCount();
            countcursor.close();
            // The number of batches is the row count divided by five, rounded up: 12 notes give
            // ceil(12 / 5.0) = 3 queries of at most five rows each.
            int offset = 5;
            int times = (int) Math.ceil((totalNotesNum / (double) offset));
            // Starts at 0, so the first batch takes the rows with a positive modify_time.
            long time = 0;
            for (int i = 0; i < times; i++) {
                Cursor searchcursor = db.query(NotesDatabaseHelper.TABLE_NOTES_OLD, null,
                        NotesDatabaseHelper.MODIFY_TIME + " > " + time, null,
                        null, null, NotesDatabaseHelper.MODIFY_TIME + " ASC ", offset + "");
                if (searchcursor != null && searchcursor.getCount() > 0) {
                    searchcursor.moveToFirst();
                    for (int j = 0; j < searchcursor.getCount(); j++) {
                        ContentValues cv = new ContentValues();
                        int _id = searchcursor.getInt(searchcursor
                                .getColumnIndex(BaseColumns._ID));
                        if (_id < 1) {
                            _id = maxId;
                            maxId = maxId + 1;
                        }
                        cv.put(BaseColumns._ID, _id);

                        long mofidy_time = searchcursor.getLong(searchcursor
                                .getColumnIndex(NotesDatabaseHelper.MODIFY_TIME));
                        // Kept as the lower bound for the next batch. Rows come in ascending
                        // order, so after the loop it holds the batch's largest modify_time.
                        time = mofidy_time;
                        int position = searchcursor.getInt(searchcursor
                                .getColumnIndex(NotesDatabaseHelper.POSITION));
                        String location = searchcursor.getString(searchcursor
                                .getColumnIndex(NotesDatabaseHelper.LOCATION));
                        int weather = searchcursor.getInt(searchcursor
                                .getColumnIndex(NotesDatabaseHelper.WEATHER));
                        int favorite = searchcursor.getInt(searchcursor
                                .getColumnIndex(NotesDatabaseHelper.FAVORITE));
                        String defail = searchcursor.getString(searchcursor
                                .getColumnIndex(NotesDatabaseHelper.DETAIL));

                        // getColumnIndex returns -1 for a column the old table lacks, which skips
                        // the copy of that optional column.
                        if (searchcursor.getColumnIndex(NotesDatabaseHelper.CALLINFO) > 0) {
                            String call_info = searchcursor.getString(searchcursor
                                    .getColumnIndex(NotesDatabaseHelper.CALLINFO));
                            cv.put(NotesDatabaseHelper.CALLINFO, call_info);
                        }

                        if (searchcursor
                                .getColumnIndex(NotesDatabaseHelper.CALL_NUMBER) > 0) {
                            String call_num = searchcursor.getString(searchcursor
                                    .getColumnIndex(NotesDatabaseHelper.CALL_NUMBER));
                            cv.put(NotesDatabaseHelper.CALL_NUMBER, call_num);
                        }

                        if (searchcursor.getColumnIndex(NotesDatabaseHelper.CALL_NAME) > 0) {
                            String call_sname = searchcursor.getString(searchcursor
                                    .getColumnIndex(NotesDatabaseHelper.CALL_NAME));
                            cv.put(NotesDatabaseHelper.CALL_NAME, call_sname);
                        }

                        cv.put(NotesDatabaseHelper.MODIFY_TIME, mofidy_time);
                        cv.put(NotesDatabaseHelper.POSITION, position);
                        cv.put(NotesDatabaseHelper.LOCATION, location);
                        cv.put(NotesDatabaseHelper.WEATHER, weather);
                        cv.put(NotesDatabaseHelper.FAVORITE, favorite);
                        cv.put(NotesDatabaseHelper.DETAIL, defail);

                        // A missing dirty column becomes 1 and a missing deleted column becomes 0,
                        // the same values the new table's defaults give.
                        if (searchcursor.getColumnIndex(NotesDatabaseHelper.DIRTY) > 0) {
                            cv.put(NotesDatabaseHelper.DIRTY, searchcursor.getInt(searchcursor
                                    .getColumnIndex(NotesDatabaseHelper.DIRTY)));
                        } else {
                            cv.put(NotesDatabaseHelper.DIRTY, 1);
                        }

                        if (searchcursor.getColumnIndex(NotesDatabaseHelper.DELETED) > 0) {
                            cv.put(NotesDatabaseHelper.DELETED, searchcursor.getInt(searchcursor
                                    .getColumnIndex(NotesDatabaseHelper.DELETED)));
                        } else {
                            cv.put(NotesDatabaseHelper.DELETED, 0);
                        }

                        // With no old title, the first 40 characters of the detail serve as the
                        // title; a shorter detail is used whole.
                        if (searchcursor.getColumnIndex(NotesDatabaseHelper.TITLE) > 0) {
                            String title = searchcursor.getString(searchcursor
                                    .getColumnIndex(NotesDatabaseHelper.TITLE));
                            cv.put(NotesDatabaseHelper.TITLE, title);
                        } else {
                            if (defail.length() > 40)
                                defail = defail.substring(0, 40);
                            cv.put(NotesDatabaseHelper.TITLE, defail);
                        }
                        db.insert(NotesDatabaseHelper.TABLE_NOTES, null, cv);
                        searchcursor.moveToNext();
                    }
                } else {
                    // An empty batch means every row has been copied, so the old table is dropped
                    // and the method returns early.
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES_OLD + ";");
                    return;
                }
                searchcursor.close();
            }
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES_OLD + ";");
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES_OLD + ";");
        }
    }

    /**
     * Rebuilds the notes table and renumbers positions. Rows are read in ascending pos order and
     * each gets its 1-based cursor position, so stored positions 3, 7 and 10 become 1, 2 and 3.
     * Every other column is copied by name as text, so each old column name must also exist in the
     * new schema.
     */
    private void upgradeDatabaseToVersion7(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NOTES + " RENAME TO " + TABLE_NOTES_OLD + ";");
        createNotesTable(db);
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NOTES_OLD, null, null, null, null, null,
                    NotesDatabaseHelper.POSITION + " ASC");
            if (cursor != null) {
                final ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    values.clear();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        final String columnName = cursor.getColumnName(i);
                        if (NotesDatabaseHelper.POSITION.equals(columnName)) {
                            values.put(columnName, cursor.getPosition() + 1);
                        } else {
                            values.put(columnName, cursor.getString(i));
                        }
                    }
                    db.insert(TABLE_NOTES, null, values);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES_OLD + ";");
    }

    /**
     * Adds weibo_text only when the probe finds it missing.
     */
    private void upgradeDatabaseToVersion8(SQLiteDatabase db) {
        if (!isColumExists(db, TABLE_NOTES, WEIBOTEXT)) {
            db.execSQL("ALTER TABLE " + TABLE_NOTES
                    + " ADD COLUMN " + WEIBOTEXT + " TEXT");
        }
    }

    /**
     * Deletes every note whose pos is NULL; such notes are removed, not given a position.
     */
    private void upgradeDatabaseToVersion9(SQLiteDatabase db) {
        final String where = POSITION + " is null";
        db.delete(TABLE_NOTES, where, null);
    }

    /**
     * Adds call_timestamp with default 0 when it is missing, so existing rows read 0.
     */
    private void upgradeDatabaseToVersion10(SQLiteDatabase db) {
        if (!isColumExists(db, TABLE_NOTES, CALL_TIMESTAMP)) {
            db.execSQL("ALTER TABLE " + TABLE_NOTES
                    + " ADD COLUMN " + CALL_TIMESTAMP + " INTEGER DEFAULT 0");
        }
    }

    /**
     * Rewrites each note's title through NotesUtil.formatTitle, with one update per row keyed by
     * _id.
     */
    private void upgradeDatabaseToVersion11(SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_NOTES,
                new String[] {BaseColumns._ID, TITLE}, null, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues(1);
                    cv.put(TITLE, NotesUtil.formatTitle(cursor.getString(1)));
                    db.update(TABLE_NOTES, cv, BaseColumns._ID + " =" + cursor.getLong(0),
                            null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Adds thumb_pic when it is missing; existing rows hold NULL there.
     */
    private void upgradeDatabaseToVersion12(SQLiteDatabase db) {
        if (!isColumExists(db, TABLE_NOTES, THUMB_PIC)) {
            db.execSQL("ALTER TABLE " + TABLE_NOTES
                    + " ADD COLUMN " + THUMB_PIC + " TEXT");
        }
    }

    /**
     * Moves positions out of the notes table. After the rename and recreate, each old row's pos
     * becomes a row in the position table, with NOTES_ID set to the old _id and POSITION
     * renumbered 1, 2, 3 in ascending pos order. Only columns listed in NOTES_COLUMNS are copied
     * into the new notes row. _id is one of them, so the position rows point at the same notes.
     */
    private void upgradeDatabaseToVersion13(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_NOTES + " RENAME TO " + TABLE_NOTES_OLD + ";");
        createNotesTable(db);
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NOTES_OLD, null, null, null, null, null,
                    NotesDatabaseHelper.POSITION + " ASC");
            if (cursor != null) {
                final ContentValues values = new ContentValues();
                final ContentValues posValues = new ContentValues();
                while (cursor.moveToNext()) {
                    values.clear();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        final String columnName = cursor.getColumnName(i);
                        if (!isContainColumn(columnName)) {
                            continue;
                        }
                        if (NotesDatabaseHelper.POSITION.equals(columnName)) {
                            posValues.clear();
                            posValues.put(NOTES_ID,
                                    cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                            posValues.put(POSITION, cursor.getPosition() + 1);
                            // The position row is written as soon as the pos column is met, before
                            // the note row itself is inserted below.
                            db.insert(TABLE_NOTES_POS, null, posValues);
                        } else {
                            values.put(columnName, cursor.getString(i));
                        }
                    }
                    db.insert(TABLE_NOTES, null, values);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES_OLD + ";");
    }

    /**
     * Linear, case-sensitive match against NOTES_COLUMNS.
     */
    private boolean isContainColumn(String columnName) {
        for (String column : NOTES_COLUMNS) {
            if (column.equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text that starts right after the first "name=" in the first image info and ends
     * before that info's last character, or null when that span is empty. The content must hold at
     * least one image, since the first list entry is read without a check.
     */
    private String getImageFile(String content) {
        String thumbFile = null;
        String imgInfo = NotesUtil.parseImgInfos(content).get(0);
        int srcStart = imgInfo.indexOf("name=")
                + "name=".length();
        // The final character of the image info is left out of the result.
        int srcEnd = imgInfo.length()-1;
        if (srcEnd > srcStart){
            thumbFile = imgInfo.substring(srcStart, srcEnd);
        }
        return thumbFile;
    }
}
