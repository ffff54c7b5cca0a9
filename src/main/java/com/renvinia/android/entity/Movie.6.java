package com.renvinia.android.entity;

import com.renvinia.CLZStringUtils;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.ActorRole;
import com.renvinia.android.CrewType;
import com.renvinia.android.sync.SyncItem;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;
import jarjar.org.apache.commons.lang3.StringUtils;

/**
 * A movie stored in the "movie" table, with release date day and month kept as separate int
 * columns.
 */
@DatabaseTable(tableName = "movie")
public class Movie extends Collectible
{
	@DatabaseField(columnName = "releaseDateDay")
	protected int releaseDateDay;

	@DatabaseField(columnName = "releaseDateMonth")
	protected int releaseDateMonth;

	@DatabaseField(columnName = "packaging_id", foreign = true, foreignAutoRefresh = true)
	protected Packaging packaging;

	@DatabaseField(columnName = "country_id", foreign = true, foreignAutoRefresh = true)
	protected Country mCountry;
	@DatabaseField(columnName = "language_id", foreign = true, foreignAutoRefresh = true)
	protected Language mLanguage;

	// normalized title used for quick searching
	@DatabaseField(columnName = "quickSearchTitle")
	private String mQuickSearchTitle;

	@DatabaseField(columnName = "barcode")
	protected String barcode;

	@DatabaseField(columnName = "clzMediaID")
	protected String clzMediaID;

	/**
	 * Builds the movie XML sent to Core, with a fixed element order and tag names ("upc" for the
	 * barcode, "nritems" for the disc count).
	 */
	@Override
	public String exportToSubmitToCoreXml()
	{
		XMLStringBuilder stringBuilder = new XMLStringBuilder();

		stringBuilder.appendOpenTag("movie");
		stringBuilder.appendWithTagName(getClzID(), "bpmovieid");
		stringBuilder.appendWithTagName(getClzMediaID(), "bpmediaid");

		stringBuilder.appendWithTagName(getTitle(), "title");
		stringBuilder.appendWithTagName(getRawSortTitle(), "titlesort");

		stringBuilder.append(CLZStringUtils.dateToXML(getReleaseDateYear(), releaseDateMonth, releaseDateDay, "releasedate"));

		// Color uses getIdentifier() for its list id while layers below use
		// getConnectIdentifier(); they are different id sets.
		stringBuilder.appendOpenTagWithAttr("color", "listid", getColor().getIdentifier() + "");
		stringBuilder.appendEscaped(getColor().getDisplayName());
		stringBuilder.appendCloseTag("color");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getStudios(), "studios", "studio");

		stringBuilder.appendWithTagName(getRuntime(), "runtime");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, mCountry, "country");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, mLanguage, "language");

		stringBuilder.appendWithTagName(getPlot(), "plot");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getGenres(), "genres", "genre");

		stringBuilder.appendWithTagName(barcode, "upc");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getDisplayFormat(), "format");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getFormats(), "formats", "format");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getEdition(), "edition");
		stringBuilder.appendWithTagName(getNumberOfDiscs(), "nritems");

		stringBuilder.append(CLZStringUtils.dateToXML(getEditionReleaseYear(), getEditionReleaseMonth(), getEditionReleaseDay(), "dvdreleasedate"));

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getDistributor(), "distributor");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, packaging, "package");

		stringBuilder.appendOpenTagWithAttr("layers", "listid", getLayer().getConnectIdentifier() + "");
		stringBuilder.appendEscaped(getLayer().getDisplayName());
		stringBuilder.appendCloseTag("layers");

		LookUpItem.exportToCoreSubmitXml(stringBuilder, getSubtitles(), "subtitles", "subtitle");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, getRegions(), "regions", "region");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, getAspectRatios(), "ratios", "ratio");
		LookUpItem.exportToCoreSubmitXml(stringBuilder, getAudioTracks(), "audios", "audio");

		stringBuilder.appendOpenTag("cast");
		{
			for (ActorRole actorRole : getActors())
			{
				stringBuilder.appendOpenTag("star");
				{
					// Every cast entry is written with the fixed actor role id "dfActor", since
					// getActors() holds only actor roles.
					stringBuilder.appendOpenTagWithAttr("role", "id", "dfActor");
					stringBuilder.append("Actor");
					stringBuilder.appendCloseTag("role");

					stringBuilder.appendWithTagName("dfActor", "roleid");

					stringBuilder.appendOpenTag("person");
					stringBuilder.appendWithTagName(actorRole.getActorDisplayName(), "displayname");
					stringBuilder.appendWithTagName(actorRole.getActorSortName(), "sortname");
					stringBuilder.appendCloseTag("person");

					stringBuilder.appendWithTagName(actorRole.getActorRoleName(), "character");
				}
				stringBuilder.appendCloseTag("star");
			}
		}
		stringBuilder.appendCloseTag("cast");

		stringBuilder.appendOpenTag("crew");
		{
			// Crew members are grouped by type in this order, each tagged with its CrewType's role
			// ids.
			for (Director director : getDirectors())
			{
				director.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.DIRECTOR.getDfRoleName(), CrewType.DIRECTOR.getRoleName());
			}

			for (Writer writer : getWriters())
			{
				writer.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.WRITER.getDfRoleName(), CrewType.WRITER.getRoleName());
			}

			for (Producer producer : getProducers())
			{
				producer.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.PRODUCER.getDfRoleName(), CrewType.PRODUCER.getRoleName());
			}

			for (Musician musician : getMusicians())
			{
				musician.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.MUSICIAN.getDfRoleName(), CrewType.MUSICIAN.getRoleName());
			}

			for (Cinematography cinematographer : getCinematographies())
			{
				cinematographer.exportToCoreSubmitXml(stringBuilder, "crewmember", CrewType.CINEMATOGRAPHER.getDfRoleName(), CrewType.CINEMATOGRAPHER.getRoleName());
			}
		}
		stringBuilder.append("</crew>");

		stringBuilder.appendCloseTag("movie");

		return stringBuilder.toString();
	}

	@Override
	public String getUpdateAutoProgressString()
	{
		return getTitle();
	}

	@Override
	public void updateConflictWithWithSyncItem(SyncItem syncItem)
	{
		// Restore the navigator cursor to this item's bookmarked element first, so the tag lookups
		// below read this sync item rather than wherever an earlier read left the cursor.
		BookMark bookmark = syncItem.getBookMark();
		bookmark.setCursorPosition();

		VTDNav nav = VTDHelp.getNavigatorAtBookMark(bookmark);

		String syncBpMovieID = VTDHelp.textForTag(nav, "bpmovieid");
		// Only overwrite when the sync data carries a non-empty ID, so a missing or empty tag
		// keeps the locally stored ID.
		if (StringUtils.isNotEmpty(syncBpMovieID)) setClzID(syncBpMovieID);

		String syncBpMediaID = VTDHelp.textForTag(nav, "bpmediaid");
		// Same rule as above: an empty media ID from sync never clears the local one.
		if (StringUtils.isNotEmpty(syncBpMediaID)) clzMediaID = syncBpMediaID;
	}

	@Override
	public void syncDuplicateFields()
	{
		// Derived from the title, so this must run again whenever the title changes or quick
		// search will match the old title.
		mQuickSearchTitle = CLZStringUtils.normalizeForSearching(getTitle());
	}

}
