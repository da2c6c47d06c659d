/*
 * Runs the account sign-in flow as a stack of BaseFragment screens in one container, and turns
 * messages from those screens into screen switches, loading spinners, toasts and alert dialogs.
 * Screens post to the Handler from getActivityHandler, and handleMessage passes each message to
 * switchFragment, back or the dialog helpers. mFragmentStack mirrors the fragments added to
 * R.id.fragmentContainer, and its top is the visible screen; switchFragment and back keep the
 * stack and the fragment manager in step through transactions committed with state loss allowed.
 * onCreate must run first, because it sets the manager, account manager and origin tag that the
 * other methods read, and it pushes the first screen. finish reports the signed-in account to the
 * caller only when the origin tag is "register_login".
 */
package com.draberen.common.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import com.draberen.common.sync.R;
import com.draberen.common.sync.SettingFragment;
import com.draberen.common.sync.SyncCommonApplication;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.sync.util.ErrorCodeUtil;

import java.util.Stack;

/**
 * Abstract, so each app supplies a subclass; the common_accounts_main layout must contain the
 * fragmentContainer view that every screen is added to.
 */
public abstract class AccountsActivity extends Activity {
    private static final String TAG = "AccountsActivity";
    /**
     * Ids passed to showDialog and read back in onCreateDialog; they are separate from the
     * Constants message codes that trigger them.
     */
    private static final int DIALOG_FOR_NETWORK_DISCONNECTED = 0;
    private static final int DIALOG_FOR_FORBIDDEN = 1;
    private static final int DIALOG_FOR_DISABLE = 2;
    private static final int DIALOG_FOR_EXIT = 3;
    private ProgressDialog mLoadingDialog;
    private Dialog mClearDialog;
    private Context mAppContext;
    private FragmentManager mFragmentManager;
    private SmartisanAccountManager mAccountManager;
    /**
     * Starts false and is reported by isSwitchLocked.
     */
    private boolean mIsLockedSwitchingState = false;
    private Constants.GuideExitAction mExitAction = Constants.GuideExitAction.NA;
    /**
     * Screens in the order they were added, with the visible one on top; a reset in switchFragment
     * leaves exactly one entry.
     */
    private Stack<BaseFragment> mFragmentStack = new Stack<BaseFragment>();
    private ErrorCodeUtil mErrorCodeUtil;
    /**
     * Created on first use by getUnRegisterAccount, then one instance is kept for the life of the
     * activity.
     */
    private SmartisanAccount mUnRegisterAccount;
    /**
     * Taken from the "smartisan_origin_app_tag" extra, or "login_sync" when that is missing or
     * empty; it decides finish's result and the back label.
     */
    private String mOriginAppTag;

