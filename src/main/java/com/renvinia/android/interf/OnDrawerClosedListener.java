package com.renvinia.android.interf;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A drawer listener for callers that mainly care about the drawer closing; the other callbacks do
 * nothing unless overridden.
 */
public abstract class OnDrawerClosedListener implements DrawerLayout.DrawerListener {

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
    }

    @Override
    public abstract void onDrawerClosed(@NonNull View drawerView);

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
