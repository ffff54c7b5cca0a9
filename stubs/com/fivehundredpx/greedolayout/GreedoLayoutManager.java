// Stands in for greedo-layout's GreedoLayoutManager (not served): a vertical RecyclerView layout
// that puts cells in rows of equal height, each cell as wide as its aspect ratio asks, each full
// row filling the width (see GreedoLayoutSizeCalculator). Optionally the first view is a
// full-width header at its own measured height. Plain form: all item frames are computed, only the
// visible ones are laid out.
package com.fivehundredpx.greedolayout;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a vertical list by first computing a frame for every item in content coordinates, then
 * attaching and measuring only the items whose frames overlap the window from mScrollOffset to
 * mScrollOffset plus the visible height. computeFrames asks GreedoLayoutSizeCalculator for each
 * cell's row, width and height and stacks the rows top to bottom, below a full-width header frame
 * at its measured height when the first view is a header, so mContentHeight ends as the header
 * height plus all row heights. Scrolling only changes mScrollOffset, clamped to 0 through content
 * height minus visible height, and refills from scratch. scrollToPositionWithOffset stores a
 * pending position that the next onLayoutChildren turns into an offset and then clears.
 */
public class GreedoLayoutManager extends RecyclerView.LayoutManager {

    private final GreedoLayoutSizeCalculator mSizeCalculator;
    private boolean mIsFirstViewHeader = false;
    private int mHeaderHeight = 0;

    /** Frames of all items in content coordinates (before scrolling). */
    private final List<Rect> mFrames = new ArrayList<>();
    private int mContentHeight = 0;
    private int mScrollOffset = 0;

    private int mPendingScrollPosition = RecyclerView.NO_POSITION;
    private int mPendingScrollOffset = 0;

    public GreedoLayoutManager(GreedoLayoutSizeCalculator.SizeCalculatorDelegate delegate) {
        mSizeCalculator = new GreedoLayoutSizeCalculator(delegate);
    }

    public void setMaxRowHeight(int maxRowHeight) {
        mSizeCalculator.setMaxRowHeight(maxRowHeight);
    }

    public int getMaxRowHeight() {
        return mSizeCalculator.getMaxRowHeight();
    }

    public void setFirstViewAsHeader(boolean firstViewAsHeader) {
        mIsFirstViewHeader = firstViewAsHeader;
    }

    public GreedoLayoutSizeCalculator getSizeCalculator() {
        return mSizeCalculator;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int visibleHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void computeFrames(RecyclerView.Recycler recycler, RecyclerView.State state) {
        mFrames.clear();
        int itemCount = state.getItemCount();
        int width = contentWidth();
        int firstItem = 0;
        int top = 0;

        if (mIsFirstViewHeader && itemCount > 0) {
            View header = recycler.getViewForPosition(0);
            addView(header);
            measureChildWithMargins(header, 0, 0);
            mHeaderHeight = getDecoratedMeasuredHeight(header);
            removeAndRecycleView(header, recycler);
            mFrames.add(new Rect(0, 0, width, mHeaderHeight));
            top = mHeaderHeight;
            firstItem = 1;
        }

        // The calculator numbers the cells after the header from 0; the delegate sees the same
        // indexes as the caller (position minus the header).
        mSizeCalculator.setContentWidth(width);
        mSizeCalculator.computeFor(itemCount - firstItem);

        int row = -1;
        int left = 0;
        int rowHeight = 0;
        for (int i = 0; i < itemCount - firstItem; i++) {
            int itemRow = mSizeCalculator.getRowForItem(i);
            if (itemRow != row) {
                top += rowHeight;
                left = 0;
                row = itemRow;
                rowHeight = mSizeCalculator.getItemHeight(i);
            }
            int itemWidth = mSizeCalculator.getItemWidth(i);
            mFrames.add(new Rect(left, top, left + itemWidth, top + rowHeight));
            left += itemWidth;
        }
        top += rowHeight;
        mContentHeight = top;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            mFrames.clear();
            mContentHeight = 0;
            mScrollOffset = 0;
            return;
        }
        if (contentWidth() <= 0) {
            return;
        }
        computeFrames(recycler, state);

        if (mPendingScrollPosition != RecyclerView.NO_POSITION && mPendingScrollPosition < mFrames.size()) {
            mScrollOffset = mFrames.get(mPendingScrollPosition).top - mPendingScrollOffset;
        }
        mPendingScrollPosition = RecyclerView.NO_POSITION;
        mPendingScrollOffset = 0;
        mScrollOffset = clampOffset(mScrollOffset);

        fill(recycler);
    }

    private int clampOffset(int offset) {
        int max = Math.max(0, mContentHeight - visibleHeight());
        return Math.max(0, Math.min(offset, max));
    }

    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int top = mScrollOffset;
        int bottom = mScrollOffset + visibleHeight();
        for (int i = 0; i < mFrames.size(); i++) {
            Rect frame = mFrames.get(i);
            if (frame.bottom <= top || frame.top >= bottom) {
                continue;
            }
            View view = recycler.getViewForPosition(i);
            addView(view);
            Rect decor = new Rect();
            calculateItemDecorationsForChild(view, decor);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, frame.width() - decor.left - decor.right), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, frame.height() - decor.top - decor.bottom), View.MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
            int left = getPaddingLeft() + frame.left;
            int viewTop = getPaddingTop() + frame.top - mScrollOffset;
            layoutDecorated(view, left, viewTop, left + frame.width(), viewTop + frame.height());
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || mFrames.isEmpty()) {
            return 0;
        }
        int newOffset = clampOffset(mScrollOffset + dy);
        int consumed = newOffset - mScrollOffset;
        mScrollOffset = newOffset;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        scrollToPositionWithOffset(position, 0);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        mPendingScrollPosition = position;
        mPendingScrollOffset = offset;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public android.graphics.PointF computeScrollVectorForPosition(int targetPosition) {
                if (targetPosition >= mFrames.size()) {
                    return null;
                }
                return new android.graphics.PointF(0, mFrames.get(targetPosition).top - mScrollOffset);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mScrollOffset;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return mContentHeight;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return visibleHeight();
    }

    public int findFirstVisibleItemPosition() {
        int first = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            int position = getPosition(getChildAt(i));
            if (first == RecyclerView.NO_POSITION || position < first) {
                first = position;
            }
        }
        return first;
    }

    public int findLastVisibleItemPosition() {
        int last = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            int position = getPosition(getChildAt(i));
            if (position > last) {
                last = position;
            }
        }
        return last;
    }
}
