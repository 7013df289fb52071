/*
 * Abstract pager adapter whose page size is its page width, which defaults to PagerAdapter's own
 * value.
 */
package com.dordadex.view.viewpager;

import androidx.viewpager.widget.PagerAdapter;

public abstract class VerticalPagerAdapter extends PagerAdapter {

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }
    /**
     * Calls getPageWidth, so a subclass that overrides the width changes the size returned here
     * too.
     */
    public float getPageSize(int position) {
        return getPageWidth(position);
    }
}
