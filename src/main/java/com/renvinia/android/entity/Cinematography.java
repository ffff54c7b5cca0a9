/*
 * Stores a cinematographer as a lookup row with a core id and IMDb page and image URLs. It exports
 * the person as a template XML crew entry with a fixed role, and converts to a CrewMember typed as
 * cinematographer.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.CrewMember;
import com.renvinia.android.CrewType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Cinematography.TABLE_NAME)
public class Cinematography extends LookUpItemWithCoreId
{
	public static final String TABLE_NAME = "cinematography";

	public static final String COLUMN_NAME_IMDB_URL = "imdbUrl";
	public static final String COLUMN_NAME_IMDB_IMAGE_URL = "imdbImageUrl";

    /**
     * IMDb URLs are kept only so they can be passed on in toCrewMember.
     */
    @DatabaseField(columnName = COLUMN_NAME_IMDB_URL)
    private String mImdbUrl;

    @DatabaseField(columnName = COLUMN_NAME_IMDB_IMAGE_URL)
    private String mImdbImageUrl;

	@Override
	public XMLStringBuilder toTemplateXML(XMLStringBuilder stringBuilder , String tagName)
	{
		final XMLStringBuilder xs = stringBuilder;

        // A null or empty display name writes nothing, so the template omits the entry completely.
        if (displayName != null && displayName.length() > 0) {
            xs.append("<").append(tagName).append(">");
            // The role id and label are fixed strings; only the person's display name varies.
            xs.append("<role id=\"dfCamera\">Cinematography</role>");
            xs.append("<person>");
            xs.appendWithTagName(displayName, "displayname");
            xs.append("</person>");
            xs.append("</").append(tagName).append(">");
        }

        return xs;
    }

    public String getImdbUrl()
    {
        return mImdbUrl;
    }

    public void setImdbUrl(String imdbUrl)
    {
        this.mImdbUrl = imdbUrl;
    }

    public String getImdbImageUrl()
    {
        return mImdbImageUrl;
    }

    public void setImdbImageUrl(String imdbImageUrl)
    {
        this.mImdbImageUrl = imdbImageUrl;
    }

    public CrewMember toCrewMember()
    {
        // Passes the raw sort name and the core id unchanged, with the type fixed to
        // CINEMATOGRAPHER.
        return new CrewMember(getDisplayName(), getRawSortName(), CrewType.CINEMATOGRAPHER, getCoreId(), mImdbUrl, mImdbImageUrl);
    }
}
