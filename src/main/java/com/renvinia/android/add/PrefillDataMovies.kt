/*
 * Carries the values an add-movie screen can start from, filled in only for fields the user has
 * marked as favorites in the movie preferences. getPrefillDataFrom reads the favorite field list
 * once. Then, for each constructor slot, it passes the stored preference value when that field's
 * option is present and null otherwise. So a null slot can mean either that the field is not a
 * favorite or that nothing was stored for it. The result is a PrefillData, so code written against
 * that supertype can accept it.
 */
package com.renvinia.android.add

import com.renvinia.android.MoviePrefs
import com.renvinia.android.enums.Color
import com.renvinia.android.enums.HdrEnum
import com.renvinia.android.enums.Layer
import java.math.BigDecimal

/**
 * Every property is nullable and read-only. Each date is split into year, month and day, with its
 * own flag for filling it with today's date. List fields such as genres, formats and tags hold
 * several strings each.
 */
class PrefillDataMovies(
	val series: String?,
	val country: String?,
	val language: String?,
	val genres: List<String>?,
	val runningTime: Int?,
	val audienceRating: String?,
	val color: Color?,
	val location: String?,
	val quantity: Int?,
	val myRating: Int?,
	val formats: List<String>?,
	val packaging: String?,
	val edition: String?,
	val boxSet: String?,
	val extras: List<String>?,
	val regions: List<String>?,
	val audioTracks: List<String>?,
	val subtitles: List<String>?,
	val screenRatios: List<String>?,
	val hdr: HdrEnum?,
	val layer: Layer?,
	val storageDevice: String?,
	val storageSlot: String?,
	val owner: String?,
	val purchaseDateYear: Int?,
	val purchaseDateMonth: Int?,
	val purchaseDateDay: Int?,
	val fillPurchseDateWithToday: Boolean?,
	val purchasePrice: BigDecimal?,
	val store: String?,
	val condition: String?,
	val seenIt: Boolean?,
	val seenWhere: String?,
	val viewingDateYear: Int?,
	val viewingDateMonth: Int?,
	val viewingDateDay: Int?,
	val fillViewingDateWithToday: Boolean?,
	val tags: List<String>?,
	val notes: String?,
	val distributor: String?
) : PrefillData() {
	companion object {
		/**
		 * The quantity argument is used instead of a stored preference, so the caller supplies
		 * that number. It still appears only when quantityOption is a favorite: for example, a
		 * quantity of 3 with that option absent yields null.
		 */
		fun getPrefillDataFrom(prefs: MoviePrefs, quantity: Int): PrefillDataMovies {
			// Every contains check below compares against this one list, so a field is prefilled
			// exactly when its option appears here, and listing an option twice changes nothing.
			val fields: List<PrefillOption> = PrefillHelper.getFavoriteEditFieldsFromPrefs(prefs)
			// Arguments are positional and must follow the constructor order. Many slots share the
			// type String? or List<String>?, so swapping two of them would still compile and would
			// fill the wrong field. purchaseDateOption and viewingDateOption each gate four slots
			// together (year, month, day and the fill-with-today flag), so a date is taken whole
			// or not at all.
			return PrefillDataMovies(
				if (fields.contains(seriesOption)) prefs.prefillSeries else null,
				if (fields.contains(countryOption)) prefs.prefillCountry else null,
				if (fields.contains(languageOption)) prefs.prefillLanguage else null,
				if (fields.contains(genreOption)) prefs.prefillGenres else null,
				if (fields.contains(runningTimeOption)) prefs.prefillRunningTime else null,
				if (fields.contains(audienceRatingOption)) prefs.prefillAudienceRating else null,
				if (fields.contains(colorOption)) prefs.prefillColor else null,
				if (fields.contains(locationOption)) prefs.prefillLocation else null,
				if (fields.contains(quantityOption)) quantity else null,
				if (fields.contains(myRatingOption)) prefs.prefillMyRating else null,

				if (fields.contains(formatOption)) prefs.prefillFormats else null,
				if (fields.contains(packagingOption)) prefs.prefillPackaging else null,
				if (fields.contains(editionOption)) prefs.prefillEdition else null,
				if (fields.contains(boxSetOption)) prefs.prefillBoxSet else null,
				if (fields.contains(extrasOption)) prefs.prefillExtras else null,
				if (fields.contains(regionOption)) prefs.prefillRegions else null,
				if (fields.contains(audioTracksOption)) prefs.prefillAudioTracks else null,
				if (fields.contains(subtitlesOption)) prefs.prefillSubtitles else null,
				if (fields.contains(screenRatiosOption)) prefs.prefillScreenRatios else null,
				if (fields.contains(hdrOption)) prefs.prefillHdr else null,
				if (fields.contains(layersOption)) prefs.prefillLayer else null,

				if (fields.contains(storageDeviceOption)) prefs.prefillStorageDevice else null,
				if (fields.contains(storageSlotOption)) prefs.prefillStorageSlot else null,
				if (fields.contains(ownerOption)) prefs.prefillOwner else null,

				if (fields.contains(purchaseDateOption)) prefs.prefillPurchaseDateYear else null,
				if (fields.contains(purchaseDateOption)) prefs.prefillPurchaseDateMonth else null,
				if (fields.contains(purchaseDateOption)) prefs.prefillPurchaseDateDay else null,
				if (fields.contains(purchaseDateOption)) prefs.prefillFillPurchaseDateWithToday else null,
				if (fields.contains(purchasePriceOption)) prefs.prefillPurchasePrice else null,
				if (fields.contains(storeOption)) prefs.prefillStore else null,
				if (fields.contains(conditionOption)) prefs.prefillCondition else null,

				if (fields.contains(seenItOption)) prefs.prefillSeenIt else null,
				if (fields.contains(seenWhereOption)) prefs.prefillSeenWhere else null,
				if (fields.contains(viewingDateOption)) prefs.prefillViewingDateYear else null,
				if (fields.contains(viewingDateOption)) prefs.prefillViewingDateMonth else null,
				if (fields.contains(viewingDateOption)) prefs.prefillViewingDateDay else null,
				if (fields.contains(viewingDateOption)) prefs.prefillFillViewingDateWithToday else null,

				if (fields.contains(tagsOption)) prefs.prefillTags else null,
				if (fields.contains(notesOption)) prefs.prefillNotes else null,
				if (fields.contains(distributorOption)) prefs.prefillDistributor else null,
			)
		}
	}
}
