/*
 * Robolectric tests that insert a note through the notes content provider, open it in
 * NewNotesActivity, press its send button and check the share menu, what each menu row starts and
 * the extras it carries. The helpers run in a fixed order: insert writes the row and returns its
 * id, send builds the host activity for that id and clicks the button, menu reads and optionally
 * clicks a row of the latest dialog, and nextStarted takes the next intent the host started. The
 * helpers installApp and menu are public static, and the chooser tests call them too.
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
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draberen.notes.NewNotesActivity;
import com.draberen.notes.NotesPreference;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.markdown.view.MarkdownView;
import com.mitara.notes.share.ShareActivity;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.utils.UINotifyUtils;
import com.mitara.notes.widget.ChooserDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sharing a note from the preview's send button: the menu, the chooser, e-mail, picture, web page. */
@RunWith(RobolectricTestRunner.class)
public class ShareNoteTest {

    /**
     * The test application, used by the helpers for the content resolver and for resource strings.
     */
    private Application mApp;
    /**
     * Set by send; nextStarted reads the host's started intents from it, so send must come before
     * any nextStarted call.
     */
    private Activity mHost;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Resets the first-enter preference before each test, so every test starts from the same
        // preference state.
        NotesPreference.clearFirstEnter(mApp);
    }

    /**
     * Builds a row the way a saved note looks: the title comes from the detail with image tags
     * stripped, and markdown is 0 or 1. The id is parsed from the URI the provider returns.
     */
    private long insert(String detail, int markdown) {
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        values.put("title", NotesUtil.formatTitle(NotesUtil.deleteImageSpanString(detail)));
        values.put("modify_time", System.currentTimeMillis());
        values.put("markdown", markdown);
        return ContentUris.parseId(mApp.getContentResolver().insert(NotesProvider.CONTENT_URI_NOTES, values));
    }

    /** Opens the note's preview in the launcher and presses its send button. */
    private void send(long id) {
        // The launch intent carries the note id as its action and "Notes" as its data, the same
        // shape the search suggestions in NotesProviderTest produce.
        mHost = Robolectric.buildActivity(NewNotesActivity.class,
                new Intent(String.valueOf(id)).setData(Uri.parse("Notes"))).setup().get();
        // Runs the work posted to the main looper during setup before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(mHost.findViewById(R.id.send_finish_button).performClick());
    }

    /**
     * Registers a fake activity pkg/pkg.Send with the shadow package manager, with a filter for
     * one action and one MIME type. It sets no label, so its label loads as the class name, as the
     * chooser test expects.
     */
    public static void installApp(String pkg, String action, String type) throws Exception {
        ComponentName cn = new ComponentName(pkg, pkg + ".Send");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(action);
        // Without the DEFAULT category, resolution of implicit activity intents would not match
        // this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /**
     * Depth-first, pre-order search that returns v itself when it matches, otherwise the first
     * match among its children in index order, or null when nothing matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The rows of the shown menu; picks the one titled pick, if given. */
    public static List<Object> menu(int pick) {
        // Assumes that the menu is the most recently shown dialog.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        if (pick != 0) {
            int i = rows.indexOf(RuntimeEnvironment.getApplication().getString(pick));
            // The row is clicked with no view, and its position doubles as the id; the idle lets
            // the click's posted work run.
            list.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows;
    }

    /**
     * Writes a 40 x 20 PNG into the attachment folder, sized to match the w=40 h=20 image tags the
     * tests use. For PNG, the quality of 100 is ignored.
     */
    private static void picture(String name) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(ToolsUtil.getAttImageStorageFolder(), name))) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Each call takes one intent off the shadow's queue and returns null once it is empty.
     */
    private Intent nextStarted() {
        return shadowOf(mHost).getNextStartedActivity();
    }

    @Test
    public void sendAsText_chooserListsOwnEntriesFirstThenTargetsMinusExcluded() throws Exception {
        // Three apps accept plain text, but only the mail one shows as a target, after the app's
        // own two entries.
        installApp("com.example.mail", Intent.ACTION_SEND, "text/plain");
        installApp("com.twitter.android", Intent.ACTION_SEND, "text/plain");
        installApp("com.facebook.katana", Intent.ACTION_SEND, "text/plain");
        send(insert("Hello", 0));

        // A text-only note gets three rows, text, picture, web page; the text row opens
        // ChooserDialog.
        assertEquals(Arrays.asList(mApp.getString(R.string.share_dialog_send_with_text),
                mApp.getString(R.string.share_dialog_send_with_img),
                mApp.getString(R.string.share_dialog_send_with_url)), menu(R.string.share_dialog_send_with_text));

        // The chooser is now the latest dialog, shown in place of the menu.
        ChooserDialog chooser = (ChooserDialog) ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        GridView page = find(chooser.getWindow().getDecorView(), GridView.class);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < page.getCount(); i++) {
            // The own entries load labels from their resources, and the installed app falls back
            // to its class name.
            labels.add(((android.content.pm.ResolveInfo) page.getItemAtPosition(i)).loadLabel(mApp.getPackageManager())
                    .toString());
        }
        assertEquals(Arrays.asList("Twitter", "Weibo", "com.example.mail.Send"), labels);

        // Position 2 is the first installed target, after the two own entries.
        page.performItemClick(null, 2, 2);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Send"), sent.getComponent());
        assertEquals("Hello", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(chooser.isShowing());
    }

    @Test
    public void sendViaEmail_systemChooserWithTextAndPictures() throws Exception {
        // Both packages register for mail, but the built intent targets only com.example.mail, and
        // EXTRA_INITIAL_INTENTS comes out empty.
        installApp("com.example.mail", Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
        installApp("com.android.nfc", Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
        picture("Notes_a.png");
        picture("Notes_b.png");
        // Text line first, then two image tags: the mail body keeps only "Look", and the pictures
        // become streams in tag order.
        send(insert("Look\n<image w=40 h=20 describe= name=Notes_a.png>\n<image w=40 h=20 describe= name=Notes_b.png>", 0));
        // Built with a trailing slash so that the expected URIs equal the stream URIs exactly.
        String folder = "file://" + ToolsUtil.getAttImageStorageFolder() + "/";

        // With pictures in the note, the menu holds picture, e-mail and web page, and no text row.
        assertEquals(Arrays.asList(mApp.getString(R.string.share_dialog_send_with_img),
                mApp.getString(R.string.share_dialog_send_via_email),
                mApp.getString(R.string.share_dialog_send_with_url)), menu(R.string.share_dialog_send_via_email));

        // The first started intent is the system chooser, which wraps the mail intent in
        // EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", mail.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Look", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Parcelable> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.parse(folder + "Notes_a.png"), Uri.parse(folder + "Notes_b.png")), streams);
    }

    @Test
    public void sendAsPicture_previewRendersNoteSavesToGalleryAndHandsToShareActivity() throws Exception {
        picture("Notes_1.png");
        // The external storage is made mounted, with free blocks, so that the gallery save below
        // has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        String detail = "First line\n<image w=40 h=20 describe=A cat name=Notes_1.png>\n## Last";
        // markdown 1 is what turns markdown_tag on in the preview intent.
        long id = insert(detail, 1);
        send(id);
        menu(R.string.share_dialog_send_with_img);

        // The preview gets the full detail with its tags, the note id, and isWeibo false on this
        // path.
        Intent preview = nextStarted();
        assertEquals(Convert2PicturePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(detail, preview.getStringExtra("content"));
        assertEquals(id, preview.getLongExtra("notesid", 0));
        assertFalse(preview.getBooleanExtra("isWeibo", true));
        assertTrue(preview.getBooleanExtra("markdown_tag", false));

        // Plain text: the save button keeps the picture in the gallery and says so.
        preview.putExtra("markdown_tag", false);
        Convert2PicturePreviewActivity plain = Robolectric.buildActivity(Convert2PicturePreviewActivity.class,
                preview).setup().get();
        // One child per part: the text line, an image block with its drawable and its describe=
        // text, and the last line shown raw.
        ViewGroup body = (ViewGroup) plain.findViewById(R.id.weibo_body_view);
        assertEquals(3, body.getChildCount());
        assertEquals("First line", ((TextView) body.getChildAt(0)).getText().toString());
        assertNotNull(((ImageView) body.getChildAt(1).findViewById(R.id.weibo_note_image)).getDrawable());
        assertEquals("A cat", ((TextView) body.getChildAt(1).findViewById(R.id.weibo_image_describe)).getText().toString());
        assertEquals("## Last", ((TextView) body.getChildAt(2)).getText().toString());
        plain.findViewById(R.id.button_save_pic).performClick();
        // The save writes exactly one file into the public pictures folder, named Notes_ followed
        // by digits and .png.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Notes_\\d+\\.png") && saved[0].length() > 0);
        // UINotifyUtils keeps the context of the first application it met; each test has its own.
        Field appContext = UINotifyUtils.class.getDeclaredField("APPCONTEXT");
        appContext.setAccessible(true);
        NotificationManager nm = (NotificationManager) ((Context) appContext.get(null))
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The title is read from the notification's "android.title" extra, under the id
        // UINotifyUtils uses for saved pictures.
        assertEquals(mApp.getString(R.string.long_length_weibo_stored_in_gallery), shadowOf(nm)
                .getNotification(UINotifyUtils.SAVE_NOTE_2_PIC_ID).extras.getString("android.title"));
        assertTrue(plain.isFinishing());

        // Markdown: the share button hands the picture to ShareActivity and closes once it is taken.
        preview.putExtra("markdown_tag", true);
        Convert2PicturePreviewActivity md = Robolectric.buildActivity(Convert2PicturePreviewActivity.class,
                preview).setup().get();
        body = (ViewGroup) md.findViewById(R.id.weibo_body_view);
        // With markdown on, the last part is rendered by MarkdownView rather than shown as plain
        // text.
        assertTrue(body.getChildAt(2) instanceof MarkdownView);
        md.findViewById(R.id.button_save_and_send_long_weibo).performClick();
        // ShareActivity is started for a result; the image path travels URI-encoded, hence the
        // decode.
        Intent share = shadowOf(md).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("is_long_weibo", false));
        assertTrue(new File(Uri.decode(share.getStringExtra("image_FileName"))).length() > 0);
        assertEquals(id, share.getLongExtra("id", 0));
        assertEquals(1, share.getIntExtra("com.draberen.extra.user.TYPE", 0));
        // Feeding RESULT_OK back is what makes the preview finish.
        shadowOf(md).receiveResult(share, Activity.RESULT_OK, null);
        assertTrue(md.isFinishing());
    }

    @Test
    public void sendAsPicture_noteAtTheLineLimitGetsTheDialog() {
        int max = mApp.getResources().getInteger(R.integer.config_longweibo_maxline);
        // new char[max] holds max NUL characters, and each becomes "line\n", so the note has
        // exactly max lines; with a max of 3 that is "line\nline\nline\n".
        send(insert(new String(new char[max]).replace("\0", "line\n"), 0));
        menu(R.string.share_dialog_send_with_img);
        // At the limit, nothing is started, and a dialog with the error message shows instead.
        assertNull(nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.error_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sendAsWebPage_startsTheWebPagePreview() {
        long id = insert("Page", 1);
        send(id);
        menu(R.string.share_dialog_send_with_url);
        Intent page = nextStarted();
        // The web preview is named by its class string; the title comes from the note and the line
        // count is 1 for the one-line note.
        assertEquals("com.draberen.notes.RlsWebPageSharePreviewActivity", page.getComponent().getClassName());
        assertEquals("Page", page.getStringExtra("content"));
        assertEquals(id, page.getLongExtra("notesid", 0));
        assertTrue(page.getBooleanExtra("markdown_tag", false));
        assertEquals("Page", page.getStringExtra("webpage_title"));
        assertEquals(1, page.getIntExtra("webpage_notes_line_count", 0));
    }
}
