/*
 * "Date Purchased" date row; saving copies year, month and day into the Movie's purchase-date
 * parts.
 */
package com.renvinia.android.edit

import android.content.Context

import com.renvinia.android.entity.Movie

internal class PurchaseDateView(context: Context) : EMEditDateView<Movie>(context, "Date Purchased") {

    override fun saveToCollectible(collectible: Movie) {
        collectible.purchaseDateYear = year
        collectible.purchaseDateMonth = month
        collectible.purchaseDateDay = day
    }
}
