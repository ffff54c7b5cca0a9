/*
 * Holds one movie's IMDb rating and vote counts before and after an update, and derives the
 * differences used for display and sorting. Companion comparators are combined through
 * ComparatorChain and always fall back to sort title. sortForRatingsView splits results by rating
 * change before ordering each group. exportToXml wraps each result's own element in a document
 * with a meta section and an updateresults section, and importFromXml walks that document back
 * using VTDHelp cursor moves and bookmarks.
 */
package com.renvinia.android.util

import android.util.Xml
import com.renvinia.ComparatorChain
import com.renvinia.android.CLZStringUtilsKt
import com.ximpleware.BookMark
import org.xmlpull.v1.XmlSerializer
import java.util.ArrayList
import java.util.Comparator
import java.util.Date
import kotlin.math.abs

class ImdbUpdateResult(
    val movieId: Int,
    val title: String,
    val sortTitle: String,
    val releaseYear: Int,
    val oldImdbRating: String,
    val newImdbRating: String,
    val oldNumVotes: Int,
    val newNumVotes: Int
) {

  /**
   * Each rating is converted lazily on first access, so a rating string is parsed at most once per
   * instance.
   */
  val oldRatingInt: Int by lazy { CLZStringUtilsKt.convertImdbRatingToInt(oldImdbRating) }
  val newRatingInt: Int by lazy { CLZStringUtilsKt.convertImdbRatingToInt(newImdbRating) }

  /**
   * New minus old, so a gain in votes is positive.
   */
  val votesDifference: Int by lazy { newNumVotes - oldNumVotes }
  /**
   * Old minus new, so it is positive when the old rating converts higher: converted values 75 and
   * 72 give 3.
   */
  val imdbRatingDifference: Int by lazy { oldRatingInt - newRatingInt }
  val absoluteImdbRatingDifference: Int by lazy { abs(oldRatingInt - newRatingInt) }

  /**
   * The child tag names here must match the ones importFromXml reads back.
   */
  fun exportToXml(xml: XmlSerializer) {
    xml.element("updateresult") {
      element("movieid", movieId.toString())
      element("title", title)
      element("sorttitle", sortTitle)
      element("releaseyear", releaseYear.toString())
      element("oldrating", oldImdbRating)
      element("newrating", newImdbRating)
      element("oldnumvotes", oldNumVotes.toString())
      element("newnumvotes", newNumVotes.toString())
    }
  }

  /**
   * Zero counts as non-negative and gets a plus sign. Grouping follows the default locale: 1234
   * gives "+1,234", 0 gives "+0" and -50 gives "-50".
   */
  val votesDifferenceText: String
    get() = if (votesDifference >= 0) {
      "+" + String.format("%,d", votesDifference)
    } else {
      String.format("%,d", votesDifference)
    }

  companion object {
    /**
     * Written to meta/version on export; importFromXml does not read it.
     */
    private const val XML_VERSION = 1

    /**
     * Uses ascending natural String order and is the last tie-breaker in every chain here.
     */
    private val sortTitleComparator = Comparator<ImdbUpdateResult> { lhs, rhs -> lhs.sortTitle.compareTo(rhs.sortTitle) }

    /**
     * A new chain is built on each access: largest vote gain first, then sort title.
     */
    val numVotesComparator: ComparatorChain<ImdbUpdateResult>
      get() = ComparatorChain(
          listOf(
              privateNumVotesComparator,
              sortTitleComparator
          )
      )

    /**
     * A new chain on each access: ascending imdbRatingDifference, then higher new rating first,
     * then sort title.
     */
    val ratingDifferenceComparator: ComparatorChain<ImdbUpdateResult>
      get() = ComparatorChain(
          listOf(
              privateRatingDifferenceComparator,
              privateRatingComparator,
              sortTitleComparator
          )
      )

    /**
     * The timestamp is the current time in epoch milliseconds, which importFromXml turns back into
     * the set's date.
     */
    fun exportToXml(imdbUpdateResults: List<ImdbUpdateResult>): String {
      val xml = Xml.newSerializer()

      return xml.document {
        element("imdbupdatereport") {
          element("meta") {
            element("version", XML_VERSION.toString())
            element("timestamp", Date().time.toString())
          }
          element("updateresults") {
            imdbUpdateResults.forEach { result ->
              result.exportToXml(this)
            }
          }
        }
      }
    }


    fun importFromXml(xml: String): ImdbUpdateResultSet {
      val updateResults: MutableList<ImdbUpdateResult> = ArrayList()
      // Stays as the import time when the root is null or no meta element is found.
      var date = Date()

      val root = VTDHelp.rootBookmarkForXMLString(xml)
      // When the root is null, the returned set holds an empty list.
      if (root != null) {
        val nav = root.nav
        if (VTDHelp.toFC(nav, "meta")) {
          val timestamp = VTDHelp.longForTag(nav, "timestamp")
          date = Date(timestamp)
        }

        // toFC moved the cursor into meta, so the cursor is reset to the root before updateresults
        // is looked up as a child.
        root.setCursorPosition()

        if (VTDHelp.toFC(nav, "updateresults")) {
          if (VTDHelp.toFC(nav, "updateresult")) {
            do {
              // Reading the child tags may move the cursor inside this entry. Restoring the
              // bookmark afterwards puts it back on the updateresult, so toNextSibling steps to
              // the next entry.
              val movieBookmark = BookMark(nav)

              // Missing text tags become empty strings.
              updateResults.add(
                  ImdbUpdateResult(
                      VTDHelp.intForTag(nav, "movieid"),
                      VTDHelp.textForTag(nav, "title") ?: "",
                      VTDHelp.textForTag(nav, "sorttitle") ?: "",
                      VTDHelp.intForTag(nav, "releaseyear"),
                      VTDHelp.textForTag(nav, "oldrating") ?: "",
                      VTDHelp.textForTag(nav, "newrating") ?: "",
                      VTDHelp.intForTag(nav, "oldnumvotes"),
                      VTDHelp.intForTag(nav, "newnumvotes")
                  )
              )

              movieBookmark.setCursorPosition()
            } while (VTDHelp.toNextSibling(nav))
          }
        }

        // Leaves the navigator at the root once all entries are read.
        root.setCursorPosition()
      }

      return ImdbUpdateResultSet(updateResults, date)
    }

    // Changed ratings come first (largest change first), unchanged ratings after them (highest rating first).
    fun sortForRatingsView(input: List<ImdbUpdateResult>): List<ImdbUpdateResult> {
      // Splits by the sign of imdbRatingDifference. The two changed groups are joined and then
      // re-sorted, so their join order only survives among entries that tie on every comparator,
      // because sortedWith is stable.
      val itemsWithHigherRating: List<ImdbUpdateResult> = input.filter { it.imdbRatingDifference > 0 }
      val itemsWithLowerRating: List<ImdbUpdateResult> = input.filter { it.imdbRatingDifference < 0 }
      val itemsWithSameRating: List<ImdbUpdateResult> = input.filter { it.imdbRatingDifference == 0 }

      val higherOrLowerRatings: MutableList<ImdbUpdateResult> = mutableListOf()
      higherOrLowerRatings.addAll(itemsWithHigherRating)
      higherOrLowerRatings.addAll(itemsWithLowerRating)
      // Largest absolute change comes first, so differences 3 and -5 put the -5 entry first. Equal
      // changes fall back to larger vote gain, then sort title.
      val sortedHigherOrLowerRatings = higherOrLowerRatings.sortedWith(
          ComparatorChain(
              listOf(
                  ImdbUpdateResult.absoluteRatingDifferenceComparator,
                  ImdbUpdateResult.privateNumVotesComparator,
                  ImdbUpdateResult.sortTitleComparator
              )
          )
      )


      // Orders unchanged entries by new rating, highest first, then by sort title.
      val sortedItemsWithSameRating = itemsWithSameRating.sortedWith(
          ComparatorChain(
              listOf(
                  ImdbUpdateResult.newRatingDescComparator,
                  sortTitleComparator
              )
          )
      )

      val sortedInput: MutableList<ImdbUpdateResult> = mutableListOf()
      sortedInput.addAll(sortedHigherOrLowerRatings)
      sortedInput.addAll(sortedItemsWithSameRating)

      return sortedInput
    }

    /**
     * These compare rhs to lhs to get descending order, except privateRatingDifferenceComparator,
     * which is ascending.
     */
    private val absoluteRatingDifferenceComparator = Comparator<ImdbUpdateResult> { lhs, rhs -> rhs.absoluteImdbRatingDifference.compareTo(lhs.absoluteImdbRatingDifference) }
    private val privateNumVotesComparator = Comparator<ImdbUpdateResult> { lhs, rhs -> rhs.votesDifference.compareTo(lhs.votesDifference) }
    private val newRatingDescComparator = Comparator<ImdbUpdateResult> { lhs, rhs -> rhs.newRatingInt.compareTo(lhs.newRatingInt) }
    private val privateRatingDifferenceComparator = Comparator<ImdbUpdateResult> { lhs, rhs -> lhs.imdbRatingDifference.compareTo(rhs.imdbRatingDifference) }
    /**
     * Orders the same way as newRatingDescComparator.
     */
    private val privateRatingComparator = Comparator<ImdbUpdateResult> { lhs, rhs -> rhs.newRatingInt.compareTo(lhs.newRatingInt) }
  }
}
