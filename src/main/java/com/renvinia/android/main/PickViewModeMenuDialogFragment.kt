package com.renvinia.android.main

import android.content.Context
import android.os.Bundle
import com.renvinia.R
import com.renvinia.android.activity.MainLayoutActivity
import com.renvinia.android.fragment.CollectibleListFragment

class PickViewModeMenuDialogFragment() : MenuDialogFragment() {

    /**
     * The system rebuilds the fragment through the no-argument constructor, so the options are
     * made from the context the fragment is attached to, the one its opener passes.
     */
    constructor(@Suppress("UNUSED_PARAMETER") context: Context) : this()

    /**
     * The option order here sets the order of the menu.
     */
    private val listOption: MenuOption by lazy { MenuOption(requireContext(), "List", R.drawable.ic_view_list) }
    private val cardOption: MenuOption by lazy { MenuOption(requireContext(), "Cards", R.drawable.ic_view_cards) }
    private val thumbOption: MenuOption by lazy { MenuOption(requireContext(), "Images", R.drawable.ic_view_thumbs) }
    override val menuOptions: List<MenuOption> by lazy { listOf(listOption, cardOption, thumbOption) }

    /**
     * Each handler reads `listener` at click time, so it can be set after construction. While it
     * is null, taps are ignored. A fragment the system rebuilt has lost its opener's listener, so
     * it hands the pick on as the opener does: it closes and the main screen applies the mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null && listener == null) listener = object : Listener {
            override fun onOptionPicked(fragment: MenuDialogFragment, viewMode: CollectibleListFragment.ViewMode) {
                fragment.dismiss()
                (activity as? MainLayoutActivity)?.layoutManager?.onListTopBarViewModeChanged(viewMode)
            }
        }
        listOption.setOnClickListener {
            this@PickViewModeMenuDialogFragment.listener?.onOptionPicked(
                this@PickViewModeMenuDialogFragment,
                CollectibleListFragment.ViewMode.LIST
            )
        }

        cardOption.setOnClickListener {
            this@PickViewModeMenuDialogFragment.listener?.onOptionPicked(
                this@PickViewModeMenuDialogFragment,
                CollectibleListFragment.ViewMode.CARDVIEW
            )
        }

        thumbOption.setOnClickListener {
            this@PickViewModeMenuDialogFragment.listener?.onOptionPicked(
                this@PickViewModeMenuDialogFragment,
                CollectibleListFragment.ViewMode.COVERWALL
            )
        }
    }

    /**
     * An empty title.
     */
    override val menuTitle: String
        get() = ""

    var listener: Listener? = null

    interface Listener {
        fun onOptionPicked(fragment: MenuDialogFragment, viewMode: CollectibleListFragment.ViewMode)
    }

}
