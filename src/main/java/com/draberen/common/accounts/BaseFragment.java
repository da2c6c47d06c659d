/*
 * Base for account screens hosted by an AccountsActivity. onCreate picks up the account, ticket
 * and user id, and helper methods then send HTTP requests for account info, agreement state,
 * verification codes, email and password checks and logout. Results arrive as messages on two
 * handlers: mParantHandler, owned here, hands retries, toasts, countdowns and captcha display to
 * protected hooks that are empty here, while mContextHandler, taken from the activity, gets dialog
 * and page-switch messages. Failures reported to the request callbacks go through
 * showNetworkErrorMsg, which turns HTTP status and server errno into a toast text and a
 * RETRY_INPUT_* state.
 */
package com.draberen.common.accounts;

import android.accounts.Account;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draberen.common.sync.R;
import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.task.ThreadExecutorManager;
import com.draberen.common.sync.util.CloudSyncAccountsUtil;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.sync.util.ErrorCode;
import com.draberen.common.sync.util.ErrorCodeUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Subclasses build the actual pages; this class owns the request plumbing, the two-handler
 * messaging and a countdown timer, and leaves UI reactions to overridable hooks.
 */
public class BaseFragment extends Fragment {

    public static final String TAG = "BaseFragment";
    /**
     * Same singleton that onCreate reads the current account from; used here for adding and
     * removing the account, sync switches and listener registration.
     */
    protected SmartisanAccountManager mAccountManager;
    protected AccountsActivity mActivity;
    protected View mRootView;
    /**
     * Ticket sent with authenticated requests; kept in step with mAccount by onCreate,
     * fetchUserAccountInfo and the ticket case of the account change listener.
     */
    protected String mTicket = null;
    protected String mUID = null;
    protected Context mAppContext;
    protected ThreadExecutorManager mThreadExecutorManager;
    protected String mVerificationCodeFromServer;
    /**
     * Either the logged-in account or, when none exists, the activity's unregistered account; both
     * may be missing, leaving it null.
     */
    protected SmartisanAccount mAccount = null;
    /**
     * When true, each MSG_CHECK_EMAIL reschedules itself, so account info is polled until the flag
     * turns false or onDestroy clears the queue.
     */
    private boolean mCheckEmailInterval = false;
    /**
     * Fragment-owned handler; the no-argument Handler constructor binds it to the looper of the
     * thread that creates the fragment. Network callbacks post here, so the hooks below run on
     * that looper rather than on the request thread.
     */
    protected Handler mParantHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // What 0 is sent by loggedOutFromServer once the server has deleted the ticket;
                // only then is the account removed locally, with the outcome reported through
                // mRemoveAccountListener.
                case 0:
                    mAccountManager.removeAccount(mIsToClearCloudData,
                            mRemoveAccountListener);
                    break;
                case Constants.UPDATE_ACCOUNT_AVATAR:
                    updateAvatar();
                    break;
                case Constants.UPDATE_CALENDARS_NUMBER_FOR_TIME_MACHINE:
                    updateCalendarsNumInfoWithServerData();
                    break;
                case Constants.UPDATE_NOTES_NUMBER_FOR_TIME_MACHINE:
                    updateNotesNumInfoWithServerData();
                    break;
                case Constants.UPDATE_CONTACTS_NUMBER_FOR_TIME_MACHINE:
                    updateContactsNumInfoWithServerData();
                    break;
                // Built by showNetworkErrorMsg: arg1 carries a RETRY_INPUT_* value (0 means none),
                // arg2 the network state (NETWORK_DISCONNECTED, NETWORK_TIME_OUT or -1 for a
                // business error), and obj the toast text or null.
                case Constants.MSG_SERVER_NETWORK_ERROR_INFO:
                    cleanProgressStatus();
                    switch (msg.arg1) {
                        case RETRY_INPUT_PHONE:
                            // Transport failures pass false, so the page need not ask for new
                            // input; a business error such as an already registered number arrives
                            // with arg2 = -1 and passes true.
                            if (msg.arg2 == NETWORK_DISCONNECTED
                                    || msg.arg2 == NETWORK_TIME_OUT) {
                                retryInputPhoneNumber(false);
                            } else {
                                retryInputPhoneNumber(true);
                            }
                            break;
                        case RETRY_INPUT_VALIDATE_CODE:
                            retryInputValidateCode();
                            break;
                        case RETRY_INPUT_NICKNAME:
                            retryInputNickname();
                            break;
                        case RETRY_INPUT_EMAIL:
                            retryInputEmail();
                            break;
                        default:
                            break;
                    }
                    // No toast while disconnected, since showNetworkErrorMsg then also sends
                    // message MSG_DIALOG_FOR_NETWORK_DISCONNECTED to the activity handler.
                    if (msg.arg2 != NETWORK_DISCONNECTED
                            && msg.obj != null) {
                        showToast((String) msg.obj, Toast.LENGTH_SHORT);
                    }
                    break;
                // Fetches with false, so the reply only updates the phone and email verified flags
                // instead of running the full sign-in flow.
                case Constants.MSG_CHECK_EMAIL:
                    fetchUserAccountInfo(false);
                    if (mCheckEmailInterval) {
                        // INTERVAL_SECONDS holds 30000 and is passed as milliseconds, so the next
                        // poll comes 30 seconds later.
                        sendEmptyMessageDelayed(
                                Constants.MSG_CHECK_EMAIL,
                                INTERVAL_SECONDS);
                    }
                    break;
                case Constants.MSG_START_TIME_COUNT_DOWN:
                    startTimeCountDown();
                    break;
                case Constants.MSG_SHOW_DATEPICK:
                    showDatePicker();
                    break;
                // arg1 == 1 means leave the current page first; arg2 is handed to Toast as its
                // duration, so senders must put a Toast length there.
                case Constants.MSG_TOAST_TO_USER:
                    if (msg.arg1 == 1) {
                        mActivity.back(null);
                    }
                    showToast((String) msg.obj, msg.arg2);
                    break;
                case Constants.MSG_SHOW_VERIFICATION_CODE:
                    showVerificationCode();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Handler of the hosting activity, fetched in onCreate; it receives dialog show and dismiss,
     * page switches and the network-disconnected dialog.
     */
    protected Handler mContextHandler;
    /**
     * Gates the per-tick button update in DisplayTimeCount.onTick; the counter still decreases
     * while it is false.
     */
    protected boolean mUpdateBtnUI = false;
    protected boolean mEmailIsValided = false;
    protected boolean mConfirmEmailIsValided = false;
    protected DisplayTimeCount mTimer;
    /**
     * Seconds left on the resend button; onTick decreases it once per tick and
     * DisplayTimeCount.onFinish resets it to 59.
     */
    protected int mTimeCountDown = 59;
    /**
     * Raised by each DisplayTimeCount constructor and never lowered here, so it counts timers
     * created over the fragment's life.
     */
    protected int mStartedTimerNumber = 0;
    /**
     * True from the start to the end of a fragment transition animation, as set by the listener in
     * onCreateAnimator.
     */
    protected boolean mSingClickClock = false;
    /**
     * Cleared by showNetworkErrorMsg on any error and by a successful code send in
     * sendPhoneVerifyCodeUpdateEmail; nothing in this class sets it.
     */
    protected boolean mAccountInfoModifyLocked = false;
    /**
     * Set in onDestroyView; fetchUserAccountInfo checks it so that replies arriving after the view
     * is gone change nothing.
     */
    protected boolean mIsToDestroy = false;
    protected Bundle mBundleArgs = null;

