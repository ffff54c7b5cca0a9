/*
 * Turns a movie detail XML string into ParsedDetailXmlMovie values by walking one shared VTDNav
 * cursor through the VTDHelp helpers. The entry point checks the root for a box set and then for a
 * movie list, and calls parseMovie on each movie element it picks. parseMovie reads the scalar
 * tags and calls the actor and episode helpers for the nested lists. Those helpers move the cursor
 * into child elements, so each one resets it to the movie with a BookMark before returning, and
 * the tags read after them start from the right place. A box set's member movies are added to it
 * after it is built.
 */
package com.renvinia.android.add

import com.renvinia.CLZStringUtils
import com.renvinia.android.util.VTDHelp
import com.ximpleware.BookMark
import com.ximpleware.VTDNav

data class ParsedDetailXmlMovie(
    val coreId: String,
    val mediaId: String?,
    val title: String?,
    val frontCoverUrl: String?,
    val studios: List<String>,
    val releaseDate: VTDHelp.ParsedDate?,
    val country: String?,
    val language: String?,
    val runtimeMinutes: Int,
    val actors: List<String>,
    val format: String?,
    val barcode: String?,
    val episodes: List<Episode>,
) {
    /**
     * This list is declared in the body, not the constructor, so data-class equals, hashCode, copy
     * and toString ignore it.
     */
    val boxSetMovies = mutableListOf<ParsedDetailXmlMovie>()

    /**
     * This is false until addBoxSetMovie has been called at least once, so a box set whose
     * movielist has no movie reports false.
     */
    val isBoxSet: Boolean
        get() = boxSetMovies.isNotEmpty()

    val isTvSeries: Boolean
        get() = episodes.isNotEmpty()

    fun addBoxSetMovie(parsedDetailXmlMovie: ParsedDetailXmlMovie) {
        boxSetMovies.add(parsedDetailXmlMovie)
    }

    data class Episode(
        val title: String?,
        val runtimeMinutes: Int,
        val firstAirDate: String?,
    )

    companion object {
        /**
         * Returns null when VTDHelp gives no root bookmark or the root has neither a box set nor a
         * movie list.
         */
        fun getParsedMovieForDetailXml(detailXml: String): ParsedDetailXmlMovie? {
            val bookMark = VTDHelp.rootBookmarkForXMLString(detailXml) ?: return null

            val vtdNav = bookMark.nav
            // Both first-child moves must succeed; on success the cursor rests on boxsetmovie,
            // which then holds the collection's own fields.
            return if (
                VTDHelp.toFC(vtdNav, "boxset") &&
                VTDHelp.toFC(vtdNav, "boxsetmovie")
            ) {
                val boxset = parseMovie(BookMark(vtdNav)) // Movie that collates all boxsetmovies

                // The cursor goes back to the root so that movielist is looked up as a root child,
                // not inside boxset.
                bookMark.setCursorPosition()

                if (VTDHelp.toFC(vtdNav, "movielist") && VTDHelp.toFC(vtdNav, "movie")) {
                    while (true) {
                        val movieBookMark = BookMark(vtdNav)
                        val parsedMovie = parseMovie(movieBookMark)
                        boxset.addBoxSetMovie(parsedMovie)
                        // The cursor returns to the current movie element so toNextSibling steps
                        // to the next movie.
                        movieBookMark.setCursorPosition()

                        if (!VTDHelp.toNextSibling(vtdNav)) {
                            break
                        }
                    }
                }

                boxset
            } else if (VTDHelp.toFC(vtdNav, "movielist") && VTDHelp.toFC(vtdNav, "movie")) {
                parseMovie(BookMark(vtdNav))
            } else {
                null
            }
        }

        private fun parseMovie(bookMark: BookMark): ParsedDetailXmlMovie {
            val vtdNav = bookMark.nav

            // coreId is non-null, so a missing bpmovieid becomes the string "0".
            val coreId = VTDHelp.textForTag(vtdNav, "bpmovieid") ?: "0"
            val mediaId = VTDHelp.textForTag(vtdNav, "bpmediaid")
            val title = VTDHelp.textForTag(vtdNav, "title")
            val frontCoverUrl = VTDHelp.textForTag(vtdNav, "coverfront")
            val studios = VTDHelp.parseConnectLookUpItemListForTag(vtdNav, "studios", "studio")
            val releaseDate = VTDHelp.parseDateForTag(vtdNav, "releasedate")
            val country = VTDHelp.parseConnectLookUpItemForTag(vtdNav, "country")
            val language = VTDHelp.parseConnectLookUpItemForTag(vtdNav, "language")
            val runtimeMinutes = VTDHelp.intForTag(vtdNav, "runtime")
            // Actors and episodes share the movie's bookmark, and each helper resets the cursor
            // there, so the format and upc lookups after them still search the movie element.
            val actors = parseActorsFromMovieBookMark(bookMark)
            val format = VTDHelp.parseConnectLookUpItemForTag(vtdNav, "format")
            val barcode = VTDHelp.textForTag(vtdNav, "upc")

            return ParsedDetailXmlMovie(
                coreId = coreId,
                mediaId = mediaId,
                title = title,
                frontCoverUrl = frontCoverUrl,
                studios = studios,
                releaseDate = releaseDate,
                country = country,
                language = language,
                runtimeMinutes = runtimeMinutes,
                actors = actors,
                format = format,
                barcode = barcode,
                episodes = parseEpisodesFromMovieBookMark(bookMark)
            )
        }

        private fun parseEpisodesFromMovieBookMark(bookMark: BookMark): List<Episode> {
            val episodes = mutableListOf<Episode>()

            val vtdNav = bookMark.nav
            if (VTDHelp.toFC(vtdNav, "episodes") && VTDHelp.toFC(vtdNav, "episode")) {
                while (true) {
                    val episodeBookMark = BookMark(vtdNav)

                    val title = VTDHelp.textForTag(vtdNav, "title")
                    val runtimeMinutes = VTDHelp.intForTag(vtdNav, "runtime")
                    val parsedSyncDate = VTDHelp.parseConnectSyncDateForTag(vtdNav, "firstairdate")
                    // The air date is kept as a localized display string built from the year,
                    // month and day parts.
                    val firstAirDate = CLZStringUtils.localizedDate(parsedSyncDate.getYearInt(), parsedSyncDate.getMonthInt(), parsedSyncDate.getDayInt(), true)

                    episodes.add(Episode(title, runtimeMinutes, firstAirDate))
                    episodeBookMark.setCursorPosition()

                    // The step uses raw next-sibling navigation with no name check, so any element
                    // after an episode is parsed as another episode.
                    if (!vtdNav.toElement(VTDNav.NS)) {
                        break
                    }
                }
            }

            bookMark.setCursorPosition()
            return episodes
        }

        private fun parseActorsFromMovieBookMark(bookMark: BookMark): List<String> {
            val actors = mutableListOf<String>()

            val vtdNav = bookMark.nav
            if (VTDHelp.toFC(vtdNav, "cast") && VTDHelp.toFC(vtdNav, "star")) {
                while (true) {
                    val starBookMark = BookMark(vtdNav)
                    if (VTDHelp.toFC(vtdNav, "person")) {
                        val actor = VTDHelp.textForTag(vtdNav, "displayname")
                        // Blank or missing display names are skipped, and a star without a person
                        // child adds nothing.
                        if (!actor.isNullOrEmpty()) {
                            actors.add(actor)
                        }
                    }
                    starBookMark.setCursorPosition()

                    if (!VTDHelp.toNextSibling(vtdNav)) {
                        break
                    }
                }
            }

            bookMark.setCursorPosition()
            return actors
        }
    }
}
