/*
 * Builds the movie rows of the core update settings screen: front cover, format and genres, each a
 * Setting bound to a MoviePrefs property through getter and setter lambdas. onCreate fetches the
 * prefs before the superclass runs. populateSettingsMenu turns each Setting into a SettingCell
 * seeded with its stored value, then adds the cells to the container at a fixed height with
 * divider lines between them.
 */
package com.renvinia.android.coreupdatesettings

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import com.renvinia.CLZUtils
import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.MoviePrefs

class CoreUpdateSettingsActivityMovie : CoreUpdateSettingsActivity()
{
    private lateinit var prefs: MoviePrefs

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Assigned before super.onCreate so the lateinit property is already set for anything the
        // superclass triggers during creation.
        prefs = CLZApplicationMovies.instance.prefs

        super.onCreate(savedInstanceState)
    }

    override fun populateSettingsMenu(containerLinearLayout: LinearLayout)
    {
        val context = containerLinearLayout.context

        val frontCoverSetting =  Setting("Front Cover", getter = { prefs.coreUpdateSettingFrontCover }, setter = { value -> prefs.coreUpdateSettingFrontCover = value })
        val formatSetting = Setting("Format", getter = { prefs.coreUpdateSettingFormat }, setter = { value -> prefs.coreUpdateSettingFormat = value })
        val genresSetting = Setting("Genres", getter = { prefs.coreUpdateSettingGenre }, setter = { value -> prefs.coreUpdateSettingGenre = value })

        val allSettings = listOf(frontCoverSetting, formatSetting, genresSetting)

        val settingsCells = ArrayList<SettingCell>()

        for (setting in allSettings)
        {
            val coreUpdateSettingCell = CoreUpdateSettingsActivity.SettingCell(context, setting)
            // Seeds the cell with the value currently stored in prefs, so the screen opens showing
            // the saved choice.
            coreUpdateSettingCell.coreUpdateSetting = setting.getter()
            settingsCells.add(coreUpdateSettingCell)
        }

        for (cell in settingsCells)
        {
            // Each row is 48dp tall, converted to pixels for the current screen density.
            val height = CLZUtils.convertDpToPixel(48)

            val linearLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            // A zero weight keeps every row at its fixed height instead of sharing spare space in
            // the container.
            linearLayoutParams.weight = 0f

            cell.layoutParams = linearLayoutParams

            containerLinearLayout.addView(cell)

            // Skips the divider after the final cell, so the three rows get two dividers.
            if (cell == settingsCells.last()) continue
            containerLinearLayout.addView(getNewDividerLine(context))
        }
    }
}