    /**
     * define the callback to transact with fragment.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            // For switch messages, arg1 is the origin screen id and arg2 the destination; obj is a
            // Bundle or null, except for MSG_DIALOG_SHOW, where it is an Integer string resource
            // id.
            switch (msg.what) {
                case Constants.MSG_SWITCH_TO_COMMON:
                    // switch to the next fragment

                    Bundle data = (Bundle) msg.obj;

                    // The cast needs obj to be a Bundle or null; any other type throws
                    // ClassCastException.
                    switchFragment(msg.arg1, msg.arg2, data);
                    break;

                case Constants.MSG_SWITCH_TO_INPUT_NEW_INFO:
                    // switch to the next fragment after an http result
                    hideLoadingDialog();
                    switchFragment(msg.arg1, msg.arg2, (Bundle) msg.obj);

                    break;
                case Constants.MSG_SWITCH_TO_MODIFY_ACCOUNT_INFO:
                    // switch to the previous fragment, or show the tips info
                    if (msg.arg1 > 0) {
                        switchFragment(msg.arg1, msg.arg2, null);
                    } else {
                        if (msg.obj instanceof Bundle) {
                            hideLoadingDialog();
                            Bundle args = (Bundle) msg.obj;
                            // A duration of 0 is Toast.LENGTH_SHORT.
                            showToast(args.getString("message"), 0);
                        }
                    }
                    break;
                case Constants.MSG_SWITCH_TO_REGISANDLOGIN:
                    // back to LoginOrRegisterFragment
                    hideLoadingDialog();
                    // Origin -1 is not 0, but a LOGINORREGISTER destination still takes the reset
                    // path, so the stack ends with one login/register screen entering with its own
                    // animations.
                    switchFragment(-1, Constants.ID_FRAGMENT_LOGINORREGISTER, null);
                    break;
                case Constants.MSG_SWITCH_TO_BACK:

                    // A null view means no soft keyboard is hidden.
                    AccountsActivity.this.back(null);
                    break;
                case Constants.MSG_SWITCH_TO_PASSWORD_INIT:
                    // switch to PasswordInitFragment, or show the tips info

                    AccountsActivity.this.hideLoadingDialog();
                    // A null obj means success, and the switch goes from arg1 to the password-init
                    // screen; a non-null obj must be a Bundle whose "message" is toasted instead.
                    if (msg.obj == null) {

                        switchFragment(msg.arg1, Constants.ID_FRAGMENT_PASSWORDINIT,
                                (Bundle) msg.obj);
                    } else {
                        AccountsActivity.this.showToast(
                                ((Bundle) msg.obj)
                                        .getString("message"), 0);
                    }
                    break;

                case Constants.MSG_DIALOG_SHOW:
                    // show the loading dialog with the given string resource
                    showLoadingDialog(getString(((Integer) msg.obj).intValue()));
                    break;
                case Constants.MSG_DIALOG_DIMISS:
                    hideLoadingDialog();
                    break;
                case Constants.MSG_DIALOG_FOR_NETWORK_DISCONNECTED:
                    // network disconnected, show the network dialog
                    hideLoadingDialog();
                    // The spinner is hidden first so it does not stay on screen behind the alert.
                    showDialog(DIALOG_FOR_NETWORK_DISCONNECTED);
                    break;
                case Constants.MSG_DIALOG_FOR_EMAIL_FORBIDDEN:
                    // showDialog caches one dialog per id, so onCreateDialog runs only the first
                    // time each id is shown.
                    showDialog(DIALOG_FOR_FORBIDDEN);
                    break;
                case Constants.MSG_DIALOG_FOR_DISABLE_MOVER:
                    showDialog(DIALOG_FOR_DISABLE);
                    break;
                case Constants.MSG_DIALOG_FOR_EXIT_MOVER:
                    // show dialog to exit online login.
                    showDialog(DIALOG_FOR_EXIT);

                    break;

            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onCreate()");
        // Clearing the saved fragments and dialogs before super.onCreate stops the framework from
        // restoring them, since this activity keeps no saved copy of mFragmentStack; a fresh first
        // screen is pushed below instead.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:fragments", null);
            savedInstanceState.putParcelable("android:savedDialogs", null);
        }
        super.onCreate(savedInstanceState);

        // When cloud sync is in use, login goes to the intent from CommonUtil and this activity
        // finishes.
        if (CommonUtil.isUseSmartisanCloudSync()) {
            Intent intent = CommonUtil.getSmartisanCloudLoginIntent();
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.common_accounts_main);

        // The application context, not the activity, backs the toasts, ErrorCodeUtil and the
        // account manager.
        mAppContext = SyncCommonApplication.getInstance().getBaseContext();

        mFragmentManager = this.getFragmentManager();
        mErrorCodeUtil = new ErrorCodeUtil(mAppContext);
        mAccountManager = SmartisanAccountManager.getInstance(mAppContext);

        // Must run before finish or getBackString read mOriginAppTag.
        setOrigionTag();
        // default to switch to SettingFragment or LoginOrRegisterFragment.
        if (mAccountManager.isLogin()) {
            // Origin 0 takes the reset path of switchFragment with no animation and leaves a stack
            // of one.
            switchFragment(0, Constants.ID_FRAGMENT_SETTING, null);
        } else {

            switchFragment(0, Constants.ID_FRAGMENT_LOGINORREGISTER, null);
        }

        // The context-taking overload is called only while the no-argument one returns null.
        if (CommonUtil.getDeviceIMEI() == null) {
            CommonUtil.getDeviceIMEI(mAppContext);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        CommonUtil.log(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        // The "target_fragment_type" extra is a destination screen id, -1 when absent. It is
        // applied only when more than one screen is stacked, using the top as origin so the top
        // check passes; for example, the stack [LoginOrRegister, Login] with REGISTER hides Login
        // and pushes Register.
        int startType = intent.getIntExtra("target_fragment_type", -1);
        if (mFragmentStack.size() > 1 && startType != -1) {
            switchFragment(mFragmentStack.get(mFragmentStack.size() - 1).getLocalId(), startType,
                    null);
        }
    }

    /**
     * Rules: an origin equal to the destination, or a negative destination, is ignored. An origin
     * of 0, or a destination of ID_FRAGMENT_SETTING or ID_FRAGMENT_LOGINORREGISTER, clears the
     * stack down to a single new fragment. A positive origin that is not the top is ignored. A
     * destination already on the stack unwinds back to it. Anything else is hidden under a new
     * fragment.
     */
    public synchronized void switchFragment(int originId, int destiId, Bundle args) {

        CommonUtil.log(TAG, "switchfragment origin = " + originId + " destination is " + destiId);

        if (originId == destiId || destiId < 0) {
            return;
        }

        // Removals are committed in their own transaction before the second transaction adds or
        // shows the destination.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        BaseFragment current = null;
        BaseFragment destiFrament = null;

        // back loginorregisterfragment or login in again
        if (originId == 0
                || destiId == Constants.ID_FRAGMENT_SETTING
                || destiId == Constants.ID_FRAGMENT_LOGINORREGISTER) {
            // Removes every entry except the top, which is popped in the second transaction so it
            // can leave with the chosen animation; for example, [A, B, C] drops A and B here, C
            // goes with the animation, and the stack becomes [new].
            int stackSize = mFragmentStack.size();
            for (int i = 0; i < stackSize - 1; i++) {
                ft.remove(mFragmentStack.get(i));
            }
            ft.commitAllowingStateLoss();


            ft = mFragmentManager.beginTransaction();
            destiFrament = FragmentFactory.getFragment(destiId);
            destiFrament.setBundleArgs(args);

            // The first screen appears with no animation, a return to login/register uses that
            // screen's enter animations, and a switch to settings slides the old top out to the
            // bottom.
            if (originId == 0) {

                ft.setCustomAnimations(0, 0);
            } else {
                if (destiId == Constants.ID_FRAGMENT_LOGINORREGISTER) {
                    ft.setCustomAnimations(destiFrament.getEnterEnterAnim(),
                            destiFrament.getEnterExitAnim());

                } else {
                    ft.setCustomAnimations(R.anim.keep_state, R.anim.out_to_bottom);

                }
            }

            if (stackSize > 0) {
                ft.remove(mFragmentStack.pop());

            }
            ft.add(R.id.fragmentContainer,
                    destiFrament, destiFrament.getLocalTag());
            ft.commitAllowingStateLoss();
            // add to the Stack.
            mFragmentStack.clear();
            mFragmentStack.push(destiFrament);
            return;
        }

        // Reads the top, so the stack must not be empty here; a negative origin skips the top
        // check.
        BaseFragment current1 = mFragmentStack.get(mFragmentStack.size() - 1);
        if (current1.getLocalId() != originId && originId > 0) {

            CommonUtil.log(TAG, "ignore your request from ui.");
            return;
        }



        // The destination counts as stacked when the fragment found under its tag is one of the
        // entries. Trace: [A, B, C, D] with destination B pops D as current, removes C, stops at
        // B, then removes D with the slide-out and shows B, leaving [A, B].
        if (mFragmentStack.contains(
                (BaseFragment) mFragmentManager.findFragmentByTag(CommonUtil.getTagById(destiId)))) {

            int count = mFragmentStack.size() - 1;
            current = mFragmentStack.pop();

            // pop the fragments above the destination
            BaseFragment destiFragment = null;
            while (true) {
                count--;
                if (count <= 0) {
                    break;
                }
                BaseFragment bf = mFragmentStack.get(count);
                if (bf.getLocalId() == destiId) {
                    destiFragment = bf;
                    break;
                } else {
                    destiFragment = bf;
                }
                mFragmentStack.pop();
                ft.remove(destiFragment);
            }
            ft.commitAllowingStateLoss();
            ft = mFragmentManager.beginTransaction();
            ft.setCustomAnimations(
                    R.anim.keep_state,
                    R.anim.out_to_bottom);

            ft.remove(current);
            ft.show(destiFragment);
            ft.commitAllowingStateLoss();
            return;
        }

        // The origin is looked up by its tag and hidden rather than removed, so back can show it
        // again later.
        current = (BaseFragment) mFragmentManager.findFragmentByTag(CommonUtil
                .getTagById(originId));
        destiFrament = FragmentFactory.getFragment(destiId);


        destiFrament.setBundleArgs(args);


        ft.setCustomAnimations(destiFrament.getEnterEnterAnim(), destiFrament.getEnterExitAnim());

        ft.hide(current);


        ft.add(R.id.fragmentContainer,
                destiFrament, destiFrament.getLocalTag());

        ft.commitAllowingStateLoss();

        // add to the Stack.
        mFragmentStack.push(destiFrament);
    }

