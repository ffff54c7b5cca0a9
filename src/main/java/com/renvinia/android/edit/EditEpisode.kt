/*
 * Holds an episode's title, viewing date parts and seen flag.
 */
package com.renvinia.android.edit

data class EditEpisode(val title : String, var viewingDateYear:Int, var viewingDateMonth:Int, var viewingDateDay:Int, var seenIt:Boolean){
}
