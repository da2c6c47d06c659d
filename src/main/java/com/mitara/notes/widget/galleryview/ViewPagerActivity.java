/*
 * A full-screen pager over the picture Uri strings passed in the intent, with a "current/total"
 * counter. Each page is a new ImageView whose picture a BitmapWorkerTask loads. mUris is shared by
 * the adapter, the counter and the delete button. After each removal it calls notifyDataSetChanged
 * and updatePicId, or finishes when the list is empty. The back button, system back and deleting
 * the last picture all finish with RESULT_OK and the current list, even when nothing was deleted.
 */
package com.mitara.notes.widget.galleryview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitara.notes.R;
import com.mitara.notes.utils.BitmapWorkerTask;
import com.mitara.notes.widget.NinePicLayout;

import java.util.ArrayList;

/**
 * Full-screen viewer of the share screen's pictures ("nine_pic", opened at "select_id"). The
 * user may delete pictures; the result is RESULT_OK with the remaining "nine_pic" list.
 */
public class ViewPagerActivity extends Activity implements View.OnClickListener {
    private ArrayList<String> mUris;
    private ViewPager mViewPager;
    private TextView mPicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_single_gallery_activity);
        Intent intent = getIntent();
        mUris = intent.getStringArrayListExtra(NinePicLayout.NINE_PIC_KEY);
        // A missing extra is treated as an empty list, which gives no pages and a blank counter.
        if (mUris == null) {
            mUris = new ArrayList<String>();
        }
        mPicId = (TextView) findViewById(R.id.gallery_pic_id);
        findViewById(R.id.gallery_back_btn).setOnClickListener(this);
        findViewById(R.id.gallery_delete_btn).setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.weibo_nine_pic_gallery);
        mViewPager.setAdapter(new GalleryAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePicId();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Negative ids are clamped to 0 here. ViewPager itself clamps ids past the last page, and
        // false skips the scroll animation.
        mViewPager.setCurrentItem(Math.max(0,
                intent.getIntExtra(NinePicLayout.NINE_PIC_SELECT_ID_KEY, 0)), false);
        // Starting at item 0 fires no page-selected callback, so the counter is set here
        // explicitly.
        updatePicId();
    }

    private void updatePicId() {
        // Position 1 of 3 pictures shows "2/3".
        mPicId.setText(mUris.isEmpty() ? "" : (mViewPager.getCurrentItem() + 1) + "/" + mUris.size());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.gallery_back_btn) {
            finishWithResult();
        } else if (id == R.id.gallery_delete_btn && !mUris.isEmpty()) {
            // The pager keeps its index, which now points at the next picture. After the last
            // picture is deleted, the pager moves back to the new last page when the data changes.
            mUris.remove(mViewPager.getCurrentItem());
            if (mUris.isEmpty()) {
                finishWithResult();
            } else {
                mViewPager.getAdapter().notifyDataSetChanged();
                updatePicId();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * The result carries the activity's live list, including any deletions.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(NinePicLayout.NINE_PIC_KEY, mUris);
        setResult(RESULT_OK, data);
        finish();
    }

    private class GalleryAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mUris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ViewPagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The view was just added with MATCH_PARENT layout params, which are negative, so the
            // task fits the picture to the screen size.
            new BitmapWorkerTask(imageView, ViewPagerActivity.this)
                    .execute(Uri.parse(mUris.get(position)));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Without it the pager would keep the old views at their old positions and could still
         * show a deleted picture.
         */
        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a deletion.
            return POSITION_NONE;
        }
    }
}
