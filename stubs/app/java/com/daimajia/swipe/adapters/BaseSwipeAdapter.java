// Stands in for daimajia's BaseSwipeAdapter: rows made by generateView, bound by fillValues, their SwipeLayouts closed together.
package com.daimajia.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSwipeAdapter extends BaseAdapter {
    protected final ItemManger mItemManger = new ItemManger();

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = generateView(position, parent);
            mItemManger.layouts.add((SwipeLayout) convertView.findViewById(getSwipeLayoutResourceId(position)));
        }
        fillValues(position, convertView);
        return convertView;
    }

    public static class ItemManger {
        private final List<SwipeLayout> layouts = new ArrayList<>();

        public void closeAllItems() {
            for (SwipeLayout layout : layouts) {
                layout.close();
            }
        }
    }
}
