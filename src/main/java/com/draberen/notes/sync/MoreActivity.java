/*
 * A settings screen whose every tappable row is handled by one onClick, which dispatches on view
 * id to launch other screens, show share or copy menus, or start a manual note sync. onCreate
 * binds the views and fills the static text once. onResume recomputes the cloud account row and
 * the sync button from the account manager and the application's sync flag. The sync button holds
 * its state only in its enabled flag and label. Those are set by the tap handler, by delayed
 * checks and by sync listener callbacks posted to the button, and reset by updateCloudInfo.
 * Analytics resume and pause calls are made only when NotesPreference.checkPlanEnable allows them.
 */
package com.draberen.notes.sync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draberen.common.accounts.SmartisanAccount;
import com.draberen.common.accounts.SmartisanAccountManager;
import com.draberen.common.sync.util.Constants;
import com.draberen.feedbackhelper.FeedbackActivity;
import com.draberen.moreapps.AppsView;
import com.draberen.notes.FooterSwitchActivity;
import com.draberen.notes.NewNotesApplication;
import com.draberen.notes.NotesPreference;
import com.draberen.notes.R;
import com.draberen.notes.UserExperienceActivity;
import com.draberen.notes.update.VersionUpdater;
import com.mitara.notes.NotesApplication;
import com.mitara.notes.utils.DeviceStatusUtil;
import com.mitara.notes.utils.UINotifyUtils;
import com.mitara.notes.widget.NotesActionMenu;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import mitara.app.tracker.Agent;

