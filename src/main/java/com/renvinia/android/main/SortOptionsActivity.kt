/*
 * Shows the sort options for one collection type, lets the user pick an option and a direction,
 * and returns that choice to the caller through an activity-result contract. Contract.createIntent
 * passes the collection type id. onCreate loads the saved option and direction from Prefs, puts
 * the saved option first, and keeps the list and selection in a ViewModel so they survive
 * recreation. Tapping a row only expands it. Tapping one of its two direction buttons writes the
 * choice into companion fields and schedules a delayed finish. parseResult then reads those fields
 * and resets them.
 */
package com.renvinia.android.main

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.activity.DialogWhenLargeActivity
import com.renvinia.android.sorting.SortClass
import com.renvinia.android.sorting.SortOption
import com.renvinia.android.sorting.SortOptionProvider
import com.renvinia.android.util.ExtraSpaceVerticalLinearLayoutManager
import com.renvinia.android.util.Prefs
import com.renvinia.android.util.ThemeUtil
import com.renvinia.android.util.doOnApplyWindowInsetsPadding
import com.renvinia.android.view.DividerItemDecoration
import com.renvinia.android.view.RFastScroller

class SortOptionsActivity : DialogWhenLargeActivity() {
  /**
   * Carries the collection type id, which createIntent puts into the intent extra.
   */
  data class SortOptionsActivityInput(val collectionTypeId: Int)

  /**
   * newSortOption is null and newSortAsc is true when the screen closed before any direction
   * button was pressed, because parseResult resets the fields to those values.
   */
  data class SortOptionsActivityOutput(
    val newSortOption: SortOption<*>?,
    val newSortAsc: Boolean,
  )

  /**
   * selectedAsc is null once a row has been tapped but no direction chosen yet. In that state bind
   * highlights neither button of the selected row.
   */
  class MyViewModel : ViewModel() {
    var sortOptions: List<SortOption<*>>? = null
    var selectedSortOption: SortOption<*>? = null
    var selectedAsc: Boolean? = null

    /**
     * onCreate checks this flag to post the delayed finish again after recreation, because
     * onDestroy removes the pending callback.
     */
    var isFinishingWithTimeout = false
  }

