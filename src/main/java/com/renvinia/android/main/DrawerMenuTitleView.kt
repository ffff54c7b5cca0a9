/*
 * A title row that inflates its own layout and sets its text once, when it is built.
 */
package com.renvinia.android.main

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.renvinia.R

/**
 * Section title in the drawer menu, above a group of DrawerMenuViews.
 */
class DrawerMenuTitleView(context: Context, title: String) : LinearLayout(context, null) {

    private val titleTextView: TextView

    init {
        // attachToRoot is true, so the layout's views sit directly inside this LinearLayout and
        // titleTextView is found on the view itself.
        LayoutInflater.from(context).inflate(R.layout.drawer_menu_title_view, this, true)
        titleTextView = findViewById(R.id.titleTextView)
        titleTextView.text = title
        // Full width, as high as the title needs.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
