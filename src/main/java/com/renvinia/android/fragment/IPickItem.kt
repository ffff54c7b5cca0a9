package com.renvinia.android.fragment

/**
 * An item of a picker list: the title shown to the user and the identifier it is stored and
 * matched by (favorites keep identifiers).
 */
interface IPickItem {
    val title: String
    val identifier: String
}
