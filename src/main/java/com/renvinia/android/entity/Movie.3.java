package com.renvinia.android.entity;
import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.android.ActorRole;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import jarjar.org.apache.commons.lang3.StringUtils;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

@DatabaseTable(tableName = "movie")
public class Movie extends Collectible
{
	
	@DatabaseField(columnName = "numberOfDiscs")
	protected int numberOfDiscs;

	@DatabaseField(columnName = "barcode")
	protected String barcode;
	
	@DatabaseField
	private String titleExtension;

	@DatabaseField
	private String originalTitle;
	
	@DatabaseField(columnName = "seenIt")
	protected boolean mSeenIt;

	@DatabaseField(columnName = "myRating")
	protected int mMyRating;

	@DatabaseField(columnName = "boxset_id", foreign = true, foreignAutoRefresh = true)
	protected BoxSet mBoxSet;

	private List<Director> directors;

	private List<Writer> writers;

	private List<Producer> producers;

	private List<Tag> tags;

	@Override
	public void setDefaultValues() {
		mSeenIt = false;
		mMyRating = 0;
		// A new movie counts as one disc and one copy, unseen and unrated.
		numberOfDiscs = 1;
		quantity = 1;
	}

	@Override
	public void updateSearchFields(boolean skipActors) {
		// Without a search row, nothing is built or saved.
		if(searchFields != null) {
			HashSet<String> buf = new HashSet<String>();

			for (ActorRole role : getActors()) {
				if (StringUtils.isNotEmpty(role.getActorDisplayName()) == true) {
					buf.add(role.getActorDisplayName());
				}
			}

			if(StringUtils.isNotEmpty(title) == true) {
				buf.add(title);
			}
			if(StringUtils.isNotEmpty(titleExtension) == true) {
				buf.add(titleExtension);
			}
			if(StringUtils.isNotEmpty(originalTitle) == true) {
				buf.add(originalTitle);
			}
			if(StringUtils.isNotEmpty(barcode) == true) {
				buf.add(barcode);
			}

			// all people lookup-table based; cached lists are cleared so they are reloaded
			directors = null;
			// emptyIfNull treats a null list as no entries, so a missing list adds nothing.
			for (Director item : ListUtils.emptyIfNull(getDirectors())) {
				if (StringUtils.isNotEmpty(item.displayName) == true) {
					buf.add(item.displayName);
				}
			}
			writers = null;
			for (Writer item : ListUtils.emptyIfNull(getWriters())) {
				if (StringUtils.isNotEmpty(item.displayName) == true) {
					buf.add(item.displayName);
				}
			}
			producers = null;
			for (Producer item : ListUtils.emptyIfNull(getProducers())) {
				if (StringUtils.isNotEmpty(item.displayName) == true) {
					buf.add(item.displayName);
				}
			}
			tags = null;
			for (String item : getTagsStringList()) {
				buf.add(item);
			}
			if (TextUtils.isEmpty(getSeriesString()) == false) {
				buf.add(getSeriesString());
			}
			for (Episode item : (List<Episode>) ListUtils.emptyIfNull(getEpisodes())) {
				if (TextUtils.isEmpty(item.getTitle()) == false) {
					buf.add(item.getTitle());
				}
			}

			if(TextUtils.isEmpty(getBoxSetString()) == false) {
				buf.add(getBoxSetString());
			}
			if(TextUtils.isEmpty(getPlot()) == false) {
				buf.add(getPlot());
			}
			if(TextUtils.isEmpty(getNotes()) == false) {
				buf.add(getNotes());
			}
			// A movie may have no box set, so the null check guards the box set's barcode.
			if(mBoxSet != null && TextUtils.isEmpty(mBoxSet.getBarcode()) == false) {
				buf.add(mBoxSet.getBarcode());
			}

			// The set drops repeated values, so the joined text holds each one once, in no fixed
			// order. A title equal to the original title is stored once.
			String result = StringUtils.join(buf, '\n');
			this.searchFields.search = CLZStringUtils.normalizeForSearching(result);

			// A failed update is only printed, so the in-memory search text is changed while the
			// stored row keeps its old value.
			try {
				mDatabase.getDaoForClass(SearchFields.class).update(this.searchFields);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
