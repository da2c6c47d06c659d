/*
 * Runs note-table writes either on one shared background thread or directly on the caller's
 * thread. A single HandlerThread, started once when the class loads, works as a queue: updateData,
 * run and updateNote all post to it, so queued tasks execute one at a time in posting order.
 * updatePositionToMax and getMaxPos query and update the notes provider synchronously.
 */
package com.mitara.notes.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import com.mitara.notes.utils.NotesDebug;

public class NotesDatabaseUtil {
    private static final HandlerThread sWorkerThread = new HandlerThread("notes-update-database");
    private static final Handler sDataBaseWorkerHandler;
    static {
        sWorkerThread.start();
        sDataBaseWorkerHandler = new Handler(sWorkerThread.getLooper());
    }

    public static void updateData(Runnable action) {
        sDataBaseWorkerHandler.post(action);
    }

    /** Updates one note's row, found by its id, on the worker thread. */
    public static void updateNote(Context ctx, final long id, final ContentValues values) {
        // The queued task keeps the application context rather than the caller's, so it holds no
        // Activity once the caller is gone.
        final Context context = ctx.getApplicationContext();
        updateData(new Runnable() {
            @Override
            public void run() {
                context.getContentResolver().update(NotesProvider.CONTENT_URI_NOTES, values,
                        "_id = ?", new String[] { String.valueOf(id) });
            }
        });
    }

    public static void updatePositionToMax(Context ctx, NotesData notes) {
        final int max = getMaxPos(ctx, null);
        NotesDebug.d("updatePositionToMax from " + notes.mPos + " to " + max);
        ContentValues values = new ContentValues(3);
        // Example: mPos 3 and max 7 sends from=3 and to=7 to the position URI; a note already at
        // 7, or with mPos -1, sends nothing.
        if (notes.mPos != max && notes.mPos != -1) {
            values.put("from", notes.mPos);
            values.put("to", max);
            ctx.getContentResolver().update(NotesProvider.CONTENT_URI_UPDATE_POS, values, null, null);
        }
    }

    public static int getMaxPos(Context ctx, String selection) {
        ContentResolver cr = ctx.getContentResolver();
        final String projection[] = { "max(pos)" };
        // With a null selection the max covers every row this URI returns; the single aggregate
        // value is read from column 0.
        Cursor c = cr.query(NotesProvider.CONTENT_URI_NOTES, projection, selection, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        return 0;
    }

    public static void run(Runnable action) {
        sDataBaseWorkerHandler.post(action);
    }
}
