/*
 * Tests NotesProvider only through ContentResolver: inserts and their positions and thumbnails,
 * dirty flags, soft delete, reordering, bulk inserts, batches, user search, search suggestions and
 * SaveBitmapService. Each test starts from a new database holding eight preset notes, which is why
 * a first insert lands at position 9. The helpers share the LIST projection: note asserts that the
 * row exists and leaves the cursor on it for the caller to close, and pos reads one position and
 * closes the cursor. The notes_pos URI shows position bookkeeping (pos_dirty, deleted, notesId,
 * source_id) next to the notes rows.
 */
package com.mitara.notes.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/** The provider's jobs through ContentResolver, as the app, the sync library and other apps call them. */
@RunWith(RobolectricTestRunner.class)
public class NotesProviderTest {

    /**
     * Tests read columns by index, so this order matters: 1 pos, 2 favorite, 3 dirty, 5 detail, 6
     * thumb_pic.
     */
    private static final String[] LIST = {"_id", "pos", "favorite", "dirty", "deleted", "detail", "thumb_pic"};
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * No pos, thumb_pic or dirty is given, so the provider fills those in.
     */
    private long insert(String detail) {
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        values.put("title", NotesUtil.formatTitle(detail));
        values.put("modify_time", System.currentTimeMillis());
        return ContentUris.parseId(mResolver.insert(NotesProvider.CONTENT_URI_NOTES, values));
    }

    /**
     * The returned cursor stays open on the first row, and the caller closes it.
     */
    private Cursor note(long id) {
        Cursor c = mResolver.query(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES, id), LIST,
                null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private int pos(long id) {
        try (Cursor c = note(id)) {
            return c.getInt(1);
        }
    }

    /**
     * The image tag format the provider parses; describe may be empty, as in the soft delete test.
     */
    private static String image(String name, String describe) {
        return "<image w=10 h=10 describe=" + describe + " name=" + name + ">";
    }

    @Test
    public void newDatabaseHoldsThePresetNotesWithThePictureOfTipEight() {
        try (Cursor c = mResolver.query(NotesProvider.CONTENT_URI_NOTES, LIST, "deleted = 0", null, "pos DESC")) {
            // Eight presets are not deleted, and exactly one of them has a thumbnail whose file
            // exists and is referenced by name in its detail.
            assertEquals(8, c.getCount());
            int withImage = 0;
            while (c.moveToNext()) {
                String thumb = c.getString(6);
                if (thumb != null && !thumb.isEmpty()) {
                    withImage++;
                    assertTrue(thumb, thumb.startsWith("Notes_"));
                    assertTrue(c.getString(5).contains("name=" + thumb + ">"));
                    assertTrue(new File(ToolsUtil.getAttImageStorageFolder(), thumb).length() > 0);
                }
            }
            assertEquals(1, withImage);
        }
    }

    @Test
    public void insertGivesTheNoteTheTopPositionAndItsThumbnail() {
        long id = insert("hello " + image("a.jpg", "x") + image("b.jpg", "y"));
        try (Cursor c = note(id)) {
            // The new note goes above the eight presets at 9, takes the first image name as its
            // thumbnail, and starts dirty.
            assertEquals(9, c.getInt(1));
            assertEquals("a.jpg", c.getString(6));
            assertEquals(1, c.getInt(3));
        }
    }

    @Test
    public void updateOfFavouriteAndTextMarksTheNoteDirty() {
        long id = insert("first");
        // Clearing dirty first means that the 1 read below comes from the favourite and text
        // update.
        ContentValues clean = new ContentValues();
        clean.put("dirty", 0);
        mResolver.update(NotesProvider.CONTENT_URI_NOTES, clean, "_id = ?", new String[]{"" + id});
        ContentValues values = new ContentValues();
        values.put("favorite", 1);
        values.put("detail", "second");
        assertEquals(1, mResolver.update(NotesProvider.CONTENT_URI_NOTES, values, "_id = ?", new String[]{"" + id}));
        try (Cursor c = note(id)) {
            assertEquals(1, c.getInt(2));
            assertEquals(1, c.getInt(3));
            assertEquals("second", c.getString(5));
            // With no image left in the detail, the thumbnail becomes an empty string.
            assertEquals("", c.getString(6));
        }
    }

    @Test
    public void softDeleteRemovesTheImageFilesAndMarksThePositionDirty() throws Exception {
        File picture = new File(ToolsUtil.getAttImageStorageFolder(), "Notes_1.jpg");
        // An empty file is enough, since the test checks only that the delete removes it.
        new FileOutputStream(picture).close();
        long id = insert("gone " + image("Notes_1.jpg", ""));
        ContentValues clean = new ContentValues();
        // pos_dirty is cleared on every notes_pos row so that the 1 read afterwards comes from the
        // delete.
        clean.put("pos_dirty", 0);
        mResolver.update(Uri.parse("content://com.draberen.notes.notesinfo/notes_pos"), clean, null, null);

        ContentValues values = new ContentValues();
        // Setting deleted to 1 is a soft delete: the position row stays and is marked deleted,
        // while the image file goes.
        values.put("deleted", 1);
        values.put("dirty", 1);
        mResolver.update(NotesProvider.CONTENT_URI_NOTES, values, "_id = ?", new String[]{"" + id});

        assertFalse(picture.exists());
        try (Cursor c = mResolver.query(Uri.parse("content://com.draberen.notes.notesinfo/notes_pos"), null,
                "notesId = " + id, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("pos_dirty")));
            assertEquals(1, c.getInt(c.getColumnIndex("deleted")));
        }
    }

