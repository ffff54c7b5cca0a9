/*
 * Shows Bar rows like HorizontalBarGraphic but in a recycled, scrollable list with a fast scroller
 * and 8 dp spacing decoration. The graphValues setter resets the shared maxValue and
 * desiredRightSpace, and the adapter reads and widens them as rows bind, so each bound row gets
 * the widest right space seen so far.
 */
package com.renvinia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvinia.CLZUtils
import com.renvinia.R

class HorizontalBarScroller: RecyclerView {

  var graphValues: List<HorizontalBarGraphicValue> = emptyList()
    set (value) {
      field = value
      // Every row rebinds; maxValue covers the whole list and desiredRightSpace restarts.
      maxValue = value.fold(0) { acc, v -> maxOf(acc, v.value) }
      desiredRightSpace = 0
      adapter.notifyDataSetChanged()
    }

  var maxValue = 0
  /**
   * Only grows while rows are bound, so rows bound earlier keep a smaller spacing until they are
   * rebound.
   */
  var desiredRightSpace = 0


  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    init()
  }

  private fun init() {
    layoutManager = LinearLayoutManager(context)
    RFastScroller(this, ContextCompat.getColor(context, R.color.textColorSecondary), ContextCompat.getColor(context, R.color.colorPrimary))
    addItemDecoration(SpacesItemDecoration(CLZUtils.convertDpToPixel(8), CLZUtils.convertDpToPixel(8)))
    setAdapter(adapter)
  }

  /**
   * Holds the Bar that is itself the row's itemView.
   */
  private inner class BarViewHolder(val bar: Bar): RecyclerView.ViewHolder(bar)

  private val adapter = object : RecyclerView.Adapter<BarViewHolder>() {
    override fun getItemCount(): Int = graphValues.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BarViewHolder {
      // Bars start without data; their value is given only in onBindViewHolder.
      val bar = Bar(parent.context)
      return BarViewHolder(bar)
    }

    override fun onBindViewHolder(holder: BarViewHolder, position: Int) {
      val bar = graphValues[position]
      holder.bar.value = bar

      // The maximum is computed over the whole list when the values are set.
      if (bar.value > maxValue) {
        maxValue = bar.value
      }
      if (holder.bar.desiredRightSpace > desiredRightSpace) {
        desiredRightSpace = holder.bar.desiredRightSpace
      }
      // Must follow the update above so this row uses the widened value.
      holder.bar.rightSpacing = desiredRightSpace
      holder.bar.maxValue = maxValue
    }
  }

}
