package com.renvinia.android.interf;

import com.renvinia.android.AddOption;

import java.util.List;

/**
 * Supplies the ways to add collectibles that the add screen offers, each with its search tabs.
 */
public abstract class AddTabProvider {
    public abstract List<AddOption> getAddOptions();
}
