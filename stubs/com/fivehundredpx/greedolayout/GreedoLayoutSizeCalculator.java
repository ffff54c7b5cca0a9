// Stands in for greedo-layout's GreedoLayoutSizeCalculator (not served): the row sizing of
// GreedoLayoutManager. Items are put in rows of the maximum row height at their aspect ratio; a row
// is closed when it is wider than the available width and then scaled down to fill it exactly.
package com.fivehundredpx.greedolayout;

import java.util.ArrayList;
import java.util.List;

public class GreedoLayoutSizeCalculator {

    public interface SizeCalculatorDelegate {
        double aspectRatioForIndex(int index);
    }

    private final SizeCalculatorDelegate mDelegate;
    private int mContentWidth = 0;
    private int mMaxRowHeight = 600;

    /** For each item: its width, height and row index. */
    private final List<int[]> mSizes = new ArrayList<>();
    /** For each row: the index of its first item. */
    private final List<Integer> mRowFirstItem = new ArrayList<>();

    public GreedoLayoutSizeCalculator(SizeCalculatorDelegate delegate) {
        mDelegate = delegate;
    }

    public void setContentWidth(int contentWidth) {
        if (mContentWidth != contentWidth) {
            mContentWidth = contentWidth;
            reset();
        }
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public void setMaxRowHeight(int maxRowHeight) {
        if (mMaxRowHeight != maxRowHeight) {
            mMaxRowHeight = maxRowHeight;
            reset();
        }
    }

    public int getMaxRowHeight() {
        return mMaxRowHeight;
    }

    public void reset() {
        mSizes.clear();
        mRowFirstItem.clear();
    }

    /** Sizes for the first itemCount items, computed row by row. */
    public void computeFor(int itemCount) {
        reset();
        if (mContentWidth <= 0 || mMaxRowHeight <= 0) {
            return;
        }
        int index = 0;
        while (index < itemCount) {
            int rowStart = index;
            double ratioSum = 0;
            // Adds items until the row at the maximum height is at least as wide as the content.
            while (index < itemCount) {
                double ratio = mDelegate.aspectRatioForIndex(index);
                if (ratio <= 0) {
                    ratio = 1;
                }
                ratioSum += ratio;
                index++;
                if (ratioSum * mMaxRowHeight >= mContentWidth) {
                    break;
                }
            }
            boolean full = ratioSum * mMaxRowHeight >= mContentWidth;
            int rowHeight = full ? (int) Math.max(1, Math.floor(mContentWidth / ratioSum)) : mMaxRowHeight;
            int row = mRowFirstItem.size();
            mRowFirstItem.add(rowStart);
            int usedWidth = 0;
            for (int i = rowStart; i < index; i++) {
                double ratio = mDelegate.aspectRatioForIndex(i);
                if (ratio <= 0) {
                    ratio = 1;
                }
                int width = (int) Math.round(ratio * rowHeight);
                // The last item of a full row takes the rest, so the row fills the width exactly.
                if (full && i == index - 1) {
                    width = mContentWidth - usedWidth;
                }
                usedWidth += width;
                mSizes.add(new int[]{Math.max(1, width), rowHeight, row});
            }
        }
    }

    public int getItemWidth(int index) {
        return mSizes.get(index)[0];
    }

    public int getItemHeight(int index) {
        return mSizes.get(index)[1];
    }

    public int getRowForItem(int index) {
        return mSizes.get(index)[2];
    }

    public int getNumberOfRows() {
        return mRowFirstItem.size();
    }

    public int getFirstItemForRow(int row) {
        return mRowFirstItem.get(row);
    }
}
