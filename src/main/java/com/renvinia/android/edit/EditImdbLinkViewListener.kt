/*
 * Callback that an EditImdbLinkView uses to report open-link button presses.
 */
package com.renvinia.android.edit

interface EditImdbLinkViewListener {
  fun openImdbLinkButtonPushed(linkView: EditImdbLinkView)
}
