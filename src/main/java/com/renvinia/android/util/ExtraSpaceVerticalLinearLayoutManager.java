package com.renvinia.android.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager that lays out one list height of rows beyond each edge, so rows
 * are ready (and their images loading) before they scroll into view.
 */
public class ExtraSpaceVerticalLinearLayoutManager extends LinearLayoutManager {

    public ExtraSpaceVerticalLinearLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        int extraSpace = getHeight();
        extraLayoutSpace[0] = extraSpace;
        extraLayoutSpace[1] = extraSpace;
    }
}
