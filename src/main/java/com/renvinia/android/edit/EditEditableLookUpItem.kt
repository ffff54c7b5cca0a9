/*
 * Look-up field whose start icon is an edit pencil, shown only while the field holds a value, and
 * which reports taps on that icon through onEditButtonPushed. The icon is recomputed on
 * construction and on every value assignment. It is tinted with the theme's secondary text color.
 */
package com.renvinia.android.edit

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.renvinia.R

class EditEditableLookUpItem : EditLookUpItem {

  interface EditableLookUpItemFieldListener : EditLookUpItem.LookUpItemFieldListener{
    fun onEditButtonPushed(editLookUpItem: EditEditableLookUpItem)
    override fun onLookUpItemFieldClicked(editLookUpItem: EditLookUpItem)
  }

  /**
   * Kept as the narrower type so the icon click can call onEditButtonPushed, and the same object
   * also goes to the superclass.
   */
  private var listener: EditableLookUpItemFieldListener? = null

  constructor(context: Context, fieldName: String, listener: EditableLookUpItemFieldListener?) : super(
      context, fieldName, listener) {
    this.listener = listener
    init()
  }

  private fun init(){
    updateStartIcon()
  }

  override var value: String?
    get() = super.value
    set(value) {
      super.value = value
      updateStartIcon()
    }

  private fun updateStartIcon(){
    val typedValue = TypedValue()
    // The attribute may resolve to a color resource (resourceId set, used as a state list) or to a
    // plain color held in data.
    context.theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true)

    var drawable: Drawable?
    if( value.isNullOrEmpty()){
      drawable = null
    } else {
      drawable = ContextCompat.getDrawable(context, R.drawable.ic_edit16)
      if (drawable != null){
        if (typedValue.resourceId != 0) {
          DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context, typedValue.resourceId))
        } else {
          DrawableCompat.setTint(drawable, typedValue.data)
        }
      }
    }
    // A null drawable removes the icon when the value is empty, and the click listener is
    // reattached on every update.
    setStartIconDrawable(drawable)
    setStartIconOnClickListener {
      listener?.onEditButtonPushed(this)
    }
  }
}
