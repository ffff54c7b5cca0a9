/*
 * Movie-specific options type that adds no members to PrefillActivityOptions.
 */
package com.renvinia.android.add

class PrefillActivityOptionsMovies : PrefillActivityOptions()
