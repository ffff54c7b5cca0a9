/*
 * dispatchDraw draws the list normally, then asks updatePinnedHeader for the header view of the
 * section holding the first visible row. It paints that header over the rows at the padded top,
 * shifted by mPinnedHeaderOffset. The header view comes from the adapter on every frame, and the
 * last one is passed back for reuse when its view type matches. ListView positions include views
 * added with addHeaderView, so sectionedAdapterOf unwraps the adapter and headerViewsCountOf lets
 * the click paths subtract those views.
 */
package com.renvinia.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over a sectioned adapter that keeps the header of the topmost section pinned at the
 * top while its rows scroll under it; the next header pushes it up. Clicks are reported with the
 * section and the position inside the section.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Positions are flat adapter positions covering headers and rows alike; getSectionForPosition
     * is called for both kinds.
     */
    public interface PinnedSectionedHeaderAdapter extends ListAdapter {
        boolean isSectionHeader(int position);

        int getSectionForPosition(int position);

        int getPositionInSectionForPosition(int position);

        View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        /**
         * Serves as the cache key: the view last pinned is offered back only for a section whose
         * header has the same type.
         */
        int getSectionHeaderViewType(int section);
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

        /**
         * The click wrapper passes the section index in the position argument.
         */
        void onSectionClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener extends AdapterView.OnItemLongClickListener {
        void onItemLongClick(AdapterView<?> parent, View view, int section, int position, long id, int viewType);

        void onSectionLongClick(AdapterView<?> parent, View view, int position, long id, int section);

        /**
         * With one view added by addHeaderView, raw position 3 is adapter position 2. Positions on
         * added header or footer views return false, leaving the long click unconsumed.
         */
        @Override
        default boolean onItemLongClick(AdapterView<?> parent, View view, int rawPosition, long id) {
            PinnedSectionedHeaderAdapter adapter = sectionedAdapterOf(parent);
            if (adapter == null) {
                return false;
            }
            int position = rawPosition - headerViewsCountOf(parent);
            if (position < 0 || position >= adapter.getCount()) {
                return false;
            }
            int section = adapter.getSectionForPosition(position);
            if (adapter.isSectionHeader(position)) {
                onSectionLongClick(parent, view, position, id, section);
            } else {
                int positionInSection = adapter.getPositionInSectionForPosition(position);
                onItemLongClick(parent, view, section, positionInSection, id, adapter.getItemViewType(position));
            }
            // True consumes the long click.
            return true;
        }
    }

    private View mPinnedHeader;
    /**
     * Starts at -1 with a null mPinnedHeader, so before the first pin the adapter always receives
     * a null convertView.
     */
    private int mPinnedHeaderType = -1;
    /**
     * Zero or negative: how many pixels the pinned header is pushed above the padded top.
     */
    private int mPinnedHeaderOffset;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        // Null clears the ListView's listener instead of wrapping it.
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
                PinnedSectionedHeaderAdapter adapter = sectionedAdapterOf(parent);
                if (adapter == null) {
                    return;
                }
                int position = rawPosition - headerViewsCountOf(parent);
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }
                int section = adapter.getSectionForPosition(position);
                if (adapter.isSectionHeader(position)) {
                    listener.onSectionClick(parent, view, section, id);
                } else {
                    listener.onItemClick(parent, view, section, adapter.getPositionInSectionForPosition(position), id);
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first, so the pinned header paints over them.
        super.dispatchDraw(canvas);

        View header = updatePinnedHeader();
        if (header == null) {
            return;
        }
        // Saving and restoring keeps the translation and clip from affecting later drawing.
        int saveCount = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedHeaderOffset);
        canvas.clipRect(0, 0, header.getWidth(), header.getHeight());
        header.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * The header of the section at the top, measured and laid out for drawing, or null when there
     * is none to pin (no sectioned adapter, an empty list, or a hidden header).
     */
    private View updatePinnedHeader() {
        PinnedSectionedHeaderAdapter adapter = sectionedAdapterOf(this);
        if (adapter == null || adapter.getCount() == 0 || getChildCount() == 0) {
            return null;
        }
        // While a view added by addHeaderView is still the first visible one, this is negative and
        // nothing is pinned.
        int firstPosition = getFirstVisiblePosition() - getHeaderViewsCount();
        if (firstPosition < 0 || firstPosition >= adapter.getCount()) {
            return null;
        }

        int section = adapter.getSectionForPosition(firstPosition);
        int viewType = adapter.getSectionHeaderViewType(section);
        View convertView = viewType == mPinnedHeaderType ? mPinnedHeader : null;
        View header = adapter.getSectionHeaderView(section, convertView, this);
        // A header view that belongs to the list itself (or is hidden) is not drawn a second time.
        if (header == null || header.getParent() != null || header.getVisibility() != View.VISIBLE) {
            return null;
        }
        mPinnedHeader = header;
        mPinnedHeaderType = viewType;

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        int heightSpec;
        // A fixed positive height is measured exactly; wrap_content and match_parent are negative,
        // so those headers take their natural height.
        if (layoutParams != null && layoutParams.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        // Laid out at the origin; dispatchDraw places it by translating the canvas.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        if (header.getMeasuredHeight() == 0) {
            return null;
        }

        // The next section's header pushes the pinned one up as it reaches it.
        mPinnedHeaderOffset = 0;
        int nextPosition = firstPosition + 1;
        if (nextPosition < adapter.getCount() && adapter.isSectionHeader(nextPosition) && getChildCount() > 1) {
            // Child 1 is the view just below the first visible row, that is, the one at
            // nextPosition.
            View nextChild = getChildAt(1);
            int nextTop = nextChild.getTop() - getPaddingTop();
            if (nextTop < header.getMeasuredHeight()) {
                // With a 40 px header and the next header's top 25 px below the padding, the
                // offset is -15, so the pinned header's bottom meets the next header.
                mPinnedHeaderOffset = nextTop - header.getMeasuredHeight();
            }
        }
        return header;
    }

    static PinnedSectionedHeaderAdapter sectionedAdapterOf(AdapterView<?> adapterView) {
        Object adapter = adapterView.getAdapter();
        // ListView wraps the adapter in a HeaderViewListAdapter when header or footer views are
        // added. Any other adapter type gives null, which turns off pinning and both click
        // callbacks.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof PinnedSectionedHeaderAdapter ? (PinnedSectionedHeaderAdapter) adapter : null;
    }

    static int headerViewsCountOf(AdapterView<?> adapterView) {
        // Other adapter views add no header views, so positions pass through unchanged.
        return adapterView instanceof ListView ? ((ListView) adapterView).getHeaderViewsCount() : 0;
    }
}
