package com.renvinia.android;

import java.util.List;

/**
 * One way to add collectibles (e.g. from Core, or manually): its title and icon, the search tabs
 * it shows, and the collectible names for one and for more items.
 */
public class AddOption {
    private final String mTitle;
    private final int mIconResId;
    private final List<AddTuple> mAddTuples;
    private final String mCollectibleNameSingular;
    private final String mCollectibleNamePlural;

    public AddOption(String title, int iconResId, List<AddTuple> addTuples, String collectibleNameSingular, String collectibleNamePlural) {
        mTitle = title;
        mIconResId = iconResId;
        mAddTuples = addTuples;
        mCollectibleNameSingular = collectibleNameSingular;
        mCollectibleNamePlural = collectibleNamePlural;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public List<AddTuple> getAddTuples() {
        return mAddTuples;
    }

    public String getCollectibleNameSingular() {
        return mCollectibleNameSingular;
    }

    public String getCollectibleNamePlural() {
        return mCollectibleNamePlural;
    }
}
