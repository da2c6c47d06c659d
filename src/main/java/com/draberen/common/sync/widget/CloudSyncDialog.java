/*
 * Dialog styled with CloudSyncDialogTheme; its content layout is supplied later by resource id
 * through initDialog.
 */
package com.draberen.common.sync.widget;

import android.app.Dialog;
import android.content.Context;

import com.draberen.common.sync.R;

public class CloudSyncDialog extends Dialog {

    public CloudSyncDialog(Context context) {
        super(context, R.style.CloudSyncDialogTheme);
    }

    public void initDialog(int layoutSource) {
        setContentView(layoutSource);
    }
}
