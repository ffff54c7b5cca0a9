/*
 * Supplies the shared covers editor with a box set's front and back image paths and custom-cover
 * flags, resolving paths through the movie application's file path helper taken at construction.
 * The view-model save and load hooks are empty, so this class parks no cover state in a view
 * model.
 */
package com.renvinia.android.edit

import android.os.Bundle
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.entity.BoxSet
import com.renvinia.android.util.FilePathHelperMovies

class EditBoxSetCoversFragment : EditCoversFragment() {
    var boxSet: BoxSet? = null
    private val mFilePathHelper: FilePathHelperMovies
    override fun getFrontCoverName(): String = "Front"
    override fun getBackCoverName(): String = "Back"
    override fun getCustomCoverToggleSupport(): Boolean = true

    public override val tabTitle: String = "Box Set Covers"

    init {
        mFilePathHelper = CLZApplicationMovies.getInstance().filePathHelper
    }

    override fun saveCurrentValuesToViewModel() {}

    override fun loadValuesFromViewModel() {}

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each getter reads boxSet when called, so a box set assigned after onCreate is still
        // used; while boxSet is null the paths are null and both flags false.
        datasource = object : EditCoversFragmentDatasource {
            override val frontCoverImagePath: String?
                get() = boxSet?.getBoxSetImagePath(mFilePathHelper)

            override val backCoverImagePath: String?
                get() = boxSet?.getBoxSetBackCoverImagePath(mFilePathHelper)

            override val hasCustomFrontCover: Boolean
                get() = boxSet != null && boxSet!!.hasCustomCover

            override val hasCustomBackCover: Boolean
                get() = boxSet != null && boxSet!!.hasCustomBackCover()
        }
    }
}
