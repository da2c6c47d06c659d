/*
 * Wraps one cancelable Dialog that shows either a caller-supplied view or an inflated info text,
 * and closes on a tap outside or on the transparent view. The dialog is built once, by whichever
 * setupDialog overload runs first, and later setup calls leave it as it is. showDialog needs a
 * prior setup call; without one it only logs a warning.
 */
package com.draberen.feedbackhelper.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.draberen.feedbackhelper.R;

public class PopInfoDialogController {

    private final static String TAG = PopInfoDialogController.class.getSimpleName();

    private Dialog mInfoDialog;
    private Context mContext;

    public PopInfoDialogController(Context context) {
        mContext = context;
    }

    private void initDialog() {
        mInfoDialog = new Dialog(mContext,
                R.style.pop_info_dialog_style);
        mInfoDialog.setCancelable(true);
        mInfoDialog.setCanceledOnTouchOutside(true);
    }

    public void setupDialog(View v) {
        // A second call with a different view has no effect because the dialog already exists.
        if (mInfoDialog == null) {
            initDialog();
            mInfoDialog.setContentView(v);
            initTransparentView(v);
        }

    }

    private void initTransparentView(View v){
        // The content view must contain this id, since the click listener is set on the result
        // directly.
        View transView = v.findViewById(R.id.transparent_view);
        transView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInfoDialog.dismiss();
            }
        });
    }

    public void setupDialog(String info) {
        if (mInfoDialog == null) {
            initDialog();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.setting_item_popup_info_view, null);
            TextView popInfoTextView = (TextView)view.findViewById(R.id.popup_info_text);
            popInfoTextView.setText(info);
            mInfoDialog.setContentView(view);
            initTransparentView(view);
        }
    }

    public void showDialog() {
        if (mInfoDialog == null) {
            Log.w(TAG, "plz init the dialog first!");
            return;
        }
        // Skips show() while the dialog is visible, so repeated calls do nothing.
        if (!mInfoDialog.isShowing()) {
            mInfoDialog.show();
        }
    }
}