    /**
     * v is the view whose soft keyboard is hidden; the handler and onBackPressed pass null.
     */
    public synchronized void back(View v) {
        for (int i = 0; i < mFragmentStack.size(); i++) {
            CommonUtil.log(TAG, "back========" + mFragmentStack.get(i).getLocalTag());
        }

        if (v != null) {
            CommonUtil.hiddenSoftInput(mAppContext, v);
        }

        // With one screen or none, back closes the activity through the overridden finish, which
        // may set a result.
        if (mFragmentStack.size() < 2) {
            finish();
        } else {
            BaseFragment current = mFragmentStack.get(mFragmentStack.size() - 1);
            // A screen in the middle of a click, or UserPromptFragment (ID_FRAGMENT_USERPROPT),
            // blocks back.
            if (current.mSingClickClock || current.getLocalId() == Constants.ID_FRAGMENT_USERPROPT) {
                return;
            }

            // After the pop, the new top is the screen to show.
            mFragmentStack.pop();
            BaseFragment destiFrament = mFragmentStack.get(mFragmentStack.size() - 1);

            FragmentTransaction ft = mFragmentManager.beginTransaction();
            // Password init, or account settings while logged out, drops one more entry and
            // returns to the bottom screen; for example, [LoginOrRegister, Login, PasswordInit]
            // removes PasswordInit and Login and shows LoginOrRegister.
            if (current.getLocalId() == Constants.ID_FRAGMENT_PASSWORDINIT
                    || (current.getLocalId() == Constants.ID_FRAGMENT_SETTINGACCOUNT
                            && !mAccountManager
                            .isLogin())
                    ) {
                // go back to the bottom fragment of the stack
                ft.remove(mFragmentStack.pop());
                ft.commitAllowingStateLoss();

                ft = mFragmentManager.beginTransaction();
                destiFrament = mFragmentStack.get(0);
                ft.setCustomAnimations(
                        R.anim.keep_state,
                        R.anim.out_to_bottom);

                ft.remove(current);
                ft.show(destiFrament);
                ft.commitAllowingStateLoss();
            } else {
                // Otherwise the current screen leaves with its own exit animations, and the screen
                // that switchFragment hid under it is shown again.
                ft.setCustomAnimations(current.getExitEnterAnim(), current.getExitExitAnim());
                ft.remove(current);
                ft.show(destiFrament);
                ft.commitAllowingStateLoss();

            }

        }

    }

