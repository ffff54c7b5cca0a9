/*
 * Sets the endpoint URL and the application name "movie" for movie requests; subclasses add the
 * action, revision and data section.
 */
package com.renvinia.android.search

abstract class CoreSearchParametersMovie internal constructor(baseParameters: CoreSearchParameters, protected val language: String) : CoreSearchParameters(baseParameters) {

    override val searchUrlString: String
        get() = "https://search.catalog.example/core.php"

    override val applicationName: String
        get() = "movie"

}
