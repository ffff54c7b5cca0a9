// Stands in for the app's PicassoTools helper, which is not part of the Picasso artifact: it sits
// in Picasso's package to reach the memory cache that Picasso keeps package-private.
package com.squareup.picasso;

public class PicassoTools {

    /**
     * Drops every bitmap from the instance's memory cache, so covers that were replaced or deleted
     * on disk are loaded again.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
