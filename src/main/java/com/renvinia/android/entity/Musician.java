/*
 * Stores musicians in their own table with two web link fields. It writes them into template XML
 * under a fixed musician role and converts them to CrewMember values of type MUSICIAN.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.CrewMember;
import com.renvinia.android.CrewType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName= Musician.TABLE_NAME)
public class Musician extends LookUpItemWithCoreId {

	// database fields
	public static final String COLUMN_NAME_IMDB_URL = "imdbUrl";
	public static final String COLUMN_NAME_IMDB_IMAGE_URL = "imdbImageUrl";
	public static final String TABLE_NAME = "musician";
	
	@DatabaseField(columnName = COLUMN_NAME_IMDB_URL)
	private String mImdbUrl;

	@DatabaseField(columnName = COLUMN_NAME_IMDB_IMAGE_URL)
	private String mImdbImageUrl;

	/**
	 * Replaces the base template shape with a fixed role element followed by a person element
	 * holding the display name; nothing is written for an empty name, and the sort name is never
	 * included.
	 */
	@Override
	public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlBuilder, String tagName)
	   {
	      if (this.displayName != null && this.displayName.length() > 0)
	      {
	         xmlBuilder.append("<").append(tagName).append(">");
	         xmlBuilder.append("<role id=\"dfMusic\">Musician</role>");
	         xmlBuilder.append("<person>");
	         xmlBuilder.appendWithTagName(this.displayName, "displayname");
	         xmlBuilder.append("</person>");
	         xmlBuilder.append("</").append(tagName).append(">");
	      }
	      return xmlBuilder;
	   }

	/**************************************/
	/******  getters & setters *************/
	/**************************************/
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
	 * Passes the raw sort name, which may be null, together with the core id and both link fields
	 * straight into the CrewMember.
	 */
	public CrewMember toCrewMember() {
		return new CrewMember(getDisplayName(), getRawSortName(), CrewType.MUSICIAN, getCoreId(), mImdbUrl, mImdbImageUrl);
	}
}