    /**
     * Takes a View so it can serve as a click handler; switchFragment applies its top check with
     * LoginOrRegister as the origin.
     */
    public void switchToRegister(View v) {
        switchFragment(Constants.ID_FRAGMENT_LOGINORREGISTER,
                Constants.ID_FRAGMENT_REGISTER, null);

    }

    public void switchToLogin(View v) {
        switchFragment(Constants.ID_FRAGMENT_LOGINORREGISTER,
                Constants.ID_FRAGMENT_LOGIN, null);

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {


        // All these dialogs use BackgroundOnlyTheme through this wrapper.
        Context cxt = new android.view.ContextThemeWrapper(this, R.style.BackgroundOnlyTheme);
        String desc = null;
        int title = 0;
        switch (id) {
            case DIALOG_FOR_NETWORK_DISCONNECTED:

            case DIALOG_FOR_FORBIDDEN:
                // The two ids share one builder: the network dialog gets a title and a reconnect
                // message, and the forbidden dialog gets neither, only an OK button.
                desc = DIALOG_FOR_NETWORK_DISCONNECTED == id ? getString(R.string.reconnectNetwork)
                        : null;
                title = DIALOG_FOR_NETWORK_DISCONNECTED == id ? R.string.networkDisconnected
                        : 0;
                mClearDialog = new AlertDialog.Builder(cxt)
                        .setTitle(title != 0 ? getString(title) : null)
                        .setMessage(desc).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mClearDialog.dismiss();
                                    }
                                }).create();
                break;
            case DIALOG_FOR_DISABLE:
                desc = getString(R.string.disableMoverDesc);
                title = R.string.exitLogin;
                mClearDialog = new AlertDialog.Builder(cxt)
                        .setTitle(title)
                        .setMessage(desc)
                        .setPositiveButton(R.string.sureExit,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both exit dialogs run exitLogin from their positive
                                        // button.
                                        exitLogin();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        mClearDialog.dismiss();
                                    }
                                }).create();
                break;
            case DIALOG_FOR_EXIT:

                desc = getString(R.string.exit_notice_dialog);
                title = R.string.exit_smartisan_mover;


                mClearDialog = new AlertDialog.Builder(cxt)
                        .setTitle(title)
                        .setMessage(desc).setPositiveButton(R.string.exitLogin,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitLogin();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create();
                break;

        }

        // An id not handled above returns whatever mClearDialog last held, or null if nothing has
        // been built yet.
        return mClearDialog;
    }

    private void exitLogin() {
        // Sent through the handler, so the logout spinner appears only after this click callback
        // returns.
        mHandler.sendMessage(
                mHandler.obtainMessage(Constants.MSG_DIALOG_SHOW,
                        Integer.valueOf(R.string.loading_logout)));
        UserPromptFragment regs =
                (UserPromptFragment) mFragmentManager
                        .findFragmentByTag("UserPromptFragment");
        SettingFragment logsuc =
                (SettingFragment) mFragmentManager
                        .findFragmentByTag("SettingFragment");

        // Only a visible UserPromptFragment or SettingFragment is asked to log out; if neither is
        // visible, only the spinner appears.
        if (regs != null && regs.isVisible()) {
            regs.loggedOutFromServer("UserPromptFragment");
        }
        if (logsuc != null && logsuc.isVisible()) {
            logsuc.loggedOutFromServer("SettingFragment");
        }

    }

    public boolean isSwitchLocked() {
        return mIsLockedSwitchingState;
    }

    @Override
    public void finish() {
        // For "register_login", the result uses the same keys as AccountManager's KEY_ACCOUNT_TYPE
        // and KEY_ACCOUNT_NAME, or is RESULT_CANCELED when no account is stored.
        if (TextUtils.equals(getOriginAppTag(), "register_login")) {
            Intent result = new Intent();
            if (mAccountManager.getAccount() != null) {
                result.putExtra("accountType", mAccountManager.getAccount().getAccount().type);
                result.putExtra("authAccount", mAccountManager
                        .getAccount()
                        .getAccount().name);
                setResult(RESULT_OK, result);
            } else {
                setResult(RESULT_CANCELED);
            }
        }
        finishSelfAnimation();

    }

    private void finishSelfAnimation() {
        // overridePendingTransition takes effect only right after finish, so super.finish comes
        // first. The extra's first entry is the enter animation and the second the exit, so the
        // array needs at least two entries.
        super.finish();
        int[] smartisanFlags = getIntent().getIntArrayExtra("mitara.intent.extra.ANIM_RESOURCE_ID");
        if (smartisanFlags != null) {
            overridePendingTransition(smartisanFlags[0], smartisanFlags[1]);
        }
    }

    public Handler getActivityHandler() {
        return mHandler;
    }

    public SmartisanAccount getUnRegisterAccount() {
        if (mUnRegisterAccount == null) {
            mUnRegisterAccount = new SmartisanAccount();
        }
        return mUnRegisterAccount;
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    @Override
    protected void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        // Dropping queued messages keeps switches and dialogs from running after teardown, once
        // mFragmentManager is null.
        mHandler.removeCallbacksAndMessages(null);
        mFragmentManager = null;
        System.gc();

        super.onDestroy();
    }

    private void showLoadingDialog(String desc) {

        // Built once and reused; it is not cancelable, so only hideLoadingDialog closes it.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(new android.view.ContextThemeWrapper(this,
                    R.style.BackgroundOnlyTheme));
            mLoadingDialog.setCancelable(false);

            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // A showing spinner is dismissed, then shown again with the new message.
        hideLoadingDialog();
        mLoadingDialog.setMessage(desc);
        mLoadingDialog.show();


    }

    private void hideLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public String getOriginAppTag() {
        return mOriginAppTag;
    }

    private void setOrigionTag() {
        mOriginAppTag = getIntent().getStringExtra("smartisan_origin_app_tag");
        if (TextUtils.isEmpty(mOriginAppTag)) {
            mOriginAppTag = "login_sync";
        }
    }

    public ErrorCodeUtil getErrorCodeUtil() {
        return mErrorCodeUtil;
    }

    public void setExitAction(Constants.GuideExitAction action) {
        mExitAction = action;
    }


    private void showToast(String info, int time) {

        Toast.makeText(mAppContext, info, time).show();

    }
    @Override
    public int getTaskId() {
        return SyncCommonApplication.getInstance().getTaskId();
    }
    /**
     * The "back_text" extra wins. Otherwise the label depends on the origin tag, and for
     * "login_sync" also on the application task id: id TO_SYNC_NOTES gives the settings label, and
     * everything else gives back.
     */
    public String getBackString() {

        String str = getIntent().getStringExtra("back_text");
        if (TextUtils.isEmpty(str)) {
            str = getString(R.string.back);
            if (TextUtils.equals(mOriginAppTag, "login_sync")) {
                // The calendar branch and the two tag branches below give the same back label as
                // the default; only TO_SYNC_NOTES changes it.
                if (SyncCommonApplication.getInstance().getTaskId() == Constants.TO_SYNC_CALENDARS) {
                    str = getString(R.string.back);
                } else if (SyncCommonApplication.getInstance().getTaskId() == Constants.TO_SYNC_NOTES) {
                    str = getString(R.string.settings);
                }
            } else if (TextUtils.equals(mOriginAppTag, "register_login")) {
                str = getString(R.string.back);
            } else if (TextUtils.equals(mOriginAppTag,
                    "calendar_account")) {
                str = getString(R.string.back);
            }
        }
        return str;
    }
}
