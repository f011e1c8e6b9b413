package com.ixlerel.dev6517.app161119;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo viewer, declared in layout photo_main as @id/pager.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * Cleared by the photo viewer each time a page is selected.
     */
    Object d;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
