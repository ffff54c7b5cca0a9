package com.renvinia.android.view

/**
 * HORIZONTAL: the panes are stacked top and bottom, split by a horizontal line.
 * VERTICAL: the panes are side by side, split by a vertical line.
 */
enum class DraggableSplitViewOrientation {
    HORIZONTAL, VERTICAL
}
