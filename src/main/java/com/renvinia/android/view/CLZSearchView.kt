/*
 * A search bar built from an edit text, a clear button and a camera button inflated from
 * clzsearchview. It reports text changes, search submits, clears and camera taps through two
 * listener interfaces. One TextWatcher handles clear-button visibility, text size and text-change
 * callbacks, and setQuery detaches it so programmatic text is not reported. Focus listeners set on
 * this view are routed to the inner edit text. As a CollapsibleActionView it can serve as a
 * toolbar action view that widens to full width when expanded.
 */
package com.renvinia.android.view

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.view.CollapsibleActionView
import com.renvinia.R
import com.renvinia.android.util.ContextUtils

class CLZSearchView : LinearLayout, CollapsibleActionView {

    private lateinit var searchBar: CLZEditText
    private lateinit var clearSearchImageButton: ImageButton
    private lateinit var cameraImageButton: ImageButton

    private var mOnFocusChangeListener: View.OnFocusChangeListener? = null
    private var onTextChangeListener: OnTextChangeListener? = null
    private var onSearchListener: CLZSearchViewListener? = null

    constructor(context: Context) : super(context) {
        inflateView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        inflateView()
    }

    fun setOnTextChangeListener(onTextChangeListener: OnTextChangeListener?) {
        this.onTextChangeListener = onTextChangeListener
    }

    fun setOnSearchListener(onSearchListener: CLZSearchViewListener?) {
        this.onSearchListener = onSearchListener
    }

    private fun inflateView() {
        inflate(context, R.layout.clzsearchview, this)

        // The layout must contain these framework ids: text1 for the CLZEditText, button1 for
        // clear and button2 for camera.
        searchBar = findViewById(android.R.id.text1)
        clearSearchImageButton = findViewById(android.R.id.button1)
        cameraImageButton = findViewById(android.R.id.button2)

        // textChangedListener is already set here because property initializers run before the
        // bodies of secondary constructors.
        searchBar.addTextChangedListener(textChangedListener)
        // Both the IME search action and a hardware Enter key-down count as a submit; returning
        // true consumes the event, and the key-up of Enter returns false.
        searchBar.setOnEditorActionListener { _, i, event ->
            if (i == EditorInfo.IME_ACTION_SEARCH
                || (event != null
                        && event.action == KeyEvent.ACTION_DOWN
                        && event.keyCode == KeyEvent.KEYCODE_ENTER)
            ) {
                onSearchListener?.didSearch(this@CLZSearchView, getQuery().toString())
                searchBar.clearFocus()
                true // consume.
            } else {
                false
            }
        }

        // Setting null text fires the watcher first, so onTextChangeListener receives "" before
        // onQueryCleared is called.
        clearSearchImageButton.setOnClickListener {
            searchBar.setText(null)

            updateClearButtonVisibility()
            onSearchListener?.onQueryCleared(this@CLZSearchView)
        }

        // The cursor shows only while the field has focus; the listener stored by
        // setOnFocusChangeListener receives the edit text's focus events, with the edit text as
        // its view.
        searchBar.onFocusChangeListener = OnFocusChangeListener { view, hasFocus ->
            searchBar.isCursorVisible = hasFocus
            mOnFocusChangeListener?.onFocusChange(view, hasFocus)
        }

        cameraImageButton.setOnClickListener {
            onSearchListener?.cameraButtonClicked(this)
        }

        // Whether the camera button shows is decided once, at inflation, from
        // ContextUtils.canScanBarcodes.
        if (ContextUtils.canScanBarcodes(context)) {
            cameraImageButton.visibility = View.VISIBLE
        } else {
            cameraImageButton.visibility = View.GONE
        }

        updateClearButtonVisibility()
        updateTextSize()
    }

    /**
     * Overriding the setter stores the listener instead of attaching it to this view, so callers
     * hear the inner edit text's focus changes.
     */
    override fun setOnFocusChangeListener(onFocusChangeListener: View.OnFocusChangeListener) {
        mOnFocusChangeListener = onFocusChangeListener
    }

    interface OnTextChangeListener {
        fun onTextChanged(view: CLZSearchView, text: String)
    }

    interface CLZSearchViewListener {
        fun didSearch(view: CLZSearchView, query: String)
        fun onQueryCleared(view: CLZSearchView)
        fun cameraButtonClicked(view: CLZSearchView)
    }

    /**
     * Back reaches onKeyPreIme while the keyboard is still open, so focus is dropped there too;
     * super still runs for default handling.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            searchBar.clearFocus()
        }
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            searchBar.clearFocus()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The returned Editable is live and changes with later typing, so callers copy it with
     * toString, as didSearch does; a null text gives "".
     */
    fun getQuery(): CharSequence {
        val editable = searchBar.text

        return if (editable != null) {
            editable
        } else {
            ""
        }
    }

    /**
     * With the watcher detached, onTextChangeListener is not told of this change, so clear-button
     * visibility and text size are updated by hand afterward.
     */
    fun setQuery(query: CharSequence?) {
        searchBar.removeTextChangedListener(textChangedListener)
        searchBar.setText(query)
        searchBar.addTextChangedListener(textChangedListener)

        updateClearButtonVisibility()
        updateTextSize()
    }

    /**
     * Puts the cursor after the last character, or at 0 when the text is empty.
     */
    fun setCursorToEnd() {
        val endLenght = searchBar.text?.length ?: 0
        searchBar.setSelection(endLenght)
    }

    fun setHintText(hintText: String) {
        searchBar.hint = hintText
    }

    private fun updateClearButtonVisibility() {
        if (TextUtils.isEmpty(getQuery())) {
            clearSearchImageButton.visibility = View.GONE
        } else {
            clearSearchImageButton.visibility = View.VISIBLE
        }
    }

    override fun clearFocus() {
        super.clearFocus()

        searchBar.clearFocus()
    }

    /**
     * Expects the view to already have layout params from its toolbar parent; only the width is
     * changed, to MATCH_PARENT.
     */
    override fun onActionViewExpanded() {
        val layoutParams = getLayoutParams()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        setLayoutParams(layoutParams)
        requestLayout()
    }

    override fun onActionViewCollapsed() {}

    /**
     * current holds the text from just before each edit, so an edit that leaves the text the same
     * is not reported, while the text size is refreshed on every edit.
     */
    private val textChangedListener: TextWatcher = object : TextWatcher {
        private var current = ""

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            current = s.toString()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (current != s.toString()) {
                updateClearButtonVisibility()

                onTextChangeListener?.onTextChanged(this@CLZSearchView, searchBar.text.toString())
            }
            updateTextSize()
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Empty text means the hint is showing, drawn at 12dp; typing the first character switches it
     * to 16dp, and clearing returns it to 12dp.
     */
    private fun updateTextSize() {
        if (getQuery().length == 0) { // hint text
            searchBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        } else {
            searchBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        }
    }
}
