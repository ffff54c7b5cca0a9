/*
 * Maps the format lookup table and renders formats into template XML, one entry per named format.
 * Each entry carries icon names looked up from FormatIcon for three display modes. The static list
 * export wraps the entries in a list tag and passes the caller's monochrome flag down to each.
 */
package com.renvinia.android.entity;

import android.text.TextUtils;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.enums.FormatIcon;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName=Format.TABLE_NAME)
public class Format extends LookUpItem {

    public static final String TABLE_NAME = "format";

    private static final String LOG = Format.class.getCanonicalName();

    /**
     * A format with a null or empty displayName produces no element at all.
     */
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlStringBuilder, String tagName, boolean monochromeMode) {

        if (displayName != null && displayName.length() > 0) {
            xmlStringBuilder.append("<").append(tagName).append(">");

            xmlStringBuilder.appendWithTagName(displayName, "displayname");

            // The first lookup follows the caller's monochromeMode, and the next two force true
            // and false, so the dark and light variants are added whenever FormatIcon returns a
            // name. An empty result omits that element.
            String templateIconName = FormatIcon.getMonochromeTemplateFormatIconName(getDisplayName(), monochromeMode);
            if (!TextUtils.isEmpty(templateIconName)) {
                xmlStringBuilder.appendWithTagName(templateIconName, "templateimagemonochrome");
            }

            templateIconName = FormatIcon.getMonochromeTemplateFormatIconName(getDisplayName(), true);
            if (!TextUtils.isEmpty(templateIconName)) {
                xmlStringBuilder.appendWithTagName(templateIconName, "templateimagemonochromefordark");
            }

            templateIconName = FormatIcon.getMonochromeTemplateFormatIconName(getDisplayName(), false);
            if (!TextUtils.isEmpty(templateIconName)) {
                xmlStringBuilder.appendWithTagName(templateIconName, "templateimagemonochromeforlight");
            }

            xmlStringBuilder
                    .append("</").append(tagName).append(">");
        }

        return xmlStringBuilder;
    }

    public static XMLStringBuilder exportToTemplateXML(XMLStringBuilder xmlStringBuilder, List<Format> formatList, String listTag, String itemTag, boolean monochromeMode) {

        // A null list writes nothing, not even the list tags, while an empty list still writes the
        // open and close tags.
        if (formatList == null) {
            return xmlStringBuilder;
        }

        xmlStringBuilder.appendOpenTag(listTag);

        for (Format format : formatList) {
            format.toTemplateXML(xmlStringBuilder, itemTag, monochromeMode);
        }

        xmlStringBuilder.appendCloseTag(listTag);

        return xmlStringBuilder;
    }

}
