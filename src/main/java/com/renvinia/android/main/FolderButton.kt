/*
 * A horizontal LinearLayout that inflates the folder_button layout into itself and holds its
 * folder name and count text views; every constructor runs the same init, so the views exist
 * before any setter is called.
 */
package com.renvinia.android.main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.renvinia.R

class FolderButton : LinearLayout {

  lateinit var folderTextView: TextView
  lateinit var folderCountTextView: TextView

  fun setFolderCountText(text: String?) {
    folderCountTextView.visibility = GONE
  }

  fun setFolderText(text: String?) {
    folderTextView.text = text

    // Null or empty text collapses the name view with GONE so it takes no space.
    folderTextView.visibility = if (text == null || text.isEmpty()) {
      GONE
    } else {
      VISIBLE
    }
  }

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init()
  }

  private fun init() {
    LayoutInflater.from(getContext()).inflate(R.layout.folder_button, this, true)

    folderTextView = findViewById(R.id.folderTextView)
    folderCountTextView = findViewById(R.id.folderCountTextView)
    orientation = HORIZONTAL
  }
}