  private inner class SortViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleTextView: TextView = itemView.findViewById<View>(R.id.titleTextView) as TextView
    val buttonBlock: ViewGroup = itemView.findViewById<View>(R.id.buttonBlock) as ViewGroup
    val leftButton: TextView = itemView.findViewById<View>(R.id.leftButton) as TextView
    val rightButton: TextView = itemView.findViewById<View>(R.id.rightButton) as TextView
  }

  private val adapter = object : RecyclerView.Adapter<SortViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortViewHolder {
      return SortViewHolder(LayoutInflater.from(this@SortOptionsActivity).inflate(R.layout.activity_sorting_cell, parent, false))
    }

    override fun getItemCount(): Int {
      // Zero until onCreate has filled the list.
      return viewModel.sortOptions?.size ?: 0
    }

    override fun onBindViewHolder(holder: SortViewHolder, position: Int) {
      val sortOption = viewModel.sortOptions?.get(position) ?: return

      val context = holder.itemView.context
      holder.titleTextView.text = sortOption.displayName

      // Tells whether the left button means ascending. For DATE the left button reads "Newest
      // First", which is descending, so the value is false.
      val isLeftPositive = when (sortOption.sortClass) {
        SortClass.TEXT -> {
          holder.leftButton.text = "A-Z"
          holder.rightButton.text = "Z-A"
          true
        }

        SortClass.NUMBER -> {
          holder.leftButton.text = "Lowest First"
          holder.rightButton.text = "Highest First"
          true
        }

        SortClass.DATE -> {
          holder.leftButton.text = "Newest First"
          holder.rightButton.text = "Oldest First"
          false
        }
      }

      if (viewModel.selectedSortOption == sortOption) {
        holder.buttonBlock.visibility = View.VISIBLE
        holder.itemView.isActivated = true

        val selectedAsc = viewModel.selectedAsc
        if (selectedAsc != null) {
          // This is true when selectedAsc equals isLeftPositive. For example, a DATE option with
          // selectedAsc false highlights the left button, "Newest First".
          if ((selectedAsc && isLeftPositive) || ((!selectedAsc) && !isLeftPositive)) {
            setButtonOn(holder.leftButton)
            setButtonOff(holder.rightButton)
          } else {
            setButtonOn(holder.rightButton)
            setButtonOff(holder.leftButton)
          }
        }
      } else {
        holder.buttonBlock.visibility = View.GONE
        holder.itemView.isActivated = false
        setButtonOff(holder.leftButton)
        setButtonOff(holder.rightButton)
      }

      // The old row's change is only queued here. Its rebind runs on a later layout pass, after
      // the selection below has been updated, so it binds collapsed. This row is expanded directly
      // and its direction is cleared.
      holder.itemView.setOnClickListener {
        val oldIndex = viewModel.sortOptions?.indexOf(viewModel.selectedSortOption)
        if (oldIndex != null && oldIndex >= 0 && oldIndex != position) {
          // Skipped when the same row is tapped again, so that row is not rebound.
          notifyItemChanged(oldIndex, Unit)
        }
        viewModel.selectedSortOption = sortOption
        viewModel.selectedAsc = null

        holder.buttonBlock.visibility = View.VISIBLE
        holder.itemView.isActivated = true
      }

      // The choice goes into the companion fields read by Contract.parseResult, not into the
      // ViewModel, so the highlight is set directly on this holder.
      holder.leftButton.setOnClickListener {
        NEW_SORT_OPTION = sortOption
        NEW_SORT_ASC = isLeftPositive
        setButtonOn(holder.leftButton)
        setButtonOff(holder.rightButton)
        finishWithTimeout()
      }

      holder.rightButton.setOnClickListener {
        NEW_SORT_OPTION = sortOption
        NEW_SORT_ASC = !isLeftPositive
        setButtonOn(holder.rightButton)
        setButtonOff(holder.leftButton)
        finishWithTimeout()
      }
    }

    private fun setButtonOn(view: TextView) {
      view.setTextColor(ColorStateList.valueOf(Color.WHITE))
      view.setBackgroundColor(resources.getColor(R.color.colorPrimary))
    }

    private fun setButtonOff(view: TextView) {
      view.setTextColor(ThemeUtil.getTextColorSecondary(view.context))
      // Resource id 0 removes the background.
      view.setBackgroundResource(0) // transparent
    }
  }

  internal lateinit var viewModel: MyViewModel
  private lateinit var sortOptionProvider: SortOptionProvider
  private lateinit var prefs: Prefs

  /**
   * Stays 0 when the intent lacks the extra.
   */
  private var collectionTypeId = 0

  private lateinit var recyclerView: RecyclerView

  /**
   * This Handler is created on the main thread with the activity, so the delayed finish runs
   * there.
   */
  private val finishHandler = Handler()

  override fun onCreate(savedInstanceState: Bundle?) {
    // Fetched before super.onCreate.
    sortOptionProvider = CLZApplication.getInstance().sortOptionProvider
    prefs = CLZApplication.getInstance().prefs

    super.onCreate(savedInstanceState)

    val intent = intent
    collectionTypeId = intent?.getIntExtra(EXTRA_COLLECTION_TYPE_ID, 0) ?: 0

    overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_stay)

    viewModel = ViewModelProvider(this).get(MyViewModel::class.java)
    if (viewModel.isFinishingWithTimeout) {
      finishHandler.postDelayed({ finish() }, FINISH_TIMEOUT_MS)
    }
    // This branch runs only on first creation. After a configuration change the ViewModel already
    // holds the list, the selection and the direction.
    if (viewModel.sortOptions == null) {
      val selectedSortOption = prefs.getSavedSortOptionConfig(collectionTypeId)
      val sortOptions = sortOptionProvider.sortOptions.toMutableList()

      // The saved option must be non-null here. It goes first, and the remaining provider options
      // follow in their order, with the saved option removed by equality so it does not appear
      // twice.
      val list = mutableListOf<SortOption<*>>(selectedSortOption!!)
      list.addAll(sortOptions.filter { it != selectedSortOption })

      viewModel.sortOptions = list
      viewModel.selectedSortOption = selectedSortOption
      viewModel.selectedAsc = prefs.getSavedSortOrderIsAscending(collectionTypeId)
    }

    setContentView(R.layout.activity_sorting)

    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

    supportActionBar?.title = "Select Sort Order"
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
    recyclerView.layoutManager = ExtraSpaceVerticalLinearLayoutManager(this)
    recyclerView.adapter = adapter

    val dividerItemDecoration = DividerItemDecoration(this, 1, 2)
    recyclerView.addItemDecoration(dividerItemDecoration)

    RFastScroller(
      recyclerView,
      ContextCompat.getColor(this, R.color.textColorSecondary),
      ContextCompat.getColor(this, R.color.colorPrimary)
    )

    // keep space of status bar free
    val coordinatorLayout = findViewById<View>(R.id.coordinatorLayout)
    // The top padding is the initial top padding plus the system-bar inset. For example, a padding
    // of 0 with a 24 px status bar gives 24 px of padding.
    coordinatorLayout.doOnApplyWindowInsetsPadding { view, insets, initialPadding ->
      val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      view.setPadding(
        view.paddingLeft,
        initialPadding.top + systemBarsInsets.top,
        view.paddingRight,
        view.paddingBottom
      )
    }

    // keep space of navigation bar free
    recyclerView.clipToPadding = false
    // With clipToPadding off, rows scroll behind the navigation bar. The extra bottom padding
    // still lets the last row scroll fully above it.
    recyclerView.doOnApplyWindowInsetsPadding { view, insets, initialPadding ->
      val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      view.setPadding(
        view.paddingLeft,
        view.paddingTop,
        view.paddingRight,
        initialPadding.bottom + systemBarsInsets.bottom
      )
    }
  }

  override fun onDestroy() {
    // Prevents a delayed finish from running on the destroyed instance. The flag in the ViewModel
    // brings it back in onCreate.
    finishHandler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      // The toolbar's up arrow acts like back, so the companion fields keep their current values.
      onBackPressed()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * The slide-down animation applies to every finish path, including the delayed one.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_to_bottom)
  }

  /**
   * The flag makes repeated button taps within the delay schedule only one finish. For 500 ms the
   * screen keeps showing the highlighted button.
   */
  fun finishWithTimeout() {
    if (viewModel.isFinishingWithTimeout) {
      return
    }
    viewModel.isFinishingWithTimeout = true

    finishHandler.postDelayed({ finish() }, FINISH_TIMEOUT_MS)
  }

  class Contract : ActivityResultContract<SortOptionsActivityInput, SortOptionsActivityOutput>() {
    override fun createIntent(context: Context, input: SortOptionsActivityInput): Intent {
      val intent = Intent(context, SortOptionsActivity::class.java)
      intent.putExtra(
        EXTRA_COLLECTION_TYPE_ID,
        input.collectionTypeId
      )
      return intent
    }

    /**
     * resultCode and intent are ignored, so leaving with back and no choice yields (null, true).
     */
    override fun parseResult(resultCode: Int, intent: Intent?): SortOptionsActivityOutput {
      val result =
        SortOptionsActivityOutput(
          NEW_SORT_OPTION,
          NEW_SORT_ASC
        )
      // The reset keeps a later launch from returning this choice again.
      NEW_SORT_OPTION = null
      NEW_SORT_ASC = true // reset
      return result
    }
  }

  companion object {
    private const val EXTRA_COLLECTION_TYPE_ID = "EXTRA_COLLECTION_TYPE_ID"

    private const val FINISH_TIMEOUT_MS = 500L

    /**
     * Shared across instances. These are written by the direction buttons and read and cleared by
     * Contract.parseResult.
     */
    var NEW_SORT_OPTION: SortOption<*>? = null
    var NEW_SORT_ASC = true
  }
}
