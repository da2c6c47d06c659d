/*
 * Inflates the section layout and fills it from a ProductsAdapter created with this app's own
 * package name. It also registers a receiver for package adds and removals, and the rows are
 * rebuilt whenever the adapter reports a change. The receiver is registered in the constructor and
 * unregistered only in onDestroy, which the owner has to call.
 */
package com.draberen.moreapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.draberen.libmoreapps.R;

/**
 * The "more apps" section of the settings screen: one row per bundled app, kept up to date while
 * apps are installed or removed.
 */
public class AppsView extends LinearLayout {

    private ProductsAdapter mAdapter;
    private LinearLayout mAppList;

    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts carry the package as a package: Uri, so without data there is
            // nothing to look up.
            if (intent.getData() == null) {
                return;
            }
            // Any action other than ADDED, which here can only be REMOVED, counts as a removal.
            boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
            // getSchemeSpecificPart gives the bare package name. A true result from updateAppState
            // is the only thing that triggers a rebuild.
            if (mAdapter.updateAppState(intent.getData().getSchemeSpecificPart(), added)) {
                updateList();
            }
        }
    };

    public AppsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.more_apps_layout, this, true);
        mAppList = (LinearLayout) findViewById(R.id.app_list);
        mAdapter = new ProductsAdapter(context, context.getPackageName());
        updateList();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(mPackageReceiver, filter);
    }

    private void updateList() {
        // Rows are rebuilt from scratch with no recycled views, so a change in the adapter's count
        // shows up.
        mAppList.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAppList.addView(mAdapter.getView(i, null, mAppList));
        }
    }

    /**
     * Uses getContext, the same Context the receiver was registered on in the constructor.
     */
    public void onDestroy() {
        getContext().unregisterReceiver(mPackageReceiver);
    }
}
