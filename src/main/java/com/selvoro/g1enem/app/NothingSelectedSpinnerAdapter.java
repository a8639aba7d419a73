package com.selvoro.g1enem.app;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a SpinnerAdapter and puts a hint row at position 0, inflated from the given layout. The
 * wrapped items sit at positions 1..n, so data index i is position i+1, and getItem(0) is null.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    private static final int EXTRA = 1;

    private SpinnerAdapter mAdapter;
    private Context mContext;
    private int mNothingSelectedLayout;
    private LayoutInflater mLayoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
        mAdapter = adapter;
        mContext = context;
        mNothingSelectedLayout = nothingSelectedLayout;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The hint row is never recycled, since its layout differs from the item rows.
            return mLayoutInflater.inflate(mNothingSelectedLayout, parent, false);
        }
        // convertView is dropped: it may be the hint row.
        return mAdapter.getView(position - EXTRA, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // An empty row, so the hint is not offered as a choice in the open list.
            return new View(mContext);
        }
        return mAdapter.getDropDownView(position - EXTRA, null, parent);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount() + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : mAdapter.getItem(position - EXTRA);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position >= EXTRA ? mAdapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The hint row cannot be picked.
        return position != 0;
    }
}
