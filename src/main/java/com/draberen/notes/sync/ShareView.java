/*
 * Shows a bottom sheet of six share targets. Each target's view id, icon, greyed icon and package
 * sit at the same index in four parallel arrays. At construction, and whenever
 * checkActiveComponent runs again, each target is marked active if its package is installed, and
 * its icon and opacity are set to match. A click on an active target sends the share text as a
 * plain ACTION_SEND to that package, or to one fixed activity for the timeline target, and closes
 * the sheet on success. An inactive target or a missing activity only shows a toast.
 */
package com.draberen.notes.sync;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.draberen.notes.R;
import com.mitara.notes.utils.Constants;

/**
 * The sheet that shares the app's download message with a social app. Targets whose app is not
 * installed are greyed and only say so; the cancel button is handed to the settings screen, whose
 * click handler closes the sheet.
 */
public class ShareView extends Dialog {

    /**
     * The four arrays have to keep the same length and order, because index i in each describes
     * the same target.
     */
    private static final int[] TARGET_IDS = { R.id.share_weibo, R.id.share_weixin,
            R.id.share_weixin_timeline, R.id.share_qzone, R.id.share_twitter, R.id.share_facebook };
    private static final int[] ICONS = { R.drawable.weibo, R.drawable.wx, R.drawable.pyq,
            R.drawable.qzone, R.drawable.twitter, R.drawable.fb };
    private static final int[] ICONS_INVALID = { R.drawable.weibo_invail, R.drawable.wx_invail,
            R.drawable.pyq_invail, R.drawable.qzone_invail, R.drawable.twitter_invail, R.drawable.fb_invail };
    /**
     * Two targets share one package, so installing it activates both.
     */
    private static final String[] PACKAGES = { Constants.SINA_WEIBO_PKG_NAME, "com.tencent.mm",
            "com.tencent.mm", "com.qzone", "com.twitter.android", "com.facebook.katana" };
    /** WeChat's Moments entry; the other targets take the text in their package's own share screen. */
    private static final String WEIXIN_TIMELINE_CLASS = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    /**
     * Filled by checkActiveComponent, which the constructor calls once the views exist.
     */
    private boolean[] mActive = new boolean[TARGET_IDS.length];

    public ShareView(MoreActivity activity) {
        super(activity, R.style.ShareDialogTheme);
        setContentView(R.layout.setting_share);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.share_cancel).setOnClickListener(activity);
        for (int i = 0; i < TARGET_IDS.length; i++) {
            // A final copy of the index is needed so the anonymous listener can capture it.
            final int target = i;
            findViewById(TARGET_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share(target);
                }
            });
        }
        checkActiveComponent();
    }

    public void checkActiveComponent() {
        PackageManager pm = getContext().getPackageManager();
        for (int i = 0; i < TARGET_IDS.length; i++) {
            try {
                // Only the package's presence is checked; whether it has a matching share activity
                // is found out only when startActivity runs.
                pm.getPackageInfo(PACKAGES[i], 0);
                mActive[i] = true;
            } catch (PackageManager.NameNotFoundException e) {
                mActive[i] = false;
            }
            TextView target = (TextView) findViewById(TARGET_IDS[i]);
            // The icon goes on top, and greyed targets also drop to half opacity.
            target.setCompoundDrawablesWithIntrinsicBounds(0, mActive[i] ? ICONS[i] : ICONS_INVALID[i], 0, 0);
            target.setAlpha(mActive[i] ? 1f : 0.5f);
        }
    }

    private void share(int target) {
        // Uses the state from the last checkActiveComponent run, not a fresh lookup.
        if (!mActive[target]) {
            Toast.makeText(getContext(), R.string.share_disable_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.share_msg));
        // Compared by view id, so the timeline target is found by its id rather than by its index.
        if (TARGET_IDS[target] == R.id.share_weixin_timeline) {
            intent.setClassName(PACKAGES[target], WEIXIN_TIMELINE_CLASS);
        } else {
            // setPackage lets the system pick that package's own activity for ACTION_SEND.
            intent.setPackage(PACKAGES[target]);
        }
        try {
            getContext().startActivity(intent);
            // Dismissed only after a successful start, so the sheet stays open when the toast
            // shows.
            dismiss();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.share_disable_toast, Toast.LENGTH_SHORT).show();
        }
    }
}
