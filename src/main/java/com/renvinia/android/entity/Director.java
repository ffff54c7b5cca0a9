/*
 * Maps a director row to the database, holding two link strings beyond the inherited lookup
 * fields. It renders the director either as a template XML person entry with a fixed director role
 * or as a CrewMember of type DIRECTOR.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.CrewMember;
import com.renvinia.android.CrewType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=Director.TABLE_NAME)
public class Director extends LookUpItemWithCoreId {

    public static final String TABLE_NAME = "director";

    public static final String COLUMN_NAME_IMDB_URL = "imdbUrl";
    public static final String COLUMN_NAME_IMDB_IMAGE_URL = "imdbImageUrl";

    @DatabaseField(columnName = COLUMN_NAME_IMDB_URL)
    private String mImdbUrl;

    @DatabaseField(columnName = COLUMN_NAME_IMDB_IMAGE_URL)
    private String mImdbImageUrl;

    /**
     * Writes nothing and returns the builder unchanged when displayName is null or empty, so
     * callers can append unconditionally. Otherwise it emits the tag wrapping a role element with
     * id dfDirector and a person element that holds the display name.
     */
    @Override
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlStringBuilder, String tagName) {
        if (displayName != null && displayName.length() > 0) {
            xmlStringBuilder
                    .append("<").append(tagName).append("><role id=\"dfDirector\">Director</role><person>");

            xmlStringBuilder.appendWithTagName(displayName, "displayname");

            xmlStringBuilder
                    .append("</person></").append(tagName).append(">");
        }

        return xmlStringBuilder;
    }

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
     * Packs the display name, raw sort name, core id and both link strings into a CrewMember, with
     * the type fixed to DIRECTOR.
     */
    public CrewMember toCrewMember() {
        return new CrewMember(getDisplayName(), getRawSortName(), CrewType.DIRECTOR, getCoreId(), mImdbUrl, mImdbImageUrl);
    }

}
