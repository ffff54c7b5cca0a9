/*
 * Lets Kotlin code read and write these Prefs values as properties and lets Java code call them as
 * static functions. Every member only forwards to the matching Prefs accessor, so each read or
 * write reaches the stored value right away and nothing is held in this file.
 */
package com.renvinia.android.util

import com.renvinia.android.activity.NavigationState
import com.renvinia.android.add.AddByBarcodeFragment

// Property forms of the Prefs extension functions in PrefsKt.kt, and plain forms that take the
// Prefs as their first argument; both read and write the same prefs.

var Prefs.navigationState: NavigationState
    get() = getNavigationState()
    set(value) = setNavigationState(value)

/**
 * Read-only: the access token can be read here but gets no setter.
 */
val Prefs.accessToken: String
    get() = getAccessToken()

var Prefs.shouldShowAddAutoOnboardingPopUp: Boolean
    get() = getShouldShowAddAutoOnboardingPopUp()
    set(value) = setShouldShowAddAutoOnboardingPopUp(value)

var Prefs.shouldShowAddAutoAfterAddingPopUp: Boolean
    get() = getShouldShowAddAutoAfterAddingPopUp()
    set(value) = setShouldShowAddAutoAfterAddingPopUp(value)

/**
 * The navigationState getter compiles to a static getNavigationState(Prefs) in the same class, so
 * without this JvmName the two would clash on the JVM; accessToken below is in the same position.
 */
@JvmName("navigationStateOf")
fun getNavigationState(prefs: Prefs): NavigationState = prefs.getNavigationState()

@JvmName("accessTokenOf")
fun getAccessToken(prefs: Prefs): String = prefs.getAccessToken()

@JvmName("lastAddByBarcodeTabOf")
fun getLastAddByBarcodeTab(prefs: Prefs): AddByBarcodeFragment.SubTab = prefs.getLastAddByBarcodeTab()

@JvmName("storeLastAddByBarcodeTab")
fun setLastAddByBarcodeTab(prefs: Prefs, tab: AddByBarcodeFragment.SubTab) = prefs.setLastAddByBarcodeTab(tab)

@JvmName("shouldShowAddAutoOnboardingScanBarcodeOf")
fun getShouldShowAddAutoOnboardingScanBarcode(prefs: Prefs): Boolean = prefs.getShouldShowAddAutoOnboardingScanBarcode()

@JvmName("storeShouldShowAddAutoOnboardingScanBarcode")
fun setShouldShowAddAutoOnboardingScanBarcode(prefs: Prefs, show: Boolean) = prefs.setShouldShowAddAutoOnboardingScanBarcode(show)

@JvmName("shouldShowAddAutoOnboardingTypeBarcodeOf")
fun getShouldShowAddAutoOnboardingTypeBarcode(prefs: Prefs): Boolean = prefs.getShouldShowAddAutoOnboardingTypeBarcode()

@JvmName("storeShouldShowAddAutoOnboardingTypeBarcode")
fun setShouldShowAddAutoOnboardingTypeBarcode(prefs: Prefs, show: Boolean) = prefs.setShouldShowAddAutoOnboardingTypeBarcode(show)
