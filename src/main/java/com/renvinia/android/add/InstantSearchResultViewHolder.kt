package com.renvinia.android.add

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Row of one instant search result; each app subclasses it with its own fields.
 */
abstract class InstantSearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
