/*
 * Draws the ruled lines of the note detail view as a list of blank rows below a header, and starts
 * hidden. Callers set the row count and the scroll offset so the lines follow the note text.
 */
package com.mitara.notes.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitara.notes.R;
import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.widget.notespic.VerticalRepeatDrawable;

public class DetailNoteBackView extends ListView {
    private int mItemCount;
    private int mLineHeight;

    public DetailNoteBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View headerView = inflater.inflate(R.layout.detail_note_header, this, false);
        addHeaderView(headerView);
        setAdapter(new Adapter(getContext(), R.layout.detail_note_item_text_line));
        setDividerHeight(0);
        this.setVisibility(View.GONE);
        mLineHeight = NotesUtil.getImageHeight(context, R.drawable.note_paper_middle);
    }

    public void setItemCount(int count) {
        // Keeps twenty rows beyond the given count. Until this is called, the list has no rows.
        mItemCount = count + 20;
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        // For any position other than 0, the offset is reduced modulo the line height, so only the
        // offset within one line is kept. For example, a height of 40 turns -95 into -15. Position
        // 0 keeps y unchanged.
        super.setSelectionFromTop(position, position != 0 ? (y % mLineHeight) : y);
    }

    private class Adapter extends ArrayAdapter {

        public Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, R.id.detail_note_text_line);
        }

        @Override
        public int getCount() {
            return mItemCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter writes getItem(position), which is the row number, into the text view.
            // It is cleared below so each row shows as a blank line over the repeating line
            // background.
            final View v = super.getView(position, convertView, parent);
            v.setBackground(new VerticalRepeatDrawable(v.getResources(), R.drawable.detail_note_paper_line_botttom));
            TextView text = (TextView) v.findViewById(R.id.detail_note_text_line);
            text.setLineSpacing(0f, 1f);
            text.setText("");
            return v;
        }
    }
}
