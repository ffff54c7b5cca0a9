/*
 * Adapts an EditCollectionStatusView into an EditMultipleField. It returns the same view for every
 * getViewFor call and passes validation and the value through to that view.
 */
package com.renvinia.android.edit

import android.content.Context
import android.view.View
import com.renvinia.android.enums.CollectionStatus

/**
 *
 * View for editing the CollectionStatus
 *
 * @param <T> the class to get/set the value to/from
 *
 */
abstract class EMEditCollectionStatusView<T>(context: Context, title: String) :
  EditMultipleField<T>(title) {

  private val editCollectionStatusView = EditCollectionStatusView(context, title)

  public override fun getViewFor(context: Context): View {
    return editCollectionStatusView
  }

  /**
   * IN_COLLECTION is treated as the empty default; any other status counts as content.
   */
  public override fun hasContent(): Boolean {
    return editCollectionStatusView.value != CollectionStatus.IN_COLLECTION
  }

  public override fun validateValue() {
    editCollectionStatusView.validateValue()
  }

  val value: CollectionStatus
    get() = editCollectionStatusView.value
}
