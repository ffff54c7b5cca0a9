/*
 * Adapts the shared covers editor to a collectible: the datasource built in init reads the
 * collectible's stored cover paths and custom flags, and saveToCollectible writes edits back.
 * Front and back cover values are parked in a view model scoped to the hosting activity so they
 * outlive the fragment's view. Subclasses hear about front cover changes through
 * didClearFrontCover and didSetNewFrontCover.
 */
package com.renvinia.android.edit

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renvinia.android.CLZApplication
import com.renvinia.android.entity.Collectible
import com.renvinia.android.util.FilePathHelper
import java.io.File

abstract class EditCollectibleCoversFragment : EditCoversFragment() {
    /**
     * Obtained from the activity in onCreate, so fragments of this class in one activity share one
     * instance.
     */
    class MyViewModel : ViewModel() {
        var frontCoverValues: EditCoverView.CoverValues? = null
        var backCoverValues: EditCoverView.CoverValues? = null
    }

    /**
     * Set only in onCreate, so the view-model save and load hooks must not run before it.
     */
    private lateinit var viewModel: MyViewModel
    override fun getFrontCoverName(): String = "Front"
    override fun getBackCoverName(): String = "Back"
    override fun getCustomCoverToggleSupport(): Boolean = true
    override val tabTitle: String = "Covers"
    private var filePathHelper: FilePathHelper
    abstract fun didClearFrontCover()
    abstract fun didSetNewFrontCover()
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        viewModel = ViewModelProvider(activity).get(MyViewModel::class.java)
    }

    override fun saveToCollectible(collectible: Collectible) {
        super.saveToCollectible(collectible)
        collectible.setHasCustomCover(frontCoverView.customCoverSwitch.isChecked)
        // A pending clear wins over a new image; a new front image is applied only when its path
        // is non-blank and the file exists, otherwise the stored front cover is kept.
        if (frontCoverView.shouldClearCoverOnSave) {
            collectible.clearFrontCovers()
            didClearFrontCover()
        } else if ((frontCoverView.coverToSave.isNullOrBlank()) == false) {
            val file = File(frontCoverView.coverToSave ?: "")
            if (file.exists()) {
                collectible.setFrontCoverFile(file, true, 0, filePathHelper)
                didSetNewFrontCover()
            }
        }
        collectible.setHasCustomBackCover(backCoverView.customCoverSwitch.isChecked)
        // Same order as the front cover, but with no subclass callback.
        if (backCoverView.shouldClearCoverOnSave) {
            collectible.clearBackCover()
        } else if ((backCoverView.coverToSave.isNullOrBlank()) == false) {
            val backCoverFile = File(backCoverView.coverToSave ?: "")
            if (backCoverFile.exists()) {
                collectible.setBackCoverFile(backCoverFile, true, filePathHelper)
            }
        }
    }

    override fun saveCurrentValuesToViewModel() {
        super.saveCurrentValuesToViewModel()
        viewModel.frontCoverValues = frontCoverView.coverValues
        viewModel.backCoverValues = backCoverView.coverValues
    }

    override fun loadValuesFromViewModel() {
        super.loadValuesFromViewModel()
        frontCoverView.coverValues = viewModel.frontCoverValues
        backCoverView.coverValues = viewModel.backCoverValues
    }

    init {
        filePathHelper = CLZApplication.getInstance().filePathHelper
        // Getters read collectible on each call and fall back to null paths and false flags when
        // it is null.
        datasource = object : EditCoversFragmentDatasource {
            override val frontCoverImagePath: String?
                get() = collectible?.frontCoverLargePath

            override val backCoverImagePath: String?
                get() = collectible?.backCoverPath

            override val hasCustomFrontCover: Boolean
                get() = collectible?.hasCustomCover() ?: false

            override val hasCustomBackCover: Boolean
                get() = collectible?.hasCustomBackCover() ?: false
        }
    }
}
