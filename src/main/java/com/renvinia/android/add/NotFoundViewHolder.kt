/*
 * A bare RecyclerView view holder that only wraps its item view.
 */
package com.renvinia.android.add

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class NotFoundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
