/*
 * Renders one note row in a list. bindCursor turns the cursor's current row into a NotesData and
 * fills the views that onFinishInflate looked up, so inflation must finish before any bind. A call
 * note shows call info in place of the time and "ago" texts, and a thumbnail changes the summary's
 * right padding. A swipe handled by the grandparent HorizontalScrollListView drives onScrollStart
 * and onScrollRestored. These two show or hide the delete button, and add or remove a touch
 * handler that closes the swipe.
 */
package com.mitara.notes.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.notes.ListFragment;
import com.mitara.notes.R;
import com.mitara.notes.data.NotesData;
import com.mitara.notes.hslv.HorizontalScrollListView;
import com.mitara.notes.utils.NotesUtil;

public class ListNotesItemLayout extends RelativeLayout {
    /**
     * Row data from the latest bind; it is also set as the favourite icon's tag.
     */
    private NotesData mNotes;
    private Context mContext;
    private ImageView mFavImageView;
    private ImageView mDownLockerImage;
    private TextView mTimeTextView;
    private TextView mSummaryTextView;
    private TextView mAgoTextView;
    private TextView mCallInfo;
    private LinearLayout mLinearLayoutDetail;
    private View mDeleteButton;
    private String mHlStr;
    private ImageView mNotesThumbPics;

    public ListNotesItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void bindCursor(Cursor cursor, String highlight) {
        mHlStr = highlight;
        bind(cursor);
    }

    /**
     * Each branch sets visibility in both directions, so a view hidden by an earlier bind of this
     * same layout is shown again when the next note needs it.
     */
    private void bind(Cursor cursor) {
        mNotes = new NotesData(cursor);

        // A null title becomes an empty summary instead of being passed to trim.
        String summary = (mNotes.mTitle == null ? "" : NotesUtil.trim(mNotes.mTitle));
        mSummaryTextView.setText(summary);
        mFavImageView.setSelected(mNotes.mFav == 1);
        // The clip icon is hidden while the list is in drag mode and shown otherwise.
        if (ListFragment.isDragMode()) {
            mDownLockerImage.setVisibility(View.INVISIBLE);
        } else {
            mDownLockerImage.setVisibility(View.VISIBLE);
        }

        // A non-zero call time marks a call note. The call info line then replaces both the time
        // and the "ago" texts.
        if (mNotes.mCallTime != 0) {
            mCallInfo.setText(NotesUtil.getCallInfo(mNotes, true, mCallInfo));
            mTimeTextView.setVisibility(View.GONE);
            mAgoTextView.setVisibility(View.GONE);
            mCallInfo.setVisibility(View.VISIBLE);
        } else {
            mTimeTextView.setVisibility(View.VISIBLE);
            mAgoTextView.setVisibility(View.VISIBLE);
            mCallInfo.setVisibility(View.GONE);
            mTimeTextView.setText(NotesUtil.buildTime(mNotes.mTime));
            mAgoTextView.setText(NotesUtil.buildAgoText(mContext, mNotes.mTime) + "  ");
        }

        // A null or empty thumbnail path hides the picture and uses the right padding sized for a
        // row without a picture.
        if (TextUtils.isEmpty(mNotes.mThumbPic)){
            mNotesThumbPics.setVisibility(View.GONE);
            mSummaryTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.list_item_summary_padding_left), 0,
                getResources().getDimensionPixelSize(R.dimen.list_item_summary_padding_right_without_pic), 0);
        } else {
            mNotesThumbPics.setVisibility(View.VISIBLE);
            mSummaryTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.list_item_summary_padding_left), 0,
                    getResources().getDimensionPixelSize(R.dimen.list_item_summary_padding_right_pic), 0);
        }

        // Tagging the favourite icon with the NotesData means a listener that receives the icon
        // view can read the note from its tag.
        mFavImageView.setTag(mNotes);
    }

    public NotesData getNotesData() {
        return mNotes;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLinearLayoutDetail = (LinearLayout)findViewById(R.id.linearlayout_detail);
        mTimeTextView = (TextView)findViewById(R.id.textview_time);
        mSummaryTextView = (TextView)findViewById(R.id.textview_summary);
        mDeleteButton = findViewById(R.id.button_delete);
        mAgoTextView = (TextView)findViewById(R.id.textview_ago);
        mFavImageView = (ImageView)findViewById(R.id.imageview_fav);
        mDownLockerImage = (ImageView)findViewById(R.id.imageview_clip);
        mCallInfo = (TextView)findViewById(R.id.textview_call_info);
        mNotesThumbPics = (ImageView) findViewById(R.id.notesThumbPics);
    }

    /**
     * Runs when the row is swiped open. It swaps the clip drawable and starts watching presses on
     * the detail area.
     */
    public void onScrollStart() {
        mDeleteButton.setVisibility(View.VISIBLE);
        mDownLockerImage.setBackgroundResource(R.drawable.note_item_clip_up);

        mLinearLayoutDetail.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The grandparent is cast to HorizontalScrollListView, so this row must sit
                // exactly two levels below one.
                HorizontalScrollListView hslv = (HorizontalScrollListView)(ListNotesItemLayout.this.getParent().getParent());
                int mItemDelRightBtnEdge = hslv.getBtnsWidth();
                // Only an ACTION_DOWN to the right of the buttons' width, while the delete button
                // is visible, closes the swipe and consumes the event. For example, with a width
                // of 120 px a press at x=200 restores the row, while x=80 falls through to normal
                // handling.
                if (event.getX() > mItemDelRightBtnEdge && mDeleteButton.getVisibility() == View.VISIBLE
                        && event.getAction() == MotionEvent.ACTION_DOWN) {
                    hslv.restoreScrollState(true);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Undoes onScrollStart. It hides the delete button, puts back the normal clip drawable and
     * removes the touch handler.
     */
    public void onScrollRestored() {
        mDeleteButton.setVisibility(View.GONE);
        mDownLockerImage.setBackgroundResource(R.drawable.note_item_clip_normal);
        mLinearLayoutDetail.setOnTouchListener(null);
    }

    @Override
    public void setOnClickListener(View.OnClickListener clickListener) {
        mDeleteButton.setOnClickListener(clickListener);
        mFavImageView.setOnClickListener(clickListener);
    }
}
