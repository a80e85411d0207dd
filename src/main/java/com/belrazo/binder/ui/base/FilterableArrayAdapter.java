package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belrazo.binder.model.entity.EntityBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * An array adapter whose items can be filtered.
 *
 * @param <T> the item type
 */
public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * Lock used to modify the content of the object. Any write operation performed on the array
     * should be synchronized on this lock. This lock is also used by the filter (see
     * {@link #getFilter()} to make a synchronized copy of the original array of data.
     */
    protected final Object mLock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of this object.
     */
    private int mViewResource;

    /**
     * Layout for drop-down views. init sets it to the same resource as the main views, and
     * setDropDownViewResource can change it later.
     */
    private int mDropDownResource;

    /**
     * The context the adapter was created with.
     */
    private Context mContext;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called whenever
     * {@link #add(Object)}, {@link #addAll(java.util.Collection)} or {@link #remove(Object)} is
     * called.
     */
    private boolean mNotifyOnChange = true;

    /**
     * Contains the list of objects that represent the data of this object.
     */
    protected List<T> mObjects;

    /**
     * All objects, before filtering.
     */
    protected ArrayList<T> mOriginalValues;
    /**
     * Prefix that isMatched compares against and that filter() hands to the Filter. When it is
     * null or empty, every item matches.
     */
    protected CharSequence mFilterString;

    /**
     * Staging list used while mNotifyOnChange is false. Writes go here instead of mObjects, so the
     * shown list stays the same until notifyDataSetChanged swaps this one in. It is null whenever
     * notifications are on.
     */
    protected List<T> mPendingObjects;

    /**
     * A filter used to implement filtering on this object.
     */
    protected Filter mFilter;

    /**
     * The inflater used to inflate the resource if used to create views.
     */
    protected LayoutInflater mInflater;

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *            instantiating views.
     */
    public FilterableArrayAdapter(Context context, int resource) {
        init(context, resource, new ArrayList<T>());
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *            instantiating views.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableArrayAdapter(Context context, int resource, T[] objects) {
        // The array is copied into an ArrayList, so add, remove, insert and clear can change
        // mObjects.
        init(context, resource, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *            instantiating views.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        // The caller's list becomes mObjects directly, so later changes made to it from outside
        // show up without any notification.
        init(context, resource, objects);
    }

    private void init(Context context, int resource, List<T> objects) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDropDownResource = resource;
        mViewResource = resource;
        mObjects = objects;
        mOriginalValues = new ArrayList<T>(objects);
        mPendingObjects = null;
    }

    /**
     * Constructor
     *
     * @param context The current context.
     */
    public FilterableArrayAdapter(Context context) {
        init(context, 0, new ArrayList<T>());
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableArrayAdapter(Context context, T objects[]) {
        init(context, 0, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableArrayAdapter(Context context, List<T> objects) {
        init(context, 0, objects);
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
        // The unfiltered list takes every object. The shown list, or the staged one, takes it only
        // if it passes the current filter string.
        synchronized (mLock) {
            if (null != mOriginalValues) {
                mOriginalValues.add(object);
            }
            if (isMatched(object)) {
                if (mNotifyOnChange) {
                    if (null != mObjects) {
                        mObjects.add(object);
                    }
                } else {
                    if (null != mPendingObjects) {
                        mPendingObjects.add(object);
                    }
                }
            }
        }
        // Runs outside the lock. While notifications are off, the change stays staged until the
        // caller notifies.
        if (mNotifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param collection The Collection to add at the end of the array.
     */
    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            if (null != mOriginalValues) {
                mOriginalValues.addAll(collection);
            }
            // As in add(), only the objects that pass the current filter string are shown.
            List<T> matched = new ArrayList<T>();
            for (T object : collection) {
                if (isMatched(object)) {
                    matched.add(object);
                }
            }

            if (mNotifyOnChange) {
                if (null != mObjects) {
                    mObjects.addAll(matched);
                }
            } else {
                if (null != mPendingObjects) {
                    mPendingObjects.addAll(matched);
                }
            }
        }
        if (mNotifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Adds the specified items at the end of the array.
     *
     * @param items The items to add at the end of the array.
     */
    public void addAll(T... items) {
        addAll(Arrays.asList(items));
    }

    /**
     * Bind an existing view to the data pointed to by position
     *
     * @param view Existing view, returned earlier by newView
     * @param context Interface to application's global information
     * @param position The position of the item
     */
    protected abstract void bindView(View view, Context context, int position);

    protected CharSequence convertResultToString(Object resultValue) {
        return (resultValue == null) ? "" : resultValue.toString();
    }

    public void filter() {
        synchronized (mLock) {
            // Staged writes are dropped first. Otherwise the notifyDataSetChanged from
            // publishResults would replace the filtered list with the staged one.
            mPendingObjects = null;
        }
        Filter filter = getFilter();
        if (null != filter) {
            // Filtering runs asynchronously, so mObjects changes only when publishResults runs.
            filter.filter(mFilterString);
        }
    }

    /**
     * Removes all of the elements from this collection (optional operation). The collection will be
     * empty after this method returns unless it throws an exception.
     *
     * @throws UnsupportedOperationException if the clear operation is not supported by this
     *             collection
     */
    public void clear() {
        synchronized (mLock) {
            if (null != mOriginalValues) {
                mOriginalValues.clear();
            }
            if (mNotifyOnChange) {
                if (null != mObjects) {
                    mObjects.clear();
                }
            } else {
                if (null != mPendingObjects) {
                    mPendingObjects.clear();
                }

            }
        }
        if (mNotifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Creates a new view. Subclasses should implement this method instead of
     * {@link BaseAdapter#getView(int, View, ViewGroup)}.
     *
     * @param context Interface to application's global information
     * @param position The position of the item
     * @param parent The parent to attach the new view to
     * @param resource The resource to be inflated
     * @return A new view populated with an inflated layout
     */
    protected abstract View newView(Context context, int position, ViewGroup parent, int resource);

    public Context getContext() {
        return mContext;
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mObjects.size();
    }

    /**
     * @see android.widget.ArrayAdapter#getDropDownView(int, View, ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, mDropDownResource);
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused after that.
        if (mFilter == null) {
            mFilter = new ListFilter();
        }
        return mFilter;
    }

    public CharSequence getFilterString() {
        return mFilterString;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change with filtering and sorting.
        return position;
    }

    /**
     * Returns the position of the specified item in the array.
     *
     * @param object The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int getPosition(T object) {
        return mObjects.indexOf(object);
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, mViewResource);
    }

    /**
     * Inserts the specified object at the specified index in the array.
     *
     * @param object The object to insert into the array.
     * @param index The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        synchronized (mLock) {
            List<T> target = mNotifyOnChange ? mObjects : mPendingObjects;
            int shownIndex = null == target ? index : toShownIndex(target, index);
            if (null != mOriginalValues) {
                mOriginalValues.add(index, object);
            }

            // The index refers to the unfiltered list. The position in the shown list is derived
            // from how many of the items before that index are shown.
            if (isMatched(object)) {
                if (mNotifyOnChange) {
                    if (null != mObjects) {
                        mObjects.add(shownIndex, object);
                    }
                } else {
                    if (null != mPendingObjects) {
                        mPendingObjects.add(shownIndex, object);
                    }
                }
            }
        }
        if (mNotifyOnChange)
            notifyDataSetChanged();
    }

    private int toShownIndex(List<T> target, int index) {
        if (null == mOriginalValues) {
            return index;
        }
        int shown = 0;
        for (int i = 0; i < index && i < mOriginalValues.size(); i++) {
            if (target.contains(mOriginalValues.get(i))) {
                shown++;
            }
        }
        return Math.min(shown, target.size());
    }

    protected boolean isMatched(T object) {
        // Case-insensitive prefix match. Lowercasing with Locale.ENGLISH keeps the result
        // independent of the device locale (for example Turkish dotted and dotless i). The filter
        // "Jo" matches "john" and "JOANNA" but not "Ajo". The object must be non-null once a
        // filter string is set.
        if (TextUtils.isEmpty(mFilterString)) {
            return true; // All the objects should be returned if the filter is not set.
        }

        // An item whose toString is empty never matches a non-empty filter.
        if (TextUtils.isEmpty(object.toString())) {
            return false;
        }

        // filter by mFilterString
        if (object.toString().toLowerCase(Locale.ENGLISH)
                .startsWith(mFilterString.toString().toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        return false;
    }

    /**
     * Notifies the attached observers that the underlying data has been changed and any View
     * reflecting the data set should refresh itself.
     */
    @Override
    public void notifyDataSetChanged() {
        // The staged list is swapped in under the lock, so a writer cannot add to a list that is
        // no longer live.
        synchronized (mLock) {
            if (null != mPendingObjects) {
                mObjects = mPendingObjects;
                mPendingObjects = null;
            }
        }
        super.notifyDataSetChanged();
        // Any notify turns notifications back on, so setNotifyOnChange(false) lasts for one batch
        // only.
        mNotifyOnChange = true;
    }

    /**
     * @see android.widget.Adapter#notifyDataSetInvalidated()
     */
    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        // Invalidation throws staged writes away instead of applying them.
        mPendingObjects = null;
        mNotifyOnChange = true;
    }

    /**
     * Remove the provided object from the array.
     *
     * @param object object to remove
     */
    public void remove(T object) {
        synchronized (mLock) {
            if (null != mOriginalValues) {
                mOriginalValues.remove(object);
            }
            if (mNotifyOnChange) {
                if (null != mObjects) {
                    mObjects.remove(object);
                }
            } else {
                if (null != mPendingObjects) {
                    mPendingObjects.remove(object);
                }
            }

        }

        if (mNotifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Sets the layout resource to create the drop down views.
     *
     * @param resource the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public void setDropDownViewResource(int resource) {
        this.mDropDownResource = resource;
    }

    /**
     * Control weather the object notifies the view to change and refresh the data, like change the adapter data of
     * ListView.
     *
     * @param notifyOnChange All the ListView or other object display the data of object will refresh itself after the
     *            adapter data changes, when notifyOnChange is true.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        // Turning notifications off copies the current shown list, and later writes go to that
        // copy until notifyDataSetChanged. Turning them on drops the copy without applying it.
        mNotifyOnChange = notifyOnChange;
        synchronized (mLock) {
            if (notifyOnChange) {
                mPendingObjects = null;
            } else {
                mPendingObjects = new ArrayList<T>(mObjects);
            }
        }
    }

    public void setFilterString(String filterString) {
        mFilterString = filterString;
    }

    private void sortWithCache(List<T> list, Comparator<? super T> comparator) {
        // A list of 0 or 1 items is already sorted.
        if (null == list || list.size() < 2) {
            return; // no need sort.
        }
        // Only the first element is checked, so the whole list is taken to hold EntityBase items.
        // Caching stays on only while the sort runs.
        boolean hasCache = !list.isEmpty() && (list.get(0) instanceof EntityBase);
        if (hasCache) {
            final List<EntityBase> listEventually = (List<EntityBase>) list;
            for (final EntityBase item : listEventually) {
                item.setCacheEnabled(true);
            }
        }
        Collections.sort(list, comparator);
        if (hasCache) {
            final List<EntityBase> listEventually = (List<EntityBase>) list;
            for (final EntityBase item : listEventually) {
                item.setCacheEnabled(false);
            }
        }
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            if (null != mOriginalValues) {
                // Both lists are sorted so that the shown list and a later filter pass use the
                // same order.
                sortWithCache(mOriginalValues, comparator);
            }
            if (mNotifyOnChange) {
                if (null != mObjects) {
                    sortWithCache(mObjects, comparator);
                }
            } else {
                if (null != mPendingObjects) {
                    sortWithCache(mPendingObjects, comparator);
                }
            }
        }
        if (mNotifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * <p>
     * The filter used by the {@link com.belrazo.binder.ui.base.FilterableArrayAdapter} class. When a non-empty
     * constraint is given, each item that {@link #isMatched(Object)} rejects is removed from the list.
     */
    private class ListFilter extends Filter {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return FilterableArrayAdapter.this.convertResultToString(resultValue);
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // performFiltering runs on the Filter's worker thread. Each read of mOriginalValues is
            // a copy taken under mLock, so writes from the UI thread cannot change it mid-pass.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<T>(mObjects);
                }
            }

            // Only the emptiness of prefix is checked here. The match itself uses mFilterString
            // through isMatched.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (mLock) {
                    list = new ArrayList<T>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<T> values;
                synchronized (mLock) {
                    values = new ArrayList<T>(mOriginalValues);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    value.toString();

                    if (isMatched(value)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread. mObjects becomes the fresh ArrayList built by
            // the worker, detached from any list the caller passed in.
            mObjects = (List<T>) results.values;
            // With zero results, observers are told the data is invalid rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    private View getViewInternal(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        // The recycled view is reused when one is given, and bindView runs in either case.
        if (convertView == null) {
            view = newView(mContext, position, parent, resource);
        } else {
            view = convertView;
        }

        bindView(view, mContext, position);

        return view;
    }
}
