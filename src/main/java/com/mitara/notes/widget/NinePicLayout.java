/*
 * Shows a row of picked image thumbnails, one inflated ImageView per URI, each filled by a
 * BitmapWorkerTask started in addImgUri. Two parallel lists hold the Uri objects and their string
 * forms at matching indexes. A tap on a thumbnail is mapped back to that index and reported
 * together with the string list. updateChildViews rebuilds both lists and all children, while
 * deleteUri trims only the lists.
 */
package com.mitara.notes.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitara.notes.R;
import com.mitara.notes.utils.BitmapWorkerTask;
import com.mitara.notes.utils.NotesDebug;

import java.util.ArrayList;
import java.util.List;

public class NinePicLayout extends LinearLayout implements View.OnClickListener {
    public static final String NINE_PIC_SELECT_ID_KEY = "select_id";
    private LayoutInflater mInflater;
    /**
     * Same order as mStrings, so an index in one refers to the same image in the other.
     */
    private ArrayList<Uri> mSelectUris = new ArrayList<Uri>();
    private ArrayList<String> mStrings = new ArrayList<String>();
    private OnNinePicClickListener mListener;
    private LinearLayout.LayoutParams mLayoutParams;
    public static final String NINE_PIC_KEY = "nine_pic";

    public NinePicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Fixed thumbnail width and height from dimension resources, shared by every child.
        mLayoutParams = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.share_weibo_9pic_w),
                (int)getResources().getDimension(R.dimen.share_weibo_9pic_h));
    }

    public void setOnNinePicClickListener(OnNinePicClickListener listener) {
        this.mListener = listener;
    }


    @Override
    public void onClick(View v) {
        NotesDebug.d("NipicItem-onclick : " + v.getTag());
        int id = -1;
        Object tag = v.getTag();
        for (int i = 0; i < mSelectUris.size(); i++) {
            if (tag == mSelectUris.get(i)) {
                id = i;
                break;
            }
        }

        if (this.mListener != null) {
            this.mListener.onNinePicClick(this.mStrings, id);
        }
    }

    public interface OnNinePicClickListener {
        void onNinePicClick(List<String> ninePic, int selectionID);
    }

    public void addImgUri(List<Uri> uris) {
        for (Uri uri: uris) {
            addImgUri(uri);
        }
    }

    /**
     * Removes the first entry equal to the URI from each list, matching by equals rather than by
     * identity.
     */
    public void deleteUri(Uri uris) {
        {
            mSelectUris.remove(uris);
            mStrings.remove(uris.toString());
        }
    }

    public void deleteUri(List<Uri> uris) {
        for (Uri uri: uris) {
            deleteUri(uri);
        }
    }

    public List<String> getImageUriStrings() {
        return mStrings;
    }

    /**
     * Appends to both lists first. It then inflates an item view tagged with this same Uri object
     * so that onClick can resolve its index.
     */
    public void addImgUri(Uri uri) {
        mSelectUris.add(uri);
        mStrings.add(uri.toString());
        int size = mSelectUris.size();
        ImageView mImageView = (ImageView) mInflater.inflate(R.layout.ninepic_item, null);
        mImageView.setOnClickListener(this);
        mImageView.setTag(uri);
        addChildView(uri, mImageView);
        if (size > 0) {
            BitmapWorkerTask task = new BitmapWorkerTask(mImageView, getContext());
            task.execute(uri);
        }
    }

    /**
     * Clears both lists and every child before re-adding, so the result holds exactly the given
     * URIs in the given order.
     */
    public void updateChildViews(List<Uri> uris) {
        mStrings.clear();
        mSelectUris.clear();
        removeAllViews();
        addImgUri(uris);
    }

    /**
     * Called after the URI has been appended, so mSelectUris.size() already counts the new image.
     * The margined params are a copy, so the shared mLayoutParams object itself is never altered.
     */
    private void addChildView(Uri source, ImageView tagView) {
        if (mSelectUris.size() == 0) {
            addView(tagView, mLayoutParams);
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mLayoutParams);
            lp.setMargins((int)getResources().getDimension(R.dimen.share_weibo_9pic_magleft), 0, 0, 0);
            addView(tagView, lp);
        }
    }

}
