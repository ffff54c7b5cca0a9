/*
 * Declares an empty abstract class that cannot be instantiated, only subclassed; it holds no
 * state.
 */
package com.google.android.material.floatingactionbutton;

public abstract class BorderDrawableApiHelper {
}
