/*
 * Generic BaseAdapter base that keeps items in a List and calls notifyDataSetChanged after every
 * change so the attached view redraws. The list may stay null until setData or the first add, and
 * every reader treats null as empty; subclasses supply getView.
 */
package com.calvatro.rallatra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class IBaseAdapter<T> extends BaseAdapter {
    protected LayoutInflater inflater;
    protected Context context;
    /**
     * May be null; setData stores the caller's list reference itself, so edits made through the
     * adapter also change that caller's list.
     */
    protected List<T> data;
    protected IAdapterItemClickCallback itemClickCallback;

    public IBaseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public IBaseAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    public void add(T data) {
        if (this.data == null) {
            this.data = new ArrayList<T>();
        }
        this.data.add(data);
        this.notifyDataSetChanged();
    }

    public void add(int location, T data) {
        if (this.data == null) {
            this.data = new ArrayList<T>();
        }
        this.data.add(location, data);
        this.notifyDataSetChanged();
    }

    public void remove(int position) {
        // Positions at or beyond the current size are ignored without any redraw.
        if (this.data != null && this.data.size() > position) {
            this.data.remove(position);
            this.notifyDataSetChanged();
        }
    }

    public void clear() {
        if (this.data != null) {
            this.data.clear();
            this.notifyDataSetChanged();
        }
    }

    public void setItemClickCallback(IAdapterItemClickCallback callback) {
        this.itemClickCallback = callback;
    }

    @Override
    public int getCount() {
        return (this.data == null) ? 0 : (this.data.size());
    }

    @Override
    public T getItem(int position) {
        // An unset list, a negative position or one past the end yields null rather than throwing.
        if (this.data == null || position < 0 || this.data.size() <= position) {
            return null;
        }
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
