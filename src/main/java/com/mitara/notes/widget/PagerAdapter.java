package com.mitara.notes.widget;

/**
 * Adapter base for {@link ViewPager}: the support library's PagerAdapter under this package.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
