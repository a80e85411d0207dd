package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * The page viewer's pager. It follows the files of the binder until the viewer shows a list of
 * its own (disableAutoReload); while the viewer edits a page, swiping does not change pages.
 */
public class CorePager extends ViewPager {
    private boolean autoReload = true;
    private boolean pagingEnabled = true;

    public CorePager(Context context) {
        this(context, null);
    }

    public CorePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableAutoReload() {
        autoReload = false;
    }

    public boolean isAutoReloadEnabled() {
        return autoReload;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    /** Moves to the entry, if the adapter holds it. */
    public void jumpTo(EntityBase page) {
        if (getAdapter() instanceof CorePagerAdapter) {
            int position = ((CorePagerAdapter) getAdapter()).getPagePosition(page);
            if (position != -1) {
                setCurrentItem(position, false);
            }
        }
    }

    public void setCurrentItemImmediately(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
