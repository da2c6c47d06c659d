/*
 * Robolectric tests that drive NewNotesActivity through the picture flows: inserting from camera
 * or gallery, sharing, pasting, cropping, describing, deleting and dragging pictures, plus the
 * list thumbnail, the picture pager and the saving service. Each test launches the activity with
 * an intent, then works the insert menu dialog or taps views. It feeds results back with
 * receiveResult and checks two things: the tag-encoded text from the mixed view, and the detail
 * column of the notes table. mActivity is replaced by every launch, and every helper reads it, so
 * launch must come first. setUp pauses the choreographer, so frames only advance when idle() moves
 * the clock.
 */
package com.mitara.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draberen.notes.NewNotesActivity;
import com.draberen.notes.NotesPreference;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.data.SaveBitmapService;
import com.mitara.notes.data.TempFileProvider;
import com.mitara.notes.state.module.NotesStateMachine.STATES;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.widget.notespic.DetailNoteImageLayout;
import com.mitara.notes.widget.notespic.NotesMixedView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pictures in notes: the editor's insert, edit, describe, delete and drag, and what the host hands back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotePicturesTest {
    /**
     * Application context used for the content resolver, cache files, resources and started
     * services.
     */
    private Application mApp;
    /**
     * Set by launch and read by every helper; a second launch replaces it without finishing the
     * earlier activity.
     */
    private NewNotesActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before any activity is built, so each launch starts from a cleared first-enter
        // preference.
        NotesPreference.clearFirstEnter(mApp);
        // With the choreographer paused, frame callbacks wait until the shadow clock passes the 16
        // ms frame delay, which idle() advances one frame at a time.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle afterwards lets
        // queued loads and layout settle before a test looks at views.
        mActivity = Robolectric.buildActivity(NewNotesActivity.class, intent).setup().get();
        idle();
    }

    private DetailFragment detail() {
        // Returns null when no fragment has this tag; idle() calls this once past frame 120, so a
        // launch must have shown the detail fragment by then.
        return (DetailFragment) mActivity.getFragmentManager().findFragmentByTag(FragmentHelper.TAG_DETAIL);
    }

    /** Runs the database queue, the picture decoding and the main looper, a frame at a time. */
    private void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at least 120 frames, which is 1.92 s of shadow clock at 16 ms each; past that,
        // detail() is consulted and the loop continues only while the fragment reports pictures
        // still loading.
        for (int frame = 0; frame < 120 || detail().isImageLoading(); frame++) {
            NotesActivityTest.awaitDatabaseQueue();
            try {
                // Decoding runs on other threads that do not follow the shadow clock, so a short
                // real sleep gives them wall-clock time each frame.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // One frame's worth of clock, equal to the frame delay set in setUp, so each pass
            // releases the frame callbacks due by then.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 50 tasks per frame, so a task that reposts itself cannot keep one frame
            // spinning forever.
            for (int task = 0; task < 50 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            // Fails after 2000 frames instead of hanging when loading never ends.
            assertTrue("pictures still loading", frame < 2000);
        }
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /** A picture file as a gallery or camera would make it: w x h in one colour. */
    private File picture(String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Written to the external cache directory, so its file Uri names a readable file outside
        // the app's picture folder.
        File file = new File(mApp.getExternalCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the size and colour read back are the ones given here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private NotesMixedView mixed() {
        return (NotesMixedView) mActivity.findViewById(R.id.notes_mixed_view);
    }

    private String content() {
        // The text with every picture turned into the same tag shape that tag() builds, so tests
        // can compare whole strings.
        return mixed().getContentWithImageDesEncode();
    }

    /** Puts a note in the database and opens its preview as a search suggestion does. */
    private long open(String detail) {
        long id = insert(detail);
        // The action carries the note id as text and the data is the plain Uri "Notes", which
        // opens that note's preview rather than a new note.
        launch(new Intent(String.valueOf(id)).setData(Uri.parse("Notes")));
        return id;
    }

    private long insert(String detail) {
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        values.put("modify_time", System.currentTimeMillis());
        values.put("favorite", 1); // first in the list
        // parseId reads the id from the end of the returned row Uri.
        return ContentUris.parseId(mApp.getContentResolver().insert(NotesProvider.CONTENT_URI_NOTES, values));
    }

    private String uri(File file) {
        return Uri.fromFile(file).toString();
    }

    private String detail(long id) {
        try (Cursor c = mApp.getContentResolver().query(NotesProvider.CONTENT_URI_NOTES, new String[] {"detail"},
                "_id = " + id, null, null)) {
            // Fails the test if the row is gone rather than returning a stale value.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** The picture row at index among the note's pictures on screen. */
    private DetailNoteImageLayout image(int index) {
        for (int i = 0; i < mixed().getChildCount(); i++) {
            View row = mixed().getChildAt(i).findViewById(R.id.detail_note_image_layout);
            // Rows without the picture layout are skipped; the post-decrement counts down only on
            // picture rows. For index 1, the first picture row compares 1 and leaves 0, so the
            // second picture row matches. Returns null when there are fewer pictures.
            if (row != null && index-- == 0) {
                return (DetailNoteImageLayout) row;
            }
        }
        return null;
    }

    /** Idles until the picture loader or the blur has put a picture in the view. */
    private ImageView loaded(ImageView view) {
        // Up to 40 calls, each of at least 120 frames, before asserting the drawable arrived.
        for (int i = 0; i < 40 && view.getDrawable() == null; i++) {
            idle();
        }
        assertNotNull(view.getDrawable());
        return view;
    }

    private void click(View view) {
        // performClick returns true only when a click listener ran, so this also catches a view
        // that has lost its listener.
        assertTrue(view.performClick());
        idle();
    }

    private String tag(int w, int h, String describe, String name) {
        // Attribute values are inserted raw, with no escaping; tests therefore pass describe texts
        // here that hold no spaces or markup.
        return "<image w=" + w + " h=" + h + " describe=" + describe + " name=" + name + ">";
    }

    /** Taps the insert button and picks the menu's item: 0 camera, 1 gallery; returns the started intent. */
    private Intent choose(int item) {
        // The insert button opens a dialog whose list offers the two sources.
        assertTrue(mActivity.findViewById(R.id.delete_insert_button).performClick());
        // Searches the newest dialog's view tree, so any dialog left open earlier would be
        // searched instead.
        ListView list = menuList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Position and id are both the item index; the menu reacts through its item-click
        // listener.
        list.performItemClick(null, item, item);
        // Takes the intent the menu started; this is null, and the test fails with an exception,
        // if no activity was started for a result.
        return shadowOf(mActivity).getNextStartedActivityForResult().intent;
    }

    private static ListView menuList(View view) {
        // Depth-first search that returns the first ListView found; it returns null when the tree
        // holds none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = menuList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void galleryInsertsOneOrSeveralPictures() throws Exception {
        // The data "NewNotes" opens an empty new note in the editor.
        launch(new Intent().setData(Uri.parse("NewNotes")));
        Intent pick = choose(1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri red = Uri.fromFile(picture("red.png", 200, 100, Color.RED));
        // A single gallery pick comes back as the result's data Uri.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(red));
        idle();
        // The picture keeps its natural 200 x 100 size and an empty description, and its name is
        // the file Uri itself until saving.
        assertEquals(tag(200, 100, "", red.toString()), content());

        pick = choose(1);
        Uri blue = Uri.fromFile(picture("blue.png", 50, 60, Color.BLUE));
        Uri green = Uri.fromFile(picture("green.png", 70, 80, Color.GREEN));
        Intent several = new Intent();
        // Several picks come back as ClipData with no data Uri; the items are appended in clip
        // order, blue then green, after the red one.
        ClipData clip = ClipData.newRawUri(null, blue);
        clip.addItem(new ClipData.Item(green));
        several.setClipData(clip);
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, several);
        idle();
        assertEquals(tag(200, 100, "", red.toString()) + tag(50, 60, "", blue.toString())
                + tag(70, 80, "", green.toString()), content());
        assertNotNull(image(0));
    }

    /** Does what a camera does with the Uri it is handed: writes a photo there. */
    private void shoot(Intent capture) throws Exception {
        // The Uri the app put in the capture intent; the test writes a 120 x 160 JPEG there as a
        // camera would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        try (OutputStream out = mApp.getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Null data, as from a camera that only writes to the given output.
        shadowOf(mActivity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void cameraPhotosGoInAndLandInTheImageFolderOnSave() throws Exception {
        launch(new Intent().setData(Uri.parse("NewNotes")));
        Intent capture = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shoot(capture);
        ShadowBuild.setManufacturer("smartisan"); // the vendor camera writes the scrap file
        capture = choose(0);
        // After the manufacturer change, the capture output must be the scrap provider Uri rather
        // than a per-shot file.
        assertEquals(TempFileProvider.SCRAP_CONTENT_URI, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shoot(capture);
        List<String> names = NotesUtil.parseImgSrcs(content());
        assertEquals(2, names.size());
        for (String name : names) {
            // Both shots sit in temp files until the note is saved.
            assertTrue(name, TempFileProvider.isTempFile(mApp, Uri.parse(name).getPath()));
        }
        // Two different names show the second shot did not overwrite the first.
        assertTrue(!names.get(0).equals(names.get(1)));

        // Finishing the note starts services; SaveBitmapService is looked up among them.
        click(mActivity.findViewById(R.id.send_finish_button));
        Intent save = shadowOf(mApp).getNextStartedService();
        // Skips other started services; if SaveBitmapService was never started, the next call
        // returns null and the test fails with an exception.
        while (!SaveBitmapService.class.getName().equals(save.getComponent().getClassName())) {
            save = shadowOf(mApp).getNextStartedService();
        }
        long id = save.getLongExtra(SaveBitmapService.INTENT_EXTRAS_NOTES_ID, -1);
        // Robolectric does not run started services by itself, so the service is built and given
        // one start command with flags 0 and start id 1.
        Robolectric.buildService(SaveBitmapService.class, save).create().startCommand(0, 1);
        // Copying finishes off the test thread; this polls for at most 500 x 10 ms = 5 s, stopping
        // as soon as no file Uri is left in the stored text.
        for (int i = 0; i < 500 && detail(id).contains("file:"); i++) {
            Thread.sleep(10);
        }
        names = NotesUtil.parseImgSrcs(detail(id));
        assertEquals(2, names.size());
        for (String name : names) {
            // Saved copies are renamed Notes_*.jpg and must exist in the picture folder.
            assertTrue(name, name.startsWith("Notes_") && name.endsWith(".jpg"));
            assertTrue(new File(ToolsUtil.getAttImageStorageFolder(), name).exists());
        }
    }

    @Test
    public void sharedImagesMakeANote() throws Exception {
        Uri one = Uri.fromFile(picture("one.png", 30, 40, Color.RED));
        Uri two = Uri.fromFile(picture("two.png", 50, 60, Color.BLUE));
        // Shared text and one stream become the text followed directly by the picture tag, with no
        // separator.
        launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "look")
                .putExtra(Intent.EXTRA_STREAM, one));
        assertEquals(STATES.CreateOrEditState, mActivity.getCurrentNoteState());
        assertEquals("look" + tag(30, 40, "", one.toString()), content());

        ArrayList<Uri> both = new ArrayList<Uri>(Arrays.asList(one, two));
        // A multiple share with no text yields only the two tags, in stream order.
        launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putExtra(Intent.EXTRA_STREAM, both));
        assertEquals(tag(30, 40, "", one.toString()) + tag(50, 60, "", two.toString()), content());
    }

    @Test
    public void cropReplacesThePictureAndItsFile() throws Exception {
        File old = picture("Notes_1.png", 200, 100, Color.RED);
        File saved = new File(ToolsUtil.getAttImageStorageFolder(), old.getName());
        // The stored note refers to the picture by its bare name inside the picture folder, not by
        // a Uri.
        assertTrue(old.renameTo(saved));
        long id = open("sky" + tag(200, 100, "", saved.getName()));
        click(image(0).findViewById(R.id.detail_note_image)); // tapping the preview's picture edits it
        assertEquals(STATES.CreateOrEditState, mActivity.getCurrentNoteState());
        click(image(0).findViewById(R.id.detail_note_image_edit_image));
        Intent crop = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // The crop request targets the stored file's Uri and asks for PNG output.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(saved), crop.getData());
        assertEquals("PNG", crop.getStringExtra("outputFormat"));
        Bitmap cropped = Bitmap.createBitmap(80, 90, Bitmap.Config.ARGB_8888);
        // Stands in for the crop app by writing an 80 x 90 result to the scrap Uri.
        try (OutputStream out = mApp.getContentResolver().openOutputStream(TempFileProvider.SCRAP_CONTENT_URI)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(mActivity).receiveResult(crop, Activity.RESULT_OK, null);
        idle();
        String name = NotesUtil.parseImgSrcs(content()).get(0);
        // The crop becomes a new file Uri ending in .png, the old stored file is deleted and
        // sOldPicInfo is cleared.
        assertTrue(name, name.startsWith("file:") && name.endsWith(".png"));
        assertEquals("sky" + tag(80, 90, "", name), content());
        assertFalse(saved.exists());
        assertNull(TempFileProvider.sOldPicInfo);
    }

    @Test
    public void aPictureWhoseHeightIsNotAWholeNumberStillOpens() throws Exception {
        Uri red = Uri.fromFile(picture("red.png", 200, 100, Color.RED));
        // A fractional height must still parse, so a picture row appears.
        open("look <image w=200 h=100.5 describe= name=" + red + ">");
        assertNotNull(image(0));
    }

    @Test
    public void describeAPicture() throws Exception {
        long id = open("a" + tag(20, 20, "", uri(picture("p.png", 20, 20, Color.RED))));
        click(image(0).findViewById(R.id.detail_note_image));
        click(image(0).findViewById(R.id.detail_note_image_edit_des));
        EditText describe = (EditText) image(0).findViewById(R.id.detail_note_image_describe);
        assertEquals(View.VISIBLE, describe.getVisibility());
        assertTrue(describe.isFocused());
        // Spaces, angle brackets and an ampersand test how descriptions are encoded.
        describe.setText("my <cat> & dog");
        click(mActivity.findViewById(R.id.send_finish_button));
        // In the stored text, spaces become &nbsp; and markup characters become entities, so the
        // description cannot break the tag; the editor still shows the plain text.
        assertTrue(detail(id), detail(id).contains("describe=my&nbsp;&lt;cat&gt;&nbsp;&amp;&nbsp;dog name="));
        assertEquals("my <cat> & dog", describe.getText().toString());
    }

    @Test
    public void deletingAPictureAnimatesAndRemovesItsFile() throws Exception {
        File saved = new File(ToolsUtil.getAttImageStorageFolder(), "Notes_2.png");
        assertTrue(picture("x.png", 20, 20, Color.RED).renameTo(saved));
        long id = open("above\n" + tag(20, 20, "", saved.getName()) + "below");
        click(image(0).findViewById(R.id.detail_note_image));
        // No idle here, so the delete animation is still running when checked.
        image(0).findViewById(R.id.detail_note_image_delete).performClick();
        assertTrue(detail().isDeleteImageAnimRunning());
        idle();
        assertFalse(detail().isDeleteImageAnimRunning());
        // The newline before the picture stays, and the text after it joins directly, giving
        // "above\nbelow".
        assertEquals("above\nbelow", content());
        assertFalse(saved.exists());
    }

    @Test
    public void pastedImageTagsBecomePictures() throws Exception {
        String pasted = "x" + tag(20, 20, "d", uri(picture("q.png", 20, 20, Color.RED))) + "y";
        launch(new Intent().setData(Uri.parse("NewNotes")));
        ((ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, pasted));
        EditText editor = (EditText) mActivity.findViewById(R.id.detail_note_editor);
        // Pastes through the editor's context-menu path; the tag comes back identical, including
        // describe d, and a picture row is built from it.
        editor.onTextContextMenuItem(android.R.id.paste);
        idle();
        assertEquals(pasted, content());
        assertNotNull(image(0));
    }

    @Test
    public void previewShowsPicturesOnABlurAndTheListAThumbnail() throws Exception {
        File saved = new File(ToolsUtil.getAttImageStorageFolder(), "Notes_3.png");
        Bitmap halves = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Only the left half is painted red; the rest of a new ARGB_8888 bitmap stays transparent.
        new Canvas(halves).drawRect(0, 0, 100, 100, paint(Color.RED));
        try (OutputStream out = new FileOutputStream(saved)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long id = insert("pic" + tag(200, 100, "", saved.getName()));
        launch(new Intent(Intent.ACTION_MAIN));
        ListView list = (ListView) mActivity.findViewById(R.id.listview_notes);
        // The favorite flag set in insert puts this note first after the list headers.
        assertEquals(id, list.getItemIdAtPosition(list.getHeaderViewsCount()));
        loaded((ImageView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.notesThumbPics));

        // Reopens as the note preview; this replaces the list activity in mActivity.
        launch(new Intent(String.valueOf(id)).setData(Uri.parse("Notes")));
        ImageView picture = loaded((ImageView) image(0).findViewById(R.id.detail_note_image));
        assertEquals(View.VISIBLE, picture.getVisibility());
        // After the tap, the blur view must be visible and receive a drawable.
        click(picture);
        ImageView blur = (ImageView) image(0).findViewById(R.id.detail_note_image_blur);
        assertEquals(View.VISIBLE, blur.getVisibility());
        loaded(blur);
    }

    @Test
    public void picturePagerOpensAtTheGivenPicture() throws Exception {
        // Opens at item 1 of two pictures: one file Uri and one bare stored name, each with its
        // own description.
        Intent intent = new Intent(mApp, DetailImagePreviewActivity.class)
                .putExtra("com.mitara.notes.NotesActivity.current_item", 1)
                .putStringArrayListExtra("com.mitara.notes.NotesActivity.image_infos_src", new ArrayList<String>(
                        Arrays.asList(uri(picture("a.png", 9, 9, Color.RED)), "Notes_4.png")))
                .putStringArrayListExtra("com.mitara.notes.NotesActivity.image_infos_des",
                        new ArrayList<String>(Arrays.asList("first", "second")));
        Activity pager = Robolectric.buildActivity(DetailImagePreviewActivity.class, intent).setup().get();
        // Advances the paused clock by 100 ms so the pager can lay out its pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager view = (ViewPager) pager.findViewById(R.id.detail_note_image_pager);
        assertEquals(2, view.getAdapter().getCount());
        assertEquals(1, view.getCurrentItem());
        boolean shown = false;
        for (int i = 0; i < view.getChildCount(); i++) {
            View page = view.getChildAt(i);
            // The indicator reads position plus one over the count, so "2/2" marks the second
            // page, which must show the second description; shown stays false if that page is not
            // a laid-out child.
            if ("2/2".equals(((TextView) page.findViewById(R.id.detail_note_image_indicate)).getText().toString())) {
                shown = "second".equals(((TextView) page.findViewById(R.id.detail_note_image_pager_item_describe))
                        .getText().toString());
            }
        }
        assertTrue(shown);
        // A non-null result shows the pager activity is declared for this intent.
        assertNotNull(pager.getPackageManager().resolveActivity(intent, 0));
    }

    @Test
    public void picturesPastTheHeightOrTextLimitAreRefused() throws Exception {
        int lines = mApp.getResources().getInteger(R.integer.detail_note_content_max_line);
        int count = mApp.getResources().getInteger(R.integer.detail_note_content_max_count);
        // One note holds lines - 1 newlines, which makes lines lines (for 5, four newlines give
        // five lines); the other holds count characters. Each is filled by replacing the zero
        // chars of a new array.
        String[] notes = {new String(new char[lines - 1]).replace('\0', '\n'), new String(new char[count]).replace('\0', 'w')};
        for (String note : notes) {
            open(note);
            ((EditText) mActivity.findViewById(R.id.detail_note_editor)).performClick();
            idle();
            Intent pick = choose(1);
            shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picture("big.png", 100, 100, Color.RED))));
            idle();
            // The picture is refused, the text is unchanged and a dialog is shown; dismissing it
            // keeps it from being found by the next choose().
            assertEquals(note, content());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
    }

    @Test
    public void anEmptyCameraResultAddsNothing() throws Exception {
        launch(new Intent().setData(Uri.parse("NewNotes")));
        Intent capture = choose(0);
        // The camera reports success but wrote nothing, so nothing is inserted and renaming the
        // scrap file yields null.
        shadowOf(mActivity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertEquals("", content());
        assertNull(TempFileProvider.renameScrapFile(".jpg", null, mApp));
    }

    @Test
    public void savingDropsPicturesThatCannotBeLoaded() throws Exception {
        String kept = uri(picture("k.png", 10, 10, Color.RED));
        // The first picture points to a missing file; the second is readable and has describe k.
        long id = insert("t" + tag(10, 10, "", "file:///nowhere/gone.png") + tag(10, 10, "k", kept));
        // Called directly with a selection on this one note, without starting the service.
        SaveBitmapService.ensureImageSaved(mApp, "_id = " + id, null);
        assertFalse(detail(id).contains("gone.png"));
        List<String> names = NotesUtil.parseImgSrcs(detail(id));
        // The readable picture ends up last; it is copied to a Notes_*.png name and keeps its
        // description.
        String copy = names.get(names.size() - 1);
        assertTrue(copy, copy.startsWith("Notes_") && copy.endsWith(".png"));
        assertTrue(new File(ToolsUtil.getAttImageStorageFolder(), copy).exists());
        assertTrue(detail(id).contains("describe=k name=" + copy + ">"));
    }

    @Test
    public void aPictureThatCannotBeCopiedKeepsItsSourceInTheNote() throws Exception {
        String detail = "t" + tag(10, 10, "c", uri(picture("c.png", 10, 10, Color.BLUE)));
        long id = insert(detail);
        // no room for the copy: the picture folder is a plain file
        File folder = ToolsUtil.getAttImageStorageFolder();
        // The folder must exist here, since listFiles returns null otherwise; it is emptied
        // because a non-empty directory cannot be deleted.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        assertTrue(folder.delete() && folder.createNewFile());
        try {
            SaveBitmapService.ensureImageSaved(mApp, "_id = " + id, null);
        } finally {
            // Removes the plain file so later tests can recreate the folder.
            folder.delete();
        }
        // With the copy failing, the stored text stays exactly as inserted, file Uri included.
        assertEquals(detail, detail(id));
    }

    private void touch(int action, float x, float y, long downTime) {
        // One event at the current uptime, belonging to the gesture that began at downTime; meta
        // state 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatching through the activity lets the whole view tree, not only the handle, see the
        // gesture.
        mActivity.dispatchTouchEvent(e);
        // Returns the event to the pool once dispatched.
        e.recycle();
    }

    @Test
    public void dragAPictureBelowTheText() throws Exception {
        String picture = tag(20, 20, "", uri(picture("d.png", 20, 20, Color.RED)));
        open("top" + picture + "one\ntwo\nthree");
        ((EditText) mActivity.findViewById(R.id.detail_note_editor)).performClick();
        idle();
        View handle = image(0).findViewById(R.id.detail_note_image_drag);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // The centre of the drag handle in window coordinates, where the gesture starts.
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        // Every event of the gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        idle();
        // Eight moves of 50 px each, 400 px in all, with a frame run after each so the drag can
        // follow.
        for (int step = 1; step <= 8; step++) {
            touch(MotionEvent.ACTION_MOVE, x, y + step * 50, down);
            idle();
        }
        // Lifts at the same point as the last move.
        touch(MotionEvent.ACTION_UP, x, y + 400, down);
        idle();
        // The picture now follows "three", and the text that followed it starts on its own line
        // after "top".
        assertEquals("top\none\ntwo\nthree" + picture, content());
    }
}
