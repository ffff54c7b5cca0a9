/*
 * Pop-up menu that lists every status from CollectionStatus.orderedCollectionStatus in that order
 * and puts a checkmark on the one equal to currentCollectionStatus. A tap on an option reports
 * that status to listener. currentCollectionStatus is only read in onCreateView, so it must be set
 * before the view is created. All options are measured first to find the widest one, and then each
 * is added below a 1dp separator of that width.
 */
package com.renvinia.android.add

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import com.renvinia.CLZUtils
import com.renvinia.R
import com.renvinia.android.enums.CollectionStatus
import com.renvinia.android.fragment.PopUpDialogFragment

class AddMenuDialogFragment : PopUpDialogFragment() {

  interface Listener {
    fun addMenuDialogFragmentDidPickCollectionStatus(dialogFragment: AddMenuDialogFragment, collectionStatus: CollectionStatus)
  }

  var listener: Listener? = null
  var currentCollectionStatus: CollectionStatus? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val context = inflater.context

    val view = LayoutInflater.from(context).inflate(R.layout.selection_menu_popup, container, false) as ViewGroup

    val contentLinearLayout = view.findViewById<View>(R.id.contentLinearLayout) as LinearLayout

    val headerTextView = view.findViewById<View>(android.R.id.text1) as TextView
    headerTextView.text = "Add to:"

    val dropDownItems = mutableListOf<MenuOption>()

    for (collectionStatus in CollectionStatus.orderedCollectionStatus()) {
      val optionView = MenuOption(context, collectionStatus)
      optionView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
      optionView.setOnClickListener {
        listener?.addMenuDialogFragmentDidPickCollectionStatus(this, collectionStatus)
      }
      val selectedIndicatorView = optionView.findViewById<View>(R.id.checkedImageView)
      // INVISIBLE rather than GONE keeps the checkmark's space in every row, so rows measure the
      // same whether checked or not.
      if (collectionStatus == currentCollectionStatus) {
        selectedIndicatorView.visibility = View.VISIBLE
      } else {
        selectedIndicatorView.visibility = View.INVISIBLE
      }

      dropDownItems.add(optionView)
    }

    var widestItem = 0
    for (dropDownItem in dropDownItems) {
      // An UNSPECIFIED spec with size 0 lets each option report its natural width, unconstrained
      // by the parent.
      dropDownItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
      val measuredWidth = dropDownItem.measuredWidth
      if (measuredWidth > widestItem) widestItem = measuredWidth
    }

    for (dropDownItem in dropDownItems) {
      // separator above each option, as wide as the widest option
      val separator = LayoutInflater.from(context).inflate(R.layout.selection_menu_separator, container, false)
      // Separators get the widest measured option width, so if the widest option measures 300px,
      // every separator is 300px wide and 1dp tall.
      val params = LinearLayout.LayoutParams(widestItem, CLZUtils.convertDpToPixel(1))
      separator.layoutParams = params
      contentLinearLayout.addView(separator)

      contentLinearLayout.addView(dropDownItem)
    }

    return view
  }

  /**
   * Inflates with attachToRoot true, so the icon, name and status bar are found inside this
   * FrameLayout and filled from the given status.
   */
  private class MenuOption(context: Context, collectionStatus: CollectionStatus) : FrameLayout(context) {
    init {
      LayoutInflater.from(context).inflate(R.layout.main_toolbar_spinner_dropdown_item, this, true)
      val iconImageView = findViewById<View>(android.R.id.icon) as ImageView
      val nameTextView = findViewById<View>(android.R.id.text1) as TextView
      val collectionStatusView = findViewById<View>(R.id.collectionStatusView)
      nameTextView.text = collectionStatus.prettyName
      nameTextView.text = collectionStatus.prettyName
      iconImageView.setImageResource(collectionStatus.resIDForListIcon)
      collectionStatusView.setBackgroundResource(collectionStatus.listBarColorId)
      ViewCompat.setBackground(iconImageView, ContextCompat.getDrawable(context, collectionStatus.buttonBackgroundResourceId))
      // 0xFFFFFFFF is opaque white in ARGB, so the icon is drawn white over the status-colored
      // button background.
      ImageViewCompat.setImageTintList(iconImageView, ColorStateList.valueOf(0xFFFFFFFF.toInt()))
    }
  }

  companion object {
    const val FRAGMENT_TAG_ADDMENU_DIALOGFRAGMENT = "FRAGMENT_TAG_ADDMENU_DIALOGFRAGMENT"
  }
}
