package com.renvinia.android.view;

import android.view.View;

/**
 * A part of a split screen (DraggableSplitView) that can be resized: it hands over the view that is
 * laid out and the smallest size, in dp, it may be shrunk to.
 */
public interface ResizableController {

    View getResizableView();

    Size getMinimumSizeDp();
}
