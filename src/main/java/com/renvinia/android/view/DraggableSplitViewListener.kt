package com.renvinia.android.view

/**
 * Told when the user drags the splitter of a DraggableSplitView.
 */
interface DraggableSplitViewListener {
    fun onDraggableSplitViewDidStartDragging(draggableSplitView: DraggableSplitView)
    fun onDraggableSplitViewDidDrag(draggableSplitView: DraggableSplitView)
    fun onDraggableSplitViewDidEndDragging(draggableSplitView: DraggableSplitView)
}
