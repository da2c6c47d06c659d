/*
 * Robolectric tests that drive RlsWebPageSharePreviewActivity against a local web page share
 * server over TLS. They cover the share button, sign-in, picture checks and uploads, page creation
 * and the chooser's pick. startServer starts the server once for the class, and freshInstall
 * clears account-related singletons and resets the server before each test. signIn leaves exactly
 * one account of TYPE, preview inserts a note and opens a preview for it, share clicks the share
 * button and waits for a new ChooserDialog, and pick clicks a chooser entry by its label. Most
 * tests compare sServer.requests(), one string per request made of the action and the ticket, with
 * the expected order.
 */
package com.draberen.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.testing.CloudRoutes;
import com.draberen.common.testing.SyncHost;
import com.draberen.notes.sync.MainSyncActivity;
import com.mitara.notes.ShareNoteTest;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.markdown.view.MarkdownView;
import com.mitara.notes.share.ShareActivity;
import com.mitara.notes.share.weibo.AccessTokenKeeper;
import com.mitara.notes.share.weibo.WeiboUserManager;
import com.mitara.notes.share.webpage.TicketResponseReceiver;
import com.mitara.notes.utils.ToolsUtil;
import com.mitara.notes.widget.ChooserDialog;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import servers.AccountServer;
import servers.SnsTls;
import servers.WebPageShareServer;

