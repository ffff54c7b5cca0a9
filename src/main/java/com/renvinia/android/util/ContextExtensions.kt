package com.renvinia.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

/**
 * The color the context's theme gives the attribute. An attribute that points at a color
 * resource (or color state list) gives that resource's color.
 */
@ColorInt
fun Context.getThemedColorForAttr(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return if (typedValue.resourceId != 0) {
        ContextCompat.getColor(this, typedValue.resourceId)
    } else {
        typedValue.data
    }
}

@ColorInt
@JvmName("themedColorForAttr")
fun getThemedColorForAttr(context: Context, @AttrRes attr: Int): Int = context.getThemedColorForAttr(attr)

fun isInternetAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val networkInfo = connectivityManager.activeNetworkInfo
    return networkInfo != null && networkInfo.isConnected
}
