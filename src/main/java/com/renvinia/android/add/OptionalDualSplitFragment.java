/*
 * Builds the fragment view by inflating a layout the subclass picks into a new FrameLayout. Once
 * the view exists, it looks up an optional split pane and up to two panels by id. A panel missing
 * from the layout stays null, so getNumberOfPanels counts only the panels that were found, and
 * isSplit reports whether at least two exist. All getters return null until onViewCreated has run.
 */
package com.renvinia.android.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvinia.R;
import com.renvinia.android.fragment.RoboORMSherlockFragment;
import com.mobidevelop.spl.widget.SplitPaneLayout;

public abstract class OptionalDualSplitFragment extends RoboORMSherlockFragment
{
    private SplitPaneLayout mFirstSplitPaneLayout;

    private FrameLayout mFirstPanel;
    private FrameLayout mSecondPanel;

    protected abstract int getLayoutViewID();

    public FrameLayout getFirstPanel()
    {
        return mFirstPanel;
    }

    public FrameLayout getSecondPanel()
    {
        return mSecondPanel;
    }

    public SplitPaneLayout getFirstSplitPaneLayout()
    {
        return mFirstSplitPaneLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout returnLayout = new FrameLayout(getActivity());
        // With attachToRoot true, the inflated content is added under returnLayout, and the
        // wrapper is returned instead of being attached to container.
        inflater.inflate(getLayoutViewID(), returnLayout, true);

        return returnLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The split pane is optional: when the layout lacks this id the lookup is null and no
        // splitter drawable is set.
        mFirstSplitPaneLayout = (SplitPaneLayout) view.findViewById(R.id.splitPaneLayout1);
        if (mFirstSplitPaneLayout != null) {
            // orientation 0 is a horizontal split
            if (mFirstSplitPaneLayout.getOrientation() == 0) {
                mFirstSplitPaneLayout.setSplitterDrawable(getContext().getResources().getDrawable(R.drawable.dragger_horizontal));
            } else {
                mFirstSplitPaneLayout.setSplitterDrawable(getContext().getResources().getDrawable(R.drawable.dragger_vertical));
            }
        }

        // Either panel is null when its id is absent, which is what getNumberOfPanels relies on.
        mFirstPanel = (FrameLayout) view.findViewById(R.id.panel1);
        mSecondPanel = (FrameLayout) view.findViewById(R.id.panel2);
    }

    public int getNumberOfPanels()
    {
        // Example: a layout with only panel1 gives 1, so isSplit is false.
        int numberOfPanels = 0;
        if (mFirstPanel != null) {
            numberOfPanels++;
        }
        if (mSecondPanel != null) {
            numberOfPanels++;
        }
        return numberOfPanels;
    }

    /**
     * True when the count is 2 or more, so a triple layout with all three panels is split too.
     */
    public boolean isSplit()
    {
        return getNumberOfPanels() >= 2;
    }
}
