/*
 * Movie covers editor; setting or clearing the front cover needs no extra handling.
 */
package com.renvinia.android.edit

class EditMovieCoversFragment : EditCollectibleCoversFragment()
{

    override fun didSetNewFrontCover() {}
    override fun didClearFrontCover() {}

}
