/*
 * Shows one row per search result in a RecyclerView, with subclasses creating and binding the view
 * holders and handling taps through didSelectResult. Setting a new list refreshes every row, and a
 * null list gives zero rows.
 */
package com.renvinia.android.add;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.apache.commons.collections4.ListUtils;

public abstract class CoreSearchResultAdapter<SRVH extends RecyclerView.ViewHolder, SR> extends RecyclerView.Adapter {
    protected static final int TYPE_SEARCH_RESULT = 0;

    private List<SR> mCoreSearchResults;

    public abstract void bindViewHolder(SRVH holder, SR coreSearchResult);
    public abstract SRVH getNewSearchResultViewHolder(ViewGroup parent);
    public abstract void didSelectResult(SR coreSearchResult);

    public List<SR> getCoreSearchResults() {
        return mCoreSearchResults;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it appear only after another
     * notify call.
     */
    public void setCoreSearchResults(List<SR> coreSearchResults) {
        mCoreSearchResults = coreSearchResults;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getNewSearchResultViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final SR coreSearchResult = mCoreSearchResults.get(position);
        bindViewHolder((SRVH)holder, coreSearchResult);

        // A fresh listener is set on each bind so a tap reports the result now bound at this
        // position, not the one a recycled view showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectResult(coreSearchResult);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ListUtils.emptyIfNull(mCoreSearchResults).size();
    }
}
