/*
 * Collects a new password and its confirmation during account registration, then posts the
 * registration request. Phone, email and verification code come either from the activity's
 * unregistered account or from the saved-state bundle, and they are re-saved on rotation. Text
 * watchers re-check both fields on every edit and enable or dim the Done button, while focus
 * listeners re-check the format of a single field. Done proceeds only when both validity flags are
 * set; finishRegister then sends a JSON body in the background and, on success, fills the
 * inherited account object and calls fetchUserAccountInfo(true).
 */
package com.draberen.common.accounts;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draberen.common.sync.R;
import com.draberen.common.sync.http.CommonHttpUtils;
import com.draberen.common.sync.http.HttpCallBackListener;
import com.draberen.common.sync.util.CommonUtil;
import com.draberen.common.sync.util.Constants;

import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PasswordInitFragment extends BaseFragment {
    public static final String TAG = "PasswordInitFragment";
    private Button mCancel;
    private Button mDoneBtn;
    private TextView mTitle;
    private EditText mPassword;
    private EditText mConfirmPwd;
    private String mPhone;
    private String mEmailAddress;
    private String mVerificationCodeFilled;
    private int mVerificationId;
    /**
     * Done requires both flags to be true; each flag is written by its field's text watcher
     * (through refreshPasswordValidState) and by its focus listener.
     */
    private boolean mPasswordValided = false;
    private boolean mConfirmPasswordValided = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onCreateView()");
        mRootView = inflater.inflate(R.layout.common_accounts_password, container, false);

        // The title and cancel views are looked up inside the title bar view, not the whole
        // layout.
        View initPasswordTitleBar = mRootView.findViewById(R.id.init_password_title_bar);
        mTitle = initPasswordTitleBar.findViewById(R.id.title);
        mTitle.setText(getString(R.string.setPassword));
        mCancel = initPasswordTitleBar.findViewById(R.id.cancel);
        mCancel.setVisibility(View.VISIBLE);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back(null);
            }
        });

        mDoneBtn = mRootView.findViewById(R.id.doneBtn);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flags are checked rather than the field text, so their last written values
                // decide whether registration starts.
                if (mConfirmPasswordValided && mPasswordValided) {
                    hiddenSoftInput();
                    // The trimmed confirmation text is stored on the unregistered account before
                    // the request is built.
                    mActivity.getUnRegisterAccount().setPassword(mConfirmPwd.getText().toString().trim());
                    finishRegister();
                } else {
                    showToast(getString(R.string.passwordValidError), Toast.LENGTH_SHORT);
                }

            }
        });


        mPassword = mRootView.findViewById(R.id.editPassword);
        // The default typeface is set explicitly so the masked text uses the default font.
        mPassword.setTypeface(Typeface.DEFAULT);
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passing false means only mPasswordValided is updated, although both fields are
                // compared.
                refreshPasswordValidState(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This runs only when focus is lost and the field is non-empty; it checks format
                // only, not whether the two fields match. While mIsToDestroy is set, a failing
                // value neither clears the flag nor shows a toast.
                if (!hasFocus && mPassword.getText().toString().length() >= 1) {
                    if (CommonUtil.validPassword(mPassword.getText().toString())) {
                        mPasswordValided = true;
                    } else {
                        if(!mIsToDestroy) {
                            mPasswordValided = false;
                            showToast(getString(R.string.passwordValidError), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });
        // The keyboard for this focused field is shown later, from onResume.
        mPassword.requestFocus();

        mConfirmPwd = mRootView.findViewById(R.id.editConfirmPassword);
        mConfirmPwd.setTypeface(Typeface.DEFAULT);
        mConfirmPwd.setTransformationMethod(new PasswordTransformationMethod());
        mConfirmPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passing true means only mConfirmPasswordValided is updated.
                refreshPasswordValidState(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        mConfirmPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This mirrors the password field's focus check: it checks format only and leaves
                // the flag alone when the field is empty.
                if (!hasFocus && mConfirmPwd.getText().toString().length() >= 1) {
                    if (CommonUtil.validPassword(mConfirmPwd.getText().toString())) {
                        mConfirmPasswordValided = true;
                    } else {
                        if(!mIsToDestroy) {
                            mConfirmPasswordValided = false;
                            showToast(getString(R.string.passwordValidError), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        CommonUtil.log(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // The bundle keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mPhone = savedInstanceState.getString("phone");
            mEmailAddress = savedInstanceState.getString("email");
            mVerificationCodeFilled = savedInstanceState.getString("code");
        }else {
            mPhone = mActivity.getUnRegisterAccount().getPhone();
            mEmailAddress = mActivity.getUnRegisterAccount().getEmail();
            mVerificationCodeFilled=mActivity.getUnRegisterAccount().getCode();
        }
    }

    @Override
    public void onResume() {
        CommonUtil.log(TAG, "onResume()");
        super.onResume();
        // The keyboard is shown 300 ms after resume for whatever view then has focus.
        mPassword.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(mActivity.getCurrentFocus());
            }
        }, 300);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        CommonUtil.log(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        outState.putString("code", mVerificationCodeFilled);
        outState.putString("phone", mPhone);
        outState.putString("email", mEmailAddress);
    }

    /**
     * Enables Done, at full alpha, only when both fields are non-empty, equal and each pass
     * validPassword; otherwise it disables Done at alpha 0.3. Only the flag for the edited field
     * changes. For example, with password "abc123" and confirm "abc12", typing "3" into confirm
     * sets mConfirmPasswordValided to true. mPasswordValided keeps its earlier value: false from
     * the password watcher, unless the password field's focus listener set it to true when focus
     * moved to confirm.
     */
    private void refreshPasswordValidState(boolean isConfirmEditView) {
        final String cmPwd = mConfirmPwd.getText().toString();
        final String password = mPassword.getText().toString();
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(cmPwd)
                && cmPwd.equals(password)
                && CommonUtil.validPassword(mPassword.getText().toString())
                && CommonUtil.validPassword(mConfirmPwd.getText().toString())) {
            mDoneBtn.setEnabled(true);
            mDoneBtn.setAlpha(1.0f);
            if (isConfirmEditView) {
                mConfirmPasswordValided = true;
            } else {
                mPasswordValided = true;
            }

        } else {
            mDoneBtn.setEnabled(false);
            mDoneBtn.setAlpha(0.3f);
            if (isConfirmEditView) {
                mConfirmPasswordValided = false;
            } else {
                mPasswordValided = false;
            }
        }
    }


    private void finishRegister() {

        // The loading dialog is requested through the inherited handler before the request is
        // built.
        mContextHandler.sendMessage(mContextHandler.obtainMessage(Constants.MSG_DIALOG_SHOW, R.string.loading_register));
        JSONObject data = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject other = new JSONObject();


        String registerURL = "https://accounts.vendor.example/v2/users/";
        // The password sent is the untrimmed confirmation text, and the same value is later stored
        // on mAccount.
        final String pwd = mConfirmPwd.getText().toString();
        try {
            user.put("password", pwd);
            user.put("cellphone", mPhone);
            user.put("email", mEmailAddress);
            data.put("user", user);

            // The verification code and the login and durable flags go under "ext", apart from the
            // user fields.
            other.put("cellphone_code", mVerificationCodeFilled);
            other.put("login", true);
            other.put("durable", true);
            data.put("ext", other);

            // Both transport errors (onError) and responses with a non-zero errno are passed to
            // showNetworkErrorMsg with the register error kind.
            CommonHttpUtils.postBackground(registerURL, data, new HttpCallBackListener() {
                @Override
                public void onStart(String requestUrl) {
                    CommonUtil.log(TAG, "onStart()");
                }

                @Override
                public void onError(int responseCode, String errorMsg) throws Exception {
                    CommonUtil.log(TAG, "onError()");
                    showNetworkErrorMsg(responseCode, errorMsg, Constants.BUSINESS_ERROR_FOR_CHECK_REGISTER, null);
                }

                @Override
                public void onEnd(String result, HashMap<String, String> headers) throws Exception {
                    JSONObject jsonRet = new JSONObject(result);
                    // getInt throws JSONException if "errno" is missing or not numeric.
                    int errno = jsonRet.getInt("errno");
                    if (errno != 0) {
                        // A business error arrives with HTTP 200, so HTTP_OK and the raw response
                        // body are passed as the code and the message.
                        showNetworkErrorMsg(HttpsURLConnection.HTTP_OK, result, Constants.BUSINESS_ERROR_FOR_CHECK_REGISTER, null);
                    } else {
                        jsonRet = jsonRet.getJSONObject("data");
                        mAccount.setId(jsonRet.getJSONObject("user").getString("uid"));
                        // A JSON null ticket is stored as Java null instead of the string form
                        // getString would give.
                        mAccount.setTicket(jsonRet.isNull("ticket") ? null : jsonRet.getString("ticket"));
                        mAccount.setPassword(pwd);
                        // fetchUserAccountInfo(true) is called only after the id, ticket and
                        // password are set on mAccount.
                        fetchUserAccountInfo(true);
                    }
                }
            }, null, null);
        } catch (Exception e) {
            // This catches failures from building the JSON and any exception postBackground throws
            // synchronously; callback exceptions are not caught here.
            e.printStackTrace();
            showToast(getString(R.string.networkError), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDestroy() {
        CommonUtil.log(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CommonUtil.log(TAG, "onDestroyView()");
        // The keyboard is hidden before the base class tears down the view.
        hiddenSoftInput();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        CommonUtil.log(TAG, "onDetach()");
        super.onDetach();
    }

    /**
     * The tag and id returned here identify this fragment to the base class.
     */
    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public int getLocalId() {
        return Constants.ID_FRAGMENT_PASSWORDINIT;
    }
}
