/*
 * Adds one extra "can't find" row after the search results whenever a result list has been set,
 * even an empty one. That row has its own view type, holder and binding, and tapping it calls
 * didSelectCantFind, while result rows keep the parent's behaviour.
 */
package com.renvinia.android.add;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CoreSearchResultCantFindAdapter<SRVH extends RecyclerView.ViewHolder, CFVH extends RecyclerView.ViewHolder, SR> extends CoreSearchResultAdapter<SRVH, SR> {
    private static final int TYPE_CANTFIND = 1;

    public abstract void bindViewHolder(CFVH holder);
    public abstract CFVH getNewCantFindViewHolder(ViewGroup parent);
    public abstract void didSelectCantFind();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_SEARCH_RESULT gets a can't-find holder.
        if (viewType == TYPE_SEARCH_RESULT) {
            return getNewSearchResultViewHolder(parent);
        } else {
            return getNewCantFindViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_CANTFIND) {
            bindViewHolder((CFVH)holder);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didSelectCantFind();
                }
            });
        } else {
            // Result rows go to the parent's binding, which also sets up their taps.
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        int itemCount = super.getItemCount();

        return shouldShowCantFind() ? itemCount + 1 : itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The extra row sits at the index equal to the result count: with 3 results getItemCount
        // gives 4 and position 3 is the can't-find row, while 0 to 2 are results. With a null list
        // there are 0 rows and no can't-find row.
        if (shouldShowCantFind() && position == getCoreSearchResults().size()) {
            return TYPE_CANTFIND;
        } else {
            return TYPE_SEARCH_RESULT;
        }
    }

    private boolean shouldShowCantFind() {
        return getCoreSearchResults() != null;
    }
}
