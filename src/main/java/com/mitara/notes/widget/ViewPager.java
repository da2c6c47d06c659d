package com.mitara.notes.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the share chooser's pages: the support library's ViewPager under the name the
 * layouts and ChooserDialog use.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * The two-argument constructor is the one layout inflation uses.
     */
    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
