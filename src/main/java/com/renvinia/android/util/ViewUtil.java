/*
 * Static view helpers: text set and read that tolerate null views, and a nested view's edge
 * offsets within an ancestor, summed up the parent chain. The walk stops at parentView.
 * getRelativeBottom and getRelativeRight reuse the top and left walkers for the ancestor part.
 */
package com.renvinia.android.util;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtil {
    /**
     * Does nothing when textView is null, so callers can pass a view that was never bound.
     */
    public static void safeSet(TextView textView, String text)
    {
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Returns null, not an empty string, when the field or its text is null.
     */
    public static String getString(EditText editText)
    {
        if (editText != null && editText.getText() != null) {
            return editText.getText().toString();
        }
        return null;
    }

    /**
     * Adds each view's getTop() while climbing parents until it reaches the direct child of
     * parentView. Example: a child with top 10 inside a layout with top 30 inside parentView gives
     * 10 + 30 = 40. Returns 0 if either argument is null.
     */
    public static int getRelativeTop(View parentView, View childView)
    {
        if (parentView == null || childView == null) {
            return 0;
        }
        if (childView.getParent() == parentView) {
            return childView.getTop();
        }
        else {
            return childView.getTop() + getRelativeTop(parentView, (View)childView.getParent());
        }
    }

    /**
     * Adds the view's getBottom() to its parent's top offset within parentView, as given by getRelativeTop.
     */
    public static int getRelativeBottom(View parentView, View childView)
    {
        if (parentView == null || childView == null) {
            return 0;
        }
        if (childView.getParent() == parentView) {
            return childView.getBottom();
        }
        else {
            return childView.getBottom() + getRelativeTop(parentView, (View)childView.getParent());
        }
    }

    public static int getRelativeLeft(View parentView, View childView)
    {
        if (parentView == null || childView == null) {
            return 0;
        }
        if (childView.getParent() == parentView) {
            return childView.getLeft();
        }
        else {
            return childView.getLeft() + getRelativeLeft(parentView, (View)childView.getParent());
        }
    }

    /**
     * Example: a button with right 80 in a container whose left offset within parentView is 20
     * gives 80 + 20 = 100.
     */
    public static int getRelativeRight(View parentView, View childView)
    {
        if (parentView == null || childView == null) {
            return 0;
        }
        if (childView.getParent() == parentView) {
            return childView.getRight();
        }
        else {
            return childView.getRight() + getRelativeLeft(parentView, (View)childView.getParent());
        }
    }
}
