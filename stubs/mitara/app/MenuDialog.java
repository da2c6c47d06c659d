/*
 * Stand-in for the vendor framework's bottom menu dialog (mitara.app.MenuDialog): a title, the
 * rows of its adapter, an optional positive button and a cancel button. Picking a row or the
 * positive button runs its listener and closes the dialog.
 */
package mitara.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class MenuDialog extends Dialog {

    private final TextView mTitle;
    private final ListView mList;
    private final Button mPositive;
    private final Button mCancel;
    private View.OnClickListener mNegativeListener;

    public MenuDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.DKGRAY);
        mTitle.setPadding(24, 24, 24, 24);
        mList = new ListView(context);
        mPositive = new Button(context);
        mPositive.setVisibility(View.GONE);
        mPositive.setTextColor(Color.RED);
        mCancel = new Button(context);
        mCancel.setText(android.R.string.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mNegativeListener != null) {
                    mNegativeListener.onClick(v);
                }
            }
        });
        root.addView(mTitle);
        root.addView(mList);
        root.addView(mPositive);
        root.addView(mCancel);
        setContentView(root);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setAdapter(final MenuDialogListAdapter adapter) {
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                adapter.onItemClick(position, view);
            }
        });
    }

    public void setPositiveButton(int textId, final View.OnClickListener listener) {
        mPositive.setText(textId);
        mPositive.setVisibility(View.VISIBLE);
        mPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onClick(v);
            }
        });
    }

    /** A red positive button marks a destructive action; a plain one otherwise. */
    public void setPositiveRedBg(boolean red) {
        mPositive.setTextColor(red ? Color.RED : Color.BLACK);
    }

    public void setNegativeButton(View.OnClickListener listener) {
        mNegativeListener = listener;
    }
}
