package com.belrazo.binder.ui.pager;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.page.PageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of the page viewer, each shown by a PageFragment: pages, and files not opened into
 * their pages yet. getPages is the list itself, so callers may change it before
 * notifyDataSetChanged.
 */
public class CorePagerAdapter extends FragmentStatePagerAdapter {
    public interface OnPrimaryItemChangedListener {
        void onPrimaryItemChanged();
    }

    private final List<EntityBase> pages = new ArrayList<>();
    private Object primaryItem;
    private OnPrimaryItemChangedListener primaryItemChangedListener;
    private Runnable onNextPrimaryItem;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CorePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setOnPrimaryItemChangedListener(OnPrimaryItemChangedListener listener) {
        primaryItemChangedListener = listener;
    }

    public void reload(List<EntityBase> entries) {
        pages.clear();
        pages.addAll(entries);
        notifyDataSetChanged();
    }

    public List<EntityBase> getPages() {
        return pages;
    }

    public EntityBase getPage(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    /** The position of the entry, or -1 when it is not here. */
    public int getPagePosition(EntityBase page) {
        return page == null ? -1 : pages.indexOf(page);
    }

    /** The page's number in its file, from 1; 1 for anything else. */
    public int getPageNumber(EntityBase page) {
        if (page instanceof BinderPage) {
            BinderFile file = ((BinderPage) page).getFile();
            if (file != null) {
                int index = file.getPages().indexOf(page);
                if (index >= 0) {
                    return index + 1;
                }
            }
        }
        return 1;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(pages.get(position));
    }

    /** After a change every entry's fragment is made again. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /** Runs the task (posted) once the pager has made a page its primary item. */
    public void runOnNextPrimaryItem(Runnable task) {
        onNextPrimaryItem = task;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != primaryItem) {
            primaryItem = object;
            if (primaryItemChangedListener != null) {
                primaryItemChangedListener.onPrimaryItemChanged();
            }
        }
        if (onNextPrimaryItem != null && object != null) {
            handler.post(onNextPrimaryItem);
            onNextPrimaryItem = null;
        }
    }

    /** The PageFragment shown now, or null. */
    public Object getPrimaryItem() {
        return primaryItem;
    }
}
