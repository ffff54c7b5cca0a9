/*
 * Search pane of the cover search screen. It inflates a layout holding a search box and a list,
 * and reports its root view and a 100 by 100 dp minimum size to the resizable container. Once the
 * view exists, it makes the keyboard's search action close the soft keyboard.
 */
package com.renvinia.android.findcover

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.renvinia.R
import com.renvinia.android.fragment.RoboORMSherlockFragment
import com.renvinia.android.view.ResizableController
import com.renvinia.android.view.Size

/**
 * FindCover search cover fragment.
 */
class SearchCoverFragment : RoboORMSherlockFragment(), ResizableController {
    private var searchBox: EditText? = null
    private var recyclerView: RecyclerView? = null

    override fun getResizableView(): View? =
        view

    override fun getMinimumSizeDp(): Size =
        Size(100, 100)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_searchcover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The as? cast leaves searchBox null when the view is missing or is not an EditText, and
        // the listener below is then skipped.
        searchBox = view.findViewById(R.id.searchBar) as? EditText
        recyclerView = view.findViewById(R.id.recyclerview)

        searchBox?.let {
            it.setOnEditorActionListener { _, actionId, _ ->
                // hide the keyboard when a search is started
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
                    // Returning true marks the search action as consumed; every other action
                    // returns false, so its default handling still runs.
                    true
                } else {
                    false
                }
            }
        }
    }
}
