/*
 * Adds an indexed core id column to lookup items, plus a submit-XML writer that puts the person
 * inside a role element.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.j256.ormlite.field.DatabaseField;

public class LookUpItemWithCoreId extends LookUpItem {

    public static final String COLUMN_NAME_CORE_ID = "coreId";

    @DatabaseField(columnName = COLUMN_NAME_CORE_ID, index = true)
    private int mCoreId;

    public int getCoreId() {
        return mCoreId;
    }

    public void setCoreId(int coreId) {
        mCoreId = coreId;
    }

    /**
     * Overloads rather than overrides the two-argument exportToCoreSubmitXml, so the static list
     * and item helpers in LookUpItem still produce the plain shape; here roleId appears twice, as
     * the role id attribute and as a roleid element.
     */
    public XMLStringBuilder exportToCoreSubmitXml(XMLStringBuilder xmlBuilder, String tagName, String roleId, String roleName) {
        xmlBuilder.appendOpenTag(tagName);
        xmlBuilder.appendOpenTagWithAttr("role", "id", roleId);
        xmlBuilder.append(roleName);
        xmlBuilder.appendCloseTag("role");

        xmlBuilder.appendWithTagName(roleId, "roleid");

        xmlBuilder.appendOpenTag("person");
        xmlBuilder.appendWithTagName(getDisplayName(), "displayname");
        xmlBuilder.appendWithTagName(getRawSortName(), "sortname");
        xmlBuilder.appendCloseTag("person");

        xmlBuilder.appendCloseTag(tagName);
        return xmlBuilder;
    }
}
