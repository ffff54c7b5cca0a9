/*
 * Holds a crew member's names, id and links; only crewType is mutable.
 */
package com.renvinia.android

data class CrewMember(val displayName: String, val sortName: String?, var crewType: CrewType?, val coreId: Int,
					  val imdbUrl: String?, val imdbImageUrl: String?)
