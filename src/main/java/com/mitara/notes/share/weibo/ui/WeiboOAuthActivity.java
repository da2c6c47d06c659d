/*
 * Hosts the Weibo OAuth web page and reports the outcome to the activity that started it. onCreate
 * connects a WeiboOAuthView to this activity, which acts both as the page listener that shows and
 * hides a progress dialog and as the auth listener. Every exit sets RESULT_OK with the boolean
 * extra "weibo_oauth_result_key". The extra is true only when the returned token is session-valid,
 * after the token has been saved through AccessTokenKeeper and merged into WeiboUserManager;
 * cancel, error and back all report false.
 */
package com.mitara.notes.share.weibo.ui;

import android.app.Activity;
import android.app.SmartisanProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.mitara.notes.R;
import com.mitara.notes.share.weibo.AccessTokenKeeper;
import com.mitara.notes.share.weibo.WeiboConstants;
import com.mitara.notes.share.weibo.WeiboUserManager;
import com.mitara.notes.utils.LogTag;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ReflectionUtils;

public class WeiboOAuthActivity extends Activity implements WeiboAuthListener,
        WeiboOAuthView.WeiboWebViewClientListener {
    private static final String TAG = "WeiboOAuthActivity";
    private Button mBackButton;
    private WeiboOAuthView mWeiboOAuthView = null;
    private Oauth2AccessToken mAccessToken;
    private SmartisanProgressDialog mProgressDialog;
    private Bundle resultBundle;
    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_dialog_layout);
        mBackButton = (Button) findViewById(R.id.btn_back);
        // Touch and back cannot dismiss the dialog, so it stays up while a page loads until the
        // page callbacks below hide it.
        mProgressDialog  = new SmartisanProgressDialog(WeiboOAuthActivity.this);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mWeiboOAuthView = (WeiboOAuthView) findViewById(R.id.weibo_oauth_webview);
        mWeiboOAuthView.setWeiboWebViewClientListener(this);
        resultBundle = new Bundle();
        resultIntent = new Intent();
        mAccessToken = AccessTokenKeeper.readAccessToken(this);
        // Loads the authorize page; the redirect result comes back through this activity's
        // WeiboAuthListener methods.
        mWeiboOAuthView.startAuth(WeiboConstants.SINA_APP_KEY,
                WeiboConstants.SINA_REDIRECT_URL, this);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onComplete(Bundle values) {
        mAccessToken = Oauth2AccessToken.parseAccessToken(values);
        NotesDebug.d("WeiboAuthListeneronComplete");

        if (mAccessToken.isSessionValid()) {
            // The token is saved and then read back from AccessTokenKeeper before being passed on,
            // so the manager gets what is now stored. The false argument records this as web
            // authorization, not SSO.
            AccessTokenKeeper.writeAccessToken(this, mAccessToken);
            mAccessToken = AccessTokenKeeper.readAccessToken(this);
            WeiboUserManager weiboUserManager = WeiboUserManager
                    .getInstance(getApplicationContext());
            weiboUserManager.keepSinaAccessToken(mAccessToken, false);
            resultBundle.putBoolean("weibo_oauth_result_key",
                    true);
            resultIntent.putExtras(resultBundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            resultBundle.putBoolean("weibo_oauth_result_key",
                    false);
            resultIntent.putExtras(resultBundle);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forces the soft keyboard closed, since the page's login fields may have opened it,
        // before the activity leaves the foreground.
        View focusView = getCurrentFocus();
        if (focusView != null) {
            NotesUtil.hideKeyBoardForce(focusView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWebView();
    }

    /**
     * Called from onDestroy and onCancel. Setting the field to null means a second call only
     * dismisses the dialog. A NullPointerException from stopLoading is logged so that destroy
     * still runs.
     */
    private void stopWebView() {
        mProgressDialog.dismiss();
        if (mWeiboOAuthView != null) {
            try {
                mWeiboOAuthView.stopLoading();
            } catch (NullPointerException ne) {
                LogTag.d(TAG, "Fail to stop, ex:" + ne.toString());
            }
            mWeiboOAuthView.destroy();
            mWeiboOAuthView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set first: finishing, which super.onBackPressed already does, hands the
        // caller the result set so far.
        resultBundle.putBoolean("weibo_oauth_result_key", false);
        resultIntent.putExtras(resultBundle);
        setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCancel() {
        LogTag.d("WeiboAuthListener", "onCancel");
        stopWebView();
        resultBundle.putBoolean("weibo_oauth_result_key", false);
        resultIntent.putExtras(resultBundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onWeiboException(WeiboException e) {
        LogTag.d("WeiboAuthListener", "onWeiboException");
        // Unlike stopWebView, this leaves the field set, so onDestroy calls destroy again. The
        // view's own flag stops a second delayed teardown from being scheduled.
        try {
            mWeiboOAuthView.stopLoading();
        } catch (NullPointerException ne) {
            LogTag.d(TAG, "Fail to stop, ex:" + ne.toString());
        }
        mWeiboOAuthView.destroy();
        resultBundle.putBoolean("weibo_oauth_result_key", false);
        // Shows the exception message to the user before finishing.
        Toast.makeText(this, "Auth exception : " + e.getMessage(),
                Toast.LENGTH_LONG).show();
        resultIntent.putExtras(resultBundle);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onPageStarted() {
        // Skips the dialog once the activity is finishing or destroyed. It also skips it when the
        // dialog is already showing, since redirects can start several pages in a row.
        if (!isActivityDestroyed() && !isFinishing() && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onPageFinished() {
        if (!isActivityDestroyed() && !isFinishing()) {
            mProgressDialog.dismiss();
        }
    }

    private boolean isActivityDestroyed() {
        // isDestroyed exists only from API level 17. When the reflection check finds no such
        // method, this returns false and the finishing check alone guards the dialog.
        return ReflectionUtils.hasMethod("android.app.Activity", "isDestroyed", null) ?
            isDestroyed() : false;
    }
}
