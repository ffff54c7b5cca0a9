package com.renvinia.android.main

import android.content.Context
import com.renvinia.R
import com.renvinia.android.fragment.CollectibleListFragment

class PickViewModeMenuDialogFragment(context: Context) : MenuDialogFragment() {

    /**
     * The option order here sets the order of the menu.
     */
    private val listOption: MenuOption = MenuOption(context, "List", R.drawable.ic_view_list)
    private val cardOption: MenuOption = MenuOption(context, "Cards", R.drawable.ic_view_cards)
    private val thumbOption: MenuOption = MenuOption(context, "Images", R.drawable.ic_view_thumbs)
    override val menuOptions: List<MenuOption> = listOf(listOption, cardOption, thumbOption)

    /**
     * Each handler reads `listener` at click time, so it can be set after construction. While it
     * is null, taps are ignored.
     */
    init {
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
