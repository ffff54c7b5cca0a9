/*
 * Lists the pick-list descriptions from the application's pickListInfoProvider, one text row each,
 * and forwards a tapped item to a listener set through a plain setter. The list is fetched once
 * when the view is created, and the adapter keeps using that same list object. The listener is not
 * saved with the fragment and is null after recreation until set again.
 */
package com.renvinia.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.CLZApplication
import com.renvinia.android.pojo.ManagePickListInfo
import com.renvinia.android.view.DividerItemDecoration

/**
 * First screen of Manage Pick Lists: all pick lists of the app, by plural title. Tapping one
 * hands it to the listener, which opens that list.
 */
class ManagePickListRootFragment : RoboORMSherlockFragment() {

    interface ManagePickListRootFragmentListener {
        fun onInfoPicked(fragment: ManagePickListRootFragment, info: ManagePickListInfo)
    }

    private var managePickListRootFragmentListener: ManagePickListRootFragmentListener? = null

    fun setManagePickListRootFragmentListener(listener: ManagePickListRootFragmentListener?) {
        managePickListRootFragmentListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_manage_pick_list_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fetched once per created view; getItemCount and onBindViewHolder both read this same
        // list reference.
        val infos = CLZApplication.getInstance().pickListInfoProvider.picklistInfoList

        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(context, 1, 2))
        recyclerView.adapter = object : RecyclerView.Adapter<InfoViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InfoViewHolder {
                // The platform's one-line row layout holds a single TextView with id
                // android.R.id.text1, which InfoViewHolder looks up once per holder.
                val itemView = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
                return InfoViewHolder(itemView)
            }

            override fun onBindViewHolder(holder: InfoViewHolder, position: Int) {
                val info = infos[position]
                holder.titleTextView.text = info.titlePlural
                // Set anew on every bind so a recycled row reports the item it now shows, not the
                // one it held before. The listener field is read at click time, so a listener set
                // after binding is still used.
                holder.itemView.setOnClickListener {
                    managePickListRootFragmentListener?.onInfoPicked(this@ManagePickListRootFragment, info)
                }
            }

            // An empty provider list gives zero rows and no error.
            override fun getItemCount(): Int = infos.size
        }
    }

    private class InfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(android.R.id.text1)
    }
}
