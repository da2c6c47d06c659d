/*
 * Drives the note-sharing flows end to end under Robolectric: each test seeds Weibo accounts or
 * notes, opens ShareActivity or a sign-in screen from a built intent, clicks through the UI, and
 * then polls the main looper until the share notification, the note's weibo_text column or the
 * server's recorded posts show the outcome. One SnsServer, started once for the whole class,
 * answers the Weibo and Twitter requests over TLS on port 443 and keeps a list of posts. Its users
 * and posts carry over from test to test, so tests compare post counts taken before and after
 * rather than assuming an empty list. The account singletons are reset around every test.
 */
package com.mitara.notes.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.draberen.common.testing.SyncHost;
import com.draberen.notes.NewNotesActivity;
import com.draberen.notes.NotesPreference;
import com.mitara.notes.Convert2PicturePreviewActivity;
import com.mitara.notes.R;
import com.mitara.notes.ShareNoteTest;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.share.twitter.TwitterAuthActivity;
import com.mitara.notes.share.twitter.TwitterUserManager;
import com.mitara.notes.share.twitter.TwitterUtils;
import com.mitara.notes.share.weibo.AccessTokenKeeper;
import com.mitara.notes.share.weibo.WeiboConstants;
import com.mitara.notes.share.weibo.WeiboUserManager;
import com.mitara.notes.share.weibo.ui.WeiboOAuthActivity;
import com.mitara.notes.utils.UINotifyUtils;
import com.mitara.notes.widget.NinePicLayout;
import com.mitara.notes.widget.ViewPager;
import com.mitara.notes.widget.galleryview.ViewPagerActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.Callable;

import servers.SnsServer;
import servers.SnsTls;

