package com.renvinia.android.entity;

import com.renvinia.android.enums.LinkType;
import com.j256.ormlite.field.DatabaseField;

/**
 * Columns of a web link row: url, description, link type and rank. The table is named by the
 * subclass.
 */
public class LinkBase
{
    @DatabaseField(generatedId = true)
    protected int id;

    @DatabaseField
    protected String url;

    @DatabaseField
    protected String description;

    @DatabaseField
    protected LinkType typeID;

    @DatabaseField
    protected int rank;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTypeID(LinkType typeID) {
        this.typeID = typeID;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Copies the link values; the id stays this row's own.
     */
    public void copyFrom(LinkBase fromLink)
    {
        url = fromLink.url;
        description = fromLink.description;
        typeID = fromLink.typeID;
        rank = fromLink.rank;
    }
}
