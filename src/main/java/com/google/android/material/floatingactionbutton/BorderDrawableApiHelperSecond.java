/*
 * Declares another empty abstract class with no members; only subclasses can be instantiated.
 */
package com.google.android.material.floatingactionbutton;

public abstract class BorderDrawableApiHelperSecond {
}
