/*
 * A barcode search is a movie search that passes null, the barcode as query and four true flags to
 * CoreSearchParametersSearchMovie.
 */
package com.renvinia.android.search

import com.renvinia.android.util.AudienceRatingRegion

class CoreSearchParametersBarcodeSearch(baseParameters: CoreSearchParameters, language: String, barcodeQuery: String, audienceRatingRegion: AudienceRatingRegion) : CoreSearchParametersSearchMovie(baseParameters, language, null, barcodeQuery, true, true, true, true, audienceRatingRegion)
