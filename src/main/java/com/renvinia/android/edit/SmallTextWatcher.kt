package com.renvinia.android.edit

import android.text.TextWatcher

/**
 * A TextWatcher for callers that only care about afterTextChanged: the other two callbacks do
 * nothing.
 */
interface SmallTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
