/*
 * Declares an empty abstract class with no members.
 */
package com.renvinia.android.activity

abstract class NavigationStepExternalSyntheticBackport0
