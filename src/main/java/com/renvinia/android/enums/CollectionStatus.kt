/*
 * Maps each collection status to its number code, its shown name and the colours and drawables
 * that style it in list bars, icons, add buttons and spinners. The companion turns stored names
 * and codes back into statuses, gives the fixed display order and writes a status into the Connect
 * XML. Lookups scan values() and take the first match in declaration order.
 */
package com.renvinia.android.enums

import com.renvinia.R
import com.renvinia.XMLStringBuilder

/**
 * Where a collectible stands. The database and the saved filter keep the enum name(); the code is
 * the number used in the Connect XML (listid) and in the add-auto preference.
 */
enum class CollectionStatus(
    val code: Int,
    val prettyName: String,
    val listBarColorId: Int,
    val pressedColorId: Int,
    val resIDForListIcon: Int,
    val buttonBackgroundResourceId: Int,
    val addButtonBackgroundResourceId: Int,
    val addButtonSeparatorBackgroundResourceId: Int,
    val mainListSpinnerBackgroundResourceId: Int
) {
    /**
     * Declared in code order, so each ordinal equals its code here, but every lookup goes by code
     * or name, never by ordinal.
     */
    NOT_IN_COLLECTION(
        0, "Not in Collection",
        R.color.collectionStatusColorNotInCollection, R.color.collectionStatusColorNotInCollectionPressed,
        R.drawable.ic_status_notincollection, R.drawable.status_button_notincollection,
        R.drawable.addbutton_notincollection, R.drawable.addbutton_notincollection_separator,
        R.drawable.main_list_spinner_notincollection
    ),
    IN_COLLECTION(
        1, "In Collection",
        R.color.collectionStatusColorInCollection, R.color.collectionStatusColorInCollectionPressed,
        R.drawable.ic_status_incollection, R.drawable.status_button_incollection,
        R.drawable.addbutton_incollection, R.drawable.addbutton_incollection_separator,
        R.drawable.main_list_spinner_incollection
    ),
    ON_WISH_LIST(
        2, "On Wish List",
        R.color.collectionStatusColorOnWishList, R.color.collectionStatusColorOnWishListPressed,
        R.drawable.ic_status_wishlist, R.drawable.status_button_onwishlist,
        R.drawable.addbutton_onwishlist, R.drawable.addbutton_onwishlist_separator,
        R.drawable.main_list_spinner_onwishlist
    ),
    ON_ORDER(
        3, "On Order",
        R.color.collectionStatusColorOnOrder, R.color.collectionStatusColorOnOrderPressed,
        R.drawable.ic_status_onorder, R.drawable.status_button_onorder,
        R.drawable.addbutton_onorder, R.drawable.addbutton_onorder_separator,
        R.drawable.main_list_spinner_onorder
    ),
    FOR_SALE(
        4, "For Sale",
        R.color.collectionStatusColorForSale, R.color.collectionStatusColorForSalePressed,
        R.drawable.ic_status_forsale, R.drawable.status_button_forsale,
        R.drawable.addbutton_forsale, R.drawable.addbutton_forsale_separator,
        R.drawable.main_list_spinner_forsale
    ),
    SOLD(
        5, "Sold",
        R.color.collectionStatusColorSold, R.color.collectionStatusColorSoldPressed,
        R.drawable.ic_status_sold, R.drawable.status_button_sold,
        R.drawable.addbutton_sold, R.drawable.addbutton_sold_separator,
        R.drawable.main_list_spinner_sold
    );

    companion object {
        /** Every status, in the order the lists show them. */
        @JvmStatic
        fun orderedCollectionStatus(): List<CollectionStatus> {
            // This order differs from the declaration order: IN_COLLECTION comes first and
            // NOT_IN_COLLECTION last. allStatuses is built from this list, so a status left out
            // here is missing from both.
            return listOf(IN_COLLECTION, FOR_SALE, ON_WISH_LIST, ON_ORDER, SOLD, NOT_IN_COLLECTION)
        }

        @JvmStatic
        fun allStatuses(): Set<CollectionStatus> {
            // A new set on each call, iterating in the same order as the list above.
            return LinkedHashSet(orderedCollectionStatus())
        }

        /** The statuses of items that are still owned. */
        @JvmStatic
        fun getCombinedInCollectionStatuses(): Set<CollectionStatus> {
            // Kept in insertion order, IN_COLLECTION before FOR_SALE.
            return linkedSetOf(IN_COLLECTION, FOR_SALE)
        }

        /** The status with this name(), or null. */
        @JvmStatic
        fun getEnum(name: String?): CollectionStatus? {
            if (name == null) return null
            // The match is exact and case-sensitive. For example, "ON_ORDER" gives ON_ORDER, but
            // "on_order" or an empty string gives null.
            return values().find { it.name == name }
        }

        /** The status with this code, or null. */
        @JvmStatic
        fun getCollectionStatusForCode(code: Int): CollectionStatus? {
            // For example, code 3 gives ON_ORDER and code 7 gives null.
            return values().find { it.code == code }
        }

        /** The status with this code; unknown codes count as IN_COLLECTION. */
        @JvmStatic
        fun statusForCode(code: Int): CollectionStatus {
            // Only a missing code falls back. For example, code 0 still gives NOT_IN_COLLECTION,
            // while code 9 gives IN_COLLECTION.
            return getCollectionStatusForCode(code) ?: IN_COLLECTION
        }

        /** Writes <collectionstatus listid="code">name</collectionstatus>; nothing for a null status. */
        @JvmStatic
        fun exportToConnectXML(xmlStringBuilder: XMLStringBuilder, collectionStatus: CollectionStatus?) {
            if (collectionStatus == null) return
            // The code goes out as text in the attribute and the shown name as escaped element
            // text. For example, ON_ORDER writes listid="3" around "On Order".
            xmlStringBuilder.appendOpenTagWithAttr("collectionstatus", "listid", "" + collectionStatus.code)
            xmlStringBuilder.appendEscaped(collectionStatus.prettyName)
            xmlStringBuilder.appendCloseTag("collectionstatus")
        }
    }
}
