/*
 * Persists a writer lookup item with two IMDb link columns and converts it for output.
 * toTemplateXML emits a writer crew element for an XML template, and toCrewMember builds a
 * CrewMember typed WRITER from the stored names, the core id and both URLs.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.CrewMember;
import com.renvinia.android.CrewType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Writer.TABLE_NAME)
public class Writer extends LookUpItemWithCoreId {

    public static final String TABLE_NAME = "writer";
    public static final String COLUMN_NAME_IMDB_URL = "imdbUrl";
    public static final String COLUMN_NAME_IMDB_IMAGE_URL = "imdbImageUrl";

    /**
     * Writes nothing and returns the builder unchanged when displayName is null or empty.
     * Otherwise, for tagName "writer", it appends <writer><role
     * id="dfWriter">Writer</role><person>, then the name via appendWithTagName under
     * "displayname", then </person></writer>. It returns the same builder so calls can be chained.
     */
    @Override
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xml, String tagName) {
        if (displayName != null && displayName.length() > 0) {
            xml.append("<").append(tagName);
            xml.append("><role id=\"dfWriter\">Writer</role><person>");
            xml.appendWithTagName(displayName, "displayname");
            xml.append("</person></").append(tagName).append(">");
        }

        return xml;
    }

    @DatabaseField(columnName = COLUMN_NAME_IMDB_URL)
    private String mImdbUrl;

    @DatabaseField(columnName = COLUMN_NAME_IMDB_IMAGE_URL)
    private String mImdbImageUrl;

    public String getImdbUrl() {
        return mImdbUrl;
    }

    public void setImdbUrl(String imdbUrl) {
        mImdbUrl = imdbUrl;
    }

    public String getImdbImageUrl() {
        return mImdbImageUrl;
    }

    public void setImdbImageUrl(String imdbImageUrl) {
        mImdbImageUrl = imdbImageUrl;
    }

    /**
     * Both URL fields are passed as stored, so either may be null if it was never set.
     */
    public CrewMember toCrewMember() {
        return new CrewMember(getDisplayName(), getRawSortName(), CrewType.WRITER, getCoreId(), mImdbUrl, mImdbImageUrl);
    }

}
