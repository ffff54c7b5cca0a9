/*
 * Movie version of the report. On creation it reuses or attaches the report fragment and reads the
 * last update-report XML from the path the file-path helper gives. It then hands the parsed
 * ImdbUpdateResult to the fragment. A missing file shows an error dialog, and a read failure only
 * prints the stack trace; both cases parse an empty string.
 */
package com.renvinia.android.main

import android.os.Bundle
import com.renvinia.R
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.fragment.ThreeButtonDialogFragment
import com.renvinia.android.util.FilePathHelperMovies
import com.renvinia.android.util.ImdbUpdateResult
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.apache.commons.io.IOUtils

class ValueUpdateReportActivityMovies : ValueUpdateReportActivity() {

    private lateinit var filePathHelper: FilePathHelperMovies
    private var valueUpdateReportFragment: ValueUpdateReportFragmentMovies? = null

    override fun getToolBarTitle(): String {
        return "Updated IMDb Ratings & Votes"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        filePathHelper = CLZApplicationMovies.getInstance().filePathHelper

        super.onCreate(savedInstanceState)

        (supportFragmentManager.findFragmentByTag(ValueUpdateReportActivity.FRAGMENT_TAG_VALUE_UPDATE_REPORT) as? ValueUpdateReportFragmentMovies)?.also {
            valueUpdateReportFragment = it
        } ?: run {
            valueUpdateReportFragment = ValueUpdateReportFragmentMovies()
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, valueUpdateReportFragment!!, ValueUpdateReportActivity.FRAGMENT_TAG_VALUE_UPDATE_REPORT)
                .commit()
        }

        val filePath = filePathHelper.lastUpdateValueReportXmlPath

        val importReportFile = File(filePath)
        val xml = if (importReportFile.exists()) {
            try {
                // `use` closes the stream even if reading throws.
                FileInputStream(importReportFile).use { IOUtils.toString(it) }
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }

        } else {
            ThreeButtonDialogFragment.newInstance("Error", "Error while reading past value update XML.").show(supportFragmentManager)
            ""
        }

        // The result is assigned on every creation, including after recreation, so a restored
        // fragment also receives data.
        valueUpdateReportFragment?.updateResultSet = ImdbUpdateResult.importFromXml(xml)
    }

}
