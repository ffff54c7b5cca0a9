/*
 * Immutable value for one bar, holding the number used for scaling plus its display text and
 * title, made Parcelable by hand.
 */
package com.renvinia.android.view

import android.os.Parcel
import android.os.Parcelable

data class HorizontalBarGraphicValue(
  val value: Int,
  val valueDisplay: String,
  val title: String
) : Parcelable {

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(value)
    dest.writeString(valueDisplay)
    dest.writeString(title)
  }

  class Creator : Parcelable.Creator<HorizontalBarGraphicValue> {
    override fun createFromParcel(source: Parcel): HorizontalBarGraphicValue =
        HorizontalBarGraphicValue(source.readInt(), source.readString()!!, source.readString()!!)

    override fun newArray(size: Int): Array<HorizontalBarGraphicValue?> = arrayOfNulls(size)
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<HorizontalBarGraphicValue> = Creator()
  }

}
