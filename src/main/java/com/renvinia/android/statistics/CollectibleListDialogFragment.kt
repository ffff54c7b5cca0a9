/*
 * Shows a vertical list in a dialog. onCreateView inflates the layout, and onViewCreated gives the
 * RecyclerView a linear layout manager and the subclass's adapter.
 */
package com.renvinia.android.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.database.PartialResult

/**
 * Dialog with a list of collectibles (partialResults, set before it is shown), bound by the
 * subclass's adapter.
 */
abstract class CollectibleListDialogFragment : DialogFragment() {

    /**
     * Nothing in this class reads it; it is left for the subclass. As a plain field it is lost
     * when the fragment is re-created.
     */
    var partialResults: List<PartialResult>? = null

    abstract fun getAdapter(): RecyclerView.Adapter<*>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.statistics_collectiblelist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        // getAdapter is called each time the view is created, so a re-created view gets whatever
        // adapter the subclass returns at that point.
        recyclerView.adapter = getAdapter()
    }
}
