/*
 * Maps one row of the movie–actor join table, tying a Movie to an Actor with a role text and a
 * rank. Through ORMLite's foreign handling, each link is stored as the referenced row's id. The
 * actor is refreshed from its table on load, so getActor returns a filled object, while getMovie
 * holds only the id unless it is refreshed separately.
 */
package com.renvinia.android.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName=MovieActor.TABLE_NAME)
public class MovieActor {

	public static final String TABLE_NAME = "movieactor";
	public static final String COLUMN_NAME_MOVIE = "movie_id";
	public static final String COLUMN_NAME_ACTOR = "actor_id";
	public static final String COLUMN_NAME_ROLE = "role";
	public static final String COLUMN_NAME_RANK = "rank";

	/**
	 * Row key assigned by the database on insert.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = COLUMN_NAME_MOVIE, index = true, foreign = true)
	private Movie mMovie;

	@DatabaseField(columnName = COLUMN_NAME_ACTOR, index = true, foreign = true,
			foreignAutoRefresh = true)
	private Actor mActor;

	@DatabaseField(columnName = COLUMN_NAME_ROLE)
	private String mRole;

	/**
	 * Plain int column, so an unset rank is stored as 0.
	 */
	@DatabaseField(columnName = COLUMN_NAME_RANK)
	private int mRank;

	public Movie getMovie() {
		return mMovie;
	}

	public void setMovie(Movie movie) {
		mMovie = movie;
	}

	public Actor getActor() {
		return mActor;
	}

	public void setActor(Actor actor) {
		mActor = actor;
	}

	public String getRole() {
		return mRole;
	}

	public void setRole(String role) {
		mRole = role;
	}

	public int getRank() {
		return mRank;
	}

	public void setRank(int rank) {
		mRank = rank;
	}
}
