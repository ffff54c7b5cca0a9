/*
 * Stores a URL with a description and an order number, linked to its owning Movie through a
 * foreign-key column. A static method writes a list of links as template XML, and copyFrom copies
 * the content fields from one link to another.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = CloudLink.TABLE_NAME)
public class CloudLink
{
	public static final String TABLE_NAME = "cloudlink";

	public static final String COLUMN_NAME_ORDER = "order";
	public static final String COLUMN_NAME_DESCRIPTION = "description";
	public static final String COLUMN_NAME_URL = "url";
	public static final String COLUMN_NAME_GAME = "movie_id";

	/**
	 * ORMLite assigns this id when the row is inserted.
	 */
	@DatabaseField(generatedId = true)
	protected int id;

	@DatabaseField(columnName = COLUMN_NAME_ORDER)
	private int mOrder;

	@DatabaseField(columnName = COLUMN_NAME_URL)
	private String mUrl;

	@DatabaseField(columnName = COLUMN_NAME_DESCRIPTION)
	private String mDescription;

	/**
	 * With foreign = true, only the movie's id is stored in the "movie_id" column.
	 */
	@DatabaseField(columnName = COLUMN_NAME_GAME, foreign = true)
	private Movie mMovie;

	public int getId() {
		return id;
	}

	public void setOrder(int order)
	{
		this.mOrder = order;
	}

	public String getUrl()
	{
		return mUrl;
	}

	public void setUrl(String url)
	{
		this.mUrl = url;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		this.mDescription= description;
	}

	public void setMovie(Movie movie)
	{
		this.mMovie = movie;
	}

	/**
	 * The list must not be null, since the for loop would throw NullPointerException. Links are
	 * written in list order, and mOrder is not consulted.
	 */
	public static void exportToTemplateXml(XMLStringBuilder stringBuilder, List<CloudLink> links)
	{
		final XMLStringBuilder xs = stringBuilder;

		xs.appendOpenTag("links");
		for (CloudLink link : links) {
			xs.appendOpenTag("link");
			xs.appendWithTagName(link.getDescription(), "description");
			xs.appendWithTagName(link.getUrl(), "url");
			// Every link is written with the fixed urltype "URL".
			xs.appendWithTagName("URL", "urltype");
			xs.appendCloseTag("link");
		}
		xs.appendCloseTag("links");
	}

	/**
	 * Copies url, description and order but not the id or the movie, so the target keeps its own
	 * row and owner.
	 */
	public void copyFrom(CloudLink cloudLink)
	{
		this.setUrl(cloudLink.getUrl());
		this.setDescription(cloudLink.getDescription());
		this.setOrder(cloudLink.mOrder);
	}
}
