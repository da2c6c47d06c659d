/*
 * Wraps a MenuDialog whose list adapter shares this object's title and listener lists. Changing
 * those lists and notifying the adapter therefore updates the menu. The constructor builds the
 * dialog at once, so show, hide, title and button calls work right after construction.
 * addActionItem replaces all entries and resolves each title resource to text.
 */
package com.mitara.notes.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.mitara.notes.R;

import java.util.ArrayList;
import java.util.List;

import mitara.app.MenuDialog;
import mitara.app.MenuDialogListAdapter;

public class NotesActionMenu {
    private MenuDialog mMenuDialog;
    private MenuDialogListAdapter mMenuDialogListAdapter;
    /**
     * Parallel to mTitles: index i holds the listener for title i.
     */
    private ArrayList<View.OnClickListener> mItemsClickListeners = new ArrayList<View.OnClickListener>();
    private ArrayList<String> mTitles = new ArrayList<String>();
    Context mContext;
    /**
     * One menu entry: a string resource id and the listener run when that entry is chosen.
     */
    public static class ActionItem {
        int title;
        View.OnClickListener ocl;

        public ActionItem(int title, View.OnClickListener ocl) {
            this.title = title;
            this.ocl = ocl;
        }
    }

    public NotesActionMenu(Context context) {
        mContext = context;
        buildDialog();
    }

    public void show() {
        mMenuDialog.show();
    }

    public void hide() {
        mMenuDialog.hide();
    }

    public void dismiss() {
        mMenuDialog.dismiss();
    }

    public boolean isShowing() {
        // Returns false when no dialog exists.
        return mMenuDialog != null && mMenuDialog.isShowing();
    }

    public void setMenuTitle(int id) {
        mMenuDialog.setTitle(id);
    }

    public void setMenuTitle(String title) {
        mMenuDialog.setTitle(title);
    }

    /**
     * Replaces rather than appends. Both lists are cleared and the adapter notified before the new
     * items go in, then notified again once they are all added.
     */
    public void addActionItem(List<ActionItem> actionItems) {
        mItemsClickListeners.clear();
        mTitles.clear();
        mMenuDialogListAdapter.notifyDataSetChanged();
        for (ActionItem menuItem : actionItems) {
            addActionItem(menuItem.title, menuItem.ocl);
        }
        mMenuDialogListAdapter.notifyDataSetChanged();
    }

    /**
     * Entries are deduplicated by resolved text. A later item whose title string equals an earlier
     * one is dropped along with its listener; for example, two items naming the same resource keep
     * only the first listener.
     */
    private void addActionItem(int title, View.OnClickListener ocl) {
        String str = mContext.getResources().getString(title);
        if (!mTitles.contains(str)) {
            mTitles.add(str);
            mItemsClickListeners.add(ocl);
        }
    }

    /**
     * The adapter receives the lists themselves. That is why the methods above change mTitles and
     * mItemsClickListeners in place instead of replacing them.
     */
    private void buildDialog() {
        if (mMenuDialog == null) {
            mMenuDialog = new MenuDialog(mContext);
            mMenuDialog.setTitle(R.string.share_dialog_send_method);
        }
        mMenuDialogListAdapter = new MenuDialogListAdapter(mContext, mTitles, mItemsClickListeners);
        mMenuDialog.setAdapter(mMenuDialogListAdapter);
    }

    public void setNegativeButton(View.OnClickListener onClickListener) {
        mMenuDialog.setNegativeButton(onClickListener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismiss) {
        mMenuDialog.setOnDismissListener(onDismiss);
    }
}
