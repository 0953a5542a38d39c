/*
 * A helper is made once per inflated row and stored in the row's tag; a recycled row gets it back
 * from that tag. getView(int) looks each child id up once and reuses the result, so the setters
 * avoid repeated findViewById calls.
 */
package com.renvinix.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one row view (kept in its tag for reuse) and caches the child views looked up in it.
 */
public class BaseAdapterHelper {
    private SparseArray<View> views = new SparseArray<>();
    private View convertView;

    private BaseAdapterHelper(Context context, ViewGroup parent, int layoutId) {
        // Inflated against the parent to get its layout params but not attached; the list adds the
        // returned view itself.
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        convertView.setTag(this);
    }

    /**
     * A non-null convertView must be one made here, since its tag is cast to this class; layoutId
     * is ignored on reuse, so one adapter uses one layout.
     */
    static BaseAdapterHelper get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new BaseAdapterHelper(context, parent, layoutId);
        }
        return (BaseAdapterHelper) convertView.getTag();
    }

    public View getView() {
        return convertView;
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException where
     * the result is used.
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public void setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
    }

    public void setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }

    public void setVisible(int viewId, boolean visible) {
        // GONE also takes the view out of the layout, unlike INVISIBLE.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setChecked(int viewId, boolean checked) {
        Checkable view = (Checkable) getView(viewId);
        view.setChecked(checked);
    }
}
