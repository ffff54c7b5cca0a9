/*
 * Base for catalogues of sort options: subclasses supply the list and the default, and this class
 * finds options by case-sensitive identifier match.
 */
package com.renvinia.android.sorting;

import java.util.List;

public abstract class SortOptionProvider {
    private static final String LOG = SortOptionProvider.class.getName();

    /**
     * Static, so one cached list is shared by every subclass.
     */
    protected static volatile List<SortOption> mSortOptionList;

    public abstract List<SortOption> getSortOptions();

    /**
     * Returns null when nothing matches, including for a null identifier.
     */
    public SortOption getSortOptionWithIdentifierNullable(String sortOptionIdentifier) {
        for (SortOption option: getSortOptions()) {
            if (option.getSortOptionIdentifier().equals(sortOptionIdentifier)) {
                return option;
            }
        }

        return null;
    }

    /**
     * Unknown identifiers fall back to the default. A null identifier throws NullPointerException
     * because equals is called on it.
     */
    public SortOption getSortOptionWithIdentifier(String sortOptionIdentifier) {
        for (SortOption option: getSortOptions()) {
            if (sortOptionIdentifier.equals(option.getSortOptionIdentifier())) {
                return option;
            }
        }

        return getDefaultSortOption();
    }

    public abstract SortOption getDefaultSortOption();

}
