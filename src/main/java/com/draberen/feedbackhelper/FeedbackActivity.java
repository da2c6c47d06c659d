/*
 * Hosts the feedback form and applies the caller's options from the intent extras. onCreate styles
 * the title bar and makes its back button call finish. On first creation only, it adds
 * ProblemDescriptionFragment to launcher_container. The fragment later asks this activity for the
 * app name and package name, which fall back to this app's label and package when the extras are
 * absent. finish plays the caller's animation pair when one was given.
 */
package com.draberen.feedbackhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.draberen.feedbackhelper.view.FeedbackTitle;

/**
 * The "report a problem" screen. Extras, all optional: "theme_style" ("deep" for the dark title bar), "app_name"
 * and "package_name" (what the report is about; default this app), "back_text" (the back button's label) and
 * "mitara.intent.extra.ANIM_RESOURCE_ID" (the enter and exit animations played when the screen closes).
 */
public class FeedbackActivity extends Activity {

    public static final String EXTRA_THEME_STYLE = "theme_style";
    public static final String EXTRA_APP_NAME = "app_name";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_BACK_TEXT = "back_text";
    public static final String EXTRA_ANIM_RESOURCE_ID = "mitara.intent.extra.ANIM_RESOURCE_ID";
    public static final String THEME_DEEP = "deep";

    private int[] mAnimIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        Intent intent = getIntent();
        // Read once here and kept for finish, which runs after the activity is done with its
        // intent.
        mAnimIds = intent.getIntArrayExtra(EXTRA_ANIM_RESOURCE_ID);
        FeedbackTitle title = (FeedbackTitle) findViewById(R.id.view_title);
        // Only the exact value "deep" selects the dark style; any other value, or no extra, gives
        // the light one.
        title.setDeepStyle(THEME_DEEP.equals(intent.getStringExtra(EXTRA_THEME_STYLE)));
        String backText = intent.getStringExtra(EXTRA_BACK_TEXT);
        if (!TextUtils.isEmpty(backText)) {
            title.setBackText(backText);
        }
        title.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.launcher_container, new ProblemDescriptionFragment()).commit();
        }
    }

    String getReportAppName() {
        String name = getIntent().getStringExtra(EXTRA_APP_NAME);
        // Only a missing extra falls back to this app's label; an empty string is used as given.
        return name != null ? name : getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    String getReportPackageName() {
        String name = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        return name != null ? name : getPackageName();
    }

    @Override
    public void finish() {
        super.finish();
        // Exactly two ids are needed, the enter animation then the exit one. Any other length
        // keeps the default transition.
        if (mAnimIds != null && mAnimIds.length == 2) {
            overridePendingTransition(mAnimIds[0], mAnimIds[1]);
        }
    }
}