    @Test
    public void reorderShiftsTheNotesBetweenTheTwoPositions() {
        long a = insert("a");
        long b = insert("b");
        long c = insert("c");
        ContentValues values = new ContentValues();
        // a, b and c sit at 9, 10 and 11. Moving c from 11 to 9 shifts a and b up by one, giving c
        // 9, a 10, b 11.
        values.put(NotesProvider.FROM_POSITON, pos(c));
        values.put(NotesProvider.TO_FOSITION, pos(a));
        mResolver.update(NotesProvider.CONTENT_URI_UPDATE_POS, values, null, null);
        assertEquals(9, pos(c));
        assertEquals(10, pos(a));
        assertEquals(11, pos(b));

        // Moving c from 9 to 11 shifts a and b down by one, giving a 9, b 10, c 11.
        values.put(NotesProvider.FROM_POSITON, 9);
        values.put(NotesProvider.TO_FOSITION, 11);
        mResolver.update(NotesProvider.CONTENT_URI_UPDATE_POS, values, null, null);
        assertEquals(9, pos(a));
        assertEquals(10, pos(b));
        assertEquals(11, pos(c));
    }

    @Test
    public void bulkInsertAndApplyBatchAsTheSyncLibraryUsesThem() throws Exception {
        ContentValues first = new ContentValues();
        first.put("detail", "synced two");
        // The stored positions land above the presets, as "pos > 8" finds exactly these two, but
        // the asked values still set their order: asked 1 comes before asked 2.
        first.put("pos", 2);
        ContentValues second = new ContentValues();
        second.put("detail", "synced one");
        second.put("pos", 1);
        assertEquals(2, mResolver.bulkInsert(NotesProvider.CONTENT_URI_NOTES, new ContentValues[]{first, second}));
        try (Cursor c = mResolver.query(NotesProvider.CONTENT_URI_NOTES, LIST, "pos > 8", null, "pos")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("synced one", c.getString(5));
            c.moveToNext();
            assertEquals("synced two", c.getString(5));
        }
        ContentValues[] three = new ContentValues[3];
        // Asked in the order 50, 70, 60, the rows read back by position as 50, 60, 70.
        int[] asked = {50, 70, 60};
        for (int i = 0; i < 3; i++) {
            three[i] = new ContentValues();
            three[i].put("detail", "asked " + asked[i]);
            three[i].put("pos", asked[i]);
        }
        assertEquals(3, mResolver.bulkInsert(NotesProvider.CONTENT_URI_NOTES, three));
        try (Cursor c = mResolver.query(NotesProvider.CONTENT_URI_NOTES, LIST, "detail LIKE 'asked%'", null, "pos")) {
            for (String detail : new String[]{"asked 50", "asked 60", "asked 70"}) {
                c.moveToNext();
                assertEquals(detail, c.getString(5));
            }
        }

        long id = insert("batch");
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // These operations go through the NO_POS URI. The update leaves dirty at the 0 it sets,
        // and the insert needs no position.
        ops.add(ContentProviderOperation.newUpdate(NotesProvider.CONTENT_URI_NOTES_NO_POS)
                .withValue("dirty", 0).withSelection("_id = ?", new String[]{"" + id}).build());
        ops.add(ContentProviderOperation.newInsert(NotesProvider.CONTENT_URI_NOTES_NO_POS)
                .withValue("detail", "no position").build());
        assertEquals(2, mResolver.applyBatch("com.draberen.notes.notesinfo", ops).length);
        try (Cursor c = note(id)) {
            assertEquals(0, c.getInt(3));
        }
    }

