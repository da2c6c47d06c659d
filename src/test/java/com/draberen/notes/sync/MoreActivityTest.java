/*
 * Exercises the settings hub through small helpers that share mHub and the application. setUp
 * clears process singletons and the first-enter state, and hub() starts whatever activity resolves
 * the list's more action. click() taps a hub view, idles the main looper and returns the next
 * started activity, which open() builds as the system would. install() registers fake packages in
 * the shadow package manager, optionally with a launcher activity, and frames() steps the clock
 * frame by frame for screens that lay out every frame. The tests check which rows show for the
 * manifest channel, that settings screens store their choices, and what each row starts.
 */
package com.draberen.notes.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.testing.SyncHost;
import com.draberen.feedbackhelper.FeedbackActivity;
import com.draberen.notes.NewNotesActivity;
import com.draberen.notes.NotesPreference;
import com.draberen.notes.R;
import com.draberen.notes.RlsWebPageSharePreviewActivity;
import com.draberen.updater.UpdateSharedPreference;
import com.mitara.notes.ListFragment;
import com.mitara.notes.ShareNoteTest;
import com.mitara.notes.data.NotesProvider;
import com.mitara.notes.utils.NotesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Executor;

import servers.UpdateServer;

/** The settings hub and the screens it opens, reached as the list's more button reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    private Application mApp;
    /**
     * Set by hub(); click() and text() read it, so hub() must run first in every test.
     */
    private MoreActivity mHub;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // process singletons that keep the first application they met
        SyncHost.reset(SmartisanAccountManager.class, "sInstance");
        SyncHost.reset(SmartisanAccountManager.class, "sSmartisanAccount");
        SyncHost.reset(UpdateSharedPreference.class, "instance");
        // Clears the stored first-enter state so that no test sees what an earlier one left.
        NotesPreference.clearFirstEnter(mApp);
    }

    /** The list's more button sends this action; the system starts the activity that takes it. */
    private MoreActivity hub() {
        Intent intent = new Intent(ListFragment.ACTION_MORE_VIEW);
        // The component the manifest registers for the action; the cast below fails if that is not
        // MoreActivity.
        ComponentName target = intent.resolveActivity(mApp.getPackageManager());
        mHub = (MoreActivity) Robolectric.buildActivity(MoreActivity.class, intent.setComponent(target))
                .setup().get();
        return mHub;
    }

    private Intent click(int id) {
        // performClick returns true only when a click listener ran, so a row with no listener
        // fails here.
        assertTrue(mHub.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started activity off the queue, or null if the click started none.
        return shadowOf(mApp).getNextStartedActivity();
    }

    /** The screen the intent starts, built as the system would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // Unchecked cast: the caller's expected type is assumed, and a mismatch throws
        // ClassCastException where the result is used.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * With launcher null the package counts as installed but has nothing to launch, which is what
     * the share target needs. Otherwise a MAIN/LAUNCHER filter makes its launch intent resolve.
     */
    private void install(String pkg, String launcher) {
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        if (launcher != null) {
            ComponentName c = new ComponentName(pkg, launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addActivityIfNotPresent(c);
            pm.addIntentFilterForActivity(c, filter);
        }
    }

    private static void frames() {
        // 60 frames of 16 ms with at most 50 tasks each, like Launch.settle but without drawing.
        for (int frame = 0; frame < 60; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int task = 0; task < 50 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private String text(int id) {
        return ((TextView) mHub.findViewById(id)).getText().toString();
    }

    @Test
    public void hubShowsVersionAccountAndTheNormalRows() {
        hub();
        // With no account the cloud row is INVISIBLE, keeping its space. The normal share row
        // shows, while the store share and rating rows are GONE.
        assertEquals("V1.0", text(R.id.setting_version_txt));
        assertEquals(View.INVISIBLE, mHub.findViewById(R.id.setting_cloud_account).getVisibility());
        assertEquals(View.VISIBLE, mHub.findViewById(R.id.setting_share).getVisibility());
        assertEquals(View.GONE, mHub.findViewById(R.id.setting_google_share).getVisibility());
        assertEquals(View.GONE, mHub.findViewById(R.id.setting_grade).getVisibility());
        assertEquals("@DraberenNotes", text(R.id.follow_weibo_name));

        Bundle data = new Bundle();
        data.putString(SmartisanAccount.KEY_NICK, "Lin");
        data.putString(SmartisanAccount.KEY_EMAIL, "lin@example.com");
        // An account of the sync account type, with a nick and an email in its user data.
        AccountManager.get(mApp).addAccountExplicitly(new Account("lin", Constants.ACCOUNT_TYPE), "t", data);
        // Pausing and resuming makes the hub read the account again, after which it shows the
        // nick.
        mHub.onPause();
        mHub.onResume();
        assertEquals(View.VISIBLE, mHub.findViewById(R.id.setting_cloud_account).getVisibility());
        assertEquals("Lin", text(R.id.setting_cloud_account));

        click(R.id.setting_titlebar_back);
        assertTrue(mHub.isFinishing());
    }

    @Test
    public void playVariantSharesAndRatesInTheStoreOrOnItsWebPage() {
        // Puts a channel id into the app's manifest meta-data before the hub reads it. With this
        // id, the share rows swap and the rating row shows.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData.putInt("TD_CHANNEL_ID", 101);
        hub();
        assertEquals(View.GONE, mHub.findViewById(R.id.setting_share).getVisibility());
        assertEquals(View.VISIBLE, mHub.findViewById(R.id.setting_google_share).getVisibility());
        assertEquals(View.VISIBLE, mHub.findViewById(R.id.setting_grade).getVisibility());
        click(R.id.setting_google_share);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareView);

        // no store: the web page
        shadowOf(mApp).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.draberen.notes"));
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // Only the web page resolves, so rating opens it.
        assertEquals(web.getData(), click(R.id.setting_grade).getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.draberen.notes"))
                .setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        // Once the explicit store intent resolves too, rating prefers it; filterEquals compares
        // action, data, type, package, class and categories.
        assertTrue(market.filterEquals(click(R.id.setting_grade)));
    }

    @Test
    public void withoutAChannelInTheManifestTheHubShowsTheNormalShareRow() {
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .applicationInfo.metaData.remove("TD_CHANNEL_ID");
        hub();
        // Removing the channel gives the same rows as in the first test.
        assertEquals(View.VISIBLE, mHub.findViewById(R.id.setting_share).getVisibility());
        assertEquals(View.GONE, mHub.findViewById(R.id.setting_google_share).getVisibility());
        assertEquals(View.GONE, mHub.findViewById(R.id.setting_grade).getVisibility());
    }

    @Test
    public void markdownModeIsStoredAndTheEditorFollowsIt() throws Exception {
        hub();
        Activity settings = open(click(R.id.setting_markdown_mode));
        // The markdown row opens the notes library's settings screen.
        assertEquals("com.mitara.notes.NotesSettingActivity", settings.getClass().getName());
        CompoundButton sw = (CompoundButton) settings.findViewById(R.id.markdown_switch_button);
        assertFalse(sw.isChecked());
        sw.performClick();
        // The switch writes the flag at once.
        assertTrue(NotesUtil.isMarkdownEnabled());

        // the editor relays itself out every frame: frames come with the clock, as on a device
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // A list built after the switch. Its add button opens the editor, which shows the markdown
        // keyboard bar once frames have run.
        NewNotesActivity list = Robolectric.buildActivity(NewNotesActivity.class).setup().get();
        frames();
        list.findViewById(R.id.add_button).performClick();
        frames();
        assertEquals(View.VISIBLE, list.findViewById(R.id.markdown_keyboard_ref).getVisibility());

        sw.performClick();
        assertFalse(NotesUtil.isMarkdownEnabled());
        // A fresh settings screen reads the cleared flag, which shows the choice is stored and not
        // only held by the view.
        settings = Robolectric.buildActivity(settings.getClass()).setup().get();
        assertFalse(((CompoundButton) settings.findViewById(R.id.markdown_switch_button)).isChecked());
    }

    @Test
    public void footerChoiceIsStoredAndTheWebPageShareFollowsIt() throws Exception {
        hub();
        Activity footer = open(click(R.id.setting_footer_switch));
        // The normal footer is marked by default; choosing no-signature hides that mark, and the
        // stored choice follows.
        assertEquals(View.VISIBLE, footer.findViewById(R.id.footer_switch_normal_flag).getVisibility());
        footer.findViewById(R.id.footer_switch_nosignature).performClick();
        assertEquals(View.GONE, footer.findViewById(R.id.footer_switch_normal_flag).getVisibility());
        assertFalse(NotesUtil.isFooterNormal(mApp));

        ContentValues values = new ContentValues();
        values.put("detail", "Trip");
        // Inserts a note through the provider and takes its id from the returned Uri, for the
        // preview's notesid extra.
        long id = ContentUris.parseId(mApp.getContentResolver().insert(NotesProvider.CONTENT_URI_NOTES, values));
        Intent intent = new Intent(mApp, RlsWebPageSharePreviewActivity.class).putExtra("content", "Trip")
                .putExtra("notesid", id).putExtra("webpage_title", "Trip");
        Activity preview = Robolectric.buildActivity(RlsWebPageSharePreviewActivity.class, intent).setup().get();
        // Drawables are compared by constant state because getDrawable returns a new object on
        // each call.
        assertEquals(mApp.getDrawable(R.drawable.weibo_background_nosignature).getConstantState(),
                preview.findViewById(R.id.webPagePreView).getBackground().getConstantState());
    }

    /**
     * Runs under the zh-rCN resource qualifier, and the page checked is the one loaded under it.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void experiencePlanSwitchAndItsPageForTheCountry() throws Exception {
        hub();
        Activity plan = open(click(R.id.setting_user_experience));
        CompoundButton sw = (CompoundButton) plan.findViewById(R.id.user_experience_switch);
        sw.performClick();
        // Turning the switch on stores the plan as enabled.
        assertTrue(NotesPreference.isPlanEnable(mApp));
        assertTrue(plan.findViewById(R.id.user_experience_content).performClick());
        // The content row starts a page whose WebView loads a bundled asset.
        Activity page = open(shadowOf(mApp).getNextStartedActivity());
        WebView web = (WebView) page.findViewById(R.id.experience_plan_info);
        assertEquals("file:///android_asset/smartisan_experience_plan_content.html",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void checkForUpdatesByHandShowsTheUpdateDialog() throws Exception {
        // This test runs its own server on port 80 and stops it in finally, even when an assertion
        // fails.
        UpdateServer server = new UpdateServer();
        server.setNewest(2, "2.0", new byte[] { 'P', 'K' });
        server.start(80);
        try {
            // AsyncTasks run inline, so the check's result is on screen once click() has idled the
            // looper.
            ShadowPausedAsyncTask.overrideExecutor(new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            });
            hub();
            click(R.id.more_check_upgradation);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(mApp.getString(R.string.check_update_message, "2.0"),
                    shadowOf(dialog).getMessage().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void moreAppsOpenInstalledAppsAndInstallTheOthers() {
        // Installed with a launcher before the hub builds its list, so that row offers to open the
        // app.
        install("com.draberen.calendar", "com.draberen.calendar.Main");
        hub();
        LinearLayout rows = (LinearLayout) mHub.findViewById(com.draberen.libmoreapps.R.id.app_list);
        assertEquals(4, rows.getChildCount()); // the app itself is left out
        Button calendar = (Button) rows.getChildAt(0).findViewById(R.id.product_app_operation);
        // Row 0 is the installed app and row 3 is one that is not installed; for the latter,
        // install opens its web page.
        Button mover = (Button) rows.getChildAt(3).findViewById(R.id.product_app_operation);
        assertEquals(mApp.getString(R.string.app_open_txt), calendar.getText().toString());
        assertEquals(mApp.getString(R.string.app_install_txt), mover.getText().toString());
        calendar.performClick();
        assertEquals("com.draberen.calendar.Main", shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        mover.performClick();
        assertEquals("http://www.vendor-site.example/apps/mover", shadowOf(mApp).getNextStartedActivity().getDataString());

        // installed and removed while the screen is open
        install("com.draberen.mover", "com.draberen.mover.Main");
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.draberen.mover")));
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.draberen.calendar")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.app_open_txt),
                ((Button) rows.getChildAt(3).findViewById(R.id.product_app_operation)).getText().toString());
        assertEquals(mApp.getString(R.string.app_install_txt),
                ((Button) rows.getChildAt(0).findViewById(R.id.product_app_operation)).getText().toString());
    }

    @Test
    public void shareSendsTheMessageToInstalledAppsOnly() {
        // Installed without a launcher, which is enough for the share sheet to treat the app as
        // present.
        install("com.tencent.mm", null);
        hub();
        click(R.id.setting_share);
        ShareView sheet = (ShareView) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // A target whose app is missing is faded; tapping it only shows a toast and leaves the
        // sheet up.
        assertTrue(sheet.findViewById(R.id.share_weibo).getAlpha() < 1f);
        sheet.findViewById(R.id.share_weibo).performClick();
        assertEquals(mApp.getString(R.string.share_disable_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());

        // An installed target gets ACTION_SEND aimed at its package with the share message, and
        // the sheet then closes.
        sheet.findViewById(R.id.share_weixin).performClick();
        Intent sent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals(mApp.getString(R.string.share_msg), sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(sheet.isShowing());

        click(R.id.setting_share);
        sheet.findViewById(R.id.share_cancel).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void followRowsCopyTheNamesAndOpenTheWebsite() {
        hub();
        click(R.id.setting_follow_weixin);
        // Picks the copy item from the menu the row opened.
        ShareNoteTest.menu(R.string.follow_dialog_coyp_text);
        ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first follow row copies the name without the @, and the second copies it with the @.
        assertEquals("DraberenNotes", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(mApp.getString(R.string.follow_dialog_coyp_toast_text), ShadowToast.getTextOfLatestToast());
        click(R.id.setting_follow_weibo);
        ShareNoteTest.menu(R.string.follow_dialog_coyp_text);
        assertEquals("@DraberenNotes", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // The website row starts a view of the site's address.
        assertEquals("http://www.vendor-site.example", click(R.id.setting_follow_website).getDataString());
    }

    @Test
    public void feedbackAndCloudAccountOpenFromTheHub() throws Exception {
        hub();
        Intent feedback = click(R.id.setting_feedback);
        // The feedback row passes the app's package, and its extras are enough for
        // FeedbackActivity to build its title view.
        assertEquals(mApp.getPackageName(), feedback.getStringExtra("package_name"));
        assertNotNull(((FeedbackActivity) open(feedback)).findViewById(R.id.view_title));
        Intent cloud = click(R.id.setting_smiling_cloud);
        // The cloud row tags its origin as login_sync and opens MainSyncActivity.
        assertEquals("login_sync", cloud.getStringExtra("smartisan_origin_app_tag"));
        assertTrue(open(cloud) instanceof MainSyncActivity);
    }
}
