/*
 * Drives the login form: it builds the views, enables the login button only while the account, the
 * password and, when shown, the captcha pass validation, and posts the credentials as JSON in the
 * background. The account field switches between phone and email mode. The current mode is not
 * kept in a field; it is read back from the text of the mode toggle label. A country picker
 * activity returns a SectionListItem, and its state code is put in front of the phone number. When
 * the reply has a zero errno, the user id and ticket go into mAccount, the account name goes into
 * the activity's unregistered account, and fetchUserAccountInfo(true) follows.
 */
package com.draberen.common.accounts;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draberen.common.accounts.choosecountry.ChooseCountryActivity;
import com.draberen.common.accounts.choosecountry.SectionListItem;
import com.draberen.common.sync.R;
import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.util.CloudSyncAccountsUtil;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements OnClickListener {
    public static final String TAG = "LoginFragment";

    private TextView mTitle;
    private Button mCancel;

    private RelativeLayout mLoginTypeLayout;
    private TextView mLoginType;

    private RelativeLayout mCountryLayout;
    private TextView mEditCountry;
    private TextView mResultCountry;
    private TextView mPhoneStateCode;

    private View mAccountLayout;
    private EditText mLoginAccount;

    private View mAccountPwdContainer;
    private EditText mLoginPassword;
    private View mVerification;
    private EditText mVerificationCode;
    private ImageView mVerificationCodeIcon;
    private ImageButton mRefreshIcon;
    private Button mLoginBtn;

    private Button mForgetPwd;

    /**
     * The login click checks this flag. Only refreshLoginValidStatus sets it true; that method or
     * the focus-loss checks on the account and password fields clear it.
     */
    private boolean mLoginValided = false;

    /**
     * refreshLoginValidStatus takes these snapshots at the moment every check passes, and
     * sendAccountInfoToServer sends them rather than the live field text. A failed check leaves
     * the last passing values in place.
     */
    private String mAccountName;
    private String mPassword;
    private String mVerificationCodeValue;

    /**
     * Country whose name and state code are shown. Before any pick it holds the default entry that
     * setCountryEntity builds.
     */
    private SectionListItem mCountryEntity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onCreateView()");

        mRootView = inflater.inflate(R.layout.common_accounts_login, container, false);

        View titleBar = mRootView.findViewById(R.id.login_title_bar);
        mTitle = (TextView) titleBar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.loginText));
        mCancel = (Button) titleBar.findViewById(R.id.cancel);
        mCancel.setVisibility(View.VISIBLE);
        mCancel.setOnClickListener(this);

        mLoginTypeLayout = (RelativeLayout) mRootView.findViewById(R.id.login_type_layout);
        mLoginType = (TextView) mRootView.findViewById(R.id.login_type);
        // setFlags replaces all paint flags, so anti-aliasing has to be turned on again on the
        // next line.
        mLoginType.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mLoginType.getPaint().setAntiAlias(true);
        mLoginTypeLayout.setOnClickListener(this);

        mAccountLayout = mRootView.findViewById(R.id.account_layout);

        mCountryLayout = (RelativeLayout) mRootView.findViewById(R.id.country_layout);
        mCountryLayout.setOnClickListener(this);
        mEditCountry = (TextView)mRootView.findViewById(R.id.editCountry);
        mResultCountry = (TextView)mRootView.findViewById(R.id.txt_country);
        mPhoneStateCode = (TextView)mRootView.findViewById(R.id.login_phone_state_code);
        // mCountryEntity is still null on this first call, so the default country is installed and
        // the null argument plays no part.
        setCountryEntity(null);

        mLoginBtn = (Button)mRootView.findViewById(R.id.loginButton);
        mLoginBtn.setOnClickListener(this);

        mLoginAccount = (EditText) mRootView.findViewById(R.id.account_name);
        mLoginAccount.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // In phone mode the state code prefix appears as soon as the field gains focus.
                if (hasFocus && isPhoneLoginMode()) {
                    updatePhoneStateCode();
                }

                // On focus loss an empty or malformed account can only clear the flag, never set
                // it. A good value must still get through refreshLoginValidStatus.
                if (!hasFocus) {
                    String accountName = getLoginUserName();
                    if (TextUtils.isEmpty(accountName)) {
                        mLoginValided = false;

                    } else {
                        if (!(CommonUtil.validEmail(accountName) || CommonUtil.ValidMobileNumber(accountName))) {
                            mLoginValided = false;
                        }
                    }

                }
            }
        });

        mLoginAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshLoginValidStatus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mLoginAccount.requestFocus();

        mAccountPwdContainer = mRootView.findViewById(R.id.account_password_container);
        mLoginPassword = (EditText) mRootView.findViewById(R.id.account_password);
        mLoginPassword.setTypeface(Typeface.DEFAULT);
        mLoginPassword.setTransformationMethod(new PasswordTransformationMethod());
        mLoginPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss a non-empty password that fails validPassword clears the flag. An
                // empty password is left to refreshLoginValidStatus.
                if (!hasFocus) {
                    String password = mLoginPassword.getText().toString();
                    if (!TextUtils.isEmpty(password)) {
                        if (!CommonUtil.validPassword(password)) {
                            mLoginValided = false;
                        }
                    }
                }
            }
        });

        mLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshLoginValidStatus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Captcha row. While it is VISIBLE, refreshLoginValidStatus also requires a non-empty
        // code.
        mVerification = mRootView.findViewById(R.id.account_verification_code);
        mVerificationCode = (EditText)mRootView.findViewById(R.id.verification_code);
        mVerificationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshLoginValidStatus();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mVerificationCodeIcon = (ImageView)mRootView.findViewById(R.id.verification_code_icon);
        mRefreshIcon = (ImageButton)mRootView.findViewById(R.id.refresh);
        mForgetPwd = (Button)mRootView.findViewById(R.id.forget_pwd);
        mForgetPwd.setText(getString(R.string.forgetPwd));
        mForgetPwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before a VIEW intent goes out for the reset page.
                // FLAG_ACTIVITY_NEW_TASK lets the viewer start in its own task.
                hiddenSoftInput();
                Uri resetPwdUrl = Uri.parse("https://account.example/#/forgotPassword");
                Intent intent = new Intent(Intent.ACTION_VIEW, resetPwdUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // A tap on the captcha image or on the refresh button both download the captcha again (see
        // onClick).
        mVerificationCodeIcon.setOnClickListener(this);
        mRefreshIcon.setOnClickListener(this);

        // Starts in phone mode. This sets the toggle label that isPhoneLoginMode compares against,
        // so the mode query means something only after this call.
        exePhoneNumLogin();
        updatePhoneStateCode();

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        CommonUtil.log(TAG, "onResume()");
        super.onResume();
        mParantHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(mActivity.getCurrentFocus());
            }
        }, 300);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.loginButton) {
            // The flag is checked again here because the focus-loss checks can clear it without
            // disabling the button. A false flag shows the failure toast instead of sending.
            if (mLoginValided) {
                hiddenSoftInput();
                sendAccountInfoToServer();

            } else {
                showToast(getString(R.string.loginFailure), Toast.LENGTH_SHORT);
            }

        } else if (id == R.id.cancel) {
            hiddenSoftInput();
            mActivity.back(null);

        } else if (id == R.id.verification_code_icon || id == R.id.refresh) {
            // The captcha image is downloaded off the main thread. Message
            // MSG_SHOW_VERIFICATION_CODE then tells the parent handler to show it, which presumably
            // ends in showVerificationCode.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CloudSyncAccountsUtil.downloadAccountVerificationIcon(mAppContext, mAccount.getVerifyCodeURL());
                    if (mParantHandler != null) {
                        mParantHandler.sendEmptyMessage(Constants.MSG_SHOW_VERIFICATION_CODE);
                    }
                }
            }).start();

        } else if (id == R.id.login_type_layout) {
            // Toggles the mode; both branches also clear the account text. Only the switch to
            // phone needs updatePhoneStateCode, because exeEmailLogin clears the prefix itself.
            if (isPhoneLoginMode()) {
                exeEmailLogin();
            } else {
                exePhoneNumLogin();
                updatePhoneStateCode();
            }

        } else if (id == R.id.country_layout) {
            Intent intent = new Intent();
            intent.setClass(mActivity, ChooseCountryActivity.class);
            // The chosen country comes back through onActivityResult.
            fragmentStartActivityForResult(mActivity, intent, Constants.REQUEST_CODE_CHOOSE_COUNTRY);
        }
    }

    /**
     * The only place that enables the login button. All of these must hold: the password is
     * non-empty and valid; the account is non-empty and is a valid email in email mode or a valid
     * mobile number in phone mode; the captcha is non-empty whenever its row is visible. The
     * password and captcha are trimmed, but the account name is not.
     */
    private void refreshLoginValidStatus() {
        String password = mLoginPassword.getText().toString().trim();
        String accountName = getLoginUserName();
        String verificationCode = mVerificationCode.getText().toString().trim();
        boolean verification = (mVerification.getVisibility() == View.VISIBLE);

        if (!TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(accountName)
                && CommonUtil.validPassword(password)
                && ((!isPhoneLoginMode() && CommonUtil.validEmail(accountName) || (isPhoneLoginMode() && CommonUtil
                        .ValidMobileNumber(accountName)))) && (!verification || !TextUtils.isEmpty(verificationCode))) {
            mLoginBtn.setEnabled(true);
            mLoginBtn.setAlpha(1.0f);
            mLoginValided = true;
            mPassword = password;
            mAccountName = accountName;
            mVerificationCodeValue = verificationCode;

        } else {
            mLoginBtn.setEnabled(false);
            mLoginBtn.setAlpha(0.3f);
            mLoginValided = false;
        }
    }

    /**
     * Shows a loading dialog through mContextHandler, builds the JSON body and posts it in the
     * background. The mode picks the key for the account: phone mode with a valid number uses
     * cellphone, email mode with a valid email uses email, and otherwise neither key is set. The
     * captcha goes in only when it is non-empty, and durable is always true.
     */
    private void sendAccountInfoToServer() {
        mContextHandler.sendMessage(mContextHandler.obtainMessage(Constants.MSG_DIALOG_SHOW,
                R.string.loading_login));
        JSONObject json = new JSONObject();
        String loginURL = null;
        try {
            loginURL = "https://api-account.example/v2/tickets/";

            if (isPhoneLoginMode() && CommonUtil.ValidMobileNumber(mAccountName)) {
                // formatMobileNumber rewrites mAccountName itself. Example: code +86 and field
                // text 123 give +86123, which is sent, and later stored by the success handler, as
                // 123.
                formatMobileNumber();
                json.put("cellphone", mAccountName);

            } else if (!isPhoneLoginMode() && CommonUtil.validEmail(mAccountName)) {
                json.put("email", mAccountName);
            }

            if (!TextUtils.isEmpty(mVerificationCodeValue)) {
                json.put("captcha", mVerificationCodeValue);
            }
            json.put("password", mPassword);
            json.put("durable", true);

            CommonHttpUtils.postBackground(loginURL, json, new HttpCallBackListener() {
                @Override
                public void onStart(String method) {
                    CommonUtil.log(TAG, "onStart()");
                }

                @Override
                public void onError(int errorCode, String errResult) throws Exception {
                    CommonUtil.log(TAG, "onError()");
                    showNetworkErrorMsg(errorCode, errResult, Constants.BUSINESS_ERROR_FOR_CHECK_LOGIN, null);
                }

                @Override
                public void onEnd(String resultString, HashMap<String, String> headMap) throws Exception {
                    final JSONObject result = new JSONObject(resultString);
                    // A reply with a nonzero errno is handled as an error with status 200, and the
                    // raw body is passed on for display.
                    if (result.getInt("errno") != 0) {
                        showNetworkErrorMsg(200, resultString, Constants.BUSINESS_ERROR_FOR_CHECK_LOGIN, null);
                    } else {
                        CommonUtil.log(TAG, "onEnd()");
                        result.put("app_account_name", mAccountName);
                        // Register type is 1 for an email and 0 for a mobile number. It is decided
                        // by validating the account name again, after any +86 was stripped, not by
                        // the mode.
                        if (CommonUtil.validEmail(mAccountName)) {
                            mActivity.getUnRegisterAccount().setEmail(mAccountName);
                            mActivity.getUnRegisterAccount().setRegisterType(1);
                        } else if (CommonUtil.ValidMobileNumber(mAccountName)) {
                            mActivity.getUnRegisterAccount().setPhone(mAccountName);
                            mActivity.getUnRegisterAccount().setRegisterType(0);
                        }

                        JSONObject data = result.getJSONObject("data");
                        mAccount.setId(data.getJSONObject("user").getString("uid"));
                        // A JSON null ticket is stored as a Java null.
                        mAccount.setTicket(data.isNull("ticket") ? null : data.getString("ticket"));
                        mAccount.setPassword(mPassword);

                        // fetch user accounts info
                        fetchUserAccountInfo(true);
                    }
                }

            }, null, null);
        } catch (Exception e) {
            // Any exception while building the body or starting the post is only printed.
            e.printStackTrace();
        }
    }

    @Override
    protected void showVerificationCode() {
        File file = CloudSyncAccountsUtil.getAccountVerificationIcon(mAppContext);
        if (file != null) {
            mVerificationCodeIcon.setImageDrawable(new BitmapDrawable(getResources(), file.getAbsolutePath()));
        } else {
            mVerificationCodeIcon.setImageDrawable(getResources().getDrawable(R.drawable.common_code_fail));
        }

        // The GONE check makes this setup run once; later refreshes only swap the image.
        if (mVerification.getVisibility() == View.GONE) {
            mIsVerificationShownInLogin = true;
            mVerification.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mAccountPwdContainer.setBackgroundResource(R.drawable.common_edit_text_middle);
            // Left padding comes from a dimension resource, right padding is kept, and top and
            // bottom padding are set to zero.
            mAccountPwdContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.account_password_padding_left), 0,
                    mAccountPwdContainer.getPaddingRight(), 0);
            mAccountPwdContainer.setLayoutParams(lp);
        }

        refreshLoginValidStatus();
    }

    @Override
    protected void showNetworkErrorMsg(int errorCode, String errResult, int erroActionType, Object args) {
        super.showNetworkErrorMsg(errorCode, errResult, erroActionType, args);
    }

    public void cancel() {
        // setText(null) fires the text watchers, so refreshLoginValidStatus runs and disables the
        // button now that the fields are empty.
        CommonUtil.log(TAG, "cancel()");
        mLoginAccount.setText(null);
        mLoginPassword.setText(null);
    }

    @Override
    public void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CommonUtil.log(TAG, "onDestroyView()");

        CommonUtil.deleteNativePhotoFile(mAppContext, "verification.png");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        CommonUtil.log(TAG, "onDetach()");
        super.onDetach();
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public int getLocalId() {
        return Constants.ID_FRAGMENT_LOGIN;
    }

    @Override
    public int getEnterEnterAnim() {
        return R.anim.in_from_bottom;
    }

    @Override
    public int getEnterExitAnim() {
        return R.anim.fade_out;
    }

    @Override
    public int getExitEnterAnim() {
        return R.anim.fade_out;
    }

    @Override
    public int getExitExitAnim() {
        return R.anim.out_to_bottom;
    }


    /**
     * A picked country changes the state code that getLoginUserName builds into the phone account
     * name, so the prefix is redrawn and the input validated again.
     */
    private void updateCountryInfo(SectionListItem item) {
        setCountryEntity(item);
        updatePhoneStateCode();
        refreshLoginValidStatus();
    }

    /**
     * Switches to email mode: clears the account, uses plain text input, hides the country row,
     * clears the prefix and sets the label to offer phone login. That label text is what
     * isPhoneLoginMode reads, so the label and the mode always change together.
     */
    private void exeEmailLogin() {
        mLoginAccount.setText("");
        mLoginAccount.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        mLoginAccount.setHint(R.string.emailName);

        mAccountLayout.setBackgroundResource(R.drawable.common_edit_text_top);
        mCountryLayout.setVisibility(View.GONE);
        mLoginType.setText(String.format(getString(R.string.loginType), getString(R.string.phoneNum)));
        mPhoneStateCode.setText("");
    }

    /**
     * Mirror of exeEmailLogin for phone mode. The label now offers email login, which is the exact
     * string isPhoneLoginMode matches. The prefix is not set here, so callers follow with
     * updatePhoneStateCode.
     */
    private void exePhoneNumLogin() {
        mLoginAccount.setText("");
        mLoginAccount.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        mLoginAccount.setHint(R.string.phoneNum);

        mAccountLayout.setBackgroundResource(R.drawable.common_edit_text_middle);
        mCountryLayout.setVisibility(View.VISIBLE);
        mLoginType.setText(String.format(getString(R.string.loginType), getString(R.string.emailName)));
    }

    /**
     * Strips a leading +86 in place, so +86123 becomes 123. A name built from another code, such
     * as +1 555, passes through unchanged.
     */
    private void formatMobileNumber() {
        if (!TextUtils.isEmpty(mAccountName)) {
            if (mAccountName.startsWith("+86")) {
                mAccountName = mAccountName.substring(3, mAccountName.length());
            }
        }
    }

    /**
     * The first call installs the default entry (name from countryName, header Z, state code +86)
     * and ignores the argument. After that, a non-null item replaces the entry and null keeps the
     * current one.
     */
    private void setCountryEntity(SectionListItem item) {
        if (mCountryEntity == null) {
            mCountryEntity = new SectionListItem();
            mCountryEntity.mCountryName = getString(R.string.countryName);
            mCountryEntity.mHeaderLetter = "Z";
            mCountryEntity.mStateCode = "+86";
        } else {
            if (item != null) {
                mCountryEntity = item;
            }
        }
    }

    /**
     * The country name is always shown. The state code, followed by a space, is shown only while
     * the account field has focus or holds text.
     */
    private void updatePhoneStateCode() {
        mResultCountry.setText(mCountryEntity.mCountryName);
        if (mLoginAccount.isFocused() || !TextUtils.isEmpty(mLoginAccount.getText().toString())) {
            mPhoneStateCode.setText(mCountryEntity.mStateCode + " ");
        } else {
            mPhoneStateCode.setText("");
        }
    }

    /**
     * Phone mode means the label equals the formatted offer-email string that exePhoneNumLogin
     * sets; any other label text counts as email mode.
     */
    private boolean isPhoneLoginMode() {
        return mLoginType.getText().equals(String.format(getString(R.string.loginType), getString(R.string.emailName)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code REQUEST_CODE_CHOOSE_COUNTRY is the country picker. A result without data is
        // ignored.
        if (requestCode == Constants.REQUEST_CODE_CHOOSE_COUNTRY && data != null) {
            // The picker must put the item in the extras under the key country.
            SectionListItem item = (SectionListItem) data.getExtras().getSerializable("country");
            // With false, clearFocusForEdit leaves focus where it is.
            clearFocusForEdit(false);
            updateCountryInfo(item);
        }
    }

    /**
     * In phone mode the result is the state code followed by the field text. A code starting with
     * +86 is joined directly and any other code with a space: code +86 and text 123 give +86123,
     * and code +1 and text 555 give +1 555. In email mode the field text comes back unchanged.
     */
    private String getLoginUserName() {
        String code = mCountryEntity.mStateCode.startsWith("+86") ? mCountryEntity.mStateCode : mCountryEntity.mStateCode + " ";
        return isPhoneLoginMode() ? (code + mLoginAccount.getText().toString()) : mLoginAccount.getText().toString();
    }

    /**
     * Clears focus from all three inputs only when the argument is true.
     */
    private void clearFocusForEdit(boolean isNeedClearFocus) {
        if (isNeedClearFocus) {
            mLoginAccount.clearFocus();
            mLoginPassword.clearFocus();
            mVerificationCode.clearFocus();
        }
    }
}
