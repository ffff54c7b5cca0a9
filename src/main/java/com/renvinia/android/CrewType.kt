/*
 * Pairs each crew role with a display name and a role id, searchable by id ignoring case.
 */
package com.renvinia.android

enum class CrewType(val roleName: String, val dfRoleName: String) {
	DIRECTOR("Director", "dfDirector"),
	WRITER("Writer", "dfWriter"),
	PRODUCER("Producer", "dfProducer"),
	MUSICIAN("Musician", "dfMusic"),
	CINEMATOGRAPHER("Cinematographer", "dfCamera");

	companion object {
		val ORDERED: List<CrewType> = values().toList()

		/**
		 * Unknown ids give null; for example "DFCAMERA" returns CINEMATOGRAPHER.
		 */
		fun getCrewTypeForRoleId(roleId: String) : CrewType? {
            return ORDERED.firstOrNull { roleId.equals(it.dfRoleName, ignoreCase = true) }
		}
	}
}
