/*
 * Tests ChooserDialog as ShareCenterActivity hosts it, with the text exclude list and the app's
 * own entries: six entries to a page with a dot indicator, the 140 weighted-character rule for
 * text, and the confirmation for an oversized picture. chooser shows the dialog and drains the
 * looper, pickOwn clicks an own entry on the first page by label resource, and dots reads the
 * indicator from its drawn pixels. ShareNoteTest.installApp adds installed targets, and
 * ShareNoteTest.menu reads the follow-up menu.
 */
package com.mitara.notes.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.mitara.notes.Convert2PicturePreviewActivity;
import com.mitara.notes.R;
import com.mitara.notes.ShareNoteTest;
import com.mitara.notes.share.CustomShareItemBuilder;
import com.mitara.notes.share.ShareActivity;
import com.mitara.notes.share.ShareCenterActivity;
import com.mitara.notes.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/** The share chooser's rules: paging, the 140 weighted characters, the Twitter picture size. */
@RunWith(RobolectricTestRunner.class)
public class ChooserDialogTest {

    /**
     * The host activity; each started intent is read back from its shadow.
     */
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(ShareCenterActivity.class).setup().get();
    }

    /**
     * The own entries come from CustomShareItemBuilder.buid(false); idling after show lets the
     * pages fill before they are read.
     */
    private ChooserDialog chooser(Intent send) {
        ChooserDialog dialog = new ChooserDialog(mActivity, send, Constants.SHARE_TEXT_BLACK_LIST,
                new CustomShareItemBuilder(mActivity).buid(false));
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /** Clicks the app's own entry labelled label on the first page. */
    private void pickOwn(ChooserDialog dialog, int label) {
        // The first page is the pager's child 0; the method does nothing when no entry has the
        // label.
        GridView page = (GridView) ((ViewPager) dialog.findViewById(R.id.viewPager)).getChildAt(0);
        for (int i = 0; i < page.getCount(); i++) {
            if (((ResolveInfo) page.getItemAtPosition(i)).activityInfo.labelRes == label) {
                page.performItemClick(null, i, i);
                return;
            }
        }
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** The indicator as drawn, left to right: '*' for the highlighted dot, 'o' for the others. */
    private static String dots(IndicatorView indicator) {
        // Draws the indicator into a bitmap its own size and scans the middle row from left to
        // right.
        Bitmap shown = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(shown));
        StringBuilder dots = new StringBuilder();
        int last = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            int pixel = shown.getPixel(x, shown.getHeight() / 2);
            // Each change to a non-transparent colour counts as a new dot, and red below 128 marks
            // the highlighted one; transparent, dark, dark, transparent, light reads as "*o".
            if (pixel != last && pixel != 0) {
                dots.append(Color.red(pixel) < 128 ? '*' : 'o');
            }
            last = pixel;
        }
        return dots.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sixEntriesToAPageWithThePageIndicator() throws Exception {
        // Eleven installed apps plus the two own entries make 13 entries, which at six to a page
        // fill 3 pages.
        for (int i = 0; i < 11; i++) {
            ShareNoteTest.installApp("com.example.app" + i, Intent.ACTION_SEND, "text/plain");
        }
        ChooserDialog dialog = chooser(text("Hi"));
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.viewPager);
        IndicatorView indicator = (IndicatorView) dialog.findViewById(R.id.indicator);
        assertEquals(3, pager.getAdapter().getCount());
        // On opening, the first of the three dots is highlighted.
        assertEquals("*oo", dots(indicator));
        // The pager keeps the pages next to the current one; visiting each shows them all in order.
        Set<GridView> pages = new LinkedHashSet<GridView>();
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                pages.add((GridView) pager.getChildAt(c));
            }
        }
        List<Integer> sizes = new ArrayList<Integer>();
        for (GridView page : pages) {
            sizes.add(page.getCount());
        }
        assertEquals(Arrays.asList(6, 6, 1), sizes);
        // After the last page is shown, the third dot is highlighted.
        assertEquals("oo*", dots(indicator));
    }

    @Test
    public void over140WeightedCharactersOffersTextOrPicture() {
        // '{' takes two of the 140: 139 + 2 is over by one.
        String longText = repeat('a', 139) + "{";
        ChooserDialog dialog = chooser(text(longText));
        pickOwn(dialog, R.string.share_note_twitter);
        // Over the limit, picking the entry starts nothing and offers text or picture instead.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(Arrays.asList(mActivity.getString(R.string.share_dialog_send_with_text),
                mActivity.getString(R.string.share_dialog_send_with_img)), ShareNoteTest.menu(R.string.share_dialog_send_with_img));
        Intent picture = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Convert2PicturePreviewActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(longText, picture.getStringExtra("content"));
        // The picture route marks the preview with isWeibo true and type 4.
        assertTrue(picture.getBooleanExtra("isWeibo", false));
        assertEquals(4, picture.getIntExtra("com.draberen.extra.user.TYPE", 0));

        // Exactly 140 plain characters are within the limit, so the other own entry posts the text
        // directly, with type 1.
        pickOwn(chooser(text(repeat('a', 140))), R.string.share_note_weibo);
        Intent post = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(1, post.getIntExtra("com.draberen.extra.user.TYPE", 0));
        assertEquals(repeat('a', 140), post.getStringExtra("normal_weibo_content"));
    }

    @Test
    public void twitterPictureOverTheSizeLimitAsksFirst() throws Exception {
        File big = new File(mActivity.getCacheDir(), "big picture.png");
        // A 1100 x 10 picture, with a space in its name, so the path travels URI-encoded.
        ImageIO.write(new BufferedImage(1100, 10, BufferedImage.TYPE_INT_RGB), "png", big);
        pickOwn(chooser(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(big))), R.string.share_note_twitter);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.share_exceed_dialog_content_txt), shadowOf(ask).getMessage().toString());
        // Confirming the dialog sends the picture to ShareActivity with its path and type 4.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent post = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(big.getPath(), Uri.decode(post.getStringExtra("image_FileName")));
        assertEquals(4, post.getIntExtra("com.draberen.extra.user.TYPE", 0));
    }
}