public class MoreActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MoreActivity";
    /**
     * Set to the application context rather than this activity, so it outlives the screen and is
     * shared with the account manager singleton.
     */
    private Context mContext = null;
    private SmartisanAccountManager mAccountManager = null;
    private TextView mBackButton = null;
    private RelativeLayout mSmilingCloud = null;
    private TextView mCloudAccount = null;
    private TextView mShareItem = null;
    private TextView mShareGoogleItem = null;
    private ShareView mShareView = null;
    private TextView mGoogleGrade = null;
    private RelativeLayout mUpdateCheck = null;
    private RelativeLayout mFeedback = null;
    private RelativeLayout mUserExper = null;
    private RelativeLayout mFooterSwitch = null;
    private RelativeLayout mMarkdownMode = null;
    private AppsView mAppsView = null;
    private RelativeLayout mWeixin = null;
    private RelativeLayout mWeibo = null;
    private RelativeLayout mOfficalWeb = null;
    private TextView mSyncNotes;
    /**
     * Replaced on each openCopyDialog call; its cancel listener reads this field, so it dismisses
     * whichever menu is current when tapped.
     */
    private NotesActionMenu mCopyMenu = null;
    private NewNotesApplication mApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        mContext = getApplicationContext();
        mAccountManager = SmartisanAccountManager.getInstance(mContext);
        // The cast throws ClassCastException unless the process's application class is a
        // NewNotesApplication.
        mApplication = (NewNotesApplication) getApplication();
        // Must run before onResume, because updateCloudInfo there dereferences the views looked up
        // here.
        initButton();
        Agent.getInstance().onEvent(getString(R.string.data_tracker_settings), null, 0, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every return so account or sync changes made while another screen was on
        // top show up here.
        updateCloudInfo();
        // Share targets are rechecked only while the share sheet is closed; the null check covers
        // a resume before initButton created it.
        if ((mShareView != null) && (!mShareView.isShowing())) {
            mShareView.checkActiveComponent();
        }
        // The TCAgent onResume and onPause calls use the same preference check, so they are made
        // in matching pairs.
        if (NotesPreference.checkPlanEnable(this)) {
            TCAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (NotesPreference.checkPlanEnable(this)) {
            TCAgent.onPause(this);
        }
    }

    /**
     * Finds every view, fills version, account and weibo text, makes this activity the click
     * listener of each row, then creates the share sheet and applies the channel-specific Google
     * Play layout last.
     */
    private void initButton() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Starts the list scrolled to the top.
        scrollView.smoothScrollTo(0, 0);
        mBackButton = (TextView) findViewById(R.id.setting_titlebar_back);
        mSmilingCloud = (RelativeLayout) findViewById(R.id.setting_smiling_cloud);
        mCloudAccount = (TextView) findViewById(R.id.setting_cloud_account);
        mShareItem = (TextView) findViewById(R.id.setting_share);
        mShareGoogleItem = (TextView) findViewById(R.id.setting_google_share);
        mUpdateCheck = (RelativeLayout) findViewById(R.id.more_check_upgradation);
        mGoogleGrade = (TextView) findViewById(R.id.setting_grade);
        mFeedback = (RelativeLayout) findViewById(R.id.setting_feedback);
        mUserExper = (RelativeLayout) findViewById(R.id.setting_user_experience);
        mFooterSwitch = (RelativeLayout) findViewById(R.id.setting_footer_switch);
        mMarkdownMode = (RelativeLayout) findViewById(R.id.setting_markdown_mode);
        mAppsView = (AppsView) findViewById(R.id.setting_more_product);
        mWeixin = (RelativeLayout) findViewById(R.id.setting_follow_weixin);
        mWeibo = (RelativeLayout) findViewById(R.id.setting_follow_weibo);
        mOfficalWeb = (RelativeLayout) findViewById(R.id.setting_follow_website);
        mSyncNotes = (TextView) findViewById(R.id.sync_notes);
        setVersionInfo();
        updateCloudInfo();
        updateWeiboName();
        mBackButton.setOnClickListener(this);
        mSmilingCloud.setOnClickListener(this);
        mShareItem.setOnClickListener(this);
        mShareGoogleItem.setOnClickListener(this);
        mUpdateCheck.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mUserExper.setOnClickListener(this);
        mGoogleGrade.setOnClickListener(this);
        mFooterSwitch.setOnClickListener(this);
        mMarkdownMode.setOnClickListener(this);
        mWeixin.setOnClickListener(this);
        mWeibo.setOnClickListener(this);
        mOfficalWeb.setOnClickListener(this);
        mSyncNotes.setOnClickListener(this);
        // onClick's fallback branch calls into this sheet without a null check, so it must exist
        // before any click can arrive.
        mShareView = new ShareView(this);
        updateGooglePlayItem();
    }

    /**
     * Reads the integer TD_CHANNEL_ID from the application's manifest meta-data. Only the value
     * 101 hides the plain share row and shows the Google share and rating rows. Any other value,
     * including -1 from a missing entry or a failed lookup, hides both Google rows.
     */
    private void updateGooglePlayItem() {
        int value = -1;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // Keeps -1 when the entry is missing or is not an Integer.
                value = appInfo.metaData.getInt("TD_CHANNEL_ID", -1);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            // The lookup failure is only printed; value stays -1 and the Google rows are hidden.
            e1.printStackTrace();
        }
        if(value == 101) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int top = getResources().getInteger(R.integer.setting_item_top_int);
            float scale = getResources().getDisplayMetrics().density;
            // Converts the integer resource from dp to pixels; for example, a value of 12 on a
            // density-3.0 screen gives a 36-pixel top margin.
            int topDp = (int) (top * scale);
            params.setMargins(0,topDp,  0, 0);
            // New LinearLayout params replace the row's existing ones, keeping full width and
            // wrapped height with only the top margin set.
            mUpdateCheck.setLayoutParams(params);
            mUpdateCheck.setBackgroundResource(R.drawable.setting_item_up);
            mShareItem.setVisibility(View.GONE);
            mShareGoogleItem.setVisibility(View.VISIBLE);
            mGoogleGrade.setVisibility(View.VISIBLE);
        }else{
            mShareGoogleItem.setVisibility(View.GONE);
            mGoogleGrade.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.setting_titlebar_back) {
                finish();
                // Replaces the default exit animation with a slide-down; it must follow finish to
                // apply to this transition.
                overridePendingTransition(R.anim.fake_anim, R.anim.slide_down_out);
            } else if (id == R.id.setting_smiling_cloud) {
                startCloudService();
            } else if (id == R.id.setting_share || id == R.id.setting_google_share) {
                showOrHideShareView();
            } else if (id == R.id.more_check_upgradation) {
                Agent.getInstance().onEvent(getString(R.string.data_tracker_check_update), null, 0, null);
                VersionUpdater.updateVersion(this,true);
            } else if (id == R.id.setting_feedback) {
                startFeedback();
            } else if (id == R.id.setting_user_experience) {
                startUserExpericent();
            } else if (id == R.id.setting_grade) {
                startGooglePlayApp();
            } else if (id == R.id.setting_footer_switch) {
                startFooterSwitch();
            } else if (id == R.id.setting_markdown_mode) {
                showMarkdownMode();
            } else if (id == R.id.setting_follow_weixin) {
                openCopyDialog(true);
            } else if (id == R.id.setting_follow_weibo) {
                openCopyDialog(false);
            } else if (id == R.id.setting_follow_website) {
                openOfficalWebSite();
            } else if (id == R.id.sync_notes) {
                // Disabling first means further taps are ignored until one of the paths below
                // re-enables the button.
                mSyncNotes.setEnabled(false);
                mSyncNotes.setText(R.string.syning_notes);
                // When offline, no sync is requested. After 300 ms the label is restored and a
                // network-error toast is shown, unless the screen is already finishing.
                if (!DeviceStatusUtil.checkNet(this)) {
                    mSyncNotes.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                mSyncNotes.setEnabled(true);
                                mSyncNotes.setText(R.string.sync_notes);
                                UINotifyUtils.showToast(R.string.toast_net_error);
                            }
                        }
                    }, 300);
                    return;
                }
                // After one second, if the application reports no sync running, for example
                // because it never started or already ended, the button is restored. Otherwise the
                // listener callbacks restore it.
                mSyncNotes.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!mApplication.isSyncNotes()) {
                            mSyncNotes.setEnabled(true);
                            mSyncNotes.setText(R.string.sync_notes);
                        }
                    }
                }, 1000);
                // Each callback posts its UI change through the button instead of touching the
                // view directly, and skips it once the activity is finishing.
                mApplication.syncNotes(new NotesApplication.SyncNoteListener() {
                    @Override
                    public void onSyncNotesBegin() {
                        if ((MoreActivity.this != null) && (!MoreActivity.this.isFinishing())) {
                            mSyncNotes.post(new Runnable(){

                                @Override
                                public void run() {
                                    mSyncNotes.setEnabled(false);
                                    mSyncNotes.setText(R.string.syning_notes);
                                }
                            });
                        }
                    }
                    @Override
                    public void onSyncNotesSuccesse() {
                        if ((MoreActivity.this != null) && (!MoreActivity.this.isFinishing())) {
                            mSyncNotes.post(new Runnable(){

                                @Override
                                public void run() {
                                    mSyncNotes.setEnabled(true);
                                    mSyncNotes.setText(R.string.sync_notes);
                                }});
                        }
                    }
                    @Override
                    public void onSyncNotesError(String info) {
                        // An error is treated like success: the info text is ignored and the
                        // button is re-enabled with its normal label.
                        onSyncNotesSuccesse();
                    }
                });
            } else {
                if (mShareView.isShowing()) {
                    mShareView.dismiss();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Gives the system back key the same slide-down exit as the title-bar back button.
        super.onBackPressed();
        overridePendingTransition(R.anim.fake_anim, R.anim.slide_down_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a layout without the apps view.
        if (mAppsView != null) {
            mAppsView.onDestroy();
        }
    }

    /**
     * Shows versionName with a V prefix, so version 3.2.1 appears as V3.2.1. If the lookup fails,
     * the text view keeps its layout text.
     */
    private void setVersionInfo() {
        TextView tv = (TextView) findViewById(R.id.setting_version_txt);
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            String ver = "V" + packageInfo.versionName;
            tv.setText(ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles three cases. Logged out: the account is hidden and sync disabled. Logged in with
     * notes sync off: the name shows but sync is disabled. Logged in with sync on: the button is
     * enabled with its normal label unless a sync is already running, in which case it stays
     * disabled with the syncing label. With a null account manager, nothing changes.
     */
    private void updateCloudInfo() {
        if (mAccountManager != null) {
            if (mAccountManager.isLogin()) {
                mCloudAccount.setVisibility(View.VISIBLE);
                // getAccountName can return null, which leaves the account text empty.
                mCloudAccount.setText(getAccountName());
                // The argument TO_SYNC_NOTES is passed to the account manager as it stands.
                if (mAccountManager.isSyncEnable(Constants.TO_SYNC_NOTES)) {
                    if(mApplication.isSyncNotes()){
                        mSyncNotes.setEnabled(false);
                        mSyncNotes.setText(R.string.syning_notes);
                    }else{
                        mSyncNotes.setEnabled(true);
                        mSyncNotes.setText(R.string.sync_notes);
                    }
                } else {
                    mSyncNotes.setEnabled(false);
                    mSyncNotes.setText(R.string.sync_notes);
                }
            } else {
                // INVISIBLE rather than GONE keeps the row's layout space, so the screen doesn't
                // shift on login or logout.
                mCloudAccount.setVisibility(View.INVISIBLE);
                mSyncNotes.setEnabled(false);
                mSyncNotes.setText(R.string.sync_notes);
            }
        }
    }

    private void updateWeiboName() {
        TextView weiboView = (TextView) findViewById(R.id.follow_weibo_name);
        final String weiboName = formatWeiboName();
        weiboView.setText(weiboName);
    }

    private String formatWeiboName() {
        String  weiboName = null;
        String weibo = getResources().getString(R.string.follow_weibo_content);
        if (!TextUtils.isEmpty(weibo)) {
            weiboName = "@" + weibo;
        }
        return weiboName;
    }

    /**
     * Passes the accounts screen the enter and exit animation pair it should use, plus an origin
     * tag, then plays this screen's slide-out.
     */
    private void startCloudService() {
        Intent intent = new Intent(getApplicationContext(), MainSyncActivity.class);
        intent.putExtra("mitara.intent.extra.ANIM_RESOURCE_ID", new int[]{
                R.anim.left_in, R.anim.right_out});
        intent.putExtra("smartisan_origin_app_tag", "login_sync");
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Only shows the sheet; dismissal happens in onClick's fallback branch.
     */
    private void showOrHideShareView() {
        mShareView.show();
    }

    /**
     * Opens the feedback screen with a deep theme, this app's name and package, and the same
     * animation extra. The back label extra is added only when the settings title resolves to
     * non-empty text.
     */
    private void startFeedback() {
        String btnText = null;
        Resources res = getResources();
        if (res != null) {
            btnText = res.getString(R.string.title_activity_setting);
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), FeedbackActivity.class);
        intent.putExtra("theme_style", "deep");
        intent.putExtra("app_name", getString(R.string.app_name));
        intent.putExtra("package_name", getPackageName());
        if (!TextUtils.isEmpty(btnText)) {
            intent.putExtra("back_text", btnText);
        }
        intent.putExtra("mitara.intent.extra.ANIM_RESOURCE_ID", new int[]{
                R.anim.left_in, R.anim.right_out});
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void startUserExpericent() {
        Intent intent = new Intent();
        intent.setClass(this, UserExperienceActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Targets the Play Store's own activity explicitly. If that component is not installed,
     * ActivityNotFoundException falls through to the web page. NEW_TASK starts it outside this
     * app's task.
     */
    private void startGooglePlayApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startGooglePlayWeb();
        }
    }

    /**
     * Falls back to the store's web page. If nothing can open it either, the failure is only
     * printed and the tap does nothing.
     */
    private void startGooglePlayWeb() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void startFooterSwitch() {
        Intent intent = new Intent();
        intent.setClass(this, FooterSwitchActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * The target is named by a string, so the class is resolved only when startActivity runs.
     */
    private void showMarkdownMode() {
        Intent intent = new Intent();
        intent.setClassName(this, "com.mitara.notes.NotesSettingActivity");
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void openOfficalWebSite(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.vendor-site.example"));
        startActivity(intent);
    }

    /**
     * Builds a one-action menu whose copy text and title depend on isWeixin; the cancel button
     * dismisses the menu.
     */
    private void openCopyDialog(boolean isWeixin) {
        mCopyMenu = new NotesActionMenu(this);
        List<NotesActionMenu.ActionItem> mActionItems = createActionDialog(isWeixin);
        mCopyMenu.addActionItem(mActionItems);
        if (isWeixin) {
            mCopyMenu.setMenuTitle(R.string.follow_dialog_weixin_title_text);
        } else {
            mCopyMenu.setMenuTitle(R.string.follow_dialog_weibo_title_text);
        }
        mCopyMenu.setNegativeButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCopyMenu.dismiss();
            }
        });
        mCopyMenu.show();
    }

    /**
     * The copy text is fixed when the menu is built: the weixin resource text, or the formatted
     * weibo name, which may be null. Tapping the action puts it on the clipboard as a plain-text
     * clip labelled Notes and shows a confirmation toast.
     */
    protected List<NotesActionMenu.ActionItem> createActionDialog(boolean isWeixin) {
        String text = null;
        if (isWeixin) {
            text = getResources().getString(R.string.follow_weixin_content);
        } else {
            text = formatWeiboName();
        }
        final String copyText = text;
        List<NotesActionMenu.ActionItem> actionItems = new ArrayList<NotesActionMenu.ActionItem>();
        actionItems.add(new NotesActionMenu.ActionItem(R.string.follow_dialog_coyp_text,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager cbManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Notes", copyText);
                        cbManager.setPrimaryClip(clip);
                        String toastTxt = getResources().getString(R.string.follow_dialog_coyp_toast_text);
                        Toast.makeText(MoreActivity.this, toastTxt, Toast.LENGTH_SHORT).show();
                    }
                }));
        return actionItems;
    }

    /**
     * Picks the first non-empty of nickname, email and phone. With an empty nickname but a set
     * email, the email is returned. If all three are empty, or there is no manager or account, it
     * returns null.
     */
    private String getAccountName() {
        if (mAccountManager != null) {
            SmartisanAccount account = mAccountManager.getAccount();
            if (account != null) {
                String email = account.getNickname();
                if (!TextUtils.isEmpty(email)) {
                    return email;
                }
                email = account.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    return email;
                }
                String phone = account.getPhone();
                if (!TextUtils.isEmpty(phone)) {
                    return phone;
                }
            }

        }
        return null;

    }
}