/** Sharing a note as a web page on the share server stand-in, from the preview to the chooser's pick. */
// the JDK provides TLS here: Robolectric's Conscrypt cannot start the JDK's TLS client
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class WebPageShareTest {
    /**
     * Account type under which signIn stores its account and whose existing accounts it removes
     * first.
     */
    private static final String TYPE = "com.draberen.notes.account";
    private static WebPageShareServer sServer;
    private Application mApp;
    /**
     * Controller of the open preview, kept so that the next preview call can pause, stop and
     * destroy it first.
     */
    private ActivityController<RlsWebPageSharePreviewActivity> mPreview;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new WebPageShareServer();
        sServer.start(SnsTls.serverContext());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void freshInstall() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // the account manager is a process singleton that keeps the first application it met
        SyncHost.reset(SmartisanAccountManager.class, "sInstance");
        SyncHost.reset(SmartisanAccountManager.class, "sSmartisanAccount");
        // A Weibo token kept in one test is not seen by the next one.
        SyncHost.reset(WeiboUserManager.class, "mWeiboUserManager");
        Settings.System.putString(mApp.getContentResolver(), "smartisan_cloud_temp_imei", "861234567890123");
        // So that requests() and the page numbers start afresh in each test.
        sServer.reset();
    }

    private void signIn(String uid, String ticket) {
        AccountManager am = AccountManager.get(mApp);
        // Removes every account of TYPE so that only the new one is signed in; the ticket goes in
        // both as the password and as user data.
        for (Account a : am.getAccountsByType(TYPE)) {
            am.removeAccountExplicitly(a);
        }
        Bundle data = new Bundle();
        data.putString(SmartisanAccount.KEY_UID, uid);
        data.putString(SmartisanAccount.KEY_EMAIL, uid + "@example.com");
        data.putString(SmartisanAccount.KEY_TICKET, ticket);
        am.addAccountExplicitly(new Account(uid + "@example.com", TYPE), ticket, data);
        // Runs what the account change queued on the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File picture(String name) throws Exception {
        File file = new File(ToolsUtil.getAttImageStorageFolder(), name);
        // A 30x20 JPEG with every pixel zero, matching the w=30 h=20 in the tests' image tags.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The preview of a new note with that text, as the share menu starts it. */
    private RlsWebPageSharePreviewActivity preview(String detail) {
        return preview(detail, false);
    }

    private RlsWebPageSharePreviewActivity preview(String detail, boolean markdown) {
        // one preview at a time, as on the phone
        if (mPreview != null) {
            mPreview.pause().stop().destroy();
        }
        ContentValues values = new ContentValues();
        values.put("detail", detail);
        values.put("title", "Trip");
        values.put("modify_time", System.currentTimeMillis());
        // A real row, so that tests which delete or edit the note through its notesid reach the
        // note the preview shows.
        long id = ContentUris.parseId(mApp.getContentResolver().insert(NotesProvider.CONTENT_URI_NOTES, values));
        Intent intent = new Intent(mApp, RlsWebPageSharePreviewActivity.class).putExtra("content", detail)
                .putExtra("notesid", id).putExtra("markdown_tag", markdown).putExtra("webpage_title", "Trip")
                .putExtra("webpage_notes_line_count", 2);
        mPreview = Robolectric.buildActivity(RlsWebPageSharePreviewActivity.class, intent).setup();
        return mPreview.get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds, each moving the main looper's clock 50 ms ahead and sleeping 10 ms.
        // The closing assert fails the test if the condition never came true.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Clicks "create URL and share" and waits for the chooser. */
    private ChooserDialog share(RlsWebPageSharePreviewActivity preview) throws Exception {
        // The dialog showing before the click, so that a chooser left from an earlier share is not
        // taken for the new one.
        final Dialog before = ShadowDialog.getLatestDialog();
        preview.mShareButton.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ChooserDialog;
            }
        });
        return (ChooserDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(ChooserDialog chooser, String label) {
        GridView page = (GridView) chooser.findViewById(R.id.gridView);
        // Each grid item is a ResolveInfo, matched on the label the package manager gives it; with
        // no match the test fails with that label.
        for (int i = 0; i < page.getCount(); i++) {
            ResolveInfo ri = (ResolveInfo) page.getItemAtPosition(i);
            if (label.equals(ri.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()).toString())) {
                page.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Null for any status other than 200; tests use this to check that a page or picture is
        // not served.
        if (c.getResponseCode() != 200) {
            return null;
        }
        InputStream in = c.getInputStream();
        byte[] body = in.readAllBytes();
        in.close();
        return body;
    }

    /**
     * Walks the whole path: sharing without an account, signing in on the sign-in screen,
     * returning, copying the link and fetching the page.
     */
    @Test
    public void signsInCreatesThePageAndTheCopiedLinkServesTheNoteWithItsPicture() throws Exception {
        AccountServer accounts = new AccountServer();
        // Routes these host names to this account server for this test only; it is stopped once
        // its ticket has been read.
        CloudRoutes.carry(accounts.start(), "api-account.example", "api-account.vendor.example",
                "accounts.vendor.example", "api-account.accounts.example", "api-sync-cloud.example");
        String uid = accounts.addUser("13800000000", "li@example.com", "secret1", "1");
        File photo = picture("Notes_11.jpg");
        RlsWebPageSharePreviewActivity preview = preview("Day one\n<image w=30 h=20 describe= name=Notes_11.jpg>\nThe end");
        // without an account the share asks for sign-in first
        preview.mShareButton.performClick();
        // Without an account, the share shows this toast and starts the sign-in screen for a
        // result, which is built next from that started intent.
        assertEquals(mApp.getString(R.string.login_cloud_to_share_to_webpage), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(preview).getNextStartedActivityForResult().intent;
        final MainSyncActivity main = Robolectric.buildActivity(MainSyncActivity.class, login).setup().get();
        ((ViewGroup) screen(main).findViewById(R.id.description_content).getParent()).getChildAt(2).performClick();
        // Waits for the login form, which the click above opens on the sign-in screen.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return screen(main).findViewById(R.id.loginButton) != null;
            }
        });
        ((TextView) screen(main).findViewById(R.id.account_name)).setText("13800000000");
        ((TextView) screen(main).findViewById(R.id.account_password)).setText("secret1");
        screen(main).findViewById(R.id.loginButton).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        // Feeds the sign-in screen's result back to the preview, which then goes on with the share
        // and shows the chooser.
        shadowOf(preview).receiveResult(login, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ChooserDialog;
            }
        });
        ChooserDialog chooser = (ChooserDialog) ShadowDialog.getLatestDialog();
        // The first page created in this test is served at /s/1.
        String url = "https://cloud.example/s/1";
        pick(chooser, mApp.getString(R.string.webpage_chooser_item_copy));
        ClipboardManager clipboard = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Publishing follows the pick in the background, so the test waits for it.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sServer.page(1).published;
            }
        });
        // Each request string ends with a space and the ticket; the ticket is read before the
        // account server stops.
        String ticket = " " + accounts.ticketOf(uid);
        accounts.stop();
        // The existence check, the one missing picture's upload, the page creation and then its
        // publishing.
        assertEquals(Arrays.asList("r=api/fileExists" + ticket, "r=api/upload&imageName=Notes_11.jpg" + ticket,
                "r=api/create" + ticket, "r=api/publish" + ticket), sServer.requests());
        String html = new String(get(url), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>Trip</title>")
                && html.contains("Day one<br><img src=\"/s/img/Notes_11.jpg\"><br>The end"));
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), get("https://cloud.example/s/img/Notes_11.jpg")));
    }

    private static View screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    @Test
    public void onlyTheMissingPicturesAreUploadedWithTheirHexMd5() throws Exception {
        // The server already has Notes_21 with the same bytes, so after one existence check only
        // Notes_22 is uploaded.
        sServer.putImage("Notes_21.jpg", Files.readAllBytes(picture("Notes_21.jpg").toPath()));
        File missing = picture("Notes_22.jpg");
        signIn("1001", "T1");
        share(preview("<image w=30 h=20 describe= name=Notes_21.jpg>\n<image w=30 h=20 describe= name=Notes_22.jpg>"));
        assertEquals(Arrays.asList("r=api/fileExists T1", "r=api/upload&imageName=Notes_22.jpg T1",
                "r=api/create T1"), sServer.requests());
        // the server keeps a picture only when Content-MD5 is the hex MD5 of what it got
        assertTrue(Arrays.equals(Files.readAllBytes(missing.toPath()), get("https://cloud.example/s/img/Notes_22.jpg")));
    }

    @Test
    public void theTicketIsTakenAgainWhenTheAccountChangesAndKeptEncrypted() throws Exception {
        signIn("1001", "T1");
        share(preview("One"));
        // a ticket with a character Base64 never writes, so that the stored text can't hold it by chance
        signIn("1002", "T-2");
        share(preview("Two"));
        assertEquals(Arrays.asList("r=api/fileExists T1", "r=api/create T1", "r=api/fileExists T-2",
                "r=api/create T-2"), sServer.requests());
        // Reads the latest account id and ticket.
        RlsNotesAccountManager manager = new RlsNotesAccountManager();
        assertEquals("1002", manager.getAccountID());
        assertEquals("T-2", manager.getTicket());
        // The saved ticket is not empty and does not contain the plain ticket text.
        String stored = mApp.getSharedPreferences("com_mitara_notes", Context.MODE_PRIVATE).getString("account_ticket", "");
        assertFalse(stored.isEmpty() || stored.contains("T-2"));
        // the cloud app's answer to a ticket request comes to the receiver the manifest declares
        assertEquals(TicketResponseReceiver.class.getName(), mApp.getPackageManager().queryBroadcastReceivers(
                new Intent(TicketResponseReceiver.ACTION_SMARTISAN_CLOUD_ACCOUNT), 0).get(0).activityInfo.name);
    }

    /**
     * A picture that fails to upload and a picture that is not on disk both end in the failure
     * toast with the progress closed.
     */
    @Test
    public void aFailedUploadOrAMissingPictureIsReportedAndTheProgressCloses() throws Exception {
        picture("Notes_31.jpg");
        signIn("1001", "T1");
        // The server fails the next three uploads.
        sServer.failUploads(3);
        for (String name : new String[] { "Notes_31.jpg", "Notes_39.jpg" }) {
            ShadowToast.reset();
            preview("<image w=30 h=20 describe= name=" + name + ">").mShareButton.performClick();
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            // Notes_31 is tried three times before the failure toast. Notes_39 was never written,
            // so after its existence check no upload is made.
            assertEquals(mApp.getString(R.string.share_to_webpage_failed), ShadowToast.getTextOfLatestToast());
            // The latest dialog, the share's progress, is no longer showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(Arrays.asList("r=api/fileExists T1", "r=api/upload&imageName=Notes_31.jpg T1",
                "r=api/upload&imageName=Notes_31.jpg T1", "r=api/upload&imageName=Notes_31.jpg T1",
                "r=api/fileExists T1"), sServer.requests());
    }

    @Test
    public void cancellingTheProgressStopsTheUploadAndClosingTheChooserCancelsThePage() throws Exception {
        picture("Notes_41.jpg");
        signIn("1001", "T1");
        // The server holds uploads open; two requests mean the existence check has passed and the
        // upload is hanging.
        sServer.holdUploads();
        preview("<image w=30 h=20 describe= name=Notes_41.jpg>").mShareButton.performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sServer.requests().size() == 2;
            }
        });
        // Cancelling the progress dialog stops the share while the upload is still held.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // the client cancels from a thread of its own; the server answers once that is done
        Thread.sleep(300);
        sServer.release();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // No page was created after the cancel and no chooser was shown.
        assertEquals(Arrays.asList("r=api/fileExists T1", "r=api/upload&imageName=Notes_41.jpg T1"), sServer.requests());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ChooserDialog);

        // Dismissing this chooser cancels the page, which is page 1 since no page was created
        // earlier in this test; its URL then answers with a status other than 200.
        share(preview("Never mind")).dismiss();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sServer.page(1).cancelled;
            }
        });
        assertNull(get("https://cloud.example/s/1"));
    }

    /**
     * The note is deleted after the preview opens.
     */
    @Test
    public void aNoteDeletedBeforeTheShareClosesTheProgressAndUploadsNothing() throws Exception {
        signIn("1001", "T1");
        RlsWebPageSharePreviewActivity preview = preview("Gone");
        // The share's progress shows, then closes with no request sent to the server.
        mApp.getContentResolver().delete(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES,
                preview.getIntent().getLongExtra("notesid", -1)), null, null);
        preview.mShareButton.performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        assertTrue(sServer.requests().isEmpty());
    }

    /**
     * Two shares from the same preview: the picture is uploaded only once, and a page is created
     * each time.
     */
    @Test
    public void aSecondShareFromTheSamePreviewUploadsNoPictureTheServerHas() throws Exception {
        picture("Notes_51.jpg");
        signIn("1001", "T1");
        RlsWebPageSharePreviewActivity preview = preview("<image w=30 h=20 describe= name=Notes_51.jpg>");
        share(preview).dismiss();
        share(preview);
        // the first share left the picture on the server; the closed chooser's cancel may come in at any time
        assertEquals(1, Collections.frequency(sServer.requests(), "r=api/upload&imageName=Notes_51.jpg T1"));
        assertEquals(2, Collections.frequency(sServer.requests(), "r=api/create T1"));
    }

    @Test
    public void aMarkdownTitleIsSharedWithoutItsHeadingMarks() throws Exception {
        signIn("1001", "T1");
        RlsWebPageSharePreviewActivity preview = preview("Day one");
        ContentValues markdown = new ContentValues();
        markdown.put("title", "[## Trip]");
        markdown.put("markdown", 1);
        mApp.getContentResolver().update(ContentUris.withAppendedId(NotesProvider.CONTENT_URI_NOTES,
                preview.getIntent().getLongExtra("notesid", -1)), markdown, null, null);
        share(preview);
        assertEquals("Trip", sServer.page(1).title);
    }

    @Test
    public void aMarkdownNoteTakesThePreviewsWidth() throws Exception {
        // A markdown preview; once laid out, its last child is a MarkdownView as wide as the
        // page's space inside its padding.
        ViewGroup page = (ViewGroup) preview("# Day one\nThe end", true).findViewById(R.id.webPagePreView);
        shadowOf(Looper.getMainLooper()).idle();
        View text = page.getChildAt(page.getChildCount() - 1);
        assertTrue(text instanceof MarkdownView);
        assertEquals(page.getWidth() - page.getPaddingLeft() - page.getPaddingRight(), text.getWidth());
    }

    @Test
    public void aPickPublishesThePageToWeChatWeiboOrAnotherApp() throws Exception {
        signIn("1001", "T1");
        // Two installed apps that take ACTION_SEND with text/plain, so that both appear in the
        // chooser.
        ShareNoteTest.installApp("com.tencent.mm", Intent.ACTION_SEND, "text/plain");
        ShareNoteTest.installApp("com.example.mail", Intent.ACTION_SEND, "text/plain");
        // First the first installed app's own entry, then the timeline entry for that same app,
        // then the other installed app.
        String[] picks = { "com.tencent.mm.Send", mApp.getString(R.string.webpage_chooser_item_weixin_timeline),
                "com.example.mail.Send" };
        for (int i = 0; i < picks.length; i++) {
            pick(share(preview("Hello")), picks[i]);
            Intent started = shadowOf(mApp).getNextStartedActivity();
            // The first two picks start that app's package with scene 0 and scene 1 and the page
            // URL and title. Each share makes a new page, so the URLs run /s/1 to /s/3.
            if (i < 2) {
                assertEquals("com.tencent.mm", started.getPackage());
                assertEquals(i, started.getIntExtra("scene", -1));
                assertEquals("https://cloud.example/s/" + (i + 1), started.getStringExtra("webpageUrl"));
                assertEquals("Trip", started.getStringExtra("title"));
            } else {
                assertEquals("com.example.mail", started.getComponent().getPackageName());
                // The other app gets the title and the URL as plain text.
                assertEquals("Trip https://cloud.example/s/3", started.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        // Weibo gets the long picture of the note, with the page's text
        Oauth2AccessToken token = new Oauth2AccessToken();
        // A token valid for an hour, saved both through AccessTokenKeeper and through
        // WeiboUserManager.
        token.setUid("77");
        token.setToken("weibo-token");
        token.setExpiresTime(System.currentTimeMillis() + 3600000);
        AccessTokenKeeper.writeAccessToken(mApp, token);
        WeiboUserManager.getInstance(mApp).keepSinaAccessToken(token, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted external storage with registered StatFs numbers, so the preview's free-space
        // check has storage to read.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        RlsWebPageSharePreviewActivity preview = preview("Hello");
        pick(share(preview), mApp.getString(R.string.share_note_weibo));
        Intent weibo = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), weibo.getComponent().getClassName());
        assertTrue(weibo.getBooleanExtra("is_long_weibo", false));
        // ShareActivity gets the long picture flag and, as the page text, the title with the
        // fourth page's URL.
        assertEquals("Trip https://cloud.example/s/4", weibo.getStringExtra("share_weibo_webpage"));
        // Publishing runs in the background; all four pages end up published.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sServer.page(1).published && sServer.page(2).published && sServer.page(3).published
                        && sServer.page(4).published;
            }
        });
    }
}
