/*
 * Episodes tab of the movie editor. It turns a Movie's episodes into EditEpisode values, shows
 * them in an EditEpisodes view, and writes the edited viewing dates and seen flags back to each
 * Episode row in the database. The activity-scoped MyViewModel keeps the episode lists across view
 * recreation, and saveCurrentValuesToViewModel and loadValuesFromViewModel move data between it
 * and the view. Dates picked in a DatePickerFragment flow back to the view through
 * setDateForEpisode, keyed by the episode's index.
 */
package com.renvinia.android.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renvinia.android.CLZApplicationMovies
import com.renvinia.android.add.PrefillData
import com.renvinia.android.database.MovieDatabase
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Episode
import com.renvinia.android.entity.Movie
import com.renvinia.android.fragment.DatePickerFragment
import com.renvinia.android.util.doOnApplyWindowInsetsPadding

import java.sql.SQLException

class EditEpisodesFragment : EditBaseFragmentMaterial() {

    private val database: MovieDatabase = CLZApplicationMovies.getInstance().database
    private lateinit var viewModel: MyViewModel


    private lateinit var episodeEdit: EditEpisodes

    class MyViewModel : ViewModel() {
        var initialEpisodes: List<EditEpisode> = emptyList()
        var episodes: List<EditEpisode> = emptyList()
    }

    override fun recordInitialValues() {
        viewModel.initialEpisodes = episodeEdit.getEpisodes()
    }

    override fun saveCurrentValuesToViewModel() {
        // Copies the on-screen values into the EditEpisode objects first; getEpisodes alone would
        // return the list without the latest edits.
        episodeEdit.saveToEpisodeList()
        viewModel.episodes = episodeEdit.getEpisodes()
    }

    override fun loadValuesFromViewModel() {
        episodeEdit.setEpisodes(viewModel.episodes)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to the activity, so the lists outlive this fragment's view and are shared with
        // any other fragment that asks the same activity for MyViewModel.
        viewModel = ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        episodeEdit = EditEpisodes(context, tabTitle)
        // Set right after construction and before any setEpisodes call, because EditEpisodes
        // builds no episode views while its listener is null.
        episodeEdit.datePickerListener = object : EpisodeView.EpisodeViewingDatePickerListener {
            override fun showDatePicker(episodeIndex: Int, year: Int, month: Int, day: Int) {
                // The lambda captures episodeIndex, so the picked date goes back to the episode
                // that opened the picker.
                DatePickerFragment.newInstance(year, month, day) { view, year, month, dayOfMonth ->
                    episodeEdit.setDateForEpisode(episodeIndex, year, month, dayOfMonth)
                }.show(childFragmentManager, "fragment_tag_edit_date")
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun removeEditViewsFromParent() {
        episodeEdit.removeFromParent()
    }

    override fun getViewHierarchyForPhone(context: Context): View {
        val scrollView = ScrollView(context)

        val parentLayout = FrameLayout(context)
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        scrollView.addView(parentLayout)

        parentLayout.addView(episodeEdit, standardMarginParams)

        // With clipToPadding off and the bottom system-bar inset added to the padding, the last
        // episodes can scroll clear of the navigation bar instead of being cut off.
        scrollView.clipToPadding = false
        scrollView.doOnApplyWindowInsetsPadding { v, insets, padding ->
            val statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = padding.bottom + statusBarsInsets.bottom)
        }

        return scrollView
    }

    override fun getViewHierarchyForTablet(context: Context): View {
        val scrollView = ScrollView(context)

        val parentLayout = FrameLayout(context)
        parentLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        scrollView.addView(parentLayout)

        parentLayout.addView(episodeEdit, standardMarginParams)

        return scrollView
    }

    override val tabTitle: String get() {
        return "Episodes"
    }

    override fun loadFromCollectible(collectible: Collectible) {
        // Anything other than a Movie is ignored, and a null episode title becomes an empty
        // string.
        val movie = collectible as? Movie ?: return
        val episodes = ArrayList<EditEpisode>()
        for (episode in movie.getEpisodes()) {
            val title = episode.title ?: ""
            episodes.add(EditEpisode(title, episode.viewingDateYear, episode.viewingDateMonth, episode.viewingDateDay, episode.isSeenIt))
        }
        episodeEdit.setEpisodes(episodes)
    }

    override fun clearViews() {
        episodeEdit.clearValue()
    }

    override fun applyPrefill(inPrefillData: PrefillData) {
    }

    /**
     * This tab never blocks saving and reports no modified fields.
     */
    override val cantSaveMessages: List<String> get() {
        return emptyList()
    }

    override val modifiedFieldNames: List<String> get() {
        return emptyList()
    }

    override fun saveToCollectible(collectible: Collectible) {
        val movie = collectible as? Movie ?: return

        episodeEdit.saveToEpisodeList()

        val episodeIterator = movie.episodes.iterator()
        val editIterator = episodeEdit.getEpisodes().iterator()

        // Episodes and edits are paired by position, and the loop stops at the end of the shorter
        // list.
        while (episodeIterator.hasNext() && editIterator.hasNext()) {
            val episode = episodeIterator.next()
            val edit = editIterator.next()

            episode.viewingDateYear = edit.viewingDateYear
            episode.viewingDateMonth = edit.viewingDateMonth
            episode.viewingDateDay = edit.viewingDateDay
            episode.isSeenIt = edit.seenIt

            // Each episode is updated on its own. An SQLException is only printed, so one failed
            // row does not stop the remaining updates.
            try {
                database.getDaoForClass(Episode::class.java).update(episode)
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    override fun configureForAddManually() {
    }

    override fun validateInputs() {
        episodeEdit.validateValue()
    }
}
