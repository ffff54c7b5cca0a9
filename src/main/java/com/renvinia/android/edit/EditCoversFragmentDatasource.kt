package com.renvinia.android.edit

/**
 * Where EditCoversFragment reads the stored covers it shows: the image paths and whether each one
 * is a custom cover.
 */
interface EditCoversFragmentDatasource {
    val frontCoverImagePath: String?
    val backCoverImagePath: String?
    val hasCustomFrontCover: Boolean
    val hasCustomBackCover: Boolean
}
