/*
 * Maps a link row attached to a Movie, adding the movie foreign key to LinkBase's fields and
 * rendering the link as a template XML entry.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.enums.LinkType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=Link.TABLE_NAME)
public class Link extends LinkBase
{
    private static final String LOG = Link.class.getCanonicalName();

    public static final String TABLE_NAME = "link";

    @DatabaseField(foreign = true)
    protected Movie movie;

    public void setMovie(Movie movie) {
        this.movie = movie;
    }

    /**
     * An empty or null url suppresses the whole entry, even when a description or type is set.
     * Otherwise the description and the type's code are added only when present.
     */
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlStringBuilder, String tagName) {
        if (this.url != null && this.url.length() > 0) {
            xmlStringBuilder.append("<").append(tagName).append(">");

            xmlStringBuilder.appendWithTagName(url, "url");

            if (this.description != null && this.description.length() > 0) {
                xmlStringBuilder.appendWithTagName(description, "description");
            }

            if (this.typeID != null) {
                xmlStringBuilder.appendWithTagName(typeID.getCode(), "urltype");
            }

            xmlStringBuilder.append("</").append(tagName).append(">");
        }

        return xmlStringBuilder;
    }

    /**
     * Delegates to LinkBase, so the movie reference is not copied.
     */
    @Override
    public void copyFrom(LinkBase fromLink)
    {
        super.copyFrom(fromLink);

    }

}
