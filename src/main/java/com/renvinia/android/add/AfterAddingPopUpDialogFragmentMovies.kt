/*
 * Supplies movie wording for the after-adding pop-up: the base dialog asks for a title, a body and
 * two button labels, and the count-based texts switch between singular and plural.
 */
package com.renvinia.android.add

import com.renvinia.android.activity.AfterAddingPopUpDialogFragment

class AfterAddingPopUpDialogFragmentMovies : AfterAddingPopUpDialogFragment() {

    private val viewMyText: String = "View my movies"
    private val addMoreCollectiblesText: String = "Add more movies"

    override fun getTitleTextForNumCollectibles(numCollectibles: Int): String {
        // For example, 1 gives "Movie added", while 0 or 3 give "Movies added".
        return (if (numCollectibles == 1) "Movie" else "Movies") + " added"
    }

    override fun getTopTextForNumCollectibles(numCollectibles: Int): String {
        // For example, 2 yields "You've just added 2 movies to your collection!" followed by a
        // newline and the question.
        return ("You've just added $numCollectibles "
                + (if (numCollectibles == 1) "movie" else "movies")
                + " to your collection!\nWhat do you want to do next?")
    }

    override fun getViewMyText(): String {
        return viewMyText
    }

    override fun getAddMoreCollectiblesText(): String {
        return addMoreCollectiblesText
    }
}
