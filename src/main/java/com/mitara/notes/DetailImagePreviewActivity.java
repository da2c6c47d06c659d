/*
 * Shows a note's pictures full screen in a ViewPager built from intent extras: a list of sources,
 * an optional matching list of descriptions and the index to open at. The pager inflates each page
 * when it asks for one. Each page loads its picture through ImageLoader and hides its spinner when
 * loading succeeds or fails. Pages the pager drops are removed from the container.
 */
package com.mitara.notes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitara.notes.utils.NotesUtil;
import com.mitara.notes.utils.ToolsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * Full-screen pager over a note's pictures with their descriptions and a "n/count" mark, opened
 * at the given one; a spinner shows until each picture is loaded.
 */
public class DetailImagePreviewActivity extends Activity {
    /**
     * Extra names are this prefix plus image_infos_src, image_infos_des and current_item.
     */
    private static final String EXTRA_PREFIX = "com.mitara.notes.NotesActivity.";

    private ArrayList<String> mSrcs;
    private ArrayList<String> mDescribes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_note_image_pager);
        mSrcs = getIntent().getStringArrayListExtra(EXTRA_PREFIX + "image_infos_src");
        mDescribes = getIntent().getStringArrayListExtra(EXTRA_PREFIX + "image_infos_des");
        // A missing list becomes empty, so getCount returns 0 and no page is built.
        if (mSrcs == null) {
            mSrcs = new ArrayList<String>();
        }
        ViewPager pager = (ViewPager) findViewById(R.id.detail_note_image_pager);
        pager.setAdapter(new ImagePagerAdapter());
        // A negative index from the intent is raised to 0.
        pager.setCurrentItem(Math.max(0, getIntent().getIntExtra(EXTRA_PREFIX + "current_item", 0)));
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mSrcs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is returned by instantiateItem as its own key, so the view and the
            // object are the same.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View item = LayoutInflater.from(DetailImagePreviewActivity.this)
                    .inflate(R.layout.item_pager_image, (ViewGroup) container, false);
            String src = mSrcs.get(position);
            String uri = NotesUtil.isImageSaved(src)
                    ? "file://" + ToolsUtil.getAttImageStorageFolder() + "/" + src : src;
            final View loading = item.findViewById(R.id.loading);
            ImageLoader.getInstance().displayImage(uri,
                    (ImageView) item.findViewById(R.id.detail_note_image_pager_item_image),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Both success and failure hide the spinner, so a picture that cannot
                            // load does not spin forever.
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            loading.setVisibility(View.GONE);
                        }
                    });
            ((TextView) item.findViewById(R.id.detail_note_image_indicate))
                    .setText((position + 1) + "/" + mSrcs.size());
            // Descriptions may be absent or shorter than the sources; pages beyond their end keep
            // the layout's own text.
            if (mDescribes != null && position < mDescribes.size()) {
                ((TextView) item.findViewById(R.id.detail_note_image_pager_item_describe))
                        .setText(mDescribes.get(position));
            }
            ((ViewGroup) container).addView(item);
            return item;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup) container).removeView((View) object);
        }
    }
}
