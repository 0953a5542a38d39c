/*
 * getView reuses or creates a row helper and calls convert each time a row is shown. convert
 * therefore has to set every view it touches, or a recycled row keeps the previous item's values.
 * addAll and replaceAll change the backing list and then notify.
 */
package com.renvinix.adapter.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over one row layout. Rows are recycled through BaseAdapterHelper, and subclasses
 * fill them in convert.
 */
public abstract class QuickAdapter<T> extends BaseAdapter {
    /**
     * Simple name of the runtime subclass, not of QuickAdapter.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context context;
    private int layoutResId;
    private List<T> data;

    public QuickAdapter(Context context, int layoutResId) {
        this(context, layoutResId, new ArrayList<T>());
    }

    /**
     * The list is kept, not copied, so the caller's changes show after notifyDataSetChanged.
     */
    public QuickAdapter(Context context, int layoutResId, List<T> data) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids move with positions when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseAdapterHelper helper = BaseAdapterHelper.get(context, convertView, parent, layoutResId);
        convert(helper, getItem(position));
        return helper.getView();
    }

    protected abstract void convert(BaseAdapterHelper helper, T item);

    public void addAll(List<T> elem) {
        // Changes the list in place, which is the same list a caller may have passed to the
        // constructor.
        data.addAll(elem);
        notifyDataSetChanged();
    }

    public void replaceAll(List<T> elem) {
        data.clear();
        data.addAll(elem);
        notifyDataSetChanged();
    }
}
