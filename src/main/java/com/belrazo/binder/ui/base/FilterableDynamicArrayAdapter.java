package com.belrazo.binder.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An array adapter whose shown items are filtered by a filter string.
 *
 * @param <T> the item type
 */
public abstract class FilterableDynamicArrayAdapter<T> extends BaseAdapter {
    private static final String TAG = FilterableDynamicArrayAdapter.class.getSimpleName();

    /**
     * Lock used to modify the content of the object. Any write operation performed on the array
     * should be synchronized on this lock. It also guards the rebuild in
     * {@link #updateShowingObject()}.
     */
    protected final Object mLock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of this object.
     */
    private int mViewResource;

    private int mDropDownResource;

    /**
     * The context the adapter was created with.
     */
    private Context mContext;

    /**
     * Contains the list of objects that represent the data of this object.
     */
    protected List<T> mShowingObjects = null;

    /**
     * All objects, before filtering.
     */
    protected List<T> mOriginalValues = null;
    /**
     * Last filter string applied. updateShowingObject applies it again after every write, and null
     * means no filter.
     */
    private String mFilterString = null;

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
    public FilterableDynamicArrayAdapter(Context context, int resource) {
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
    public FilterableDynamicArrayAdapter(Context context, int resource, T[] objects) {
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
    public FilterableDynamicArrayAdapter(Context context, int resource, List<T> objects) {
        init(context, resource, objects);
    }

    private void init(Context context, int resource, List<T> objects) {
        // With a null context nothing is set, and both lists stay null.
        if (null == context) {
            return;
        }
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDropDownResource = resource;
        mViewResource = resource;
        // The caller's list is kept as the unfiltered list, and the shown list is a separate
        // ArrayList copy. With the array constructors the list is an ArrayList copy of the array,
        // so add, remove and clear are supported.
        mOriginalValues = objects;
        mShowingObjects = new ArrayList<T>();
        if (null != mOriginalValues) {
            mShowingObjects.addAll(mOriginalValues);
        }
    }

    /**
     * Constructor
     *
     * @param context The current context.
     */
    public FilterableDynamicArrayAdapter(Context context) {
        init(context, 0, new ArrayList<T>());
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableDynamicArrayAdapter(Context context, T objects[]) {
        init(context, 0, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * Constructor
     *
     * @param context The current context.
     * @param objects The objects to represent in the ListView.
     */
    public FilterableDynamicArrayAdapter(Context context, List<T> objects) {
        init(context, 0, objects);
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
        synchronized (mLock) {
            mOriginalValues.add(object);
        }
        // Rebuilds the shown list. No observer is notified here, so the caller must call
        // notifyDataSetChanged.
        updateShowingObject();
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param collection The Collection to add at the end of the array.
     */
    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            mOriginalValues.addAll(collection);
        }
        updateShowingObject();
    }

    /**
     * Adds the specified items at the end of the array.
     *
     * @param items The items to add at the end of the array.
     */
    public void addAll(T... items) {
        synchronized (mLock) {
            Collections.addAll(mOriginalValues, items);
        }
        updateShowingObject();
    }

    /**
     * Bind an existing view to the data pointed to by position
     *
     * @param view Existing view, returned earlier by newView
     * @param context Interface to application's global information
     * @param position The position of the item
     */
    protected abstract void bindView(View view, Context context, int position);

    /**
     * Removes all of the elements from this collection (optional operation). The collection will be
     * empty after this method returns unless it throws an exception.
     *
     * @throws UnsupportedOperationException if the clear operation is not supported by this
     *             collection
     */
    public void clear() {
        synchronized (mLock) {
            mOriginalValues.clear();
        }
        updateShowingObject();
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
        return mShowingObjects.size();
    }

    /**
     * @see android.widget.ArrayAdapter#getDropDownView(int, View, ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewInternal(position, convertView, parent, mDropDownResource);
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public T getItem(int position) {
        return mShowingObjects.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the position of the specified item in the array.
     *
     * @param object The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int getPosition(T object) {
        return mShowingObjects.indexOf(object);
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
            mOriginalValues.add(index, object);
        }
        updateShowingObject();
    }

    /**
     * Decides for each item whether it is shown under filterString. It is also called with "" when
     * filter("") clears a filter that was set.
     */
    public abstract boolean isMatched(T object, String filterString);

    public void filter(String filterString) {
        // Nothing to do when neither the old nor the new filter is set. A null filterString keeps
        // the current filter and list unchanged.
        if (TextUtils.isEmpty(mFilterString) && TextUtils.isEmpty(filterString)) {
            return;
        }
        if (null != filterString) {
            mFilterString = filterString;
            // Mismatches are collected and removed after the loop, because removing while
            // iterating throws ConcurrentModificationException. removeAll drops every element
            // equal to a mismatched one.
            List<T> mismatchedObjects = new ArrayList<T>();
            mShowingObjects.clear();
            mShowingObjects.addAll(mOriginalValues);
            for (T object : mShowingObjects) {
                if (!isMatched(object, filterString)) {
                    mismatchedObjects.add(object);
                }
            }
            mShowingObjects.removeAll(mismatchedObjects);
        }
    }

    /**
     * Remove the provided object from the array.
     *
     * @param object object to remove
     */
    public void remove(T object) {
        synchronized (mLock) {
            mOriginalValues.remove(object);
        }
        updateShowingObject();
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

    protected abstract Comparator<? super T> getComparator();

    /**
     * Sorts only the shown list. The next updateShowingObject rebuilds it from mOriginalValues in
     * the unsorted order.
     */
    public void sort() {
        boolean hasCache = true;
        // Only the first element is checked, so the whole list is taken to hold EntityBase items.
        if (mShowingObjects == null || mShowingObjects.isEmpty() || !(mShowingObjects.get(0) instanceof EntityBase)) {
            hasCache = false;
        }
        try {
            if (hasCache) {
                final List<EntityBase> listEventually = (List<EntityBase>) mShowingObjects;
                for (final EntityBase item : listEventually) {
                    item.setCacheEnabled(true);
                }
            }

            Collections.sort(mShowingObjects, getComparator());
        } catch (IllegalArgumentException ex) {
            // Collections.sort throws IllegalArgumentException when the comparator breaks its
            // contract. The error is logged, and the list stays however far the sort got.
            Log.e(TAG, "FilterableDynamicArrayAdapter", "sort()", ex);
        } finally {
            if (hasCache) {
                final List<EntityBase> listEventually = (List<EntityBase>) mShowingObjects;
                for (final EntityBase item : listEventually) {
                    item.setCacheEnabled(false);
                }
            }
        }
    }

    public void updateShowingObject() {
        synchronized (mLock) {
            // Runs under mLock so writers cannot change mOriginalValues during the rebuild. filter
            // then applies the stored filter string again.
            mShowingObjects.clear();
            mShowingObjects.addAll(mOriginalValues);
            filter(mFilterString);
        }
    }

    private View getViewInternal(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        if (convertView == null) {
            view = newView(mContext, position, parent, resource);
        } else {
            view = convertView;
        }

        bindView(view, mContext, position);

        return view;
    }
}
