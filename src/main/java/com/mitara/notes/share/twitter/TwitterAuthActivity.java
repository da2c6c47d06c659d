/*
 * Runs the OAuth 1.0a flow in a web view to sign a Twitter account in, and reports the outcome to
 * the caller as a boolean extra. On a normal start it loads the consumer key and secret, fetches a
 * request token on a background thread and loads the returned authorization page. When an intent
 * arrives whose data uses the x-oauthflow-twitter scheme, either in onCreate or onNewIntent, a
 * second thread exchanges the verifier for an access token, stores it in shared preferences and
 * saves the user through TwitterUserManager. A ten-second timer started in onCreate closes the
 * screen with a failure toast unless a token request finishes first; mIsRequestCanceled tells the
 * worker threads that the timeout already fired. Exits through exitAuthActivity or onPageFinished
 * set RESULT_OK, with twitter_oauth_result_key set to true or false.
 */
package com.mitara.notes.share.twitter;

import android.app.Activity;
import android.app.SmartisanProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mitara.notes.R;
import com.mitara.notes.utils.NotesDebug;
import com.mitara.notes.utils.NotesUtil;

import java.util.Timer;
import java.util.TimerTask;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAuthActivity extends Activity  implements TwitterOAuthView.TwitterWebViewClientListener {
    String TAG = "TwitterAuthActivity";
    private SmartisanProgressDialog mProgressDialog;
    /**
     * Timeout in milliseconds for a token request: 10 * 1000, which is ten seconds.
     */
    private final int REQUEST_TIMEOUT = 10 * 1000;
    private TwitterOAuthView mWebView;
    private String mConsumerKey = null;
    private String mConsumerSecret = null;
    private OAuthConsumer mConsumer = null;
    private OAuthProvider mProvider = null;
    private Timer mTimer = null;
    /**
     * Set on the timer thread when the timeout fires. A token thread that finishes afterwards
     * clears it and drops its result instead of acting on it.
     */
    private boolean mIsRequestCanceled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_auth_activity);

        initViews();

        // Uses consumer credentials from preferences when they exist. Otherwise it calls
        // TwitterUtils.getConsumerInfo, the key and secret stay null, and the empty check below
        // shows the toast and finishes.
        if (TwitterUtils.consumerInfoExist(this)) {
            SharedPreferences prefs = getSharedPreferences("com_mitara_notes",
                    32768);
            if (prefs != null) {
                mConsumerKey = prefs.getString("pref_twitter_consumer_key", "");
                mConsumerSecret = prefs.getString("pref_twitter_consumer_secret", "");
            }
       } else {
            TwitterUtils.getConsumerInfo(this);
        }

        if (TextUtils.isEmpty(mConsumerKey) || TextUtils.isEmpty(mConsumerSecret)) {
            NotesDebug.e("Consumer key or secret are null");
            showToast();
            finish();
        }

        try {
            if (mConsumer == null) {
                mConsumer = new CommonsHttpOAuthConsumer(mConsumerKey, mConsumerSecret);
            }

            // The three endpoints are Twitter's request-token, access-token and authorize URLs
            // used by OAuth 1.0a.
            if (mProvider == null) {
                mProvider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token",
                        "https://api.twitter.com/oauth/access_token",
                        "https://api.twitter.com/oauth/authorize");
            }
        } catch (Exception e) {
            NotesDebug.e("Error creating twitter consumer / provider");
            showToast();
            finish();
        }

        // A launch whose data uses the callback scheme goes straight to the access-token step; any
        // other launch starts from the request token.
        final Uri uri = this.getIntent().getData();
        if (uri != null && uri.getScheme().equals("x-oauthflow-twitter")) {
            setRequestToken(uri);
            startGetAccessToken(this.getIntent());
        } else {
            showProgressDialog();
            getRequestTokenAndLoadPage();
        }

        // The timeout covers both paths, the request-token fetch and the access-token exchange.
        initTimer();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startGetAccessToken(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void  initViews() {
        Button centerBtn = (Button) findViewById(R.id.btn_back);
        // The back button quits with a false result after force-hiding the keyboard over the web
        // view.
        centerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NotesUtil.hideKeyBoardForce(mWebView);
                exitAuthActivity(false);
            }
            
        });

        mWebView = (TwitterOAuthView) findViewById(R.id.twitter_auth_info);
        mWebView.setWebViewClientListener(this);
    }

    /**
     * Takes the request token from the callback URI as the text from just after "oauth_token=" up
     * to the character before "oauth_verifier". For callback?oauth_token=abc&oauth_verifier=xyz,
     * begin skips the 11 letters of oauth_token plus "=", end is the index of "&", and the token
     * is "abc". If oauth_token is absent, or oauth_verifier is absent or comes first, it returns
     * without changes.
     */
    private void setRequestToken(Uri uri) {
        final String uriString = uri.toString();
        int begin = uriString.indexOf("oauth_token");
        if (begin < 0) {
            return;
        }
        begin += "oauth_token".length() + 1;
        final int end = uriString.indexOf("oauth_verifier") - 1;
        if (end < begin) {
            return;
        }
        String requesetToken = uriString.substring(begin, end);
        // Gives the consumer the request token, sets an Authorization header built from it on the
        // provider and marks the provider as OAuth 1.0a.
        if (mConsumer != null) {
            mConsumer.setTokenWithSecret(requesetToken, mConsumerSecret);
        }

        if (mProvider != null) {
            mProvider.setRequestHeader("Authorization",
                                        builderRequestHeader(requesetToken));
            mProvider.setOAuth10a(true);
        }
    }

    /**
     * Builds the header from the percent-encoded consumer-key and token parameter names and their
     * values.
     */
    private String builderRequestHeader(String requesetToken) {
        String retStr = "OAuth "
                + OAuth.percentEncode(OAuth.OAUTH_CONSUMER_KEY) + "="
                + "\"" + OAuth.percentEncode(mConsumerKey) + "\"' "
                + OAuth.percentEncode(OAuth.OAUTH_TOKEN) + "=" + "\""
                + OAuth.percentEncode(requesetToken) + "\"";
        return retStr;
    }

    /**
     * Ignores intents without the callback scheme, so onNewIntent with any other data does
     * nothing.
     */
    private void startGetAccessToken(Intent intent) {
        final Uri uri = intent.getData();
        if (uri != null && uri.getScheme().equals("x-oauthflow-twitter")) {
            showProgressDialog();
            getAccessToken(uri);
        }
    }

    /**
     * The task runs once, after REQUEST_TIMEOUT, on the timer's own thread. It marks the request
     * canceled, then switches to the UI thread to close with a false result and a failure toast. A
     * token thread that succeeds in time calls mTimer.cancel(), which stops the task from firing.
     */
    private void initTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                NotesDebug.d("Request timeout, request is canceled");
                mIsRequestCanceled = true;

                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exitAuthActivity(false);
                            showToast();
                        }
                });
            }
        };
        if (mTimer != null && task != null) {
            mTimer.schedule(task, REQUEST_TIMEOUT);
        }
    }

    /**
     * Created once and reused. Touch and back cannot cancel it; only dismissProgressDialog closes
     * it.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new SmartisanProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
        }

        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The network call runs off the UI thread, and the returned authorization URL is loaded into
     * the web view on the UI thread. If the timeout already fired, the flag is cleared and the URL
     * is dropped; an exception thrown after the timeout is ignored as well.
     */
    private void getRequestTokenAndLoadPage() {
        final Thread requestTokenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final long threadId = Thread.currentThread().getId();
                try {
                    NotesDebug.d("Start to get request token, id:" + threadId);
                    final String url = mProvider.retrieveRequestToken(mConsumer,
                            "x-oauthflow-twitter://callback");

                    if (mIsRequestCanceled) {
                        mIsRequestCanceled = false;
                    } else {
                        if (mTimer != null) {
                            NotesDebug.d("Timer is canceled, id:" + threadId);
                            mTimer.cancel();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mWebView != null) {
                                    mWebView.loadUrl(url);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    if (!mIsRequestCanceled) {
                        NotesDebug.e("Error during OAUth retrieve request token,id:" + threadId
                                + " e:" + e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exitAuthActivity(false);
                                showToast();
                            }
                        });
                    }
                }
            }
        });
        requestTokenThread.start();
    }

    private void getAccessToken(final Uri uri) {
        // Preferences are opened on the calling thread; the token exchange and the profile lookup
        // run on a new thread.
        final SharedPreferences prefs = getSharedPreferences("com_mitara_notes",
                32768);
        final Thread accessTokenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final long threadId = Thread.currentThread().getId();
                NotesDebug.d("Start to get access token, id:" + threadId);
                // The verifier comes from the callback URI's query parameter.
                final String oauth_verifier = uri
                        .getQueryParameter("oauth_verifier");

                try {
                    mProvider.retrieveAccessToken(mConsumer, oauth_verifier);
                    if (mIsRequestCanceled) {
                        mIsRequestCanceled = false;
                    } else {
                        if (mTimer != null) {
                            mTimer.cancel();
                        }

                        // Stores the access token and secret, then reads them back so the consumer
                        // and the twitter4j configuration both use the stored values. commit
                        // writes synchronously, so the reads see the new entries.
                        final SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("pref_twitter_oauth_key",
                                mConsumer.getToken());
                        edit.putString("pref_twitter_oauth_secret",
                                mConsumer.getTokenSecret());
                        edit.commit();

                        final String token = prefs.getString(
                                "pref_twitter_oauth_key", "");
                        final String secret = prefs.getString(
                                "pref_twitter_oauth_secret", "");

                        mConsumer.setTokenWithSecret(token, secret);

                        // Builds a twitter4j client from the consumer and access credentials to
                        // look up the signed-in user's own profile by id. TwitterUserManager then
                        // saves that profile along with the token.
                        ConfigurationBuilder builder = new ConfigurationBuilder();
                        builder.setOAuthConsumerKey(mConsumerKey);
                        builder.setOAuthConsumerSecret(mConsumerSecret);
                        builder.setOAuthAccessToken(token);
                        builder.setOAuthAccessTokenSecret(secret);
                        Configuration conf = builder.build();
                        TwitterFactory twi = new TwitterFactory(conf);
                        Twitter twitter = twi.getInstance();

                        User user = twitter.showUser(twitter.getId());
                        TwitterUserManager.getInstance(getApplicationContext())
                                .saveNewUser(user, token);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exitAuthActivity(true);
                            }
                        });
                    }
                } catch (Exception e) {
                    if (!mIsRequestCanceled) {
                        NotesDebug.e("Fail to get Access Token, id:" + threadId
                                + " Retrieval Error:" + e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                exitAuthActivity(false);
                                showToast();
                            }
                        });
                    }
                }
            }
        });
        accessTokenThread.start();
    }

    @Override
    public void onPageStarted() {
        showProgressDialog();
    }

    /**
     * The dialog is dismissed on every finished page. Reaching exactly the authorize URL ends the
     * screen with a true result.
     */
    @Override
    public void onPageFinished(String url) {
        dismissProgressDialog();
        if (!TextUtils.isEmpty(url)
                && url.equals("https://api.twitter.com/oauth/authorize")) {
            setActivityResult(true);
            finish();
        }
    }

    /**
     * Load errors show a toast but leave the screen open.
     */
    @Override
    public void onReceivedError(int errorCode, String description,
            String failingUrl) {
        showToast();
        NotesDebug.e("Received error, code:" + errorCode + " des:" + description + " url:"
                + failingUrl);
    }

    @Override
    public void onBackPressed() {
        // The result is set to false first, as finishing, which super also does, hands it over.
        exitAuthActivity(false);
        super.onBackPressed();
    }

    /**
     * Stops and destroys the web view and drops the reference, so later null checks skip it.
     */
    private void stopWebView() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Shared exit: dismisses the dialog, sets the boolean result, then finishes.
     */
    private void exitAuthActivity(boolean result) {
        dismissProgressDialog();
        setActivityResult(result);
        finish();
    }

    /**
     * RESULT_OK is used for both outcomes, so the caller must read the boolean extra to tell
     * success from failure.
     */
    private void setActivityResult(boolean result) {
        Intent it = new Intent();
        it.putExtra("twitter_oauth_result_key", result);
        setResult(Activity.RESULT_OK, it);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog and releases the web view as the activity goes away.
        super.onDestroy();
        dismissProgressDialog();
        stopWebView();
    }

    /**
     * Every error path shows the same failure text.
     */
    private void showToast() {
        String strAuth = getResources().getString(R.string.toast_failed_text);
        Toast.makeText(this, strAuth, Toast.LENGTH_SHORT).show();
    }
}
