/*
 * Has no fields or members, so an instance carries nothing beyond its type.
 */
package com.renvinia.android.add

class BoxSetOptionChangeEvent
