/*
 * Lists the front and back cover types, each with the string it uses as its XML name.
 */
package com.renvinia.android.search

enum class SubmitToCoreCoverType(val xmlName: String) {
    FRONT("front"),
    BACK("back")
}
