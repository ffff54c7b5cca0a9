/*
 * Extends the dual-panel lookup with a second optional split pane and a third panel, found after
 * the parent has resolved the first pane and panels 1 and 2. The panel count is overridden to add
 * the third panel. Because the inherited isSplit calls getNumberOfPanels, it takes the third panel
 * into account without being changed.
 */
package com.renvinia.android.add;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.renvinia.R;
import com.mobidevelop.spl.widget.SplitPaneLayout;

public abstract class OptionalTripleSplitFragment extends OptionalDualSplitFragment
{
    private SplitPaneLayout mSecondSplitPaneLayout;
    private FrameLayout mThirdPanel;

    public SplitPaneLayout getSecondSplitPaneLayout()
    {
        return mSecondSplitPaneLayout;
    }

    public FrameLayout getThirdPanel()
    {
        return mThirdPanel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Runs the parent lookup first, so the first split pane and panels 1 and 2 are set before
        // the second set is resolved.
        super.onViewCreated(view, savedInstanceState);

        // Missing from a layout means null, and then the splitter drawable is skipped just as for
        // the first pane.
        mSecondSplitPaneLayout = (SplitPaneLayout) view.findViewById(R.id.splitPaneLayout2);
        if (mSecondSplitPaneLayout != null) {
            // orientation 0 is a horizontal split
            if (mSecondSplitPaneLayout.getOrientation() == 0) {
                mSecondSplitPaneLayout.setSplitterDrawable(getContext().getResources().getDrawable(R.drawable.dragger_horizontal));
            } else {
                mSecondSplitPaneLayout.setSplitterDrawable(getContext().getResources().getDrawable(R.drawable.dragger_vertical));
            }
        }

        mThirdPanel = (FrameLayout) view.findViewById(R.id.panel3);
    }

    @Override
    public int getNumberOfPanels()
    {
        // Example: panels 1 and 3 present and panel 2 absent gives 1 from super plus 1, so 2, and
        // isSplit is true.
        int numberOfPanels = super.getNumberOfPanels();
        if (mThirdPanel != null) {
            numberOfPanels++;
        }
        return numberOfPanels;
    }
}
