/*
 * Builds and caches a list of app themes, starting with a light and a dark default, and looks
 * themes up by identifier or position. Every method reads the list through getThemes, which builds
 * it once by calling the overridable buildThemeList. The first entry is the default theme. Lookups
 * that find nothing fall back to that default or to its index, 0. Titles and identifiers are
 * exported as parallel arrays for a preferences screen.
 */
package com.renvinia.android.roboguice;

import com.renvinia.R;
import com.renvinia.android.Template;
import com.renvinia.android.TemplateProvider;

import java.util.ArrayList;
import java.util.List;

public class AppThemeProvider
{
    public static final Theme DEFAULT_LIGHT = new Theme("Light", "light", R.style.AppTheme_NoActionBar, R.style.DialogWhenLarge_NoActionBar, ThemeTint.LIGHT, TemplateProvider.CLEAR_LIGHT);
    public static final Theme DEFAULT_DARK = new Theme("Dark", "dark", R.style.AppTheme_Dark_NoActionBar, R.style.DialogWhenLarge_Dark_NoActionBar, ThemeTint.DARK, TemplateProvider.CLEAR_DARK);

    public enum ThemeTint
    {
        DARK, LIGHT
    }

    private List<Theme> mThemes;

    /**
     * Builds the list on the first call and returns that same instance afterwards, so a subclass
     * changes the theme set by overriding buildThemeList rather than this final method.
     */
    final public List<Theme> getThemes()
    {
        if (mThemes == null) {
            mThemes = buildThemeList();
        }

        return mThemes;
    }

    protected List<Theme> buildThemeList()
    {
        List<Theme> themeList = new ArrayList<Theme>();

        themeList.add(DEFAULT_LIGHT);
        themeList.add(DEFAULT_DARK);

        return themeList;
    }

    /**
     * The default is whatever buildThemeList puts first; if it returned an empty list, get(0)
     * would throw IndexOutOfBoundsException.
     */
    protected Theme getDefaultTheme()
    {
        return getThemes().get(0);
    }

    /**
     * Any unmatched identifier returns the default: with the base list, "dark" gives DEFAULT_DARK
     * and "sepia" gives DEFAULT_LIGHT. A null argument also falls through, because equals(null) is
     * false.
     */
    public Theme getThemeForIdentifier(String themeIdentifier)
    {
        for (Theme theme: getThemes()) {
            if (theme.mThemeIdentifier.equals(themeIdentifier)) {
                return theme;
            }
        }

        return getDefaultTheme();
    }

    public String[] getThemeNamesForPreferences()
    {
        // Both export methods fill their arrays in list order, so names[i] and identifiers[i]
        // always describe the same theme.
        String[] names = new String[getThemes().size()];

        for (int i = 0; i < getThemes().size(); i++) {
            names[i] = getThemes().get(i).mThemeTitle;
        }

        return names;
    }

    public String[] getThemeIdentifiersForPreferences()
    {
        String[] identifiers = new String[getThemes().size()];

        for (int i = 0; i < getThemes().size(); i++) {
            identifiers[i] = getThemes().get(i).mThemeIdentifier;
        }

        return identifiers;
    }

    /**
     * Compares by reference rather than equals, so only instances taken from this list match. A
     * theme that is not found returns 0, the default theme's index.
     */
    public int indexOfThemeInList(Theme theme)
    {
        for (int i = 0; i < getThemes().size(); i++) {
            if (theme == getThemes().get(i)) {
                return i;
            }
        }

        return 0;
    }

    public static class Theme
    {
        private String mThemeTitle;
        private String mThemeIdentifier;
        private int mThemeResourceID;
        private int mThemeDialogResourceID;
        private ThemeTint mThemeTint;
        private Template mPreferredTemplate;

        public Theme(String themeTitle, String themeIdentifier, int themeResourceID,
                     int themeDialogResourceID, ThemeTint themeTint, Template preferredTemplate)
        {
            mThemeTitle = themeTitle;
            mThemeIdentifier = themeIdentifier;
            mThemeResourceID = themeResourceID;
            mThemeDialogResourceID = themeDialogResourceID;
            mThemeTint = themeTint;
            mPreferredTemplate = preferredTemplate;
        }

        public int getThemeDialogResourceID() {
            return mThemeDialogResourceID;
        }

        public Template getPreferredTemplate() {
            return mPreferredTemplate;
        }

        public ThemeTint getThemeTint() {
            return mThemeTint;
        }

        public int getThemeResourceID() {
            return mThemeResourceID;
        }

        public String getThemeIdentifier() {
            return mThemeIdentifier;
        }

        public String getThemeTitle() {
            return mThemeTitle;
        }
    }
}
