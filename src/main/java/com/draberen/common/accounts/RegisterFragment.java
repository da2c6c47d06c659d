/*
 * Runs a registration screen where the user enters an email and a phone number, gets a
 * verification code, types it in and, once the server accepts it, hands the data on for password
 * setup. onCreateView wires text watchers and focus listeners on the email, phone and code fields.
 * Together they keep a single verification button enabled only while the email and the composed
 * phone number are both valid, and they change its label as the code is typed. onClick reads that
 * label to decide whether to ask for a code or to check one. The country chosen in a picker
 * activity supplies the state code that is put in front of the phone number. The flag mUpdateBtnUI
 * and the timer, both shared with the base class, stop the email and phone watchers from touching
 * the button while a countdown is running.
 */
package com.draberen.common.accounts;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draberen.common.accounts.choosecountry.ChooseCountryActivity;
import com.draberen.common.accounts.choosecountry.SectionListItem;
import com.draberen.common.sync.R;
import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;
import com.draberen.common.sync.widget.TipsView;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "RegisterFragment";
    private Button mCancel;
    private TextView mTitle;
    private EditText mPhoneNum;
    private TextView mLocalNumber;
    private Button mVerificationBtn;
    private EditText mVerification;
    private TipsView mVerificationNotice;

    private EditText mEmail;

    /**
     * Snapshots of the inputs, taken when the verification button is clicked;
     * checkVerificationCode sends these values rather than the live field text.
     */
    private String mPhoneNumberFilled;
    private String mVerificationCodeFilled;
    private String mEmailFilled;
    private ImageView mEditPhoneError;
    private ImageView mEditEmailError;
    private TextView mPhoneStateCode;

    private RelativeLayout mChooseCountry;
    private TextView mResultCountry;
    private TextView mTitleCountry;
    /**
     * Country whose state code prefixes the phone number. setCountryEntity(null) fills in a
     * default before anything reads it, so methods such as getPhoneNumWithStateCode can use it
     * without a null check.
     */
    private SectionListItem mCountryEntity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onCreateView()");
        mRootView = inflater.inflate(R.layout.common_accounts_register, container, false);

        View parent = mRootView.findViewById(R.id.register_title_bar);
        mTitle = (TextView) parent.findViewById(R.id.title);
        mTitle.setText(getString(R.string.registerText));

        mCancel = (Button) parent.findViewById(R.id.cancel);
        mCancel.setVisibility(View.VISIBLE);
        mCancel.setOnClickListener(this);

        // Add for choose country
        mTitleCountry = (TextView) mRootView.findViewById(R.id.title_country);
        mResultCountry = (TextView) mRootView.findViewById(R.id.txt_country);
        mChooseCountry = (RelativeLayout) mRootView.findViewById(R.id.country_layout);
        mChooseCountry.setOnClickListener(this);
        mPhoneStateCode = (TextView) mRootView.findViewById(R.id.register_phone_state_code);
        // Must run before any watcher or getPhoneNumWithStateCode call reads mCountryEntity.
        setCountryEntity(null);

        mEditEmailError = (ImageView) mRootView.findViewById(R.id.edit_email_error);
        mEmail = (EditText) mRootView.findViewById(R.id.editEmail);
        mEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While mUpdateBtnUI is set, the button is showing the countdown, so this watcher
                // leaves it alone.
                if (mUpdateBtnUI) {
                    return;
                }
                String emailText = mEmail.getText().toString().trim();
                String phoneNum = getPhoneNumWithStateCode();

                mEditEmailError.setVisibility(View.GONE);
                if (CommonUtil.validEmail(emailText)) {
                    mEditEmailError.setVisibility(View.GONE);
                    // A valid email only enables the button when the phone number is valid too,
                    // whereas an invalid email disables it regardless of the phone.
                    if (CommonUtil.ValidMobileNumber(phoneNum)) {
                        mVerificationBtn.setEnabled(true);
                        mVerificationBtn.setAlpha(1.0f);
                    }
                } else {
                    mVerificationBtn.setEnabled(false);
                    mVerificationBtn.setAlpha(0.3f);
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
        mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String str = mEmail.getText().toString().trim();
                // The error icon only appears when the field loses focus with non-empty, invalid
                // text; while typing, the watcher above hides it.
                if (!hasFocus && !TextUtils.isEmpty(str) && !CommonUtil.validEmail(str)) {
                    mEditEmailError.setVisibility(View.VISIBLE);
                }
            }

        });
        mEmail.requestFocus();

        mLocalNumber = (TextView) mRootView.findViewById(R.id.localPhone);

        mEditPhoneError = (ImageView) mRootView.findViewById(R.id.edit_phone_error);

        mVerificationNotice = (TipsView) mRootView.findViewById(R.id.verificationNotice);
        mPhoneNum = (EditText) mRootView.findViewById(R.id.editPhone);
        // The device's own number pre-fills the phone field; the hint view for it is hidden when
        // none is available.
        String DeviceNumber = CommonUtil.getDevicePhoneNumber(mAppContext);
        if (TextUtils.isEmpty(DeviceNumber)) {
            mLocalNumber.setVisibility(View.GONE);
        }
        mPhoneNum.setText(DeviceNumber);
        mPhoneNum.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Puts the cursor after the pre-filled digits.
        mPhoneNum.setSelection(mPhoneNum.getText().toString().length());
        mPhoneNum.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mUpdateBtnUI) {
                    return;
                }
                String emailText = mEmail.getText().toString().trim();
                String phoneNum = getPhoneNumWithStateCode();

                mEditPhoneError.setVisibility(View.GONE);
                if (CommonUtil.ValidMobileNumber(phoneNum)) {
                    mEditPhoneError.setVisibility(View.GONE);
                    if (CommonUtil.validEmail(emailText)) {
                        mVerificationBtn.setEnabled(true);
                        mVerificationBtn.setAlpha(1.0f);
                    }
                    // The hint is shown only while the composed number, state code included,
                    // equals the device number, so editing away from it hides the hint.
                    if (!TextUtils.equals(CommonUtil.getDevicePhoneNumber(mAppContext), phoneNum)) {
                        mLocalNumber.setVisibility(View.GONE);
                    } else {
                        mLocalNumber.setVisibility(View.VISIBLE);
                    }
                } else {
                    mLocalNumber.setVisibility(View.GONE);
                    mVerificationBtn.setEnabled(false);
                    mVerificationBtn.setAlpha(0.3f);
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
        mPhoneNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focusing the phone field always shows the state code label, even if it was
                    // cleared earlier by refreshPhoneStateCodeStatus.
                    updateCountryCode(true);
                }
                String str = mPhoneNum.getText().toString();
                String phoneNum = getPhoneNumWithStateCode();
                if (!hasFocus && !TextUtils.isEmpty(str)) {
                    if (!CommonUtil.ValidMobileNumber(phoneNum)) {
                        mEditPhoneError.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
        mVerificationBtn = (Button) mRootView.findViewById(R.id.verificationBtn);
        mVerificationBtn.setOnClickListener(this);
        // The button starts disabled only if the composed number is empty; otherwise the watchers
        // decide its state once the user types.
        String phoneNum = getPhoneNumWithStateCode();
        if (TextUtils.isEmpty(phoneNum)) {
            mVerificationBtn.setEnabled(false);
            mVerificationBtn.setAlpha(0.3f);
        }

        mVerification = (EditText) mRootView.findViewById(R.id.editVerificationCode);
        mVerification.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = mVerification.getText().toString().trim();
                // A positive mStartedTimerNumber is treated as "a countdown has been started".
                // With a full-length code the button switches to the next-step label. With a
                // shorter code, it shows the countdown while mTimer exists, and the resend label
                // once the timer is gone.
                if (mStartedTimerNumber > 0) {
                    if (text.length() >= Constants.VARIFICATION_CODE_LENGTH) {
                        // Type 2 sets the next-step label, which onClick later reads to call
                        // checkVerificationCode.
                        resumeVerificationBtn(2, false);
                        // code complete, let the input watchers update the button again
                        mVerificationCodeFilled = text;
                        mUpdateBtnUI = false;
                    } else {
                        if (mTimer != null) {
                            // countdown still running, keep showing it on the button
                            mUpdateBtnUI = true;
                            mVerificationNotice.setVisibility(View.VISIBLE);
                            updateTimeCountDownUIForButton();
                        } else {
                            // countdown over, offer to resend
                            mVerificationBtn.setText(getString(R.string.resend));
                        }
                    }
                } else {
                    // Without a started countdown a full code still allows the next step, and a
                    // partial code brings back the get-code label.
                    if (text.length() >= Constants.VARIFICATION_CODE_LENGTH) {
                        resumeVerificationBtn(2, false);
                        mVerificationCodeFilled = text;
                    } else {
                        mVerificationBtn.setText(getString(R.string.getVerificationCode));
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
        initCountryView();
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
        // After a 300 ms delay, shows the soft keyboard for whichever view the activity has
        // focused at that moment.
        mParantHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showSoftInput(mActivity.getCurrentFocus());
            }

        },  300);
    }

    /**
     * The verification button is one control whose label acts as its state: the next-step label
     * checks the entered code, while the get-code and resend labels request a new code. Changing
     * these label strings changes this branching.
     */
    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        if (vId == R.id.verificationBtn) {
            mEmailFilled = mEmail.getText().toString();
            // Captures the composed number before formatMobileNumber strips the "+86" prefix. For
            // example, "+8612345" becomes "12345", while "+1 5550100" stays as it is.
            mPhoneNumberFilled = getPhoneNumWithStateCode();
            formatMobileNumber();
            String str = mVerificationBtn.getText().toString();
            if (getString(R.string.nextStep).equals(str)) {
                hiddenSoftInput();
                checkVerificationCode(mVerificationCodeFilled);
            } else {
                if (getString(R.string.getVerificationCode).equals(str)
                       || getString(R.string.resend).equals(str)) {
                    if (!TextUtils.isEmpty(mPhoneNumberFilled) && !TextUtils.isEmpty(mEmailFilled)
                           && CommonUtil.validEmail(mEmailFilled)
                           && CommonUtil.ValidMobileNumber(mPhoneNumberFilled)) { // only request a code for a valid phone number and email
                        requestVerificationCodeFromServer(mPhoneNumberFilled, mEmailFilled);
                        // Disabled right after the request; cleanProgressStatus,
                        // resumeVerificationBtn and the watchers are what can enable it again.
                        mVerificationBtn.setEnabled(false);
                        mVerificationBtn.setAlpha(0.3f);
                    }
                }
            }
        } else if (vId == R.id.cancel) {
            hiddenSoftInput();
            mActivity.back(null);
        } else if (vId == R.id.country_layout) {
            Intent intent = new Intent();
            intent.setClass(mActivity, ChooseCountryActivity.class);
            fragmentStartActivityForResult(mActivity, intent, Constants.REQUEST_CODE_CHOOSE_COUNTRY);
        }
    }

    /**
     * Shows a progress dialog through mContextHandler, then posts the action, phone, email and
     * code as JSON in the background. Errors from building the JSON are caught and only printed.
     */
    private void checkVerificationCode(String verificationCode) {
        mContextHandler.sendMessage(mContextHandler.obtainMessage(Constants.MSG_DIALOG_SHOW, R.string.checkingVerificationCode));
        String url = "https://api-account.accounts.example/v2/cellphone/";
        JSONObject json = new JSONObject();
        try {
            json.put("action", "renew");
            json.put("cellphone", mPhoneNumberFilled);
            json.put("email", mEmailFilled);
            json.put("cellphone_code", verificationCode);
            CommonHttpUtils.postBackground(url, json, new HttpCallBackListener() {

                @Override
                public void onStart(String url) {
                    CommonUtil.log(TAG, "onStart() start to check verification...");
                }

                @Override
                public void onError(int errorCode, String error) throws Exception {
                    CommonUtil.log(TAG, "onError()");
                    showNetworkErrorMsg(errorCode, error, Constants.BUSINESS_ERROR_FOR_CHECK_VALIDATION_CODE,
                            null);
                }

                @Override
                public void onEnd(String content, HashMap<String, String> headers) throws Exception {
                    CommonUtil.log(TAG, "onEnd() checking verification is over...");
                    JSONObject json = new JSONObject(content);
                    final int errNo = json.getInt("errno");
                    // errno 0 means success. The activity's unregistered account gets register
                    // type 0, the phone, the code and the email, and then a message tagged with
                    // this fragment's id asks for the switch to password setup. Any other errno
                    // passes the whole body on as an HTTP_OK business error.
                    if (0 == errNo) {
                        mActivity.getUnRegisterAccount().setRegisterType(0);
                        mActivity.getUnRegisterAccount().setPhone(mPhoneNumberFilled);
                        mActivity.getUnRegisterAccount().setCode(verificationCode);
                        mActivity.getUnRegisterAccount().setEmail(mEmailFilled);
                        Message msg = mContextHandler.obtainMessage(Constants.MSG_SWITCH_TO_PASSWORD_INIT);
                        msg.arg1 = getLocalId();
                        msg.sendToTarget();
                    } else {
                        showNetworkErrorMsg(HttpURLConnection.HTTP_OK,
                                content, Constants.BUSINESS_ERROR_FOR_CHECK_VALIDATION_CODE, null);
                    }
                }
            }, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void cleanProgressStatus() {
        mVerificationBtn.setAlpha(1.0f);
        mVerificationBtn.setEnabled(true);
    }

    @Override
    protected void resumeVerificationBtn(int type, boolean hideNotice) {
        CommonUtil.log(TAG, "resumeVerificationBtn() " + type);
        String emailText = mEmail.getText().toString();
        String phoneNum = getPhoneNumWithStateCode();
        if (CommonUtil.ValidMobileNumber(phoneNum) && CommonUtil.validEmail(emailText)) {
            mVerificationBtn.setAlpha(1.0f);
            mVerificationBtn.setEnabled(true);
        }
        String btnText = null;
        float fontSize = 0;
        switch (type) {
            case 0:
                btnText = getString(R.string.getVerificationCode);
                fontSize = getResources().getDimensionPixelSize(R.dimen.tab_button_text_size);
                break;
            case 1:
                btnText = getString(R.string.resend);
                fontSize = getResources().getDimensionPixelSize(R.dimen.tab_button_varification_size);
                break;
            case 2:
                btnText = getString(R.string.nextStep);
                fontSize = getResources().getDimensionPixelSize(R.dimen.tab_button_text_size);
                mVerificationNotice.setVisibility(View.GONE);
                break;

            default:
                break;
        }
        // Dimension resources arrive in pixels and are converted to dip so that the size matches
        // the COMPLEX_UNIT_DIP unit used below.
        fontSize = CommonUtil.px2dip(mAppContext, fontSize);
        mVerificationBtn.setText(btnText);
        mVerificationBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mVerificationBtn.setTextColor(Color.WHITE);
        if (hideNotice) {
            mVerificationNotice.setVisibility(View.GONE);
        }
    }

    /**
     * Stops and drops the timer, empties the code field and resets the button to its enabled
     * get-code state. Emptying the field also fires the code watcher.
     */
    public void cancel() {
        CommonUtil.log(TAG, "cancel()");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mVerification.setText(null);
        mVerificationBtn.setAlpha(1.0f);
        mVerificationBtn.setEnabled(true);
        mVerificationBtn.setText(getString(R.string.getVerificationCode));
        float fontSize = CommonUtil.px2dip(mAppContext, getResources()
                .getDimensionPixelSize(R.dimen.tab_button_text_size));
        mVerificationBtn.setTextSize(fontSize);
    }

    @Override
    protected void updateTimeCountDownUIForButton() {
        mVerificationBtn.setAlpha(0.3f);
        mVerificationBtn.setEnabled(false);
        String resend = getString(R.string.resendCountDownTimer);
        String countdown = String.format(resend, mTimeCountDown);
        mVerificationBtn.setText(countdown);
        int fontSize = CommonUtil.px2dip(mAppContext, getResources()
                .getDimensionPixelSize(R.dimen.tab_button_varification_size));
        mVerificationBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    @Override
    public void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CommonUtil.log(TAG, "onDestroyView()");
        super.onDestroyView();
        // Stops any running countdown when the views are torn down; the mTimer reference is kept.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onDetach() {
        CommonUtil.log(TAG, "onDetach()");
        super.onDetach();
    }

    @Override
    protected void retryInputPhoneNumber(boolean showError) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mStartedTimerNumber = 0;
        // The countdown restarts from 59 on the next request.
        mTimeCountDown = 59;
        mPhoneNum.requestFocus();
        if (showError) {
            mEditPhoneError.setVisibility(View.VISIBLE);
            mLocalNumber.setVisibility(View.GONE);

        }
        mVerificationNotice.setVisibility(View.GONE);
        resumeVerificationBtn(0, false);
    }

    @Override
    protected void startTimeCountDown() {
        mVerification.requestFocus();
        mTimer = new DisplayTimeCount(Constants.VERIFICATION_COUNT_TIMER, Constants.VERIFICATION_INTERVAL_SECONDS, mVerification);
        mTimer.start();
        if (!mUpdateBtnUI) {
            mUpdateBtnUI = true;
            updateTimeCountDownUIForButton();
        }
        mVerificationNotice.setVisibility(View.VISIBLE);
    }

    @Override
    protected void retryInputValidateCode() {
        mVerification.requestFocus();
    }

    @Override
    protected void retryInputEmail() {
        mEmail.requestFocus();
        mEditEmailError.setVisibility(View.VISIBLE);
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public int getLocalId() {
        return Constants.ID_FRAGMENT_REGISTER;
    }

    /**
     * Animation pairs for this fragment: it slides in from the bottom, what it covers fades, and
     * on exit it slides out to the bottom.
     */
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
     * The order matters: the entity must be replaced before the name and the state code labels
     * read it.
     */
    private void updateCountryInfo(SectionListItem country) {
        setCountryEntity(country);
        updateCountryName();
        updateCountryCode(false);
    }

    /**
     * On the first call, a default entity with state code "+86" is created and any passed country
     * is ignored. Later calls replace the entity only with a non-null country, so null leaves the
     * current choice in place.
     */
    private void setCountryEntity(SectionListItem country) {
        if (null == mCountryEntity) {
            mCountryEntity = new SectionListItem();
            mCountryEntity.mCountryName = getString(R.string.countryName);
            mCountryEntity.mHeaderLetter = "Z";
            mCountryEntity.mStateCode = "+86";
        } else if (null != country) {
            mCountryEntity = country;
        }
    }

    private void updateCountryName() {
        mResultCountry.setText(mCountryEntity.mCountryName);
    }

    /**
     * With hasFocus false, the label is only refreshed if it already shows a code, so choosing a
     * country does not make a hidden prefix appear.
     */
    private void updateCountryCode(boolean hasFocus) {
        if (!hasFocus && TextUtils.isEmpty(mPhoneStateCode.getText())) {
            return;
        } else {
            mPhoneStateCode.setText(mCountryEntity.mStateCode + " ");
        }
    }

    /**
     * A "+86" code is joined to the digits directly, and any other code is followed by a space.
     * For example, "+86" with "12345" gives "+8612345", and "+1" with "5550100" gives "+1
     * 5550100".
     */
    private String getPhoneNumWithStateCode() {
        String mobileCode = "";
        String mobileNumber = mPhoneNum.getText().toString();
        mobileCode = (mCountryEntity.mStateCode.startsWith("+86")
                ? mCountryEntity.mStateCode : mCountryEntity.mStateCode + " ") + mobileNumber;
        return mobileCode;
    }

    /**
     * Strips the first three characters only when the number starts with "+86", which matches the
     * unspaced form that getPhoneNumWithStateCode builds for that code.
     */
    private void formatMobileNumber() {
        if (!TextUtils.isEmpty(mPhoneNumberFilled)
                && mPhoneNumberFilled.startsWith("+86")) {
            int startNumber = 3;
            int endNumber = mPhoneNumberFilled.length();
            mPhoneNumberFilled = mPhoneNumberFilled.substring(startNumber, endNumber);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code REQUEST_CODE_CHOOSE_COUNTRY matches the country picker started in onClick.
        // The picked country arrives as the "country" extra.
        if (requestCode == Constants.REQUEST_CODE_CHOOSE_COUNTRY && data != null) {
            SectionListItem country = (SectionListItem) data.getExtras().getSerializable("country");
            // Passing false leaves the focus of every field unchanged.
            clearFocusForEdit(false);
            updateCountryInfo((SectionListItem) data.getExtras().getSerializable("country"));
            refreshUIStatus();
        }
    }

    /**
     * Shows the current country name; setCountryEntity(null) keeps any country already chosen.
     */
    private void initCountryView() {
        setCountryEntity(null);
        mResultCountry.setText(mCountryEntity.mCountryName);
    }

    /**
     * Recomputes the button state, the error icons and the state code label for the newly chosen
     * country, since a new prefix can make the same digits valid or invalid.
     */
    private void refreshUIStatus() {
        refreshVerifyCodeStatus();
        refreshErrorSignStatus();
        refreshPhoneStateCodeStatus();
    }

    private void refreshVerifyCodeStatus() {
        String emailText = mEmail.getText().toString();
        String phoneText = getPhoneNumWithStateCode();
        if (!TextUtils.isEmpty(phoneText) && CommonUtil.ValidMobileNumber(phoneText)
                && !TextUtils.isEmpty(emailText) && CommonUtil.validEmail(emailText)) {
            mVerificationBtn.setAlpha(1.0f);
            mVerificationBtn.setEnabled(true);
        } else {
            mVerificationBtn.setAlpha(0.3f);
            mVerificationBtn.setEnabled(false);
        }
    }

    /**
     * Both icons are hidden first, then only the phone icon can come back: it shows when digits
     * are present but the composed number is invalid. The email icon stays hidden.
     */
    private void refreshErrorSignStatus() {
        mEditPhoneError.setVisibility(View.GONE);
        mEditEmailError.setVisibility(View.GONE);
        String str = mPhoneNum.getText().toString();
        String emailText = mEmail.getText().toString().trim();
        String phoneNum = getPhoneNumWithStateCode();
        if (!TextUtils.isEmpty(str) && !CommonUtil.ValidMobileNumber(phoneNum)) {
            mEditPhoneError.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPhoneStateCodeStatus() {
        // Clears the prefix label only when the phone field is both empty and unfocused; focusing
        // it brings the label back through updateCountryCode(true).
        if (TextUtils.isEmpty(mPhoneNum.getText().toString()) && !mPhoneNum.isFocused()) {
            mPhoneStateCode.setText("");
        }
    }

    private void clearFocusForEdit(boolean softInput) {
        if (softInput) {
            mPhoneNum.clearFocus();
            mVerification.clearFocus();
            mEmail.clearFocus();
        }
    }
}
