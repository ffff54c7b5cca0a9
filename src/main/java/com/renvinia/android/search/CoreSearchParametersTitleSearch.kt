/*
 * Title-only search that passes the title as the query and null as the barcode to the shared movie
 * search, forwarding the language, four filter flags and rating region unchanged.
 */
package com.renvinia.android.search

import com.renvinia.android.util.AudienceRatingRegion

class CoreSearchParametersTitleSearch internal constructor(
    baseParameters: CoreSearchParameters,
    language: String,
    titleQuery: String,
    searchAdult: Boolean,
    searchMovies: Boolean,
    searchBoxSet: Boolean,
    searchTvSeries: Boolean,
    audienceRatingRegion: AudienceRatingRegion
) : CoreSearchParametersSearchMovie(baseParameters, language, titleQuery, null, searchAdult, searchMovies, searchBoxSet, searchTvSeries, audienceRatingRegion)
