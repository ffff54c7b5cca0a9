/*
 * Maps a movie's cloud links to and from the link proxies edited by the base links fragment, and
 * supplies URL-metadata search parameters for a typed URL. A collectible that isn't a Movie yields
 * no proxies and is left untouched on save.
 */
package com.renvinia.android.edit

import com.renvinia.android.entity.CloudLink
import com.renvinia.android.entity.Collectible
import com.renvinia.android.entity.Movie
import com.renvinia.android.search.CoreSearchParameters
import com.renvinia.android.search.CoreSearchParametersBase
import com.renvinia.android.search.CoreSearchParametersUrlMetaData

class EditLinksFragment : EditLinksBaseFragment() {
    
    override val tabTitle: String = "Links"

    override fun getLinkProxiesFor(collectible: Collectible): List<LinkProxy> {
        val movie = collectible as? Movie ?: return listOf()
        val res = mutableListOf<LinkProxy>()

        for (cloudLink in movie.cloudLinks) {
            // A null url or description becomes an empty string.
            res.add(LinkProxy(cloudLink.url ?: "", cloudLink.description ?: ""))
        }

        return res
    }

    override fun saveTo(collectible: Collectible, linkProxies: List<LinkProxy>) {
        val movie = collectible as? Movie ?: return

        val cloudLinks = mutableListOf<CloudLink>()

        // Rebuilds the whole list from fresh CloudLink objects, taking each order from the proxy's
        // index: three proxies get orders 0, 1 and 2.
        for ((i, linkProxy) in linkProxies.withIndex()) {
            val cloudLink = CloudLink()
            cloudLink.url = linkProxy.url
            cloudLink.description = linkProxy.description
            cloudLink.setOrder(i)

            cloudLinks.add(cloudLink)
        }

        movie.cloudLinks = cloudLinks
    }

    override fun getUrlMetadataSearchParameters(
        baseParameters: CoreSearchParametersBase,
        urlString: String
    ): CoreSearchParameters {
        return CoreSearchParametersUrlMetaData(baseParameters, urlString)
    }
}
