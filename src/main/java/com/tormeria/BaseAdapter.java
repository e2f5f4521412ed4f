/*
 * Generic list adapter that holds a context and a replaceable list and answers count, item and id
 * from that list, leaving getView to subclasses. The nested holder caches child views on each row
 * view, so getView avoids repeated lookups.
 */
package com.tormeria;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of T; subclasses only write getView.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {
    protected Context context;
    protected List<T> list;

    public BaseAdapter(Context context) {
        this(context, new ArrayList<T>());
    }

    public BaseAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so after setList(null) no rows are shown.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot and not the item.
        return position;
    }

    public static class ViewHolder {
        /**
         * Finds a child view once and keeps it in the row view's tag.
         */
        public static <V extends View> V getViewID(View view, int id) {
            // The row view's tag holds a SparseArray keyed by view id, so that tag must not be
            // used for anything else on the same view.
            SparseArray<View> holder = (SparseArray<View>) view.getTag();
            if (holder == null) {
                holder = new SparseArray<>();
                view.setTag(holder);
            }
            View child = holder.get(id);
            if (child == null) {
                child = view.findViewById(id);
                holder.put(id, child);
            }
            return (V) child;
        }
    }
}
