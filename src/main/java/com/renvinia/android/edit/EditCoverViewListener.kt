package com.renvinia.android.edit

/**
 * Told by an EditCoverView about the actions the user starts on its cover.
 */
interface EditCoverViewListener {
    fun onCoverLongPressed(editCoverView: EditCoverView)
    fun getImageFromGalleryClicked(editCoverView: EditCoverView)
    fun getImageFromCameraClicked(editCoverView: EditCoverView)
    fun onClearCoverClicked(editCoverView: EditCoverView)
    fun onCropCoverClicked(editCoverView: EditCoverView)
}
