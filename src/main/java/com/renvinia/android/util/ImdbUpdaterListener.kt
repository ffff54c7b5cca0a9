/*
 * Callbacks from ImdbUpdater: when it starts, on progress with a movie title, and when it ends.
 */
package com.renvinia.android.util

interface ImdbUpdaterListener
{
    fun imdbUpdaterWillStart(updater: ImdbUpdater)
    fun imdbUpdateUpdate(progress: Int, title: String)
    fun imdbUpdaterDidEnd(updater: ImdbUpdater, response: CLZResponse, updates: List<ImdbUpdateResult>)
}
