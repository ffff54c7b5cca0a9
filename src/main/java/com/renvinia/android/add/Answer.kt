/*
 * Four prompt answers, each mapped to a boolean; the TO_ALL variants share YES's or NO's value.
 */
package com.renvinia.android.add

enum class Answer(val booleanValue: Boolean) {
    YES(true),
    YES_TO_ALL(true),
    NO(false),
    NO_TO_ALL(false)
}
