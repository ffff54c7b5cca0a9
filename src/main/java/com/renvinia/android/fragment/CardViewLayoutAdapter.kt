/*
 * Shows a CardViewLayout's header cells and the fragment's collectibles in one RecyclerView, with
 * header rows first and collectibles after them. Each header cell's value is used directly as that
 * row's view type, and collectible rows use type 1. Binding shifts positions by the header count.
 * Each card holder that gets bound is added to layout.boundViewHolders and is removed from it when
 * RecyclerView recycles it.
 */
package com.renvinia.android.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.fragment.CollectibleListFragment.CardViewLayout

class CardViewLayoutAdapter(private val layout: CardViewLayout, private val fragment: CollectibleListFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // View types: 0 = header, 2 = totals, anything else = card
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> layout.HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_headerview_cards, parent, false))
            2 -> layout.getTotalsViewHolder(parent)
            1 -> layout.getNewViewHolder()
            else -> layout.getNewViewHolder()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (layout.headerCells.size > 0) {
            // A header position binds either header content or totals, depending on which holder
            // class the view type produced.
            if (position < layout.headerCells.size) {
                (holder as? CardViewLayout.HeaderViewHolder)?.let { layout.configureHeaderViewHolder(it) }
                (holder as? CardViewLayout.TotalsViewHolder)?.let { layout.bindTotalsViewHolder(it) }
            } else {
                // Collectible positions are shifted by the header cells
                val index = position - layout.headerCells.size
                // With 2 header cells, position 5 binds collectible index 3. A holder is left
                // unbound if the list or that entry is null.
                val cardViewHolder = holder as? CardViewLayout.CardViewHolder
                cardViewHolder?.let { viewHolder ->
                    fragment.mCollectibles?.let { collectibles ->
                        collectibles[index]?.let { collectible ->
                            viewHolder.bind(collectible, index, fragment.collectibleListFragmentOptions)
                            // Together with onViewRecycled, this keeps boundViewHolders limited to
                            // holders that currently show a collectible.
                            layout.boundViewHolders.add(viewHolder)
                        }
                    }
                }
            }
        } else {
            // With no header cells, positions map one to one onto collectible indexes.
            val cardViewHolder = holder as? CardViewLayout.CardViewHolder
            cardViewHolder?.let { viewHolder ->
                fragment.mCollectibles?.let { collectibles ->
                    collectibles[position]?.let { collectible ->
                        viewHolder.bind(collectible, position, fragment.collectibleListFragmentOptions)
                        layout.boundViewHolders.add(viewHolder)
                    }
                }
            }
        }
    }

    /**
     * For example, 10 collectibles and 2 header cells give 12 rows. A null list still yields the
     * header rows.
     */
    override fun getItemCount() = (fragment.mCollectibles?.size ?: 0) + layout.headerCells.size

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        layout.boundViewHolders.remove(holder)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < layout.headerCells.size) {
            // Header cell values double as view types, such as 0 for a header or 2 for totals.
            layout.headerCells[position]
        } else {
            1
        }
    }
}
