/*
 * Holds a named lookup value (id, display name, optional sort name and their normalized forms)
 * stored in ORMLite columns. It can write the value to several XML shapes or read it back from a
 * VTD bookmark. Static helpers wrap the instance writers so callers can pass null items or lists,
 * and each helper has its own rule for what to emit on null. Sorting goes through
 * getGeneratedSortName, which prefers the sort name over the display name and caches the result in
 * mCachedSortName until setDisplayNameAndSortName clears it. Subclasses add tables and fields and
 * may override the template writer or prepareForDelete.
 */
package com.renvinia.android.entity;

import android.text.TextUtils;

import com.renvinia.AlphaNumComparator;
import com.renvinia.CLZStringUtils;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.field.DatabaseField;
import com.ximpleware.BookMark;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import jarjar.org.apache.commons.lang3.StringEscapeUtils;
import jarjar.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class LookUpItem implements Comparable<LookUpItem> {

    private static final String LOG = LookUpItem.class.getName();

    public static final String DISPLAY_NAME_FIELD_NAME = "displayname";
    public static final String ID_FIELD_NAME = "id";
    public static final String SORT_NAME_FIELD_NAME = "sortname";
    public static final String NORMALIZED_DISPLAY_NAME_FIELD_NAME = "normalizedDisplayname";
    public static final String NORMALIZED_SORT_NAME_FIELD_NAME = "normalizedSortname";

    /**
     * Primary key supplied by the caller, not generated; it is boxed so an unset id can be null,
     * which equals and hashCode treat as 0.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    protected Integer id;

    @DatabaseField(columnName = DISPLAY_NAME_FIELD_NAME, index = true)
    protected String displayName;

    /**
     * Cache for getGeneratedSortName; it is not a database column, so it starts empty after every
     * load and is rebuilt on first use.
     */
    @Deprecated
    private String mCachedSortName;

    @DatabaseField(columnName = SORT_NAME_FIELD_NAME, index = true)
    protected String sortName;

    /**
     * Filled only by generateNormalizedDisplayNameAndSortName; loadFromXML and plain field
     * assignments do not refresh it.
     */
    @DatabaseField(columnName = NORMALIZED_DISPLAY_NAME_FIELD_NAME)
    protected String normalizedDisplayName;

    /**
     * Falls back to normalizedDisplayName when sortName is empty, so searches on this column still
     * find items that have no sort name.
     */
    @DatabaseField(columnName = NORMALIZED_SORT_NAME_FIELD_NAME)
    protected String normalizedSortName;

    /**
     * One comparator instance shared by every compareTo call.
     */
    private static final AlphaNumComparator mAlphaNumComparator = new AlphaNumComparator();

    /**
     * Null-tolerant equality: two nulls are equal, exactly one null is not, and otherwise equals
     * decides.
     */
    public static boolean isEqual(LookUpItem item1, LookUpItem item2)
    {
      if (item1 == item2) {
          return true;
      }
      else if ((item1 == null) || (item2 == null)) {
          return false;
      }

      return item1.equals(item2);
    }

    public static XMLStringBuilder exportToTemplateXML(XMLStringBuilder builder, LookUpItem item, String tagName)
    {
        if (item != null)
            item.toTemplateXML(builder, tagName);

        return builder;
    }

    public static XMLStringBuilder toTemplateXMLAsBoolean(XMLStringBuilder builder, LookUpItem item, String tagName)
    {
        if (item != null)
            item.toTemplateXMLAsBoolean(builder, tagName);

        return builder;
    }

    /**
     * Plain immutable pair of display and sort name, with no database mapping and no sort-name
     * caching.
     */
    public static class TempItem {
        private final String mDisplayName;
        private final String mSortName;

        public TempItem(String displayName, String sortName)
        {
            mDisplayName = displayName;
            mSortName = sortName;
        }
        public String getDisplayName()
        {
            return mDisplayName;
        }
        public String getSortName()
        {
            return mSortName;
        }
    }

    /**
     * Collects display names in list order and skips null or empty ones; a null list gives an
     * empty list, never null.
     */
    public static <T extends LookUpItem> List<String> getDisplayStringList(List<T> lookUpItems)
    {
        List<String> displayStrings = new ArrayList<String>();
        if (lookUpItems != null) {
            for (T i : lookUpItems) {
                if (StringUtils.isNotEmpty(i.displayName)) {
                    displayStrings.add(i.displayName);
                }
            }
        }
        return displayStrings;
    }


    /**
     * Always writes both child tags, even when the values are null, and uses the raw sort name
     * rather than the generated one.
     */
    public XMLStringBuilder exportToCoreSubmitXml(XMLStringBuilder xmlBuilder, String tagName)
    {
        xmlBuilder.appendOpenTag(tagName);
        xmlBuilder.appendWithTagName(displayName, "displayname");
        xmlBuilder.appendWithTagName(getRawSortName(), "sortname");
        xmlBuilder.appendCloseTag(tagName);
        return xmlBuilder;
    }

    /**
     * A null list still yields an empty list element, unlike the list forms of exportToTemplateXML
     * and exportToConnectXML, which write nothing for a null list.
     */
    public static <T extends LookUpItem> XMLStringBuilder exportToCoreSubmitXml(XMLStringBuilder xmlBuilder, List<T> items, String listTagName, String tagName)
    {
        xmlBuilder.appendOpenTag(listTagName);
        for (T item : ListUtils.emptyIfNull(items)) {
            item.exportToCoreSubmitXml(xmlBuilder, tagName);
        }
        xmlBuilder.appendCloseTag(listTagName);
        return xmlBuilder;
    }

    /**
     * A null item becomes an empty tagName element, so the surrounding XML keeps the tag.
     */
    public static <T extends LookUpItem> XMLStringBuilder exportToCoreSubmitXml(XMLStringBuilder xmlBuilder, T item, String tagName)
    {
        if (item != null) {
            item.exportToCoreSubmitXml(xmlBuilder, tagName);
        }
        else {
            xmlBuilder.appendOpenTag(tagName);
            xmlBuilder.appendCloseTag(tagName);
        }
        return xmlBuilder;
    }

    /**
     * Null items inside the list and items with an empty display name add nothing, so the list
     * element can end up empty.
     */
    public static <T extends LookUpItem> XMLStringBuilder exportToTemplateXML(XMLStringBuilder xmlBuilder, List<T> items, String listTagName, String tagName)
    {
        //<stars></stars><artists><artist></artist></artists>

        if (items == null) {
            return xmlBuilder;
        }

        xmlBuilder.appendOpenTag(listTagName);
        for (T item : items) {
            exportToTemplateXML(xmlBuilder, item, tagName);
        }
        xmlBuilder.appendCloseTag(listTagName);
        return xmlBuilder;
    }

    public static <T extends LookUpItem> XMLStringBuilder exportToConnectXML(XMLStringBuilder xmlBuilder, T item, String tagName)
    {
        return exportToConnectXML(xmlBuilder, item, tagName, false);
    }

    /**
     * The flag chooses toConnectXMLWithSortName over toConnectXML; a null item writes an empty
     * tagName element.
     */
    public static <T extends LookUpItem> XMLStringBuilder exportToConnectXML(XMLStringBuilder xmlBuilder, T item, String tagName, boolean shouldExportSortName)
    {
        if (item != null) {
            if (shouldExportSortName) {
                item.toConnectXMLWithSortName(xmlBuilder, tagName);
            } else {
                item.toConnectXML(xmlBuilder, tagName);
            }
        }
        else {
            xmlBuilder.appendOpenTag(tagName);
            xmlBuilder.appendCloseTag(tagName);
        }
        return xmlBuilder;
    }

    public static <T extends LookUpItem> XMLStringBuilder exportToConnectXML(XMLStringBuilder xmlBuilder, List<T> items, String listTagName, String tagName)
    {
        return exportToConnectXML(xmlBuilder, items, listTagName, tagName, false);
    }

    public static <T extends LookUpItem> XMLStringBuilder exportToConnectXML(XMLStringBuilder xmlBuilder, List<T> items, String listTagName, String tagName, boolean shouldExportSortName)
    {
        if (items == null) {
            return xmlBuilder;
        }

        xmlBuilder.appendOpenTag(listTagName);
        for (T item : items) {
            exportToConnectXML(xmlBuilder, item, tagName, shouldExportSortName);
        }
        xmlBuilder.appendCloseTag(listTagName);
        return xmlBuilder;
    }

    public static String safeGetDisplayName(LookUpItem lookUpItem) {
        String name = null;
        if (lookUpItem != null) {
            name = lookUpItem.getDisplayName();
        }
        return name;
    }

    /**
     * Returns the normalized generated sort name, not the raw sortName, and fills the cache as a
     * side effect.
     */
    public static String safeGetSortName(LookUpItem lookUpItem) {
        String name = null;
        if (lookUpItem != null) {
            name = lookUpItem.getGeneratedSortName();
        }
        return name;
    }

    /**
     * Copies the varargs into a new mutable ArrayList, so callers may add to or remove from the
     * result.
     */
    public static <T> List<T> asList(T... items) {
        List<T> ret = new ArrayList<T>();
        for (T item : items) {
            ret.add(item);
        }
        return ret;
    }

    /**
     * Reads the id, displayname and sortname first-child elements under the bookmarked element; a
     * missing element, or one without text, leaves that field unchanged.
     */
    public void loadFromXML(BookMark bookMark) throws NavException
    {
        VTDNav vn = VTDHelp.getNavigatorAtBookMark(bookMark);
        if (vn.toElement(VTDNav.FC, LookUpItem.ID_FIELD_NAME))
        {
            int index = vn.getText();
            if (index != -1) {
                // Integer.parseInt throws NumberFormatException for non-numeric text, and this
                // method does not catch it.
                this.id = Integer.parseInt(vn.toString(index));
            }
        }
        // toElement moved the cursor into the child; restoring the bookmark position lets the next
        // FC lookup start from the parent again.
        bookMark.setCursorPosition();

        if (vn.toElement(VTDNav.FC, "displayname"))
        {
            int index = vn.getText();
            if (index != -1) {
                this.displayName = StringEscapeUtils.unescapeXml(vn.toString(index));
            }
        }
        bookMark.setCursorPosition();

        if (vn.toElement(VTDNav.FC, "sortname"))
        {
            int index = vn.getText();
            if (index != -1) {
                // Fields are set directly here, so the cached and normalized sort values are not
                // refreshed.
                this.sortName = StringEscapeUtils.unescapeXml(vn.toString(index));
            }
        }
    }

    /**
     * Writes nothing at all when the display name is null or empty.
     */
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlBuilder, String tagName)
    {
        if (this.displayName != null && this.displayName.length() > 0)
        {
            xmlBuilder.append("<").append(tagName).append(">");
            xmlBuilder.appendWithTagName(this.displayName, "displayname");
            xmlBuilder.append("</").append(tagName).append(">");
        }
        return xmlBuilder;
    }

    /**
     * Gives the same output as the base toTemplateXML, but stays separate so subclasses such as
     * Musician can override the template form without changing this one.
     */
    public XMLStringBuilder toConnectXML(XMLStringBuilder xmlBuilder, String tagName)
    {
        if (this.displayName != null && this.displayName.length() > 0) {
            xmlBuilder.append("<").append(tagName).append(">");
            xmlBuilder.appendWithTagName(this.displayName, "displayname");
            xmlBuilder.append("</").append(tagName).append(">");
        }
        return xmlBuilder;
    }

    public XMLStringBuilder toConnectXMLWithSortName(XMLStringBuilder xmlBuilder, String tagName) {
        if (this.displayName != null && this.displayName.length() > 0) {
            xmlBuilder.append("<").append(tagName).append(">");
            xmlBuilder.appendWithTagName(this.displayName, "displayname");
            xmlBuilder.appendWithTagName(getRawSortName(), "sortname");
            xmlBuilder.append("</").append(tagName).append(">");
        }
        return xmlBuilder;
    }

    /**
     * Example: displayName "YES" or "1" gives boolvalue='1', while "true" or "no" gives
     * boolvalue='0'; an empty name writes nothing.
     */
    public XMLStringBuilder toTemplateXMLAsBoolean(XMLStringBuilder xmlBuilder, String tagName) {
        if (displayName != null && displayName.length() > 0) {

            boolean boolValue =
                displayName.equalsIgnoreCase("yes") ||
                displayName.equalsIgnoreCase("1");

            xmlBuilder.append("<").append(tagName).append(" boolvalue='").append(boolValue ? "1" : "0").append("'").append(">");
            xmlBuilder.appendWithTagName(this.displayName, "displayname");
            xmlBuilder.append("</").append(tagName).append(">");
        }
        return xmlBuilder;
    }

    public String getRawSortName()
    {
        return sortName;
    }

    /**
     * Returns the generated sort name.
     * This is either the actual sort name,
     * or the normalized display name.
     */
    public String getGeneratedSortName()
    {
        // An empty cache is recomputed on every call, so an item with neither name returns "" each
        // time without keeping a cached value.
        if (TextUtils.isEmpty(mCachedSortName)) {

            if (!TextUtils.isEmpty(sortName)) {
                // The sort name wins whenever it is present; the display name is used only when
                // the sort name is null or empty.
                mCachedSortName = CLZStringUtils.normalizeForSorting(sortName);
            }
            else if (!TextUtils.isEmpty(displayName)) {
                mCachedSortName = CLZStringUtils.normalizeForSorting(displayName);
            }
            else {
                mCachedSortName = "";
            }

        }

        return mCachedSortName;
    }

    public int getId()
    {
        // Auto-unboxes id, so calling this before an id is set throws NullPointerException.
        return id;
    }
    public void setId(int id)
    {
        this.id = id;
    }

    public String getDisplayName()
    {
        return displayName;
    }
    public void setDisplayNameAndSortName(String displayName, String sortName) {
        this.displayName = displayName;
        this.sortName = sortName;
        // Clearing the cache makes getGeneratedSortName rebuild from the new values; without it
        // the old sort key would persist.
        mCachedSortName = null;
        generateNormalizedDisplayNameAndSortName();
    }

    public int compareTo(LookUpItem lookUpItem) {
        // Orders by generated sort names, so an item with a sort name sorts by it rather than by
        // its display name.
        return mAlphaNumComparator.compare(getGeneratedSortName(), lookUpItem.getGeneratedSortName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true; // Pointer comparison
        if (!(o instanceof LookUpItem))
            return false;
        LookUpItem other = (LookUpItem) o;
        // A null id and an id of 0 compare equal; mCachedSortName and the normalized fields take
        // no part in the comparison.
        return (id != null ? id : 0) == (other != null && other.id != null ? other.id : 0)
                && StringUtils.equals(displayName, other.displayName)
                && StringUtils.equals(sortName, other.sortName);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with a null id mapped to 0, so equal items hash
        // alike.
        int result = id != null ? id : 0;
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (sortName != null ? sortName.hashCode() : 0);
        return result;
    }

    public void generateNormalizedDisplayNameAndSortName() {
        // Example: a set displayName with an empty sortName makes normalizedSortName identical to
        // normalizedDisplayName.
        normalizedDisplayName = CLZStringUtils.normalizeForSearchingAndSortingNotNull(displayName);

        if (!TextUtils.isEmpty(sortName)) {
            normalizedSortName= CLZStringUtils.normalizeForSearchingAndSortingNotNull(sortName);
        } else {
            normalizedSortName = normalizedDisplayName;
        }
    }

    public String getNormalizedDisplayName() {
        return normalizedDisplayName;
    }

    /**
     * Override me to do any work before removing that is on that LookUpItem
     */
    public void prepareForDelete(FilePathHelper filePathHelper) {

    }
}
