/*
 * Lays sections out flat as one header row followed by getCountForSection(section) item rows, so a
 * section with n items takes n + 1 positions. Each flat lookup walks the sections from the first
 * one to turn a position into a section and an offset, where offset -1 marks the header. getItem,
 * getItemId, getView and getItemViewType use that pair to choose between the header and item
 * callbacks. Item view types are numbered first, and header types are shifted above them.
 */
package com.renvinia.android.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter made of sections: each section is one header row followed by its item rows.
 * Subclasses answer per section and per position inside a section; this class maps those onto the
 * flat positions of the list.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionedHeaderAdapter {

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    /**
     * Excludes the header row; zero still leaves the section its header.
     */
    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /**
     * Must lie in 0 to getItemViewTypeCount() - 1, since header types are placed right after that
     * range.
     */
    public int getItemViewType(int section, int position) {
        return 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        int sectionCount = getSectionCount();
        for (int section = 0; section < sectionCount; section++) {
            // For item counts [2, 3] this gives 3 + 4 = 7 rows.
            count += 1 + getCountForSection(section);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int section = getSectionForPosition(position);
        int positionInSection = getPositionInSectionForPosition(position);
        return positionInSection < 0 ? null : getItem(section, positionInSection);
    }

    @Override
    public long getItemId(int position) {
        int section = getSectionForPosition(position);
        int positionInSection = getPositionInSectionForPosition(position);
        // Header rows get negative ids from their section: section 0 gives -1, section 2 gives -3.
        return positionInSection < 0 ? -(section + 1) : getItemId(section, positionInSection);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int positionInSection = getPositionInSectionForPosition(position);
        if (positionInSection < 0) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, positionInSection, convertView, parent);
    }

    /**
     * Item view types come first, then the header view types.
     */
    @Override
    public int getItemViewType(int position) {
        int section = getSectionForPosition(position);
        int positionInSection = getPositionInSectionForPosition(position);
        if (positionInSection < 0) {
            // With 2 item types, header type 0 becomes view type 2.
            return getItemViewTypeCount() + getSectionHeaderViewType(section);
        }
        return getItemViewType(section, positionInSection);
    }

    @Override
    public int getViewTypeCount() {
        return getItemViewTypeCount() + getSectionHeaderViewTypeCount();
    }

    /**
     * The section the flat position lies in (the last section for positions past the end).
     */
    @Override
    public int getSectionForPosition(int position) {
        int start = 0;
        int sectionCount = getSectionCount();
        for (int section = 0; section < sectionCount; section++) {
            int end = start + 1 + getCountForSection(section);
            // For counts [2, 3] and position 4: section 0 ends at 3, so start moves to 3; section
            // 1 ends at 7, so the answer is 1.
            if (position < end) {
                return section;
            }
            start = end;
        }
        return Math.max(0, sectionCount - 1);
    }

    /**
     * The position inside its section, or -1 for a section header row.
     */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        int sectionCount = getSectionCount();
        for (int section = 0; section < sectionCount; section++) {
            int end = start + 1 + getCountForSection(section);
            if (position < end) {
                // Continuing the example, position 4 gives 4 - 3 - 1 = 0, and position 3 gives -1,
                // the header of section 1.
                return position - start - 1;
            }
            start = end;
        }
        // Past the end, or with no sections, the row counts as a header, so getItem returns null
        // for it.
        return -1;
    }

    @Override
    public boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) < 0;
    }
}
