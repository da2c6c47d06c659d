/*
 * Lets the user set or change either the account phone number or the account email, depending on
 * the "modify_flag" argument. The first field takes the new value and the second takes a
 * verification code. The next-step button's current label acts as the state: "get code" or
 * "resend" requests a code, and "done" submits the change. The text watchers, the countdown
 * methods and resumeVerificationBtn keep that label in step, using timer and lock state shared
 * with the base fragment. For email, the code is exchanged for a token, the new address is sent
 * with that token, and then the account info is reloaded.
 */
package com.draberen.common.accounts;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draberen.common.sync.R;
import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.sync.widget.TipsView;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingAccountInfoFragment extends BaseFragment {

    public static final String TAG = "SettingAccountInfoFragment";
    private EditText mInputNewInfo;
    private EditText mConfirmNewInfo;
    private Button mNextStep;
    private Button mCancelButton;
    /**
     * Either "modify_phone" or "modify_email", read from the fragment arguments. Every branch
     * below tests it, so any other value leaves the mode-specific setup, listeners and click
     * actions inert.
     */
    private String mModifyFlag;
    private TextView mTitle;
    private TextView mHeaderText;
    private TipsView mFooterText;
    private TextView mConfirmValidationCodeNotice;
    private ImageView mInputError;
    /**
     * Holds the last code that reached the full verification length. It is what the "done" click
     * submits, not the field's current text.
     */
    private String mVerificationCodeFilled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onCreateView()");
        mRootView = inflater.inflate(R.layout.common_setting_account_info, container, false);
        View titleBar = mRootView.findViewById(R.id.setting_account_info_title_bar);

        // mBundleArgs must already be populated before the view is created.
        mModifyFlag = mBundleArgs.getString("modify_flag");

        mTitle = (TextView)titleBar.findViewById(R.id.title);

        mHeaderText = (TextView)mRootView.findViewById(R.id.modify_header);
        mFooterText = (TipsView)mRootView.findViewById(R.id.modify_footer);

        mHeaderText.setVisibility(View.GONE);
        mFooterText.setVisibility(View.GONE);

        // The title asks for a "new" number only when the account already has a phone. If none is
        // stored, it just asks for one. The email branch below follows the same rule.
        if ("modify_phone".equals(mModifyFlag)) {
            mTitle.setText(getString(TextUtils.isEmpty(
                    mAccount.getPhone()) ? R.string.inputPhoneNumber
                    : R.string.inputNewPhoneNumber));
        } else if ("modify_email".equals(mModifyFlag)) {
            mTitle.setText(getString(TextUtils.isEmpty(
                    mAccount.getEmail()) ? R.string.inputEmail : R.string.inputNewEmail));
            mHeaderText = (TextView)mRootView.findViewById(R.id.modify_header);
            mFooterText = (TipsView)mRootView.findViewById(R.id.modify_footer);
            // In email mode the footer embeds the account's current phone number, and only then
            // are header and footer shown. The phone mode keeps both hidden, as set just above.
            mFooterText.setText(getString(R.string.setemailfooter, mAccount.getPhone()));
            mHeaderText.setVisibility(View.VISIBLE);
            mFooterText.setVisibility(View.VISIBLE);
            mInputError = (ImageView)mRootView.findViewById(R.id.edit_error);
        }

        mCancelButton = (Button)titleBar.findViewById(R.id.cancel);
        mCancelButton.setVisibility(View.VISIBLE);
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back(v);
            }
        });

        mInputNewInfo = (EditText)mRootView.findViewById(R.id.input_new_info);
        mInputNewInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-validates the whole text on every keystroke. A valid number enables the
                // button at full opacity (alpha 1) and resets its label to "get code". Anything
                // else disables it and dims it to alpha 0.3.
                if ("modify_phone".equals(mModifyFlag)) {
                    String phone = mInputNewInfo.getText().toString();
                    if (CommonUtil.ValidMobileNumber(phone)) {
                        mNextStep.setEnabled(true);
                        mNextStep.setAlpha(1f);
                        mNextStep.setText(getString(R.string.getVerificationCode));
                    } else {
                        mNextStep.setEnabled(false);
                        mNextStep.setAlpha(0.3f);
                    }
                } else if ("modify_email".equals(mModifyFlag)) {
                    // Clears the error icon on each edit and trims the address before validating.
                    // Both email-valid flags are set together on success, but only the focus check
                    // below sets mEmailIsValided back to false.
                    mInputError.setVisibility(View.GONE);
                    String email = mInputNewInfo.getText().toString().trim();
                    if (CommonUtil.validEmail(email)) {
                        mConfirmEmailIsValided = true;
                        mEmailIsValided = true;
                        mNextStep.setEnabled(true);
                        mNextStep.setAlpha(1f);
                        mNextStep.setText(getString(R.string.getVerificationCode));
                    } else {
                        mNextStep.setEnabled(false);
                        mNextStep.setAlpha(0.3f);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mInputNewInfo.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation on focus loss runs only for non-empty text, so leaving an empty field
                // shows neither the phone error icon nor the email toast.
                if (!hasFocus && mInputNewInfo.getText().length() >= 1) {
                    if ("modify_phone".equals(mModifyFlag)) {
                        if (!CommonUtil.ValidMobileNumber(mInputNewInfo.getText().toString())) {
                            // The error icon is only looked up in email mode
                            if (!mIsToDestroy && mInputError != null) {
                                mInputError.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if ("modify_email".equals(mModifyFlag)) {
                        if (!CommonUtil.validEmail(mInputNewInfo.getText().toString())) {
                            if (!mIsToDestroy) {
                                mEmailIsValided = false;
                                showToast(getString(R.string.emailValidError), Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }
            }
        });
        // Focus starts on the value field, which onResume relies on when it opens the keyboard for
        // the current focus.
        mInputNewInfo.requestFocus();
        mConfirmNewInfo = (EditText)mRootView.findViewById(R.id.confirm_new_info);
        mConfirmNewInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("modify_phone".equals(mModifyFlag)
                        || "modify_email".equals(mModifyFlag)) {
                    String verificationCode = mConfirmNewInfo.getText().toString();
                    // A positive mStartedTimerNumber means the countdown has been started. A
                    // full-length code then turns the button into "done" (type 2) and clears
                    // mUpdateBtnUI. A shorter code with a live timer sets mUpdateBtnUI again,
                    // re-shows the notice and restores the countdown label. With no timer, the
                    // label becomes "resend".
                    if (mStartedTimerNumber > 0) {
                        if (verificationCode.length() >= Constants.VARIFICATION_CODE_LENGTH) {
                            resumeVerificationBtn(2, false);
                            mVerificationCodeFilled = verificationCode;
                            mUpdateBtnUI = false;
                        } else if (mTimer != null) {
                            mUpdateBtnUI = true;
                            mConfirmValidationCodeNotice.setVisibility(View.VISIBLE);
                            updateTimeCountDownUIForButton();
                        } else {
                            mNextStep.setText(getString(R.string.resend));
                        }
                    } else {
                        // Before any countdown has started, a full-length code still switches to
                        // "done". Deleting below the length falls back to "get code".
                        if (verificationCode.length() >= Constants.VARIFICATION_CODE_LENGTH) {
                            resumeVerificationBtn(2, false);
                            mVerificationCodeFilled = verificationCode;
                        } else {
                            mNextStep.setText(getString(R.string.getVerificationCode));
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mConfirmNewInfo.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && mConfirmNewInfo.getText().length() < 1) {
                }
            }
        });
        mNextStep = (Button)mRootView.findViewById(R.id.confirm_modify_nextstep);
        mNextStep.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.log(TAG, "onClick()"
                        + " next button ..." + mAccountInfoModifyLocked);
                // Guards against double taps. The lock is taken before any request is dispatched
                // and is cleared here in onDestroy, so a second tap while it is held only logs.
                if (mAccountInfoModifyLocked) {
                    CommonUtil.log(TAG, "Modifying account information, please wait...");
                    return;
                } else {
                    mAccountInfoModifyLocked = true;
                }

                if ("modify_phone".equals(mModifyFlag)) {
                    // The action is chosen by comparing the button's visible text with resource
                    // strings. Any change to the labels set in resumeVerificationBtn or the
                    // watchers changes which branch runs.
                    String tempDesc = mNextStep.getText().toString();
                    String inputedPhoneNumber = mInputNewInfo.getText().toString();
                    if (getString(R.string.getVerificationCode).equals(tempDesc)
                            || getString(R.string.resend).equals(tempDesc)) {
                        // The button is disabled right after the request so the same number cannot
                        // be sent twice from one label state.
                        requestVerificationCodeFromServer(inputedPhoneNumber);
                        mNextStep.setEnabled(false);
                        mNextStep.setAlpha(0.3f);
                    } else if (getString(R.string.done).equals(tempDesc)) {
                        hiddenSoftInput();
                        finishModifyPhoneFromServer(inputedPhoneNumber, mVerificationCodeFilled);
                    }
                } else if ("modify_email".equals(mModifyFlag)) {
                    String tempDesc = mNextStep.getText().toString();
                    String email = mInputNewInfo.getText().toString();
                    if (getString(R.string.getVerificationCode).equals(tempDesc)
                            || getString(R.string.resend).equals(tempDesc)) {
                        // Email mode calls getProtectionSecret instead of sending a code to the
                        // typed address. It then disables the button the same way.
                        getProtectionSecret();
                        mNextStep.setEnabled(false);
                        mNextStep.setAlpha(0.3f);
                    } else if (getString(R.string.done).equals(tempDesc)) {
                        hiddenSoftInput();
                        finishModifyEmailFromServer(email, mVerificationCodeFilled);
                    }
                }
            }
        });
        mConfirmValidationCodeNotice = (TextView)mRootView.findViewById(
                R.id.confirm_verification_notice);
        // Input types and hints are applied after the listeners are attached. The email mode's
        // code field is numeric, while the phone mode's code field accepts text.
        if ("modify_phone".equals(mModifyFlag)) {
            mInputNewInfo.setInputType(InputType.TYPE_CLASS_PHONE);
            mInputNewInfo.setHint(R.string.phoneNum);
            mConfirmNewInfo.setInputType(InputType.TYPE_CLASS_TEXT);
            mConfirmNewInfo.setHint(R.string.verificationCode);
            mNextStep.setText(getString(R.string.getVerificationCode));
        } else if ("modify_email".equals(mModifyFlag)) {
            mInputNewInfo.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_CLASS_TEXT);
            mInputNewInfo.setHint(R.string.newEmailAddress);
            mConfirmNewInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
            mConfirmNewInfo.setHint(R.string.verificationCode);
            mNextStep.setText(getString(R.string.getVerificationCode));
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        CommonUtil.log(TAG, "onResume()");
        super.onResume();
        // The keyboard is opened 300 ms after onResume rather than immediately, targeting
        // whichever view holds focus at that moment.
        mInputNewInfo.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(mActivity.getCurrentFocus());
            }
        }, 300);
    }

    private void finishModifyPhoneFromServer(final String newPhoneNumber, final String verifyCode) {
    }

    /**
     * Posts a loading-dialog message through mContextHandler, then exchanges the verification code
     * for a token. Errors from either request go to showNetworkErrorMsg with the modify-email
     * business error type.
     */
    protected void finishModifyEmailFromServer(final String newEmail, String code) {
        mContextHandler.sendMessage(
                mContextHandler.obtainMessage(Constants.MSG_DIALOG_SHOW, R.string.loading_change_email));
        getTokenByPhoneVerifyCode(code, new HttpCallBackListener() {
            @Override
            public void onStart(String info) {
            }

            @Override
            public void onError(int code, String info) throws Exception {
                showNetworkErrorMsg(code, info, Constants.BUSINESS_ERROR_FOR_MODIFY_EMAIL, null);
            }

            @Override
            public void onEnd(String info, HashMap<String, String> resHeaders) throws Exception {
                CommonUtil.log(TAG, "onEnd()");
                JSONObject jsonObject = new JSONObject(info);
                // A non-zero "errno" in a successful response is reported with code 200. This
                // separates a business failure from a transport error, which arrives through
                // onError with its own code.
                if (jsonObject.getInt("errno") != 0) {
                    showNetworkErrorMsg(200, info, Constants.BUSINESS_ERROR_FOR_MODIFY_EMAIL,
                            null);
                } else {
                    // The token is stored on mAccount before the update body is built, so the
                    // "ext" section reads it back from there.
                    mAccount.setToken(jsonObject.getString("data"));
                    String checkUrl = "https://api-account.vendor.example/v2/users/" + mUID
                            + "/email/";
                    // The request body has the shape
                    // {"user":{"email":newEmail},"ext":{"token":token}}. The target path includes
                    // mUID.
                    JSONObject parma = new JSONObject();
                    JSONObject jsonOfUser = new JSONObject();
                    JSONObject jsonOfExt = new JSONObject();
                    jsonOfUser.put("email", newEmail);
                    parma.put("user", jsonOfUser);
                    jsonOfExt.put("token", mAccount.getToken());
                    parma.put("ext", jsonOfExt);
                    // Nested inside the token callback, so the email update is issued only after a
                    // token has been obtained, and it carries mTicket.
                    CommonHttpUtils.putInCurrentThread(checkUrl, parma,
                            new HttpCallBackListener() {
                                @Override
                                public void onStart(String info) {
                                    CommonUtil.log(TAG, "onStart()");
                                }

                                @Override
                                public void onError(int code, String info) throws Exception {
                                    CommonUtil.log(TAG, "onError()");
                                    showNetworkErrorMsg(code, info, Constants.BUSINESS_ERROR_FOR_MODIFY_EMAIL, null);
                                }

                                @Override
                                public void onEnd(String info, HashMap<String, String> values)
                                        throws Exception {
                                    JSONObject jsonObject = new JSONObject(info);
                                    if (jsonObject.getInt("errno") != 0) {
                                        showNetworkErrorMsg(
                                                200, info,
                                                Constants.BUSINESS_ERROR_FOR_MODIFY_EMAIL, null);
                                    } else {
                                        // On success the account info is fetched again with true,
                                        // so the displayed email reflects the server's state.
                                        fetchUserAccountInfo(true);
                                    }
                                }
                            }, mTicket, null);
                }
            }
        });
    }

    @Override
    protected void resumeVerificationBtn(int type, boolean isFinished) {
        CommonUtil.log(TAG, "resumeVerificationBtn() " + type);
        String phoneNumber = mInputNewInfo.getText().toString().trim();
        if (CommonUtil.ValidMobileNumber(phoneNumber) || CommonUtil.validEmail(phoneNumber)) {
            mNextStep.setEnabled(true);
            mNextStep.setAlpha(1f);
        }
        String nextBtnText = null;
        float dimenPix = 0;
        switch (type) {
        case 0:
            nextBtnText = getString(R.string.getVerificationCode);
            dimenPix = getResources()
                    .getDimensionPixelSize(R.dimen.tab_button_text_size);
            break;
        case 1:
            nextBtnText = getString(R.string.resend);
            dimenPix = getResources()
                    .getDimensionPixelSize(R.dimen.tab_button_varification_size);
            break;
        case 2:
            nextBtnText = getString(R.string.done);
            dimenPix = getResources()
                    .getDimensionPixelSize(R.dimen.tab_button_text_size);
            mConfirmValidationCodeNotice.setVisibility(View.GONE);
            break;
        default:
            break;
        }
        // The size resource is in pixels and setTextSize is given dip, so the value is converted
        // first. This way the rendered size matches the dimension resource.
        float fontSize = CommonUtil.px2dip(mAppContext, dimenPix);
        mNextStep.setText(nextBtnText);
        mNextStep.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mNextStep.setTextColor(0xffffffff);
        if (isFinished) {
            mConfirmValidationCodeNotice.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateTimeCountDownUIForButton() {
        // Called while the countdown runs. It keeps the button disabled at alpha 0.3 and fills the
        // resend template with mTimeCountDown, so 59 renders as the template showing 59.
        mNextStep.setEnabled(false);
        mNextStep.setAlpha(0.3f);
        String resend = getString(R.string.resendCountDownTimer);
        String timer = String.format(resend, mTimeCountDown);
        mNextStep.setText(timer);
        int size = CommonUtil.px2dip(mAppContext,
                getResources().getDimensionPixelSize(R.dimen.tab_button_varification_size));
        mNextStep.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public String getModifyType() {
        return mModifyFlag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        // Releases the modify lock taken in the next-step click when the fragment is destroyed.
        mAccountInfoModifyLocked = false;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CommonUtil.log(TAG, "onDestroyView()");
        // The timer is cancelled and set to null, so the code watcher's mTimer check no longer
        // sees a running countdown.
        hiddenSoftInput();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    protected void retryInputPhoneNumber(boolean showToastMsg) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mStartedTimerNumber = 0;
        mTimeCountDown = 59;
        mInputNewInfo.requestFocus();
        mConfirmValidationCodeNotice.setVisibility(View.GONE);
        resumeVerificationBtn(0, false);
    }

    @Override
    protected void retryInputValidateCode() {
        // Only moves focus. The timer and button state are left as they are.
        mConfirmNewInfo.requestFocus();
    }

    @Override
    protected void retryInputNickname() {
        mInputNewInfo.requestFocus();
    }

    @Override
    protected void retryInputEmail() {
        mInputNewInfo.requestFocus();
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public int getLocalId() {
        // Returns the identifier constant reserved for this settings fragment.
        return Constants.ID_FRAGMENT_SETTINGACCOUNT;
    }

    @Override
    protected void startTimeCountDown() {
        // Focus moves to the code field before the timer starts. The timer is built from the count
        // and interval constants and given the code field.
        mConfirmNewInfo.requestFocus();
        mTimer = new DisplayTimeCount(Constants.VERIFICATION_COUNT_TIMER, Constants.VERIFICATION_INTERVAL_SECONDS, mConfirmNewInfo);
        mTimer.start();
        // mUpdateBtnUI stops the countdown label being applied twice when it is already showing.
        // The code watcher clears the flag once a full code is typed.
        if (!mUpdateBtnUI) {
            mUpdateBtnUI = true;
            updateTimeCountDownUIForButton();
        }
        mConfirmValidationCodeNotice.setVisibility(View.VISIBLE);
    }

}
