// Stands in for greedo-layout's GreedoSpacingItemDecoration (not served): an even gap between the
// cells of a GreedoLayoutManager. Each cell gets the spacing on its right and bottom edge.
package com.fivehundredpx.greedolayout;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GreedoSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;

    public GreedoSpacingItemDecoration(int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, mSpacing, mSpacing);
    }
}
