/*
 * Gates both touch entry points on one flag, so while scrolling is disabled the pager neither
 * intercepts touches from its children nor drags its pages.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off, as for a group with a single feed.
 */
public class TimelineViewPager extends ViewPager {
    private boolean scrollingEnabled = true;

    public TimelineViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits: while disabled the superclass never sees the event and the children keep
        // it.
        return scrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false tells the parent that this view did not consume the touch.
        return scrollingEnabled && super.onTouchEvent(event);
    }
}
