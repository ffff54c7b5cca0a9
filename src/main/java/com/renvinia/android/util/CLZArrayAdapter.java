/*
 * getView reuses the recycled row when one is given, or else inflates the layout that
 * getLayoutResourceForPosition picks for that position. It then passes the row and its item to the
 * abstract four-argument getView for binding.
 */
package com.renvinia.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * An ArrayAdapter whose rows are inflated from one layout; subclasses bind the inflated (or
 * reused) row to its item.
 */
public abstract class CLZArrayAdapter<T> extends ArrayAdapter<T> {

    private final int mResource;

    public CLZArrayAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
        mResource = resource;
    }

    /**
     * Subclasses that return different layouts per position must also report matching view types,
     * or ListView recycles a row of the wrong layout into getView.
     */
    protected int getLayoutResourceForPosition(int position) {
        return mResource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(getLayoutResourceForPosition(position), parent, false);
        }
        return getView(position, view, parent, getItem(position));
    }

    public abstract View getView(int position, View convertView, ViewGroup parent, T item);
}
