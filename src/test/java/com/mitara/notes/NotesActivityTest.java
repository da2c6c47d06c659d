/*
 * Robolectric tests that drive the notes launcher activity through its views, touch events,
 * broadcasts and intents, then check the notes provider's rows and the list's order. Each test
 * inserts rows through the content resolver and launches the activity with a chosen intent. It
 * then alternates user actions with idle(), which drains the database worker's queue and advances
 * the paused choreographer frame by frame, drawing the window into a bitmap. Helpers map note ids
 * to list positions and row views, so assertions can read list order and stored columns by id. The
 * fields hold the application, its resolver, the current activity and the frame bitmap; launch()
 * resets the bitmap before idling.
 */
package com.mitara.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draberen.notes.ExperiencePlanContentActivity;
import com.draberen.notes.NewNotesActivity;
import com.draberen.notes.NotesPreference;
import com.mitara.notes.data.NotesDatabaseUtil;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.data.SaveBitmapService;
import com.mitara.notes.state.module.NotesStateMachine.STATES;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.widget.notespic.NotesMixedView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The launcher's jobs: the list, the preview and the editor, driven through their views and intents. */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
    private Application mApp;
    private ContentResolver mResolver;
    private NewNotesActivity mActivity;
    /**
     * Bitmap the decor view is drawn into on each frame; it stays null until the decor has a width
     * and is reset on every launch.
     */
    private Bitmap mFrame;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        NotesPreference.clearFirstEnter(mApp);
        // frames come with the clock, as on a device (the editor relays itself out every frame)
        ShadowChoreographer.setPaused(true);
        // The 16 ms delay matches the 16 ms that frames() advances the clock per step, so each
        // step is due to produce one choreographer frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private long insert(String detail, int fav) {
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        // The title is derived from the detail with image markup stripped, then passed through
        // NotesUtil's formatting; the returned id is parsed from the URI the provider hands back.
        values.put("title", NotesUtil.formatTitle(NotesUtil.deleteImageSpanString(detail)));
        // modify_time is set to now here; aNoteWithoutModifyTimeIsListed builds its row by hand
        // precisely to leave it out.
        values.put("modify_time", System.currentTimeMillis());
        values.put("favorite", fav);
        return ContentUris.parseId(mResolver.insert(NotesProvider.CONTENT_URI_NOTES, values));
    }

    private String column(long id, String name) {
        // Reads one column of one note and returns it as a string, so callers compare "1", "0" or
        // String.valueOf(maxPos()); it fails if the id has no row, and try-with-resources closes
        // the cursor.
        try (Cursor c = mResolver.query(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES, id),
                new String[] {name}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private int maxPos() {
        // Highest pos value reported by NotesDatabaseUtil, used to check that a saved note has
        // moved to the top of its group.
        return NotesDatabaseUtil.getMaxPos(mApp, null);
    }

    private NewNotesActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; mFrame
        // is cleared so the new window gets a bitmap sized to its own decor.
        mActivity = Robolectric.buildActivity(NewNotesActivity.class, intent).setup().get();
        mFrame = null;
        idle();
        return mActivity;
    }

    private NewNotesActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Runs the queued database writes, then the main looper past the animations, drawing frames. */
    private void idle() {
        // Two rounds, so work queued by one side during the first round (UI work posted by a
        // write, or a write started by a frame) also runs before the test continues.
        for (int i = 0; i < 2; i++) {
            awaitDatabaseQueue();
            frames(60);
        }
    }

    /** Waits until the database worker has run what was queued before this call. */
    static void awaitDatabaseQueue() {
        final CountDownLatch latch = new CountDownLatch(1);
        // Posts a marker to the same worker through updateData; once it runs, everything queued
        // ahead of it has run, relying on the worker taking tasks in order.
        NotesDatabaseUtil.updateData(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        try {
            // Fails the test after five seconds instead of hanging when the worker is stuck.
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Moves the clock on frame by frame, running what is due and drawing: the list's own scroller
     * re-posts itself without delay and only ends when time passes.
     */
    private void frames(int count) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int frame = 0; frame < count; frame++) {
            // Each step advances 16 ms, matching the frame delay set in setUp, so delayed posts
            // and animations become due over successive steps.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 50 tasks per frame, so a task that re-posts itself with no delay cannot spin
            // forever inside one frame.
            for (int task = 0; task < 50 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            View decor = mActivity.getWindow().getDecorView();
            // The bitmap is created once the decor has been laid out with a non-zero width, and
            // then reused.
            if (mFrame == null && decor.getWidth() > 0) {
                mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            if (mFrame != null) {
                // the frame time a screen's renderer would give the views' animations
                ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
                        SystemClock.uptimeMillis());
                // Drawing the decor each frame lets draw-driven work, such as view animations,
                // advance as it would on screen.
                decor.draw(new Canvas(mFrame));
            }
        }
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so this fails on a view that
        // ignores taps.
        assertTrue(mActivity.findViewById(id).performClick());
        idle();
    }

    private STATES state() {
        return mActivity.getCurrentNoteState();
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(R.id.listview_notes);
    }

    private List<Long> listIds() {
        List<Long> ids = new ArrayList<Long>();
        // Starts after the header views, so index 0 is the first note; ids come from the adapter's
        // item ids.
        for (int i = list().getHeaderViewsCount(); i < list().getCount(); i++) {
            ids.add(list().getItemIdAtPosition(i));
        }
        return ids;
    }

    private View row(long id) {
        // Converts the note's index to an adapter position, then to a child index by subtracting
        // the first visible position; it returns null for a row that is not on screen.
        int position = listIds().indexOf(id) + list().getHeaderViewsCount();
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private void open(long id) {
        int position = listIds().indexOf(id) + list().getHeaderViewsCount();
        // Passes the row view, its position and the id, as the ListView does for a real tap.
        list().performItemClick(row(id), position, id);
        idle();
    }

    private EditText editor() {
        return (EditText) mActivity.findViewById(R.id.detail_note_editor);
    }

    private void search(String text) {
        ((EditText) mActivity.findViewById(R.id.edittext_search)).setText(text);
        idle();
    }

    private void touch(View target, int action, float x, float y, long downTime) {
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        // Activity touch dispatch expects window coordinates, so x and y are offset by the
        // target's window location; all events of one gesture share downTime, and each event is
        // recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, loc[0] + x, loc[1] + y, 0);
        mActivity.dispatchTouchEvent(e);
        e.recycle();
    }

    private View detail(int id) {
        // Searches inside the notes mixed view only, so ids are resolved within the detail view.
        return mActivity.findViewById(R.id.notes_mixed_view).findViewById(id);
    }

    @Test
    public void listShowsFavouritesFirstAndTapOpensTheNote() {
        // The favourite is inserted second but must be listed first; its row shows the selected
        // star and its text as the summary.
        long plain = insert("alpha", 0);
        long fav = insert("beta", 1);
        launch();
        assertEquals(STATES.NotesListState, state());
        assertEquals(Long.valueOf(fav), listIds().get(0));
        assertEquals(Long.valueOf(plain), listIds().get(1));
        assertEquals("beta", ((TextView) row(fav).findViewById(R.id.textview_summary)).getText().toString());
        assertTrue(row(fav).findViewById(R.id.imageview_fav).isSelected());

        open(plain);
        assertEquals(STATES.DetailState, state());
        assertEquals("alpha", editor().getText().toString());
        // In DetailState the editor is not focusable, which is what makes the preview read-only.
        assertFalse("preview is read-only", editor().isFocusable());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        // A null selection updates every row, so any note already in the provider is marked
        // deleted too, leaving the list empty.
        mResolver.update(NotesProvider.CONTENT_URI_NOTES, values, null, null);
        launch();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_note_view).getVisibility());
    }

    @Test
    public void firstRunPlanDialogStoresTheChoice() {
        // Three rounds: confirm, cancel, and 0, meaning no button, where the dialog is dismissed
        // with cancel() as the back key would.
        int[] buttons = {com.draberen.notes.R.id.dialog_button_confirm, com.draberen.notes.R.id.dialog_button_cancel, 0};
        boolean[] expected = {true, false, false};
        for (int i = 0; i < buttons.length; i++) {
            // Clearing the preferences each round makes the first-run dialog appear again on the
            // next launch.
            mApp.getSharedPreferences(com.draberen.notes.Constants.SHARED_PREFERENCE, 0).edit().clear().commit();
            // The plan starts as the opposite of the expected value, so the final assertion shows
            // that the dialog's choice was stored.
            NotesPreference.setUserPlan(mApp, !expected[i]);
            launch();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            if (i == 0) {
                // Only in the first round, tapping the dialog's link text opens
                // ExperiencePlanContentActivity with the from-dialog extra set.
                dialog.findViewById(com.draberen.notes.R.id.dialog_click_text).performClick();
                Intent started = shadowOf(mApp).getNextStartedActivity();
                assertEquals(ExperiencePlanContentActivity.class.getName(), started.getComponent().getClassName());
                assertTrue(started.getBooleanExtra(com.draberen.notes.Constants.INTENT_EXTRA_FROM_DIALOG, false));
            }
            if (buttons[i] != 0) {
                dialog.findViewById(buttons[i]).performClick();
            } else {
                dialog.cancel(); // back
            }
            idle();
            assertFalse(dialog.isShowing());
            assertEquals(expected[i], NotesPreference.checkPlanEnable(mApp));
            assertFalse(NotesPreference.isFirstEnter(mApp));
        }
    }

    @Test
    public void addButtonCreatesANoteThatBackSaves() {
        launch();
        click(R.id.add_button);
        assertEquals(STATES.CreateOrEditState, state());
        assertEquals("", editor().getText().toString());
        // Back from the editor saves and lands in the preview; the row's title is the first line,
        // "Shopping", pos equals the maximum and modify_time is set.
        editor().setText("Shopping\nmilk");
        mActivity.onBackPressed();
        idle();
        assertEquals(STATES.DetailState, state());

        long id;
        try (Cursor c = mResolver.query(NotesProvider.CONTENT_URI_NOTES,
                new String[] {"_id", "title", "pos", "modify_time"}, "detail = ?",
                new String[] {"Shopping\nmilk"}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
            assertEquals("Shopping", c.getString(1));
            assertEquals(maxPos(), c.getInt(2));
            assertTrue(c.getLong(3) > 0);
        }
        Intent service = shadowOf(mApp).getNextStartedService();
        // Other services may be started first, so started services are skipped until
        // SaveBitmapService appears; its intent must carry the new note's id.
        while (!SaveBitmapService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(mApp).getNextStartedService();
        }
        assertEquals(id, service.getLongExtra(SaveBitmapService.INTENT_EXTRAS_NOTES_ID, -1));

        // A second back returns to the list, where the new note is first.
        mActivity.onBackPressed();
        idle();
        assertEquals(STATES.NotesListState, state());
        assertEquals(Long.valueOf(id), listIds().get(0));
    }

    @Test
    public void intentsOpenThePrefilledEditor() {
        // ACTION_SEND with plain text opens the editor prefilled with EXTRA_TEXT; data "NewNotes"
        // then opens an empty editor.
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"));
        assertEquals(STATES.CreateOrEditState, state());
        assertEquals("shared words", editor().getText().toString());

        launch(new Intent().setData(Uri.parse("NewNotes")));
        assertEquals(STATES.CreateOrEditState, state());
        assertEquals("", editor().getText().toString());

        // showEditMode with call_info and addresses opens the editor with the caller shown in the
        // mixed view's call info.
        launch(new Intent().putExtra("showEditMode", true).putExtra("call_info", "Carol")
                .putExtra("connectionsAdress", new String[] {"123", "456"}));
        assertEquals(STATES.CreateOrEditState, state());
        TextView callInfo = (TextView) detail(R.id.textview_call_info);
        assertEquals(View.VISIBLE, callInfo.getVisibility());
        assertTrue(callInfo.getText().toString().contains("Carol"));
        mActivity.onBackPressed(); // opened by another app: back saves and closes
        idle();
        assertTrue(mActivity.isFinishing());
        try (Cursor c = mResolver.query(NotesProvider.CONTENT_URI_NOTES,
                new String[] {"call_search_number", "call_timestamp"}, "call_search_name = ?",
                new String[] {"Carol"}, null)) {
            assertTrue(c.moveToFirst());
            // The two addresses are stored joined by "%" in call_search_number, and call_timestamp
            // gets a positive value.
            assertEquals("123%456", c.getString(0));
            assertTrue(c.getLong(1) > 0);
        }
    }

    @Test
    public void searchSuggestionOpensThePreview() {
        long id = insert("from search", 0);
        // A search suggestion arrives with the note id as the action and "Notes" as the data; it
        // opens that note's preview with the detail back label.
        launch(new Intent(String.valueOf(id)).setData(Uri.parse("Notes")));
        assertEquals(STATES.DetailState, state());
        assertEquals("from search", editor().getText().toString());
        assertEquals(mActivity.getString(R.string.detail_actionbar_back),
                ((TextView) mActivity.findViewById(R.id.back_cancel_button)).getText().toString());
    }

    @Test
    public void editingSavesReturnsToPreviewAndMovesTheNoteUp() {
        // old is inserted first, so newer is above it in the list until the edit saves it with the
        // maximum pos and moves it to the top.
        long old = insert("old text", 0);
        insert("newer", 0);
        launch();
        open(old);
        editor().performClick();
        idle();
        assertEquals(STATES.CreateOrEditState, state());
        assertTrue(editor().isFocusable());
        editor().setText("old text edited");
        click(R.id.send_finish_button);
        assertEquals(STATES.DetailState, state());
        assertEquals("old text edited", column(old, "detail"));
        assertEquals(String.valueOf(maxPos()), column(old, "pos"));
        click(R.id.back_cancel_button);
        assertEquals(STATES.NotesListState, state());
        assertEquals(Long.valueOf(old), listIds().get(0));
    }

    @Test
    public void writingANoteThenOpeningTwoNotesShowsEach() {
        long first = insert("first note", 0);
        long second = insert("second note", 0);
        launch();
        click(R.id.add_button);
        editor().setText("Water the fern on Tuesday");
        mActivity.onBackPressed();
        idle();
        mActivity.onBackPressed();
        idle();
        open(first);
        assertEquals("first note", editor().getText().toString());
        mActivity.onBackPressed();
        idle();
        open(second);
        assertEquals(STATES.DetailState, state());
        assertEquals("second note", editor().getText().toString());
    }

    /** A note whose text is Markdown. */
    private long insertMarkdown(String text) {
        // The markdown flag is set by a separate update after the insert, because insert() writes
        // only the plain columns.
        long id = insert(text, 0);
        ContentValues values = new ContentValues();
        values.put("markdown", 1);
        mResolver.update(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES, id), values, null, null);
        return id;
    }

    @Test
    public void editorShowsMarkdownKeysForTheNoteAndRefusesTooLongContent() {
        // Turns the Markdown setting on; the title key is then clickable while editing a Markdown
        // note and not while editing a plain one.
        NotesUtil.setMarkdownStatus(true);
        long markdown = insertMarkdown("# marked");
        long plain = insert("plain", 0);
        launch();
        open(markdown);
        editor().performClick();
        editor().requestFocus();
        idle();
        assertTrue(mActivity.findViewById(R.id.mdTitle).isClickable());
        mActivity.onBackPressed();
        idle();
        mActivity.onBackPressed();
        idle();
        open(plain);
        editor().performClick();
        idle();
        assertEquals(STATES.CreateOrEditState, state());
        assertFalse(mActivity.findViewById(R.id.mdTitle).isClickable());
        mActivity.onBackPressed();
        idle();
        mActivity.onBackPressed();
        idle();

        // A new note shows the Markdown keyboard while the setting is on.
        click(R.id.add_button);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.markdown_keyboard_ref).getVisibility());
        StringBuilder text = new StringBuilder();
        int max = mActivity.getResources().getInteger(R.integer.detail_note_content_max_count);
        // Appends 10-character chunks until the length reaches the limit, so the text ends at the
        // first multiple of 10 not below the maximum count.
        while (text.length() < max) {
            text.append("0123456789");
        }
        NotesMixedView mixed = (NotesMixedView) mActivity.findViewById(R.id.notes_mixed_view);
        int lines = mixed.getLineCount();
        // Setting text at the limit must open the max-length dialog and leave the editor empty,
        // with the mixed view's line count unchanged.
        editor().setText(text);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.note_context_max_length_error_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals("", editor().getText().toString());
        assertEquals(lines, mixed.getLineCount());
    }

    @Test
    public void markdownKeysBoldABackwardSelectionAndEnterOnAPlainLineAddsNoListMark() {
        NotesUtil.setMarkdownStatus(true);
        long id = insertMarkdown("- one\nplain");
        launch();
        open(id);
        editor().performClick();
        idle();
        assertTrue(editor().requestFocus());
        // In "- one\nplain", offset 5 is the end of "- one"; inserting "s" gives "- ones\nplain".
        editor().setSelection(5);
        editor().getText().insert(5, "s"); // typed on the list line
        editor().setSelection(editor().length());
        // Enter at the end of "plain" adds only "\n", because a plain line gets no "- " list mark.
        editor().getText().insert(editor().length(), "\n"); // Enter at the end of the plain line
        idle();
        assertEquals("- ones\nplain\n", editor().getText().toString());
        // "- ones\n" is 7 characters, so 7 to 12 covers "plain"; passing 12 first makes the
        // selection run right to left, and bold must still wrap it as "**plain**".
        editor().setSelection(12, 7); // "plain", selected right to left
        assertTrue(mActivity.findViewById(R.id.mdBold).performClick());
        idle();
        assertEquals("- ones\n**plain**\n", editor().getText().toString());
    }

    @Test
    public void deleteFromThePreview() {
        long id = insert("to delete", 0);
        launch();
        open(id);
        // Deleting from the preview asks for confirmation; the positive button marks the row
        // deleted=1, returns to the list and drops the note from it.
        click(R.id.delete_insert_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(STATES.NotesListState, state());
        assertEquals("1", column(id, "deleted"));
        assertFalse(listIds().contains(id));
    }

    @Test
    public void swipeShowsDeleteThatDeletes() {
        long id = insert("swipe me", 0);
        launch();
        View item = row(id).findViewById(R.id.list_item);
        long down = SystemClock.uptimeMillis();
        // Slides the row from x=20 to x=400 in 40-pixel steps at a fixed y of 40, which must leave
        // its delete button visible; tapping it marks the note deleted.
        touch(item, MotionEvent.ACTION_DOWN, 20, 40, down);
        for (int x = 40; x <= 400; x += 40) {
            touch(item, MotionEvent.ACTION_MOVE, x, 40, down);
        }
        touch(item, MotionEvent.ACTION_UP, 400, 40, down);
        idle();
        View delete = item.findViewById(R.id.button_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        assertEquals("1", column(id, "deleted"));
        assertFalse(listIds().contains(id));
    }

    @Test
    public void aShortSwipeOpensDeleteFromItsFirstStep() {
        long id = insert("short swipe", 0);
        launch();
        View item = row(id).findViewById(R.id.list_item);
        long down = SystemClock.uptimeMillis();
        touch(item, MotionEvent.ACTION_DOWN, 20, 40, down);
        // A single 70-pixel move is enough to reveal the delete button.
        touch(item, MotionEvent.ACTION_MOVE, 90, 40, down);
        touch(item, MotionEvent.ACTION_UP, 90, 40, down);
        idle();
        assertEquals(View.VISIBLE, item.findViewById(R.id.button_delete).getVisibility());
    }

    @Test
    public void aNoteWithoutModifyTimeIsListed() {
        ContentValues values = new ContentValues();
        values.put("detail", "undated");
        values.put("title", "undated");
        values.put("favorite", 0);
        long id = ContentUris.parseId(mResolver.insert(NotesProvider.CONTENT_URI_NOTES, values));
        launch();
        // Without modify_time the row is still listed, and its time field is not empty.
        assertFalse(TextUtils.isEmpty(((TextView) row(id).findViewById(R.id.textview_time)).getText()));
    }

    @Test
    public void starsInListAndPreviewMarkFavourites() {
        long id = insert("star me", 0);
        insert("newer", 0);
        launch();
        // Tapping the list star sets favorite to 1 and moves the note above the newer plain one.
        row(id).findViewById(R.id.imageview_fav).performClick();
        idle();
        assertEquals("1", column(id, "favorite"));
        assertEquals(Long.valueOf(id), listIds().get(0));

        open(id);
        // The preview's checkbox reflects the favourite, and tapping it writes 0 back.
        CheckBox fav = (CheckBox) detail(R.id.checkbox_fav);
        assertTrue(fav.isChecked());
        fav.performClick();
        idle();
        assertEquals("0", column(id, "favorite"));
    }

    @Test
    public void dragReordersWithinTheGroup() {
        long fav = insert("favourite", 1);
        long a = insert("a", 0);
        long b = insert("b", 0);
        launch();
        assertEquals(Long.valueOf(fav), listIds().get(0));
        // b is newer than a, so before the drag the order is favourite, b, a.
        assertEquals(Long.valueOf(b), listIds().get(1));
        // long-press a and drag it to the very top: it stops below the favourite
        View item = row(a).findViewById(R.id.list_item);
        long down = SystemClock.uptimeMillis();
        touch(item, MotionEvent.ACTION_DOWN, 100, 40, down);
        // Holding the finger down for a second passes the long-press timeout and starts drag mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Moves up in 20-pixel steps to 300 pixels above the list's top; the drop must end drag
        // mode and place a below the favourite and above b.
        for (int y = 40; y >= -item.getTop() - 300; y -= 20) {
            touch(item, MotionEvent.ACTION_MOVE, 100, y, down);
        }
        touch(item, MotionEvent.ACTION_UP, 100, -item.getTop() - 300, down);
        idle();
        assertFalse(ListFragment.isDragMode());
        assertEquals(Long.valueOf(fav), listIds().get(0));
        assertEquals(Long.valueOf(a), listIds().get(1));
        assertEquals(Long.valueOf(b), listIds().get(2));
    }

    @Test
    public void searchMatchesTextDescriptionsAndCallsAndHighlights() {
        // The image tag carries the description "fruit"; searching is case-insensitive, so "APPLE"
        // matches this note alone.
        long pie = insert("Apple pie<image w=10 h=10 describe=fruit name=a.png>", 0);
        long plain = insert("banana split", 0);
        ContentValues call = new ContentValues();
        call.put("call_search_number", "5550123");
        call.put("call_timestamp", 1L);
        mResolver.update(NotesProvider.CONTENT_URI_NOTES, call, "_id = ?", new String[] {String.valueOf(plain)});
        launch();
        search("APPLE");
        assertEquals(1, listIds().size());
        assertEquals(Long.valueOf(pie), listIds().get(0));
        search("fruit");
        assertEquals(Long.valueOf(pie), listIds().get(0));
        // "image" appears only inside the tag markup and matches nothing, yet the empty view stays
        // hidden during a search.
        search("image");
        assertEquals(0, listIds().size());
        assertEquals(View.GONE, mActivity.findViewById(R.id.empty_note_view).getVisibility());
        // "0123" matches part of the call number 5550123 stored on the plain note.
        search("0123");
        assertEquals(Long.valueOf(plain), listIds().get(0));
        search("split");
        open(plain);
        Spanned text = editor().getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // Opening a note while searching highlights the match: "split" in "banana split" starts at
        // offset 7, after the 7 characters of "banana ".
        assertEquals(7, text.getSpanStart(spans[0]));
    }

    @Test
    public void lowStorageRefusesCreatingAndEditing() {
        long id = insert("keep", 0);
        launch();
        // After the low-storage broadcast, the add button only shows the storage toast and stays
        // in the list, and tapping the preview's editor stays in DetailState.
        mApp.sendBroadcast(new Intent("android.intent.action.DEVICE_STORAGE_LOW"));
        idle();
        click(R.id.add_button);
        assertEquals(STATES.NotesListState, state());
        assertEquals(mActivity.getString(R.string.storage_warning_title), ShadowToast.getTextOfLatestToast());
        open(id);
        editor().performClick();
        idle();
        assertEquals(STATES.DetailState, state());
    }

    @Test
    public void statusBarTapScrollsTheListToTheTop() {
        ShadowBuild.setManufacturer("smartisan");
        for (int i = 0; i < 10; i++) {
            insert("note " + i, 0);
        }
        launch();
        // Selecting position 12 scrolls the ten-note list down; the status-bar broadcast must
        // scroll it back to position 0.
        list().setSelection(12);
        idle();
        assertTrue(list().getFirstVisiblePosition() > 0);
        mApp.sendBroadcast(new Intent("android.intent.action.STATUS_BAR_CLICKED"));
        idle();
        assertEquals(0, list().getFirstVisiblePosition());
    }

    @Test
    public void moreButtonStartsTheSettingsHub() {
        launch();
        click(R.id.more_button);
        // The more button starts an activity whose action is ListFragment.ACTION_MORE_VIEW.
        assertEquals(ListFragment.ACTION_MORE_VIEW, shadowOf(mApp).getNextStartedActivity().getAction());
    }
}
