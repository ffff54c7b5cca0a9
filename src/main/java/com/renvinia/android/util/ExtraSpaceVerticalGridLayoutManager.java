package com.renvinia.android.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical GridLayoutManager that lays out one grid height of rows beyond each edge, so cells
 * are ready (and their images loading) before they scroll into view.
 */
public class ExtraSpaceVerticalGridLayoutManager extends GridLayoutManager {

    public ExtraSpaceVerticalGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount, RecyclerView.VERTICAL, false);
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        int extraSpace = getHeight();
        extraLayoutSpace[0] = extraSpace;
        extraLayoutSpace[1] = extraSpace;
    }
}