    @Test
    public void aFailedStepFailsTheBatchAndABadDeleteIsReported() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(NotesProvider.CONTENT_URI_NOTES_NO_POS)
                .withValue("detail", "rolled back").build());
        ops.add(ContentProviderOperation.newUpdate(NotesProvider.CONTENT_URI_NOTES_NO_POS)
                .withValue("no_such_column", 1).withSelection("_id = ?", new String[]{"1"}).build());
        try {
            mResolver.applyBatch("com.draberen.notes.notesinfo", ops);
            fail("a rolled-back batch reported success");
        } catch (SQLiteException expected) {
        }
        try (Cursor c = mResolver.query(NotesProvider.CONTENT_URI_NOTES_NO_POS, new String[]{"_id"},
                "detail = 'rolled back'", null, null)) {
            assertEquals(0, c.getCount());
        }
        try {
            // A delete with a bad selection throws SQLiteException rather than returning a count.
            mResolver.delete(NotesProvider.CONTENT_URI_NOTES, "no_such_column = 1", null);
            fail("a failed delete returned a count");
        } catch (SQLiteException expected) {
        }
    }

    @Test
    public void positionsCanBeAskedForBySourceId() {
        long id = insert("synced");
        ContentValues values = new ContentValues();
        values.put("source_id", "S-1");
        // source_id is set through the notes URI, then found through notes_pos, which maps it back
        // to notesId.
        mResolver.update(NotesProvider.CONTENT_URI_NOTES, values, "_id = ?", new String[]{"" + id});
        try (Cursor c = mResolver.query(Uri.parse("content://com.draberen.notes.notesinfo/notes_pos"), null,
                "source_id = ?", new String[]{"S-1"}, null)) {
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            assertEquals(id, c.getLong(c.getColumnIndex("notesId")));
        }
    }

    @Test
    public void userSearchMatchesCallInfoTextOutsideImageTagsAndImageDescriptions() {
        long text = insert("Buy Milk " + image("a.jpg", "x"));
        long described = insert(image("b.jpg", "sunset") + " plain");
        long tagOnly = insert(image("milk.jpg", "x"));
        ContentValues call = new ContentValues();
        call.put("detail", "call note");
        call.put("call_search_number", "5550100");
        call.put("call_search_name", "Ann MILLER");
        long caller = ContentUris.parseId(mResolver.insert(NotesProvider.CONTENT_URI_NOTES, call));

        // The matching ignores case: "mil" hits the text "Milk" and the call name "MILLER", listed
        // by position, so the earlier insert comes first.
        assertEquals(ids(text, caller), search("mil"));
        assertEquals(ids(described), search("SUNSET"));
        assertEquals(ids(caller), search("0100"));
        // A word inside an image tag's name does not match, while a description does, as the
        // SUNSET case shows.
        assertFalse(search("milk.jpg").contains(tagOnly));
    }

    /**
     * Boxes the ids so that the lists compare with equals against search results.
     */
    private static ArrayList<Long> ids(long... ids) {
        ArrayList<Long> list = new ArrayList<Long>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    private ArrayList<Long> search(String q) {
        String[] projection = {"_id", "modify_time", "pos", "location", "weather", "favorite", "call_timestamp",
                "call_search_number", "call_search_name", "dirty", "deleted", "source_id", "title", "detail",
                "weibo_text", "thumb_pic", "markdown", "preset_tip"};
        // One "%q%" argument goes to each of the three columns in the selection NotesUtil builds.
        String like = "%" + q + "%";
        ArrayList<Long> found = new ArrayList<Long>();
        try (Cursor c = mResolver.query(NotesProvider.USER_SEARCH_URI, projection,
                NotesUtil.createSearchSelection("detail", "call_search_number", "call_search_name"),
                new String[]{like, like, like}, "pos")) {
            while (c.moveToNext()) {
                found.add(c.getLong(0));
            }
        }
        return found;
    }

    @Test
    public void systemSearchSuggestsMatchingNotesThatOpenTheNote() {
        long id = insert("Pick up the parcel");
        Uri uri = Uri.parse("content://com.draberen.notes.SearchSuggestionProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The suggestion URI takes the query as the single argument of " ?". Each row opens the
        // note with data "Notes" and the note id as its action.
        try (Cursor c = mResolver.query(uri, null, " ?", new String[]{"parcel"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Notes", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
            assertEquals("" + id, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
            assertEquals("Pick up the parcel", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
    }

    @Test
    public void saveBitmapServiceCopiesOutsideImagesIntoTheImageFolder() throws Exception {
        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "outside.jpg");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("preset8_image.jpg");
             FileOutputStream out = new FileOutputStream(outside)) {
            out.write(in.readAllBytes());
        }
        String src = Uri.fromFile(outside).toString();
        // The second tag points to a file that does not exist; the service drops it from the
        // detail.
        long id = insert("pic " + image(src, "d") + image("file:///missing.jpg", "m"));

        // onHandleIntent is called directly after create, so the work runs on the test thread
        // before the checks.
        Robolectric.buildIntentService(SaveBitmapService.class).create().get()
                .onHandleIntent(new Intent().putExtra(SaveBitmapService.INTENT_EXTRAS_NOTES_ID, id));

        try (Cursor c = note(id)) {
            String thumb = c.getString(6);
            // The outside image is copied under a new Notes_*.jpg name, which becomes the
            // thumbnail.
            assertTrue(thumb, thumb.startsWith("Notes_") && thumb.endsWith(".jpg"));
            assertTrue(new File(ToolsUtil.getAttImageStorageFolder(), thumb).length() > 0);
            assertFalse(c.getString(5).contains("missing"));
            assertNotNull(c.getString(5));
        }
    }
}
