package com.renvinia.android.util;

import android.content.Context;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.renvinia.android.CoreSearchResult;

/**
 * Search results where the first row (the movie) has its own layout and the rows after it (its
 * editions) share another.
 */
public abstract class CLZEditionArrayAdapter extends CLZArrayAdapter<CoreSearchResult> {

    private static final int VIEW_TYPE_TOP = 0;
    private static final int VIEW_TYPE_NORMAL = 1;

    private final int mTopResId;
    private final int mNormalResId;

    public CLZEditionArrayAdapter(@NonNull Context context, @LayoutRes int topResId, @LayoutRes int normalResId) {
        super(context, normalResId);
        mTopResId = topResId;
        mNormalResId = normalResId;
    }

    @Override
    protected int getLayoutResourceForPosition(int position) {
        return position == 0 ? mTopResId : mNormalResId;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_TOP : VIEW_TYPE_NORMAL;
    }
}
