/*
 * Returns true, consuming the event, only when it counts as a search; other actions return false
 * and keep the default editor handling.
 */
package com.renvinia.android.util;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Reports the keyboard's search action (or the enter key) as one call.
 */
public abstract class OnEditorSearchActionListener implements TextView.OnEditorActionListener {

    public abstract void onEditorSearch(TextView v);

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the ACTION_DOWN half of an enter press counts, so one press searches once.
        boolean isSearch = actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
        if (isSearch) {
            onEditorSearch(v);
            return true;
        }
        return false;
    }
}