    /**
     * Delay for both the error message and the dialog dismiss in showNetworkErrorMsg, so the two
     * land together.
     */
    protected static final int DELAY_MILLISECOND = 800;
    private static final int INTERVAL_SECONDS = 30000;
    private boolean mIsToClearCloudData = false;

    /**
     * RETRY_INPUT_* values travel in arg1 of MSG_SERVER_NETWORK_ERROR_INFO and select which retry
     * hook the handler calls.
     */
    private static final int RETRY_INPUT_PHONE = 1;
    private static final int RETRY_INPUT_VALIDATE_CODE = 2;
    private static final int RETRY_INPUT_NICKNAME = 3;
    private static final int RETRY_INPUT_EMAIL = 4;
    /**
     * NETWORK_* values travel in arg2 of the same message; a business error uses -1 instead.
     */
    private static final int NETWORK_DISCONNECTED = 5;
    private static final int NETWORK_TIME_OUT = 6;
    /**
     * Step and send-mode constants for subclasses; SEND_VERIFICATION_CODE is also passed here as
     * an error action in sendPhoneVerifyCodeUpdateEmail.
     */
    protected static final int BACK_TO_TIME_MACHINE_LIST = 1;
    protected static final int NEXT_STEP = 2;
    protected static final int SEND_VERIFICATION_CODE = 0;
    protected static final int RESEND_VERIFICATION_CODE = 1;
    /**
     * When true, a FREQUENT_LOGIN_FAIL error shows the password-error text instead of the server's
     * notice.
     */
    protected boolean mIsVerificationShownInLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AccountsActivity, otherwise this cast throws; every later use of
        // mActivity relies on it.
        mActivity = (AccountsActivity) getActivity();
        mAppContext = mActivity.getApplicationContext();
        mContextHandler = mActivity.getActivityHandler();
        mAccount = SmartisanAccountManager.getInstance(mAppContext).getAccount();
        mThreadExecutorManager = ThreadExecutorManager.getInstance();
        mAccountManager = SmartisanAccountManager.getInstance(mAppContext);
        // Prefers the logged-in account and falls back to the activity's unregistered one; if both
        // are null, mAccount, mUID and mTicket stay null and later requests that read mAccount
        // fail inside their try blocks.
        if (mAccount != null) {
            mUID = mAccount.getId();
            mTicket = mAccount.getTicket();
        } else if (mActivity.getUnRegisterAccount() != null) {
            mAccount = mActivity.getUnRegisterAccount();
            mUID = mAccount.getId();
            mTicket = mAccount.getTicket();
        }
        // Paired with the unregister call in onDestroy; without it the listener would keep this
        // fragment reachable after destruction.
        mAccountManager.registerAccountsUpdateListener(mSmartisanAccountChangedListener);
    }

    /**
     * Used only by the removal in message 0; the dialog is dismissed on either outcome, and the
     * agreed state is cleared only when removal succeeds.
     */
    private OptionListener mRemoveAccountListener = new OptionListener() {

        @Override
        public void onStart(String url) {
        }

        @Override
        public void onSuccess(String result) {
            mContextHandler.sendEmptyMessage(Constants.MSG_DIALOG_DIMISS);
            CommonUtil.clearAgreedState(mAppContext);
        }

        @Override
        public void onError(String error) {
            mContextHandler.sendEmptyMessage(Constants.MSG_DIALOG_DIMISS);
        }

    };

    /**
     * Mirrors each field change reported by the account manager into the local mAccount copy, so
     * pages read fresh values without reloading the account.
     */
    private SmartisanAccountChangedListener mSmartisanAccountChangedListener =
            new SmartisanAccountChangedListener() {

                @Override
                public void onUpdateAccount(int state, String result) {
                    switch (state) {
                        case SmartisanAccount.ID_PHONE:
                            mAccount.setPhone(result);
                            break;
                        case SmartisanAccount.ID_EMAIL:
                            mAccount.setEmail(result);
                            break;
                        case SmartisanAccount.ID_NICK:
                            mAccount.setNickname(result);
                            break;
                        case SmartisanAccount.ID_EMAIL_VERIFY:
                            // Boolean.valueOf(String) yields true only for "true" in any letter
                            // case; any other text, including null, gives false.
                            mAccount.setEmailVerify(Boolean.valueOf(result));
                            break;
                        case SmartisanAccount.ID_PHONE_VERIFY:
                            mAccount.setPhoneVerify(Boolean.valueOf(result));
                            break;
                        case SmartisanAccount.ID_PHOTO:
                            mAccount.setPhotoMd5(result);
                            break;
                        case SmartisanAccount.ID_TICKET:
                            mAccount.setTicket(result);
                            // The ticket is stored in mTicket as well, because requests read
                            // mTicket rather than the account object.
                            mTicket = result;
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onRemoveAccount(Account smartisanAccount, boolean clear) {

                    // Hidden fragments ignore removal, so only the visible page drives the
                    // activity through messages MSG_SWITCH_TO_REGISANDLOGIN and MSG_DIALOG_DIMISS.
                    if (!isHidden()) {
                        mContextHandler.sendEmptyMessage(Constants.MSG_SWITCH_TO_REGISANDLOGIN);
                        mContextHandler.sendEmptyMessage(Constants.MSG_DIALOG_DIMISS);
                    }

                }

                @Override
                public void onAddAccount(Account smartisanAccount) {
                    // Reloads the account that was just added; the password is then copied from
                    // the activity's unregistered account, which must exist here or the call
                    // throws.
                    mAccount = SmartisanAccountManager.getInstance(mAppContext)
                            .getAccount();
                    mAccount.setPassword(mActivity.getUnRegisterAccount().getPassword());

                    if (!isHidden()) {
                        // An agreed account gets sync switched on and a service broadcast for task
                        // 0; it then goes to the merge-data page when the activity was opened with
                        // tag "login_sync", or else closes the activity. An account that has not
                        // agreed goes to the sync options page instead.
                        if (mAccount.isAgree()) {
                            mAccountManager.setSyncEnable(mActivity.getTaskId(), true);
                            sendRunServiceBroadcast(0);
                            if (isShowNext()) {
                                // Goto next
                                Message msg = Message.obtain(mContextHandler,
                                        Constants.MSG_SWITCH_TO_COMMON,
                                        getLocalId(), R.id.whetherMergeData);
                                sendMessage(msg, true);
                            } else {
                                // Finish sign in
                                sendMessage(null, true);
                                mActivity.setExitAction(Constants.GuideExitAction.PROMPT);
                                mActivity.finish();
                            }
                        } else {
                            // Show sync options
                            Message msg = Message.obtain(mContextHandler,
                                    Constants.MSG_SWITCH_TO_COMMON,
                                    getLocalId(), R.id.syncOptionFragment);
                            sendMessage(msg, true);
                        }
                    }
                }
            };

    /**
     * Starts the activity only when the given context is an Activity; any other context is
     * silently ignored and no result will come back.
     */
    protected void fragmentStartActivityForResult(Context context, Intent intent, int requestCode) {
        if (context instanceof Activity) {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Countdown for the verification-code button; each instance counts itself in
     * mStartedTimerNumber and reads the code field when it finishes.
     */
    class DisplayTimeCount extends CountDownTimer {

        private EditText validationCode;

        public DisplayTimeCount(long millisInFuture, long countDownInterval, EditText codeView) {
            super(millisInFuture, countDownInterval);
            validationCode = codeView;
            mStartedTimerNumber++;
        }

        @Override
        public void onFinish() {
            // 2 when the trimmed code field already holds at least VARIFICATION_CODE_LENGTH
            // characters, else 1; a code one character short after trimming gives 1.
            int btnDisplayType = validationCode.getText().toString().trim().length() >= Constants.VARIFICATION_CODE_LENGTH ? 2 : 1;
            resumeVerificationBtn(btnDisplayType, true);
            // Clearing mTimer and resetting the counter lets the next code request start a fresh
            // timer from 59.
            mTimer = null;
            mTimeCountDown = 59;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            CommonUtil.log(TAG, "onTick()");
            if (mUpdateBtnUI) {
                updateTimeCountDownUIForButton();
            }
            // The UI update runs before the decrement, so the first tick shows 59 and the counter
            // falls by one per interval.
            mTimeCountDown--;
        }
    }

    /**
     * A nextAnim of 0 means no animation was requested, and null is returned; otherwise the
     * inflated animator gets a listener that holds mSingClickClock true while it runs.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = null;
        if (nextAnim == 0) {
            animator = null;
        } else {
            animator = AnimatorInflater.loadAnimator(mAppContext, nextAnim);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mSingClickClock = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSingClickClock = false;
                }
            });
        }
        return animator;
    }

    /**
     * The shown name is the nickname when set; otherwise it is the email when non-empty and the
     * phone number if not. The email-verified check leads to the same choice in both arms.
     */
    protected void updateAvatarDesc(TextView accountName, ImageView accountPic) {
        CloudSyncAccountsUtil.setAccountAvatar(accountPic, mAppContext);
        if (!TextUtils.isEmpty(mAccount.getNickname())) {
            accountName.setText(mAccount.getNickname());
        } else if (mAccount.isEmailVerify()) {
            if (!TextUtils.isEmpty(mAccount.getEmail())) {
                accountName.setText(mAccount.getEmail());
            } else {
                accountName.setText(mAccount.getPhone());
            }
        } else {
            if (!TextUtils.isEmpty(mAccount.getEmail())) {
                accountName.setText(mAccount.getEmail());
            } else {
                accountName.setText(mAccount.getPhone());
            }
        }
    }

    /**
     * Only the first optional flag is read and it defaults to true; sendRunServiceBroadcast(0)
     * sends taskId 0, manual true and isChecked true.
     */
    protected void sendRunServiceBroadcast(int taskId, boolean... isCheckeds) {
        Intent toStartService = new Intent();
        toStartService.setAction("com.draberen.cloudsync.user_data_sync_changed");
        toStartService.putExtra("taskId", taskId);
        toStartService.putExtra("manual", true);
        boolean isChecked = true;
        if (isCheckeds.length > 0) {
            isChecked = isCheckeds[0];
        }
        toStartService.putExtra("isChecked", isChecked);
        mAppContext.sendBroadcast(toStartService);
    }

    /**
     * With true it runs the full sign-in flow: parse the account, then either ask for an email or
     * read the agreement state and move on. With false it only raises the phone or email verified
     * flags. The flag is also handed to CommonHttpUtils.get as its last argument.
     */
    protected void fetchUserAccountInfo(final boolean isRunInCurrentThread) {
        CommonUtil.log(TAG, "fetchUserAccountInfo() isRunInCurrentThread=" + isRunInCurrentThread);
        try {
            // Ticket and id are reread from mAccount before every fetch; a null mAccount throws
            // here and the catch below only prints the stack trace.
            mTicket = mAccount.getTicket();
            mUID = mAccount.getId();
            CommonUtil.log(TAG, "mUID=" + mUID);
            String fetchUrl = "https://api-account.example/v2/w/";
            CommonHttpUtils.get(fetchUrl, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                    CommonUtil.log(TAG, "onStart()");
                }

                @Override
                public void onEnd(String result, HashMap<String, String> response) throws Exception {
                    CommonUtil.log(TAG, "onEnd()");
                    // A reply after onDestroyView is dropped, so no page switch or account change
                    // happens for a page that is gone.
                    if (!mIsToDestroy) {
                        JSONObject dataObject = new JSONObject(result);
                        if (dataObject.getInt("errno") == 0) {
                            dataObject = dataObject.getJSONObject("data");
                            if (isRunInCurrentThread) {
                                CommonUtil.log(TAG, "onEnd() result =" + dataObject);
                                // The server data replaces mAccount; a null parse result is turned
                                // into an exception that leaves onEnd.
                                mAccount = SmartisanAccount.valueOf(dataObject);
                                if (mAccount == null) {
                                    throw new Exception("from server info error");
                                }
                                // The ticket and password are set on the new object from the
                                // values held before parsing, then id and ticket are copied back
                                // to the unregistered account so both objects agree.
                                mAccount.setTicket(mTicket);
                                mAccount.setPassword(
                                        mActivity.getUnRegisterAccount().getPassword());
                                mActivity.getUnRegisterAccount().setId(mAccount.getId());
                                mActivity.getUnRegisterAccount().setTicket(mAccount.getTicket());
                                // An account without an email is sent to the modify page with
                                // modify_flag "modify_email" before sign-in continues.
                                if (TextUtils.isEmpty(mAccount.getEmail())) {
                                    Bundle data = new Bundle();
                                    data.putString("modify_flag",
                                            "modify_email");
                                    Message msg = Message.obtain(mContextHandler,
                                            Constants.MSG_SWITCH_TO_COMMON,
                                            getLocalId(), R.id.guideModifyFragment, data);
                                    sendMessage(msg, true);
                                } else {
                                    // Second request, keyed by the user id, reads the account's
                                    // agreement state.
                                    String url = "https://api-sync-cloud.example/" + mUID + ".json";
                                    CommonHttpUtils.get(url, new HttpCallBackListener() {

                                        @Override
                                        public void onStart(String url) {
                                        }

                                        @Override
                                        public void onEnd(String result,
                                                HashMap<String, String> response) throws Exception {
                                            if (!mIsToDestroy) {
                                                JSONObject responseObject = new JSONObject(result);
                                                mAccount.setAgree(responseObject.getString("agree"));
                                                CommonUtil.setUserAgreeTimeCache(
                                                        responseObject.getString("agree"));
                                                // The account is added and its avatar downloaded on
                                                // a new thread only when no one is logged in yet.
                                                if (!mAccountManager.isLogin()) {
                                                    mAccountManager.addAccount(mAccount);
                                                    downloadAvatar(mAccount.getPhotoURL());
                                                }
                                                mContextHandler
                                                        .sendEmptyMessage(Constants.MSG_DIALOG_DIMISS);
                                                // An agreed account gets sync switched on for the
                                                // activity's task, a service broadcast and the
                                                // merge-data page; otherwise the sync options page
                                                // follows.
                                                if (mAccount.isAgree()) {
                                                    mAccountManager.setSyncEnable(
                                                            mActivity.getTaskId(), true);
                                                    sendRunServiceBroadcast(mActivity.getTaskId());
                                                    // Goto next
                                                    Message msg = Message.obtain(mContextHandler,
                                                            Constants.MSG_SWITCH_TO_COMMON,
                                                            getLocalId(),
                                                            R.id.whetherMergeData);
                                                    sendMessage(msg, true);
                                                } else {
                                                    // Show sync options
                                                    Message msg = Message.obtain(mContextHandler,
                                                            Constants.MSG_SWITCH_TO_COMMON,
                                                            getLocalId(),
                                                            R.id.syncOptionFragment);
                                                    sendMessage(msg, true);
                                                }

                                            }
                                        }

                                        @Override
                                        public void onError(int code, String error) throws Exception {
                                            if (!mIsToDestroy) {
                                                showNetworkErrorMsg(code, error, NETWORK_DISCONNECTED, null);
                                            }
                                        }
                                    }, mTicket, null, true);
                                }
                            } else {
                                // The active field is a bit set: bit 0 marks the phone verified
                                // and bit 1 the email. For active = 3 both flags are raised, for
                                // active = 2 only the email; flags are only ever set to true here,
                                // never cleared.
                                if ((dataObject.getInt("active") & 0x01) == 1) {
                                    CloudSyncAccountsUtil.getAccountsManager(mAppContext)
                                            .updatePhoneVerify(true);
                                }
                                if ((dataObject.getInt("active") & 0x02) == 2) {
                                    CloudSyncAccountsUtil.getAccountsManager(mAppContext)
                                            .updateEmailVerify(true);
                                }
                            }
                        } else {
                            // A reply with a nonzero errno is reported as HTTP 200, so
                            // showNetworkErrorMsg takes its business-error branch and reads the
                            // errno from the body.
                            showNetworkErrorMsg(200, result,
                                    NETWORK_DISCONNECTED, null);
                        }
                    }
                }

                @Override
                public void onError(int code, String error) throws Exception {
                    CommonUtil.log(TAG, "onError()");
                    if (!mIsToDestroy) {
                        showNetworkErrorMsg(code, error, NETWORK_DISCONNECTED, null);
                    }
                }
            }, mTicket, null, isRunInCurrentThread);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * hideDialog sends message MSG_DIALOG_DIMISS before the navigation message, so the dialog is
     * dismissed first. A null message only hides it.
     */
    private void sendMessage(Message message, boolean hideDialog) {
        if (hideDialog) {
            mContextHandler.sendEmptyMessageDelayed(Constants.MSG_DIALOG_DIMISS, 0L);
        }
        if (message != null) {
            message.sendToTarget();
        }
    }

    /**
     * args[0] is the phone number, and an email is added only when exactly two args are given;
     * with no args the index fails, the catch prints it and dismisses the dialog.
     */
    protected void requestVerificationCodeFromServer(Object... args) {
        CommonUtil.log(TAG, "requestVerificationCodeFromServer()");
        JSONObject json = new JSONObject();
        try {
            json.put("cellphone", args[0]);
            if (args.length == 2) {
                json.put("email", args[1]);
            }
            json.put("action", "make");
            String url = "https://api-account.example/v2/cellphone/";
            CommonHttpUtils.postBackground(url, json, new HttpCallBackListener() {
                @Override
                public void onStart(String url) {
                    CommonUtil.log(TAG, "onStart()");
                }

                @Override
                public void onEnd(String result, HashMap<String, String> response) throws Exception {
                    JSONObject origin = new JSONObject(result);
                    int code = origin.getInt("errno");
                    if (code == 0) {
                        // success
                        if (mParantHandler != null) {
                            // A code has been sent, so the fragment starts the resend countdown
                            // through MSG_START_TIME_COUNT_DOWN.
                            mParantHandler.sendEmptyMessage(Constants.MSG_START_TIME_COUNT_DOWN);
                        }
                    } else {
                        // Errno failures and transport errors both use action
                        // BUSINESS_ERROR_FOR_CHECK_PHONE, so the retry goes back to phone input.
                        showNetworkErrorMsg(200, result,
                                Constants.BUSINESS_ERROR_FOR_CHECK_PHONE, null);
                    }
                }

                @Override
                public void onError(int code, String error) throws Exception {
                    CommonUtil.log(TAG, code + "onError()" + error);
                    showNetworkErrorMsg(code, error, Constants.BUSINESS_ERROR_FOR_CHECK_PHONE, null);
                }
            }, null, null, CommonUtil.getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            mContextHandler.sendEmptyMessage(Constants.MSG_DIALOG_DIMISS);
        }
    }

    /**
     * First step of an email change: fetches a secret and passes it to
     * sendPhoneVerifyCodeUpdateEmail. An errno failure is reported with action 0 and a transport
     * error with -1.
     */
    protected void getProtectionSecret() {
        String url = "https://api-account.example/v2/w/protection/";
        try {
            CommonHttpUtils.get(url, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                }

                @Override
                public void onEnd(String result, HashMap<String, String> response) throws Exception {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("errno") == 0) {
                        sendPhoneVerifyCodeUpdateEmail(jsonObject.getJSONObject("data")
                                .getString("secret"));
                    } else {
                        showNetworkErrorMsg(200, result,
                                0, null);
                    }
                }

                @Override
                public void onError(int code, String error) throws Exception {
                    showNetworkErrorMsg(code, error, -1, null);
                }

            }, mTicket, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send a code for an email change to the account's phone, using the secret
     * from getProtectionSecret; success starts the countdown and unlocks account edits.
     */
    protected void sendPhoneVerifyCodeUpdateEmail(String secret) {
        CommonUtil.log(TAG, "getTokenByPhone()");
        String passwordCheckURL = "https://api-account.example/v2/users/"
                + mAccount.getId()
                + "/token/";
        JSONObject json = new JSONObject();
        try {
            json.put("for", "UPDATE_EMAIL");
            json.put("to", "cellphone");
            json.put("secret", secret);
            CommonHttpUtils.postInCurrentThread(passwordCheckURL, json, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                    CommonUtil.log(TAG, "onStart()");
                }

                @Override
                public void onEnd(String result, HashMap<String, String> response) throws Exception {
                    CommonUtil.log(TAG, "onEnd()");
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("errno");
                    if (code == 0) {
                        if (mParantHandler != null) {
                            mParantHandler.sendEmptyMessage(Constants.MSG_START_TIME_COUNT_DOWN);
                        }
                        mAccountInfoModifyLocked = false;
                    } else {
                        showNetworkErrorMsg(200, result,
                                SEND_VERIFICATION_CODE, null);
                    }
                }

                @Override
                public void onError(int code, String error) throws Exception {
                    CommonUtil.log(TAG, "onError()");
                    showNetworkErrorMsg(code, error, -1, null);
                }
            }, mTicket, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exchanges the phone code for an email-change token with a background PUT; the reply goes
     * only to the caller's listener, so the caller handles both success and errors.
     */
    protected void getTokenByPhoneVerifyCode(String code,
            HttpCallBackListener httpCallBackListener) {
        CommonUtil.log(TAG, "getTokenByPhoneVerifyCode()");
        String passwordCheckURL = "https://api-account.example/v2/users/"
                + mAccount.getId() + "/token/";
        JSONObject json = new JSONObject();
        try {
            json.put("for", "UPDATE_EMAIL");
            json.put("from", "cellphone");
            json.put("cellphone_code", code);
            CommonHttpUtils.putInBackground(passwordCheckURL, json, httpCallBackListener, mTicket,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A successful HEAD means the email already exists, so success is reported to the target
     * handler as a duplicate with arg1 = -1. Any failure goes to showNetworkErrorMsg with action
     * BUSINESS_ERROR_FOR_CHECK_EMAIL.
     */
    protected void checkEmail(final String email, final int target) {

        // The checking dialog is shown before the request; the reply paths rely on the target
        // handler or showNetworkErrorMsg to close it.
        mContextHandler.sendMessage(mContextHandler.obtainMessage(Constants.MSG_DIALOG_SHOW,
                R.string.checkingEmail));
        String checkURL = "https://api-account.example/v2/user/email/" + email
                + ".json";
        final Bundle data = new Bundle();
        try {
            CommonHttpUtils.head(checkURL, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                    CommonUtil.log(TAG, "onStart() start to check email...");
                }

                @Override
                public void onEnd(String result, HashMap<String, String> response) throws Exception {
                    CommonUtil.log(TAG, "onEnd() Email is registered.");
                    // The result goes to the caller's chosen what on the activity handler, with
                    // the duplicate-email text in the bundle under "message".
                    final Message message = mContextHandler.obtainMessage(target);
                    data.putString("message", getString(R.string.duplicateEmail));
                    message.obj = data;
                    message.arg1 = -1;
                    message.sendToTarget();
                }

                @Override
                public void onError(int code, String error) throws Exception {
                    CommonUtil.log(TAG, "onError()");
                    showNetworkErrorMsg(code, error, Constants.BUSINESS_ERROR_FOR_CHECK_EMAIL, email);
                }
            }, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the checking dialog and posts the password. On success message 10 goes to the activity
     * handler only when isToLoggout is true; otherwise nothing is sent.
     */
    protected void checkAccountPassword(String password, boolean isToLoggout) {
        CommonUtil.log(TAG, "checkAccountPassword()");
        mContextHandler.sendMessage(mContextHandler.obtainMessage(Constants.MSG_DIALOG_SHOW,
                R.string.loading_checkPwd));
        String passwordCheckURL = "https://api-account.example/v2/w/password/";
        JSONObject json = new JSONObject();
        try {
            json.put("password", password);
            CommonHttpUtils.postBackground(passwordCheckURL, json, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                    CommonUtil.log(TAG, "onStart()");
                }

                @Override
                public void onEnd(String result, HashMap<String, String> response) throws Exception {
                    CommonUtil.log(TAG, "onEnd()");
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("errno");
                    if (code == 0) {
                        if (isToLoggout) {
                            mContextHandler.sendEmptyMessage(10);
                        }
                    } else {
                        showNetworkErrorMsg(200, result,
                                Constants.BUSINESS_ERROR_FOR_CHECK_PASSWORD, null);
                    }
                }

                @Override
                public void onError(int code, String error) throws Exception {
                    CommonUtil.log(TAG, "onError()");
                    showNetworkErrorMsg(code, error, Constants.BUSINESS_ERROR_FOR_CHECK_PASSWORD, null);
                }
            }, mTicket, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the current ticket on the server; only after errno 0 does message 0 reach
     * mParantHandler, which removes the account locally. Any failure leaves the account in place.
     */
    protected void loggedOutFromServer(final String currentFragment) {
        CommonUtil.log(TAG, "loggedOutFromServer()");
        String loggedOutURL = "https://api-account.example/v2/tickets/";
        try {
            CommonHttpUtils.delete(loggedOutURL, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                    CommonUtil.log(TAG, "onStart()");
                }

                @Override
                public void onEnd(String result, HashMap<String, String> response) throws Exception {
                    CommonUtil.log(TAG, "onEnd()");
                    JSONObject json = new JSONObject(result);
                    final int code = json.getInt("errno");
                    if (code == 0) {
                        if (mParantHandler != null) {
                            mParantHandler.obtainMessage(0, currentFragment)
                                    .sendToTarget();
                        }
                    } else {
                        showNetworkErrorMsg(200, result,
                                -1, null);
                    }

                }

                @Override
                public void onError(int code, String error) throws Exception {
                    CommonUtil.log(TAG, "onError()");
                    showNetworkErrorMsg(code, error, -1, null);
                }
            }, mTicket, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an error action type onto the RETRY_INPUT_* value that message
     * MSG_SERVER_NETWORK_ERROR_INFO reads from arg1.
     */
    private void setMessageState(Message msg, int action) {
        switch (action) {
            // Actions BUSINESS_ERROR_FOR_CHECK_VALIDATION_CODE and BUSINESS_ERROR_FOR_MODIFY_PHONE
            // give RETRY_INPUT_VALIDATE_CODE, BUSINESS_ERROR_FOR_MODIFY_EMAIL gives
            // RETRY_INPUT_EMAIL, BUSINESS_ERROR_FOR_CHECK_PHONE gives RETRY_INPUT_PHONE and
            // BUSINESS_ERROR_FOR_MODIFY_NICKNAME gives RETRY_INPUT_NICKNAME. Any other action
            // leaves arg1 at 0, which the retry switch ignores.
            case Constants.BUSINESS_ERROR_FOR_CHECK_VALIDATION_CODE:
            case Constants.BUSINESS_ERROR_FOR_MODIFY_PHONE:
                msg.arg1 = RETRY_INPUT_VALIDATE_CODE;
                break;
            case Constants.BUSINESS_ERROR_FOR_MODIFY_EMAIL:
                msg.arg1 = RETRY_INPUT_EMAIL;
                break;
            case Constants.BUSINESS_ERROR_FOR_CHECK_PHONE:
                msg.arg1 = RETRY_INPUT_PHONE;
                break;
            case Constants.BUSINESS_ERROR_FOR_MODIFY_NICKNAME:
                msg.arg1 = RETRY_INPUT_NICKNAME;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the errno of a JSON error body, or 0 if the body is not JSON or has no errno. The
     * captcha URL is stored on mAccount as a side effect when the body has one.
     */
    protected int parseErrorInfo(String error) {
        int detailCode = 0;
        try {
            JSONObject jsonObject = new JSONObject(error);
            detailCode = jsonObject.getInt("errno");
            mAccount.setVerifyCodeURL(jsonObject.getJSONObject("data").getString("captcha"));
        } catch (Exception e) {
            // Missing captcha data is ignored; an already parsed errno is kept.
        }
        return detailCode;
    }

    /**
     * Example: a 503 while connected gets arg2 NETWORK_TIME_OUT, the server-error text and the
     * action's retry state, and reaches the handler after 800 ms. A 200 with errno REGISTED_PHONE
     * gets arg2 -1, arg1 RETRY_INPUT_PHONE and the notice text.
     */
    protected void showNetworkErrorMsg(int code, String error, int erroActionType,
            Object msgObject) {
        CommonUtil.log(TAG, "showNetworkErrorMsg() errorCode=" + code + " errorInfo=" + error);
        // Message MSG_DIALOG_DIMISS is posted after DELAY_MILLISECOND rather than sent at once, so
        // it lands at the same time as the delayed retry message MSG_SERVER_NETWORK_ERROR_INFO
        // below.
        mContextHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mContextHandler.sendEmptyMessage(Constants.MSG_DIALOG_DIMISS);
            }

        }, DELAY_MILLISECOND);
        // Any error unlocks account edits, so the user can try again.
        mAccountInfoModifyLocked = false;
        // After onDestroy both fields are null, so nothing is queued; the dismiss posted above
        // still runs.
        if (mParantHandler == null || mAppContext == null) {
            return;
        }
        // arg1 starts at 0, which the retry switch treats as no retry.
        Message msg = mParantHandler.obtainMessage(Constants.MSG_SERVER_NETWORK_ERROR_INFO);
        msg.arg2 = NETWORK_DISCONNECTED;
        // Connected but failed counts as a timeout; no connection keeps NETWORK_DISCONNECTED.
        if (CommonUtil.isConnected(mAppContext, false)) {
            msg.arg2 = NETWORK_TIME_OUT;
        }
        // Integer division groups status codes, e.g. 404 / 100 = 4; a code of -1 gives 0, so it
        // falls into the transport branch below.
        if (code / 100 == 2) {
            msg.arg2 = -1;
        }
        if (code / 100 != 2) {
            // CERTIFICATE_NOT_YET and CERTIFICATE_NOT_FOUND leave obj null, so the handler still
            // runs the retry branch but shows no toast for them.
            switch (code) {
                case -1:
                    msg.obj = getString(R.string.networkConnectError);
                    break;
                case ErrorCode.CERTIFICATE_NOT_YET:
                case ErrorCode.CERTIFICATE_NOT_FOUND:
                    break;
                default:
                    // Any 5xx, e.g. 500 or 503, shows the server-error text; other codes such as
                    // 404 show the connection-error text.
                    if (code / 100 == 5) {
                        msg.obj = getString(R.string.serverError);
                    } else {
                        msg.obj = getString(R.string.networkConnectError);
                    }
            }
            setMessageState(msg, erroActionType);
            mParantHandler.sendMessageDelayed(msg, DELAY_MILLISECOND);
            // Only a real disconnect opens the activity's network dialog; the handler then skips
            // the toast for this case.
            if (msg.arg2 == NETWORK_DISCONNECTED) {
                mContextHandler.sendEmptyMessage(Constants.MSG_DIALOG_FOR_NETWORK_DISCONNECTED);
            }
        } else {
            // A detail code of 0 means either success or a body without a readable errno; in both
            // cases nothing is queued, although the delayed message MSG_DIALOG_DIMISS above still
            // runs.
            int detailCode = parseErrorInfo(error);
            if (detailCode == 0) {
                CommonUtil.log(TAG, "detailCode = 0 ,return showNetworkErrorMsg!!!!");
                return;
            }
            // The notice text comes from the activity's ErrorCodeUtil lookup for the errno.
            msg.obj = mActivity.getErrorCodeUtil().getErrorNoticeStr(detailCode);
            // An invalid account sends the notice without a retry state, then removes the account
            // locally and stops, skipping the errno mapping below.
            if (ErrorCodeUtil.isAccountInvalid(detailCode)) {
                mParantHandler.sendMessageDelayed(msg, DELAY_MILLISECOND);
                // When account invalid, remove current account
                CloudSyncAccountsUtil.getAccountsManager(mAppContext).removeAccount(
                        mIsToClearCloudData, null);
                return;
            }

            // These errnos pick the input to retry; with arg2 set to -1, a phone error calls
            // retryInputPhoneNumber(true).
            switch (detailCode) {
                case ErrorCode.FORMAT_ERROR_PHONE:
                case ErrorCode.REGISTED_PHONE:
                    msg.arg1 = RETRY_INPUT_PHONE;
                    break;
                case ErrorCode.FORMAT_ERROR_EMAIL:
                case ErrorCode.REGISTED_EMAIL:
                    msg.arg1 = RETRY_INPUT_EMAIL;
                    break;
                case ErrorCode.FORMAT_ERROR_NICKNAME:
                case ErrorCode.REGISTED_NICKNAME:
                    msg.arg1 = RETRY_INPUT_NICKNAME;
                    break;
                // FREQUENT_LOGIN_FAIL falls through into NEED_REFRESH_VERIFYCODE and
                // NEED_VERIFYCODE on purpose: it may first swap in the password-error text, then
                // shares the captcha download and the message MSG_SHOW_VERIFICATION_CODE that shows
                // the verification code.
                case ErrorCode.FREQUENT_LOGIN_FAIL:
                    if (mIsVerificationShownInLogin) {
                        msg.obj = getString(R.string.passwordError);
                    }
                case ErrorCode.NEED_REFRESH_VERIFYCODE:
                case ErrorCode.NEED_VERIFYCODE:
                    CloudSyncAccountsUtil.downloadAccountVerificationIcon(mAppContext,
                            mAccount.getVerifyCodeURL());
                    mParantHandler.sendEmptyMessage(Constants.MSG_SHOW_VERIFICATION_CODE);
                // The NEED_REFRESH_VERIFYCODE, NEED_VERIFYCODE and FREQUENT_LOGIN_FAIL path also
                // falls into default, which only breaks.
                default:
                    break;
            }
            // Nothing is queued when the lookup gave no text, though any captcha display above has
            // already been requested.
            if (msg.obj != null) {
                mParantHandler.sendMessageDelayed(msg, DELAY_MILLISECOND);
            }
        }
    }

    /**
     * Handler messages are cleared and the listener unregistered before the fields are nulled;
     * showNetworkErrorMsg checks those nulls afterwards.
     */
    @Override
    public void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        // Pending messages are dropped before the handler is set to null, so no delayed message
        // MSG_SERVER_NETWORK_ERROR_INFO or MSG_CHECK_EMAIL runs on a destroyed fragment.
        if (mParantHandler != null) {
            mParantHandler.removeCallbacksAndMessages(null);
        }
        mAccountManager.unRegisterAccountsUpdateListener(mSmartisanAccountChangedListener);
        mParantHandler = null;
        mAppContext = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CommonUtil.log(TAG, "onDestroyView()");
        mIsToDestroy = true;
        super.onDestroyView();
    }

    /**
     * Default of no flag; subclasses return their own modify flag.
     */
    protected String getModifyFlag() {
        return null;
    }

    protected void hiddenSoftInput() {
        CommonUtil.hiddenSoftInput(mAppContext, mActivity.getCurrentFocus());
    }

    protected void showSoftInput(View view) {
        CommonUtil.showSoftInput(mAppContext, view);
    }

    protected void showToast(String msg, int duration) {
        Toast.makeText(mAppContext, msg, duration).show();
    }

    /**
     * This and the following empty methods are hooks that mParantHandler, DisplayTimeCount or the
     * account flow call; subclasses override those their page needs.
     */
    protected void updateContactsNumInfoWithServerData() {
    }

    protected void updateNotesNumInfoWithServerData() {
    }

    protected void updateCalendarsNumInfoWithServerData() {
    }

    protected void showDatePicker() {
    }

    protected void updateAvatar() {
    }

    /**
     * Called first for every MSG_SERVER_NETWORK_ERROR_INFO, before any retry hook.
     */
    protected void cleanProgressStatus() {
    }

    /**
     * isNeedInput is true for business errors and false for disconnects and timeouts.
     */
    protected void retryInputPhoneNumber(boolean isNeedInput) {
    }

    protected void retryInputValidateCode() {
    }

    protected void retryInputNickname() {
    }

    protected void retryInputEmail() {
    }

    /**
     * Called when the countdown ends with display type 1 or 2 and isConfirmed true.
     */
    protected void resumeVerificationBtn(int btnDisplayType, boolean isConfirmed) {
    }

    /**
     * Called on each countdown tick while mUpdateBtnUI is true, before mTimeCountDown is
     * decreased.
     */
    protected void updateTimeCountDownUIForButton() {
    }

    protected void finishModifyEmailFromServer(String email) {
    }

    /**
     * Runs on MSG_START_TIME_COUNT_DOWN after a verification code has been sent.
     */
    protected void startTimeCountDown() {
    }

    /**
     * Runs on MSG_SHOW_VERIFICATION_CODE after the captcha image download has been started.
     */
    protected void showVerificationCode() {
    }

    public String getLocalTag() {
        return null;
    }

    /**
     * Sent as arg1 of MSG_SWITCH_TO_COMMON page-switch messages; -1 unless a subclass overrides
     * it.
     */
    public int getLocalId() {
        return -1;
    }

    /**
     * Subclasses override this to change the animation.
     */
    public int getEnterEnterAnim() {
        return R.anim.in_from_right;
    }

    /**
     * Subclasses override this to change the animation.
     */
    public int getEnterExitAnim() {
        return R.anim.out_to_left;
    }

    /**
     * Subclasses override this to change the animation.
     */
    public int getExitEnterAnim() {
        return R.anim.in_from_left;
    }

    /**
     * Subclasses override this to change the animation.
     */
    public int getExitExitAnim() {
        return R.anim.out_to_right;
    }

    /**
     * Stores the bundle reference as given; later changes by the caller show through.
     */
    public void setBundleArgs(Bundle args) {
        mBundleArgs = args;
    }

    /**
     * Runs the avatar download on a new plain thread so the reply callback is not held up; it
     * reads mAppContext when the thread runs.
     */
    private void downloadAvatar(final String url) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                CloudSyncAccountsUtil.downloadAccountAvatar(mAppContext, url);
            }

        }).start();

    }

    /**
     * True only when the activity's origin tag is exactly "login_sync"; it decides between the
     * merge-data page and finishing after sign-in.
     */
    protected boolean isShowNext() {
        return TextUtils.equals(mActivity.getOriginAppTag(), "login_sync");
    }

    /**
     * Empty by default; subclasses that show an account chooser override it.
     */
    protected void dismissChooseAccountDialog() {
    }

}
