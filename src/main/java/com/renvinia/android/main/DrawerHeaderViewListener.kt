package com.renvinia.android.main

/**
 * Receives the taps on the account and subscription parts of the drawer's header.
 */
interface DrawerHeaderViewListener {
    fun clzAccountButtonPushed(drawerHeaderView: DrawerHeaderView)
    fun subscriptionButtonPushed(drawerHeaderView: DrawerHeaderView)
}
