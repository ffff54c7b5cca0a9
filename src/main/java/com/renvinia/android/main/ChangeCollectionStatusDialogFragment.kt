/*
 * Shows a dialog listing every status from CollectionStatus.orderedCollectionStatus() in a
 * RecyclerView, with a check mark on the row equal to currentCollectionStatus. Tapping a row sends
 * that status to the listener through saveCollectionStatus and then dismisses the dialog. The
 * caller should set listener and currentCollectionStatus before the list binds, because rows read
 * both only when bound.
 */
package com.renvinia.android.main

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.OptionalFullscreenDialogFragment
import com.renvinia.android.view.DividerItemDecoration

class ChangeCollectionStatusDialogFragment : OptionalFullscreenDialogFragment() {

    /**
     * When null, a row tap still dismisses the dialog, but no status is saved.
     */
    var listener: ChangeCollectionStatusDialogFragmentListener? = null

    /**
     * Compared by equality in onBindViewHolder, so if the caller never sets it, the IN_COLLECTION
     * row is the one checked.
     */
    var currentCollectionStatus: CollectionStatus = CollectionStatus.IN_COLLECTION

    /**
     * Assigned in bindViews; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView

    override fun getLayoutResourceID(): Int {
        return R.layout.recyclerview
    }

    override fun bindViews() {
        super.bindViews()

        // The cast throws ClassCastException if the layout's recyclerview id is not a
        // RecyclerView.
        recyclerView = getViewForID(R.id.recyclerview) as RecyclerView
        recyclerView.setLayoutManager(LinearLayoutManager(context))
        recyclerView.addItemDecoration(DividerItemDecoration(context, 1, 2))
        // The adapter property is initialised when the fragment is constructed, so it already
        // exists when bindViews runs.
        recyclerView.setAdapter(adapter)
    }

    override fun windowTitle(): String {
        return "Change Collection Status:"
    }

    /**
     * Only delegates and adds no buttons, so tapping a row is the only way to pick a status here.
     */
    override fun setDialogButtons(dialogBuilder: AlertDialog.Builder) {
        super.setDialogButtons(dialogBuilder)
    }

    override fun desiredDialogHeightDP(): Int {
        // Returns the framework's WRAP_CONTENT marker, not a real dp count.
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun desiredDialogWidthDP(): Int {
        return 400
    }

    override fun dismissOnTouchOutside(): Boolean {
        return true
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    private val adapter = object : RecyclerView.Adapter<ViewHolder>() {

        public override fun onBindViewHolder(holder: ViewHolder, i: Int) {
            // Position i indexes the ordered list, which is fetched again on each bind and in
            // getItemCount, so that list must keep the same order and size between calls.
            val collectionStatus = CollectionStatus.orderedCollectionStatus()[i]

            holder.textView.text = collectionStatus.prettyName
            holder.imageView.setImageResource(collectionStatus.resIDForListIcon)
            // The click lambda captures this bind's collectionStatus, so a recycled row reports
            // the status it was last bound to.
            holder.itemView.setOnClickListener {
                listener?.saveCollectionStatus(this@ChangeCollectionStatusDialogFragment, collectionStatus)
                dismiss()
            }

            ViewCompat.setBackground(holder.imageView, ContextCompat.getDrawable(holder.itemView.context, collectionStatus.buttonBackgroundResourceId))
            // A white tint is drawn over the status-specific background set on the line above.
            ImageViewCompat.setImageTintList(holder.imageView, ColorStateList.valueOf(Color.WHITE))

            if (currentCollectionStatus == collectionStatus) {
                holder.checkedImageView.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the check mark's space, so every row keeps the
                // same layout.
                holder.checkedImageView.visibility = View.INVISIBLE
            }

            holder.collectionStatusView.setBackgroundResource(collectionStatus.listBarColorId)
        }

        public override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.edit_spinner_dropdown, parent, false)
            return ViewHolder(view)
        }

        public override fun getItemCount(): Int {
            return CollectionStatus.orderedCollectionStatus().size
        }

    }

    /**
     * All four views are looked up once per holder; a missing id fails with a null error when the
     * holder is created, because the fields are non-null.
     */
    private class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: ImageView = itemView.findViewById(android.R.id.icon)
        val textView: TextView = itemView.findViewById(android.R.id.text1)
        val checkedImageView: ImageView = itemView.findViewById(R.id.checkedImageView)
        val collectionStatusView: View = itemView.findViewById(R.id.collectionStatusView)

    }

    interface ChangeCollectionStatusDialogFragmentListener {

        fun saveCollectionStatus(changeCollectionStatusDialogFragment: ChangeCollectionStatusDialogFragment, collectionStatus: CollectionStatus)

        fun cancelCollectionStatusDialogFragment(changeCollectionStatusDialogFragment: ChangeCollectionStatusDialogFragment)
    }

}
