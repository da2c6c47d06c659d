/*
 * Shows the experience-plan text as a local HTML page from the app's assets, with the page picked
 * by the device's country. The screen has two modes, chosen by the intent extra
 * Constants.INTENT_EXTRA_FROM_DIALOG. When it is opened from the first-launch dialog in
 * NewNotesActivity, it shows a confirm button and leaves with a slide-down animation. When it is
 * opened from UserExperienceActivity, it shows a back button and leaves with a left/right
 * animation. onCreate sets up the WebView, which starts loading at once, before it reads that
 * extra in updateTitleBar. finish() depends on the flag that updateTitleBar sets.
 */
package com.draberen.notes;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.mitara.notes.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.util.TextUtils;

public class ExperiencePlanContentActivity extends BaseActivity {

    /**
     * Prefix for WebView URLs that point into the APK's assets folder; getInfoFile puts it in
     * front of the chosen file name.
     */
    private static final String ASSETS_FILE_PREFIX = "file:///android_asset/";
    private static final String USER_PLAN_FILE_NAME = "smartisan_experience_plan_content.html";
    private static final String USER_PLAN_FILE_NAME_TW = "smartisan_experience_plan_content_tw.html";
    private static final String USER_PLAN_FILE_NAME_EN = "smartisan_experience_plan_content_en.html";

    private WebView mWebview;
    /**
     * Stays false when the activity is started without an intent or without the extra.
     * updateTitleBar sets it, and finish() uses it to choose the exit animation.
     */
    private boolean mFromDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experience_content);
        initWebView();
        showDialog(true);
        updateTitleBar();
    }

    private void updateTitleBar() {
        Resources res = this.getResources();

        /// Initial back button.
        TextView backBtn = (TextView) this
                .findViewById(R.id.setting_titlebar_back);
        backBtn.setBackgroundResource(R.drawable.setting_back_arrow);
        Button confirmBtn = (Button) findViewById(R.id.setting_titlebar_confirm);
        Intent intent = getIntent();
        if (intent != null) {
            // NewNotesActivity.startExperienceContentActivity passes true here.
            // UserExperienceActivity passes no extra, so this reads false.
            mFromDialog = intent.getBooleanExtra(Constants.INTENT_EXTRA_FROM_DIALOG, false);
            // The two branches are mirror images. Exactly one of the back and confirm buttons is
            // visible, and both of them only call finish().
            if (mFromDialog) {
                backBtn.setVisibility(View.GONE);
                confirmBtn.setVisibility(View.VISIBLE);
                confirmBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });
            } else {
                backBtn.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.GONE);
                backBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }
                });
            }
        }

        /// Initial activity title.
        TextView titleBtn = (TextView) this
                .findViewById(R.id.setting_titlebar_title);
        String titleStr = res.getString(R.string.user_experience_title_txt);
        titleBtn.setText(titleStr);
    }

    private void initWebView() {

        mWebview = (WebView) findViewById(R.id.experience_plan_info);

        WebSettings settings = mWebview.getSettings();
        // The three settings below limit the view to static local content. Form data is not saved,
        // no network request is made, and scripts do not run, so the page must be plain HTML
        // inside the assets.
        settings.setSaveFormData(false);
        settings.setBlockNetworkLoads(true); // block all network request
        settings.setJavaScriptEnabled(false);

        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    showDialog(false);
                }
            }
        });

        loadUrl();
    }

    private void loadUrl() {
        String htmlFile = getInfoFile();
        // getInfoFile returns null when the country is empty or the asset is missing. In that case
        // nothing is loaded and the view stays blank.
        if (mWebview != null && htmlFile != null) {
            mWebview.loadUrl(htmlFile);
        }
    }

    private String getInfoFile() {
        String fileName = null;
        // pick the page by country
        String country = Locale.getDefault().getCountry();
        if (!TextUtils.isEmpty(country)) {
            if (country.equals("CN")) {
                // simple chinese
                fileName = USER_PLAN_FILE_NAME;
            } else if (country.equals("TW")) {
                // tradition chinese
                fileName = USER_PLAN_FILE_NAME_TW;
            } else {
                // default
                fileName = USER_PLAN_FILE_NAME_EN;
            }
        }
        // The asset is checked before the URL is built, so a missing page gives null instead of a
        // URL that cannot be loaded.
        fileName = fileName != null && isAssetFileExist(fileName) ? ASSETS_FILE_PREFIX + fileName : null;
        return fileName;
    }

    /**
     * Checks whether an asset exists by trying to open it. A successful open returns true and the
     * stream is closed again. An IOException, for example when there is no such asset, returns
     * false.
     */
    private boolean isAssetFileExist(String filename) {
        boolean result = false;
        AssetManager am = getResources().getAssets();
        InputStream is = null;
        try {
            is = am.open(filename);
            if (is != null) {
                result = true;
                is.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    private void showDialog(boolean isShow) {
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation matches how the screen was entered. From the dialog it slides down,
        // which pairs with the pop-up entry in NewNotesActivity. Otherwise it plays the left/right
        // pair used by the settings screens.
        if (mFromDialog) {
            overridePendingTransition(R.anim.fake_anim, R.anim.slide_down_out);
        } else {
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // freeMemory is called before destroy, because the view cannot be used after destroy.
        if (mWebview != null) {
            mWebview.freeMemory();
            mWebview.destroy();
        }
    }
}
