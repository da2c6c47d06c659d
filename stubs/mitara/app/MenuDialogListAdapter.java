/*
 * Stand-in for the vendor framework's menu list adapter (mitara.app.MenuDialogListAdapter): one
 * row a title; MenuDialog runs the row's listener when it is picked.
 */
package mitara.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class MenuDialogListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<String> mTitles;
    private final List<View.OnClickListener> mListeners;

    public MenuDialogListAdapter(Context context, List<String> titles, List<View.OnClickListener> listeners) {
        mContext = context;
        mTitles = titles;
        mListeners = listeners;
    }

    @Override
    public int getCount() {
        return mTitles.size();
    }

    @Override
    public Object getItem(int position) {
        return mTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(18);
        view.setText(mTitles.get(position));
        return view;
    }

    void onItemClick(int position, View view) {
        View.OnClickListener listener = mListeners.get(position);
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
