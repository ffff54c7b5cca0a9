/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.renvinia.android.fragment

abstract class GreedoLayoutCellExternalSyntheticApiModelOutline0 {
}
