/*
 * Abstract base for the add-screen fragments that colors text views and reaches the fragment they
 * are nested in. Its color helpers resolve a theme text-color attribute on each call and apply one
 * color to every view passed in. The highlight variant asks the injected database whether a search
 * result is already in the collection or on the wish list, and swaps in a highlight color if so.
 * Subclasses must implement refreshList, and they reach their container through
 * getParentTabFragment.
 */
package com.renvinia.android.fragment;

import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.TextView;

import com.renvinia.R;
import com.renvinia.android.CoreSearchResult;
import com.renvinia.android.database.Database;
import com.google.inject.Inject;

@Deprecated
public abstract class AddAutoFragment extends RoboORMSherlockFragment {
    private static final String LOG = "AddAutoFragment";

    @Inject
    private Database mDatabase;

    /**
     * Subclasses redraw their list here; the result fragments do it by notifying their adapter.
     */
    public abstract void refreshList();

    /**
     * Throws ClassCastException if the parent fragment is of another type, and returns null when
     * there is no parent, since casting null succeeds.
     */
    public AddAutoTabFragment getParentTabFragment() {
        return (AddAutoTabFragment) getParentFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    protected void setDefaultTextColor(TextView ...textviews) {
        setDefaultTextColor(android.R.attr.textColorPrimary, textviews);
    }

    protected void setDefaultTextColorSecondary(TextView ...textviews) {
        setDefaultTextColor(android.R.attr.textColorSecondary, textviews);
    }

    /**
     * resolveAttribute is called with resolveRefs set to true, so a reference is followed to its
     * final value before tv.data is read as the color int. An empty varargs array leaves nothing
     * changed.
     */
    private void setDefaultTextColor(int style, TextView ...textviews) {
        TypedValue tv = new TypedValue();
        Theme theme = getContext().getTheme();
        theme.resolveAttribute(style, tv, true);
        int defaultColor = tv.data;
        for(TextView tv2 : textviews) {
            tv2.setTextColor(defaultColor);
        }
    }

    protected void setHighLightedIfExists(CoreSearchResult searchResult, boolean checkWishList, TextView ...textviews) {
        setHighLightedWithAttribute(searchResult, checkWishList, android.R.attr.textColorPrimary, textviews);
    }

    protected void setHighLightedIfExistsSecondary(CoreSearchResult searchResult, boolean checkWishList, TextView ...textviews) {
        setHighLightedWithAttribute(searchResult, checkWishList, android.R.attr.textColorSecondary, textviews);
    }

    /**
     * Starts from the theme color and replaces it only for two statuses: IN_COLLECTION gives
     * colorAccent and ON_WISH_LIST gives resultExistsColorWishList. Any other status keeps the
     * theme color. For example, a result already in the collection turns every passed view the
     * accent color.
     */
    private void setHighLightedWithAttribute(CoreSearchResult searchResult, boolean checkWishList, int style, TextView ...textviews) {
        TypedValue tv = new TypedValue();
        Theme theme = getContext().getTheme();
        theme.resolveAttribute(style, tv, true);
        int defaultColor = tv.data;
        int color = defaultColor;

        // This is a database query on each call, and list adapters make this call once per row
        // they bind.
        CoreSearchResult.DBStatus status = searchResult.getExistsStatus(mDatabase, checkWishList);
        if (status == CoreSearchResult.DBStatus.IN_COLLECTION) {
            color = ContextCompat.getColor(getContext(), R.color.colorAccent);
        } else if (status == CoreSearchResult.DBStatus.ON_WISH_LIST) {
            color = ContextCompat.getColor(getContext(), R.color.resultExistsColorWishList);
        }
        for(TextView tv2 : textviews) {
            tv2.setTextColor(color);
        }
    }

}