/** Posting a note to Weibo and Twitter and the accounts for them, against the stand-in APIs. */
// the JDK provides TLS here: Robolectric's Conscrypt cannot start the JDK's TLS client
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ShareToSnsTest {
    /**
     * Shared by every test and helper; its post list only grows, so last() means the most recent
     * post made by any test so far.
     */
    private static SnsServer sServer;
    /**
     * Reassigned in freshInstall, so the helpers always use the application of the test now
     * running.
     */
    private Application mApp;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started before any test, so the sign-in and send paths reach it on the standard HTTPS
        // port.
        sServer = new SnsServer();
        sServer.start(SnsTls.serverContext(), 443);
        // Two Weibo users and one Twitter user; the screen names asserted later (Carol, Alice,
        // bob) come from these rows.
        sServer.addUser(SnsServer.WEIBO, "1003", "Carol");
        sServer.addUser(SnsServer.WEIBO, "1001", "Alice");
        sServer.addUser(SnsServer.TWITTER, "2002", "bob");
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after the last test, so posts stay in the list between tests.
        sServer.stop();
    }

    @Before
    @After
    public void freshInstall() throws Exception {
        // Runs both before and after each test, so a test sees no accounts from an earlier one.
        mApp = RuntimeEnvironment.getApplication();
        // the account stores are process singletons; each test starts and leaves a fresh install
        SyncHost.reset(WeiboUserManager.class, "mWeiboUserManager");
        SyncHost.reset(TwitterUserManager.class, "sTwitterUserManager");
    }

    @Test
    public void postsTheTextToWeiboAndClearsTheNotesWeiboText() throws Exception {
        // A token lasting an hour gives a valid session, so the share screen opens signed in as
        // uid 1001.
        weiboAccount("1001", 3600);
        final long id = note("draft");
        ActivityController<ShareActivity> c = share(1, "Hello Weibo", id);
        // The text passed in the intent must appear prefilled in the editor.
        assertEquals("Hello Weibo", text(c.get(), R.id.weibosdk_etEdit));
        c.get().findViewById(R.id.weibosdk_btnSend).performClick();
        // Pressing send closes the screen at once; the upload goes on afterwards and reports only
        // through the notification.
        assertTrue(c.get().isFinishing());
        assertEquals("Sending…", notice());
        // Both conditions must hold together: success is shown and the note's saved Weibo draft
        // has been emptied.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Sent".equals(notice()) && "".equals(weiboText(id));
            }
        });
        SnsServer.Post post = last();
        // Joins uid, text and picture size into one string, so a mismatch shows every field at
        // once; 0 bytes means no picture went with the text.
        assertEquals("1001 Hello Weibo 0", post.uid + " " + post.text + " " + post.pictureBytes);
    }

    @Test
    public void longWeiboUploadsItsPictureAndAFailedOneKeepsItsDraftWithTheErrorCode() throws Exception {
        weiboAccount("1001", 3600);
        final long id = note("long note");
        // Taken before sending, because earlier tests have already added posts.
        int posts = sServer.getPosts().size();
        // Two rounds on the same note; the first is expected to succeed and the second to fail
        // with the error code shown.
        for (final String notice : new String[] { "Sent",
                "Sending the picture failed ErrorCode:20019" }) {
            Intent i = new Intent(mApp, ShareActivity.class).putExtra("notesid", id)
                    .putExtra("is_long_weibo", true).putExtra("image_FileName", Uri.encode(picture()));
            ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class, i).setup();
            ((EditText) c.get().findViewById(R.id.weibosdk_etEdit)).setText("My long note");
            c.get().findViewById(R.id.weibosdk_btnSend).performClick();
            // The screen is torn down before waiting, which shows the send outlives the activity.
            c.pause().stop().destroy();
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // The XOR checks the draft against the outcome. For "Sent", true ^ X must be
                    // true, so X is false and weibo_text is empty. For the failure, false ^ X must
                    // be true, so the draft is kept.
                    return notice.equals(notice()) && (notice.equals("Sent") ^ !"".equals(weiboText(id)));
                }
            });
        }
        // Only the failed second round leaves text behind, so the kept draft is the text typed in
        // that round.
        assertEquals("My long note", weiboText(id));
        // The two rounds added just one post, so the failed upload left no entry.
        assertEquals(posts + 1, sServer.getPosts().size());
        // The text is the assertion message; a positive size shows the long-weibo picture was
        // uploaded.
        assertTrue(last().text, last().pictureBytes > 0);
    }

    @Test
    public void aLongWeiboFromTheChoosersWeiboEntryKeepsItsDraftInItsNoteUntilSent() throws Exception {
        weiboAccount("1001", 3600);
        // Clears the first-run flag, so the note screen opens straight to its content.
        NotesPreference.clearFirstEnter(mApp);
        final long id = note("");
        ContentValues values = new ContentValues();
        // 141 characters is one more than the limit tested in
        // textOver140WeightedCharactersIsRefused, which is what turns this share into a long weibo
        // with a picture.
        values.put("detail", repeat("a", 141));
        mApp.getContentResolver().update(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES, id), values,
                null, null);
        // The action is the note id as a string and the data is the bare Uri "Notes"; this is the
        // intent the note screen is given here to open note id.
        Activity host = Robolectric.buildActivity(NewNotesActivity.class,
                new Intent(String.valueOf(id)).setData(Uri.parse("Notes"))).setup().get();
        // Lets the note finish loading before its send button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.send_finish_button).performClick();
        ShareNoteTest.menu(R.string.share_dialog_send_with_text);
        GridView page = (GridView) ((ViewPager) ShadowDialog.getLatestDialog().findViewById(R.id.viewPager)).getChildAt(0);
        // Scans only the first page of the chooser and clicks every entry labelled as the Weibo
        // target.
        for (int i = 0; i < page.getCount(); i++) {
            if (((ResolveInfo) page.getItemAtPosition(i)).activityInfo.labelRes == R.string.share_note_weibo) {
                page.performItemClick(null, i, i);
            }
        }
        ShareNoteTest.menu(R.string.share_dialog_send_with_img);
        // The preview saves the picture to external storage, so storage is mounted and given free
        // space first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        Activity preview = Robolectric.buildActivity(Convert2PicturePreviewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.button_save_and_send_long_weibo).performClick();
        // The save-and-send button starts the share screen for a result; that intent is reused
        // below for both openings.
        Intent post = shadowOf(preview).getNextStartedActivityForResult().intent;
        ActivityController<ShareActivity> c = Robolectric.buildActivity(ShareActivity.class, post).setup();
        ((EditText) c.get().findViewById(R.id.weibosdk_etEdit)).setText("My draft");
        // Destroying the screen without sending must save the edited text into the note's
        // weibo_text.
        c.pause().stop().destroy();
        assertEquals("My draft", weiboText(id));

        // A second share screen from the same intent must restore the draft from the note.
        ShareActivity again = Robolectric.buildActivity(ShareActivity.class, post).setup().get();
        assertEquals("My draft", text(again, R.id.weibosdk_etEdit));
        again.findViewById(R.id.weibosdk_btnSend).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // After a successful send the draft column is emptied again.
                return "Sent".equals(notice()) && "".equals(weiboText(id));
            }
        });
    }

    @Test
    public void textOver140WeightedCharactersIsRefused() throws Exception {
        weiboAccount("1001", 3600);
        // Note id 0 means no note is attached. 141 copies of '中' leave -1 in the remaining
        // counter.
        ShareActivity a = share(1, repeat("中", 141), 0).get();
        assertEquals("-1", text(a, R.id.weibosdk_tv_text_limit));
        EditText edit = (EditText) a.findViewById(R.id.weibosdk_etEdit);
        // 70 braces plus a newline, 71 characters in all, bring the counter to exactly 0, so it
        // does not weigh every character as one.
        edit.setText(repeat("{", 70) + "\n");
        assertEquals("0", text(a, R.id.weibosdk_tv_text_limit));
        edit.setText(repeat("a", 130));
        // 130 plain letters leave the counter label empty.
        assertEquals("", text(a, R.id.weibosdk_tv_text_limit));
        // 140 letters plus one brace go over the limit, which the send below must refuse.
        edit.setText(repeat("a", 140) + "{");
        int posts = sServer.getPosts().size();
        a.findViewById(R.id.weibosdk_btnSend).performClick();
        // Refusal shows a toast and keeps the screen open, and the server receives nothing.
        assertEquals(a.getString(R.string.sinaweibo_share_text_limit_exceeded), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(posts, sServer.getPosts().size());
    }

    @Test
    public void picturesComeFromTheGalleryAndTheViewerDeletesThem() throws Exception {
        weiboAccount("1001", 3600);
        ShareActivity a = share(1, "pictures", 0).get();
        a.findViewById(R.id.chooseImgButton).performClick();
        // The picture-source dialog offers a Gallery row; clickText reaches it through its list.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Gallery");
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Returns a file Uri as if picked in the gallery; the screen receives it through its
        // activity-result path.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(picture()))));
        NinePicLayout grid = (NinePicLayout) a.findViewById(R.id.ninePicRelativeLayout);
        // One picture makes the grid visible; the assertions at the end of this test expect
        // INVISIBLE once it is empty.
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.getChildAt(0).performClick();
        ShadowActivity.IntentForResult viewer = shadowOf(a).getNextStartedActivityForResult();
        // The viewer is given the grid's picture paths, one here.
        assertEquals(1, viewer.intent.getStringArrayListExtra("nine_pic").size());
        ViewPagerActivity v = Robolectric.buildActivity(ViewPagerActivity.class, viewer.intent).setup().get();
        v.findViewById(R.id.gallery_delete_btn).performClick();
        // The viewer's result code and data go back to the share screen as the system would pass
        // them.
        shadowOf(a).receiveResult(viewer.intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        assertEquals(0, grid.getChildCount());
        assertEquals(View.INVISIBLE, grid.getVisibility());
    }

    @Test
    public void aLongWeiboSendsTheGalleryPictureLeftAfterTheLongPictureIsDeleted() throws Exception {
        weiboAccount("1001", 3600);
        // A 20x20 JPEG, made different from the 40x80 PNG that picture() writes, so the uploaded
        // size shows which file was sent.
        File gallery = new File(mApp.getCacheDir(), "gallery.jpg");
        FileOutputStream out = new FileOutputStream(gallery);
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // A note with an empty draft is attached, and the long-weibo extras give the screen its
        // long picture before the gallery one is added.
        Intent i = new Intent(mApp, ShareActivity.class).putExtra("notesid", note(""))
                .putExtra("is_long_weibo", true).putExtra("image_FileName", Uri.encode(picture()));
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, i).setup().get();
        a.findViewById(R.id.chooseImgButton).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Gallery");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(gallery)));
        // the viewer opens on the long picture; deleting it leaves the gallery one
        ((NinePicLayout) a.findViewById(R.id.ninePicRelativeLayout)).getChildAt(0).performClick();
        Intent viewer = shadowOf(a).getNextStartedActivityForResult().intent;
        ViewPagerActivity v = Robolectric.buildActivity(ViewPagerActivity.class, viewer).setup().get();
        v.findViewById(R.id.gallery_delete_btn).performClick();
        // Back closes the viewer so that its result, without the deleted picture, is set before
        // being passed back.
        v.findViewById(R.id.gallery_back_btn).performClick();
        shadowOf(a).receiveResult(viewer, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        int posts = sServer.getPosts().size();
        a.findViewById(R.id.weibosdk_btnSend).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Sent".equals(notice());
            }
        });
        assertEquals(posts + 1, sServer.getPosts().size());
        // The uploaded byte count equals the gallery file's length, so the remaining gallery
        // picture was sent and not the deleted long one.
        assertEquals(gallery.length(), last().pictureBytes);
    }

    @Test
    public void aTwitterCallbackWithoutATokenEndsTheSignInWithoutACrash() throws Exception {
        // Must run before the Twitter screens are opened; called the same way before every Twitter
        // test here.
        TwitterUtils.checkConsumerInfo(mApp);
        // the browser's callback when the person declines, as the manifest's intent filter takes it
        Intent declined = new Intent(Intent.ACTION_VIEW, Uri.parse("x-oauthflow-twitter://callback?denied=abc"),
                mApp, TwitterAuthActivity.class);
        // Started straight from the callback intent, with no sign-in started by this test.
        final TwitterAuthActivity auth = Robolectric.buildActivity(TwitterAuthActivity.class, declined).setup().get();
        try {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return auth.isFinishing();
                }
            });
            // The default is true, so the assertion passes only when the result carries the key
            // set to false.
            assertFalse(shadowOf(auth).getResultIntent().getBooleanExtra("twitter_oauth_result_key", true));
        } finally {
            ((Timer) field(TwitterAuthActivity.class, "mTimer").get(auth)).cancel();
        }
    }

    @Test
    public void signsInToWeiboFromTheShareScreen() throws Exception {
        // No account is seeded, so the screen starts a Weibo sign-in for a result, which signIn
        // picks up.
        final ShareActivity a = share(1, "first", 0).get();
        signIn(a, WeiboOAuthActivity.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The screen name updates only after the account data comes back, hence the wait.
                return "Alice".equals(text(a, R.id.share_screen_name));
            }
        });
        Oauth2AccessToken token = AccessTokenKeeper.readAccessToken(mApp);
        assertEquals("1001", token.getUid());
        // The stored token must belong to the signed-in user and still be valid, and signing in
        // must not close the share screen.
        assertTrue(token.isSessionValid());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aWeiboRedirectWithOnlyAnErrorCodeEndsTheSignInAndFreesItsWebView() throws Exception {
        ActivityController<WeiboOAuthActivity> c = Robolectric.buildActivity(WeiboOAuthActivity.class).setup();
        WebView web = (WebView) c.get().findViewById(R.id.weibo_oauth_webview);
        // Calls the screen's WebViewClient directly with a redirect that carries only an error
        // code and no token.
        shadowOf(web).getWebViewClient().onPageStarted(web, WeiboConstants.SINA_REDIRECT_URL + "?error_code=21330", null);
        assertTrue(c.get().isFinishing());
        assertFalse(shadowOf(c.get()).getResultIntent().getBooleanExtra("weibo_oauth_result_key", true));
        // Tearing the screen down is what must release its WebView.
        c.pause().stop().destroy();
        // once the zoom controls are gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getZoomControlsTimeout() + 100));
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void signsInToTwitterFromTheShareScreenAndTweets() throws Exception {
        TwitterUtils.checkConsumerInfo(mApp);
        // Type 4 is the value every Twitter share in this class passes; with no Twitter account
        // stored, a sign-in is started.
        final ShareActivity a = share(4, "Hello Twitter", 0).get();
        signIn(a, TwitterAuthActivity.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "bob".equals(text(a, R.id.share_screen_name));
            }
        });
        // Each round opens a new share screen with the same text; the first send succeeds and the
        // repeat fails with the code shown.
        for (final String notice : new String[] { "Sent", "Sending failed ErrorCode:187" }) {
            final ShareActivity s = share(4, "Hello Twitter", 0).get();
            s.findViewById(R.id.weibosdk_btnSend).performClick();
            await(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return notice.equals(notice());
                }
            });
        }
        // The last post is still the first tweet, so the failed repeat added no entry.
        assertEquals("2002 Hello Twitter", last().uid + " " + last().text);
    }

    @Test
    public void accountPopupSwitchesAccountsAndTheManagerRemovesAndAddsThem() throws Exception {
        weiboAccount("1001", 3600);
        // Added second, 1003 is the account the screen shows when it opens, as the wait below
        // checks.
        weiboAccount("1003", 3600);
        final ShareActivity a = share(1, "accounts", 0).get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Carol".equals(text(a, R.id.share_screen_name));
            }
        });
        // Row 1 of the popup picks the other account, and that choice is also written as the
        // stored token.
        popupRow(a, 1);
        assertEquals("Alice", text(a, R.id.share_screen_name));
        assertEquals("1001", AccessTokenKeeper.readAccessToken(mApp).getUid());

        // Row 2 opens the account manager for a result.
        popupRow(a, 2);
        Intent manager = shadowOf(a).getNextStartedActivityForResult().intent;
        ActivityController<AccountManagerActivity> c =
                Robolectric.buildActivity(AccountManagerActivity.class, manager).setup();
        final ListView list = (ListView) c.get().findViewById(R.id.sinaweibo_account_list);
        // Lets the manager fill its list before rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.account_item_remove).performClick();
        // Removing asks for confirmation, which clickText answers by its Delete label.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, WeiboUserManager.getInstance(mApp).getSinaUsers().size());
        // With the first row removed, one user is left and Carol is current.
        assertEquals("Carol", WeiboUserManager.getInstance(mApp).getCurrentUser().screenName);

        c.get().findViewById(R.id.weibo_account_add).performClick();
        // The manager starts its own Weibo sign-in, which brings the account count back to two.
        signIn(c.get(), WeiboOAuthActivity.class);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        c.get().findViewById(R.id.weibo_account_close).performClick();
        // Closing the manager returns RESULT_OK to the share screen.
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // as on a device, the share screen is back before the manager is destroyed
        shadowOf(a).receiveResult(manager, Activity.RESULT_OK, null);
        c.pause().stop().destroy();
        // After the account changes, row 1 now selects Carol.
        popupRow(a, 1);
        assertEquals("Carol", text(a, R.id.share_screen_name));
        a.findViewById(R.id.weibosdk_btnSend).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Sent".equals(notice());
            }
        });
        // The post is made as uid 1003, the account chosen last.
        assertEquals("1003 accounts", last().uid + " " + last().text);
    }

    @Test
    public void expiredWeiboTokenIsRefreshedAtAppStart() throws Exception {
        // A negative lifetime stores a token that ran out 60 seconds ago.
        weiboAccount("1001", -60);
        final String old = AccessTokenKeeper.readAccessToken(mApp).getToken();
        assertFalse(AccessTokenKeeper.readAccessToken(mApp).isSessionValid());
        // Runs the application's start-up again by hand, which is where the refresh happens.
        mApp.onCreate();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return AccessTokenKeeper.readAccessToken(mApp).isSessionValid();
            }
        });
        // A fresh token must replace the old one and keep the same uid.
        assertNotEquals(old, AccessTokenKeeper.readAccessToken(mApp).getToken());
        assertEquals("1001", AccessTokenKeeper.readAccessToken(mApp).getUid());
    }

    /** An account signed in earlier, its token lasting expiresIn seconds, kept as the sign-in keeps it. */
    private void weiboAccount(String uid, long expiresIn) {
        // The server issues an access token and a refresh token for uid, valid for expiresIn
        // seconds.
        String[] tokens = sServer.weiboToken(uid, expiresIn);
        Bundle values = new Bundle();
        values.putString("access_token", tokens[0]);
        values.putString("refresh_token", tokens[1]);
        // Every value is put as a string, since parseAccessToken here reads the fields from a
        // Bundle.
        values.putString("expires_in", String.valueOf(expiresIn));
        values.putString("uid", uid);
        Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
        // Stores the token as the current one and also adds the account to the manager's account
        // list.
        AccessTokenKeeper.writeAccessToken(mApp, token);
        WeiboUserManager.getInstance(mApp).keepSinaAccessToken(token, false);
    }

    /**
     * The person's part of a sign-in that host started: the authorize page (fetched from the
     * stand-in, which signs the user in) redirects, and the sign-in screen's result goes back.
     */
    private void signIn(Activity host, Class<? extends Activity> screen) throws Exception {
        // The host must already have started the sign-in screen for a result; the class name check
        // fails otherwise.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, started).setup();
        // Weibo and Twitter show their pages in WebViews with different ids.
        final WebView web = (WebView) c.get().findViewById(screen == WeiboOAuthActivity.class
                ? R.id.weibo_oauth_webview : R.id.twitter_auth_info);
        // Waits until the screen has loaded its authorize URL, which may only be known after a
        // network round trip.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        // Fetches that page over HTTP and takes the callback URL from the server's redirect.
        String redirect = redirect(shadowOf(web).getLastLoadedUrl());
        if (screen == WeiboOAuthActivity.class) {
            // The Weibo screen reads the redirect when the page starts loading.
            shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        } else {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
            // The Twitter screen answers the callback by starting an activity, and its intent is
            // fed back to the same screen as a new intent.
            c.newIntent(shadowOf(c.get()).getNextStartedActivity());
        }
        final Activity auth = c.get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        // The message lists the result's extra keys, so a failure shows what came back instead.
        assertTrue(shadowOf(auth).getResultIntent().getExtras().keySet().toString(),
                shadowOf(auth).getResultIntent().getExtras().getBoolean(
                        screen == WeiboOAuthActivity.class ? "weibo_oauth_result_key" : "twitter_oauth_result_key"));
        // Passes the sign-in result back to the host, as the system would when the screen closes.
        shadowOf(host).receiveResult(started, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    private static String redirect(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static void popupRow(ShareActivity a, int position) {
        a.findViewById(R.id.share_account_content).performClick();
        // The account popup is a PopupWindow, found through the application shadow as the latest
        // one shown.
        ListView list = (ListView) shadowOf((Application) a.getApplicationContext()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sina_account_list);
        shadowOf(list).performItemClick(position);
    }

    /** Clicks the view showing text, through its list when it is a row. */
    private static void clickText(View root, String text) {
        // Idles first so a dialog just shown has laid out its views.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match and throws if none is found, so the text must be on screen.
        View v = found.get(0);
        // Climbs to the nearest clickable ancestor, but stops below an AdapterView, since list
        // rows take item clicks and not view clicks.
        while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)
                && !v.isClickable()) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof ListView) {
            ListView list = (ListView) v.getParent();
            // Rows are clicked through their ListView so its item-click listener gets the row's
            // position.
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
    }

    private ActivityController<ShareActivity> share(int type, String text, long noteId) {
        // The text goes into the editor, the type selects the network, and noteId 0 means no note
        // is attached.
        Intent i = new Intent(mApp, ShareActivity.class).putExtra("normal_weibo_content", text)
                .putExtra("com.draberen.extra.user.TYPE", type).putExtra("notesid", noteId);
        return Robolectric.buildActivity(ShareActivity.class, i).setup();
    }

    private long note(String weiboText) {
        ContentValues values = new ContentValues();
        values.put("detail", "note");
        values.put("title", "note");
        values.put("modify_time", System.currentTimeMillis());
        values.put("weibo_text", weiboText);
        // The row id is parsed from the Uri the provider returns for the insert.
        return ContentUris.parseId(mApp.getContentResolver().insert(NotesProvider.CONTENT_URI_NOTES, values));
    }

    private String weiboText(long id) {
        Cursor c = mApp.getContentResolver().query(NotesProvider.CONTENT_URI_NOTES,
                new String[] { "weibo_text" }, "_id = " + id, null, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    private String picture() throws Exception {
        // Each call overwrites the same long.png and returns its path, a 40x80 PNG.
        File file = new File(mApp.getCacheDir(), "long.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    /** The title of the share notification, posted through the context UINotifyUtils holds. */
    private static String notice() throws Exception {
        // The context is read from a private static field, since the notifications are posted
        // through it and not through mApp.
        Context context = (Context) field(UINotifyUtils.class, "APPCONTEXT").get(null);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no share notification is showing; Twitter sends post under the same id.
        Notification n = shadowOf(nm).getNotification(UINotifyUtils.WEIBO_NOTIFICATION_ID);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static SnsServer.Post last() {
        // Throws when no post has ever been made.
        return sServer.getPosts().get(sServer.getPosts().size() - 1);
    }

    /** Runs the main looper until done holds; the network answers arrive on it. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 400 rounds of 25 ms, about ten seconds of sleep, idling the main looper each
        // round so that posted answers run.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checks once more, so a last-moment success passes and a timeout fails with a plain
        // assertion.
        assertTrue(done.call());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String repeat(String s, int n) {
        // A new char array holds n zero characters, and each is replaced by s; for example
        // repeat("a", 3) gives "aaa".
        return new String(new char[n]).replace("\0", s);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones;
        // setAccessible opens private fields.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
