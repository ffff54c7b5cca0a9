package com.renvinia.android.entity;

import android.content.Context;
import android.text.TextUtils;
import com.renvinia.CLZUtils;
import com.renvinia.android.ActorRole;
import com.renvinia.android.CrewMember;
import com.renvinia.android.CrewType;
import com.renvinia.android.entity.manytomany.MovieAspectRatio;
import com.renvinia.android.entity.manytomany.MovieAudioTrack;
import com.renvinia.android.entity.manytomany.MovieCinematography;
import com.renvinia.android.entity.manytomany.MovieDirector;
import com.renvinia.android.entity.manytomany.MovieExtra;
import com.renvinia.android.entity.manytomany.MovieFormat;
import com.renvinia.android.entity.manytomany.MovieGenre;
import com.renvinia.android.entity.manytomany.MovieHdr;
import com.renvinia.android.entity.manytomany.MovieMusician;
import com.renvinia.android.entity.manytomany.MovieProducer;
import com.renvinia.android.entity.manytomany.MovieRegion;
import com.renvinia.android.entity.manytomany.MovieStudio;
import com.renvinia.android.entity.manytomany.MovieSubtitle;
import com.renvinia.android.entity.manytomany.MovieTag;
import com.renvinia.android.entity.manytomany.MovieWriter;
import com.renvinia.android.enums.HdrEnum;
import com.renvinia.android.search.CoreSearchParameters;
import com.renvinia.android.search.CoreUpdateSettings;
import com.renvinia.android.util.FilePathHelper;
import com.renvinia.android.util.FilePathHelperMovies;
import com.renvinia.android.util.Prefs;
import com.renvinia.android.util.QueryExecutor;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FileUtils;

@DatabaseTable(tableName = "movie")
public class Movie extends Collectible {

    @DatabaseField(columnName = "releaseDateYear")
	protected int mReleaseDateYear;

    @DatabaseField(columnName = "runtime")
	protected int runtime;
	
    @DatabaseField(columnName = "myRating")
	protected int mMyRating;

    @DatabaseField(columnName = "dateModified")
    private long mDateModified;

    @DatabaseField(columnName = "dateAdded")
    private long mDateAdded;

	@DatabaseField(columnName = "boxset_id", foreign = true, foreignAutoRefresh = true)
	protected BoxSet mBoxSet;

	@DatabaseField(columnName = "audienceRating_id", foreign = true, foreignAutoRefresh = true)
	protected AudienceRating audienceRating;

    private List<Director> directors;

    private List<Writer> writers;

    private List<Producer> producers;

    private List<Musician> musicians;
    
    private List<Cinematography> cinematographies;
    
    private List<Studio> studios;
    
    private List<Genre> genres;
    
    private List<Format> mFormats;

    private List<Extra> mExtras;
    
    private List<Tag> tags;
    
    private List<Region> regions;
    
    private List<AspectRatio> aspectRatios;
    
    private List<Subtitle> subtitles;
    
    private List<AudioTrack> audioTracks;

    private List<Hdr> mHdr;

	@ForeignCollectionField(eager=true)
	protected ForeignCollection<Disc> discs;

	@DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	protected PlotNote plotNote;
	
	@DatabaseField(columnName = "format_id", foreign = true, foreignAutoRefresh = true)
	@Deprecated
	protected Format format;
	
	// ACTORS
	@DatabaseField
	@Deprecated
	private String actors;

	private List<PlotNote> scheduledPlotNoteInsert = null;


    /**
     * Replaces the whole cast from the movie node's cast/star children and reports whether the
     * result differs from what was stored. The star order is kept, and List.equals compares it, so
     * a reordered cast counts as a change. When there is no cast or star node, the cast stays
     * cleared, so a movie that had actors reports a change.
     */
    public boolean updateCastFromCoreMovieBookMark(BookMark movieNodeBookMark) {
        boolean isChanged = false;
        // Taken before clearActors, because it is the baseline for the change check at the end.
        List<ActorRole> oldActorRoleList = getActors();
        clearActors();
        // The deprecated actors string is dropped on every call, so only the new cast remains.
        actors = null;

        VTDNav vn = movieNodeBookMark.getNav();
        if (VTDHelp.toFC(vn, "cast")) {
            if (VTDHelp.toFC(vn, "star")) {
                List<ActorRole> actorRoleList = new ArrayList<ActorRole>();
                do {
                    // toFC below moves the cursor down into character and person. This bookmark
                    // brings it back to the star level so toNextSibling steps to the next star.
                    BookMark starBookmark = new BookMark(vn);

                    String character = VTDHelp.textForTag(vn, "character");
                    if (VTDHelp.toFC(vn, "person")) {
                        int coreID = VTDHelp.intForTag(vn, "coreid");
                        String displayName = VTDHelp.textForTag(vn, "displayname");
                        String sortName = VTDHelp.textForTag(vn, "sortname");
                        String url = VTDHelp.textForTag(vn, "url");
                        String imageURL = VTDHelp.textForTag(vn, "image");

                        // Stars without a display name are skipped, not stored with an empty name.
                        if (TextUtils.isEmpty(displayName) == false)
                            actorRoleList.add(new ActorRole(displayName, sortName, character, coreID, url, imageURL, 0));
                    }
                    starBookmark.setCursorPosition();
                }
                while (VTDHelp.toNextSibling(vn));

                setActors(actorRoleList);
            }
        }

        // Puts the navigator back on the movie node so the caller's next lookups start from there.
        movieNodeBookMark.setCursorPosition();
        if (oldActorRoleList.equals(getActors()) == false)
            isChanged = true;

        return isChanged;
    }

	/**
	 * Same walk as the cast, but nothing is cleared first. If there is no crew or crewmember node,
	 * the old crew stays and no change is reported.
	 */
	public boolean updateCrewFromCoreMovieBookMark(BookMark movieNodeBookMark) {
		boolean isChanged = false;
        List<CrewMember> oldCrewList = getCrewMembers();

		VTDNav vn = movieNodeBookMark.getNav();
		if (VTDHelp.toFC(vn, "crew")) {
            if (VTDHelp.toFC(vn, "crewmember")) {
                List<CrewMember> crewMemberList = new ArrayList<CrewMember>();
                do {
                    BookMark crewmemberBookmark = new BookMark(vn);

                    String roleID = VTDHelp.textForTag(vn, "roleid");
                    if (VTDHelp.toFC(vn, "person")) {
                        int coreID = VTDHelp.intForTag(vn, "coreid");
                        String displayName = VTDHelp.textForTag(vn, "displayname");
                        String sortName = VTDHelp.textForTag(vn, "sortname");
                        String url = VTDHelp.textForTag(vn, "url");
                        String imageURL = VTDHelp.textForTag(vn, "image");

                        CrewType crewType = CrewType.Companion.getCrewTypeForRoleId(roleID);
                        // A role id that getCrewTypeForRoleId does not map is dropped, as is a
                        // person without a display name.
                        if (crewType != null && TextUtils.isEmpty(displayName) == false) {
                            crewMemberList.add(new CrewMember(displayName, sortName, crewType, coreID, url, imageURL));
                        }
                    }
                    crewmemberBookmark.setCursorPosition();
                }
                while (VTDHelp.toNextSibling(vn));

                setCrewMembers(crewMemberList);
            }
        }

		if (oldCrewList.equals(getCrewMembers()) == false)
			isChanged = true;

		return isChanged;
	}

    /**
     * Sets the rating from an audience rating node and fetches its logo if it is not on disk yet.
     * filePathHelper must be a FilePathHelperMovies, or the cast below throws. Failures while
     * saving or downloading are only logged, and the change flag is still returned.
     */
    private boolean updateAudienceRatingWithBookMark(BookMark audienceRatingNodeBookMark, FilePathHelper filePathHelper) {
        boolean isChanged = false;

        String oldAudienceRatingString = getAudienceRatingString();

        VTDNav vn = audienceRatingNodeBookMark.getNav();
        int coreID = VTDHelp.intForTag(vn, "coreid");
        String audienceRatingName = VTDHelp.textForTag(vn, "displayname");
        String audienceRegionCode = VTDHelp.textForTag(vn, "region");
        String logoURL = VTDHelp.textForTag(vn, "logo");

        // An empty display name clears the rating. It only counts as a change when a rating was
        // set before.
        if (TextUtils.isEmpty(audienceRatingName)) {
            // We need to clear the audience rating
            setAudienceRating(null);
            isChanged = (TextUtils.isEmpty(oldAudienceRatingString) == false);
            return isChanged;
        }

        // Reuses the look-up item with this name or inserts it. Core id and region are then
        // overwritten and saved on every call.
        AudienceRating newAudienceRating = mDatabase.getOrInsertLookUpItem(AudienceRating.class, audienceRatingName, null);
        newAudienceRating.setCoreId(coreID);
        newAudienceRating.setRegionCode(audienceRegionCode);
        try {
            mDatabase.getDaoForClass(AudienceRating.class).update(newAudienceRating);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The logo path is the audience rating image folder plus the item's logo file name.
        File newAudienceRatingFile = new File(((FilePathHelperMovies) filePathHelper).getAudienceRatingImagePath() + newAudienceRating.getLogoFileName());

        // Compared with the previous rating before it is overwritten below.
        if (LookUpItem.isEqual(audienceRating, newAudienceRating) == false)
            isChanged = true;

        audienceRating = newAudienceRating;

        OkHttpClient okHttpClient = QueryExecutor.INSTANCE.getOkHttpClient();
        // The logo is only fetched when the file is missing, a URL is given and a client exists.
        // An empty body writes nothing, so the file stays missing and a later call tries again.
        if (!newAudienceRatingFile.exists() && !TextUtils.isEmpty(logoURL) && okHttpClient != null) {
            // Logo image is not stored yet - download it
            Request request = new Request.Builder().url(logoURL).build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                byte[] imageData = response.body().bytes();
                response.close();

                if (imageData != null && imageData.length > 0) {
                    try {
                        FileUtils.writeByteArrayToFile(newAudienceRatingFile, imageData);

                        // a newly stored logo counts as a change
                        isChanged = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isChanged;
    }

    /**
     * False when the movie has no box set. Otherwise the box set decides whether its cover
     * changed.
     */
    public boolean updateBoxSetCover(Context context, CoreSearchParameters coreSearchParameters, FilePathHelper filePathHelper, Prefs prefs) {
        return ((mBoxSet != null) && mBoxSet.updateBoxSetCoverIfNecessary(context, coreSearchParameters, filePathHelper, prefs));
    }

    /**
     * A boxset/boxsetmovie node wins over movielist/movie. The bookmark reset before the second
     * lookup is needed because a failed boxset lookup may have moved the cursor. False when
     * neither path exists.
     */
    @Override
    public boolean updateDataWithCollectibleInfoXml(Context context, BookMark collectibleInfoXmlBookMark, CoreUpdateSettings coreUpdateSettings, CoreSearchParameters coreSearchParameters, Prefs prefs, FilePathHelper filePathHelper) {
        VTDNav vn = VTDHelp.getNavigatorAtBookMark(collectibleInfoXmlBookMark);
        if (VTDHelp.toFC(vn, "boxset")) {
            if (VTDHelp.toFC(vn, "boxsetmovie")) {
                BookMark movieNodeBookMark = new BookMark(vn);
                return updateWithCoreXml(context, movieNodeBookMark, coreUpdateSettings, coreSearchParameters, prefs, filePathHelper);
            }
        }
        // Rewinds the navigator to the bookmark before trying the movielist path.
        if (collectibleInfoXmlBookMark.setCursorPosition()) {
            if (VTDHelp.toFC(vn, "movielist")) {
                if (VTDHelp.toFC(vn, "movie")) {
                    BookMark movieNodeBookMark = new BookMark(vn);
                    return updateWithCoreXml(context, movieNodeBookMark, coreUpdateSettings, coreSearchParameters, prefs, filePathHelper);
                }
            }
        }
        return false;
    }

    /**
     * Same node lookup order as updateDataWithCollectibleInfoXml, applied to covers.
     */
    @Override
    public boolean updateCoversWithCollectibleInfoXml(BookMark collectibleInfoXmlBookMark, UpdateImageSettings updateImageSettings, Prefs prefs, FilePathHelper filePathHelper) {
        VTDNav vn = VTDHelp.getNavigatorAtBookMark(collectibleInfoXmlBookMark);
        if (VTDHelp.toFC(vn, "boxset")) {
            if (VTDHelp.toFC(vn, "boxsetmovie")) {
                BookMark movieNodeBookMark = new BookMark(vn);
                return updateCoversWithCoreXml(movieNodeBookMark, updateImageSettings, prefs, filePathHelper);
            }
        }
        if (collectibleInfoXmlBookMark.setCursorPosition()) {
            if (VTDHelp.toFC(vn, "movielist")) {
                if (VTDHelp.toFC(vn, "movie")) {
                    BookMark movieNodeBookMark = new BookMark(vn);
                    return updateCoversWithCoreXml(movieNodeBookMark, updateImageSettings, prefs, filePathHelper);
                }
            }
        }
        return false;
    }

	@Deprecated
	public Format getFormat() {
		return format;
	}

	/**
	 * @return the first format, or null if there is none
	 */
	Format getDisplayFormat() {
		// Only the many-to-many format list is used; the deprecated single format field is not
		// consulted.
		if (getFormats().size() > 0) {
			return getFormats().get(0);
		}
		return null;
	}
	
	/**
	 * Creates the note on first access, so the result is never null. While scheduledPlotNoteInsert
	 * is set, a new note is queued there and not created through the DAO. If that create fails,
	 * the unsaved note is still kept and returned.
	 */
	@Override
	public PlotNote getPlotNote() {
		if (plotNote == null) {
			PlotNote newPlotNote = new PlotNote();
			if (scheduledPlotNoteInsert != null) {
				scheduledPlotNoteInsert.add(newPlotNote);
			} else {
				try {
					mDatabase.getDaoForClass(PlotNote.class).create(newPlotNote);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			plotNote = newPlotNote;
		}
		return plotNote;
	}

	@Override
	public void setPlotNote(PlotNoteBase plotNoteBase) {
		plotNote = PlotNote.downCast(plotNoteBase);
	}

	public String getPlot() {
		if (getPlotNote() != null)
			return getPlotNote().getPlot();
		
		return null;
	}

	/**
	 * Writes the note to the database right away; a failed update is only logged.
	 */
	public void setPlot(String plot) {
		if (getPlotNote() != null) {
			getPlotNote().setPlot(plot);
			try {
				mDatabase.getDaoForClass(PlotNote.class).update(getPlotNote());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public String getNotes() {
		if (getPlotNote() != null)
			return getPlotNote().getNote();
		
		return null;
	}

	/**
	 * A failed update is swallowed without any log.
	 */
	public void setNotes(String notes) {
		getPlotNote().setNote(notes);
		try {
			mDatabase.getDaoForClass(PlotNote.class).update(getPlotNote());
		} catch (SQLException e) { }
	}

    /**
     * A null cache means not loaded yet. The setters null it again so the next call reloads from
     * the join table.
     */
    List<Director> getDirectors() {
        if (directors == null) {
            directors = getManyToManyFor(MovieDirector.class, "moviedirector", Director.class, "director");
        }
        return directors;
    }

    List<Writer> getWriters() {
        if (writers == null) {
            writers = getManyToManyFor(MovieWriter.class, "moviewriter", Writer.class, "writer");
        }
        return writers;
    }

    List<Producer> getProducers() {
        if (producers == null) {
            producers = getManyToManyFor(MovieProducer.class, "movieproducer", Producer.class, "producer");
        }
        return producers;
    }

    List<Musician> getMusicians() {
        if (musicians == null) {
            musicians = getManyToManyFor(MovieMusician.class, "moviemusician", Musician.class, "musician");
        }
        return musicians;
    }



    List<Cinematography> getCinematographies() {
        if (cinematographies == null) {
            cinematographies = getManyToManyFor(MovieCinematography.class, "moviecinematography", Cinematography.class, "cinematography");
        }
        return cinematographies;
    }

    List<Studio> getStudios() {
        if (studios == null) {
            studios = getManyToManyFor(MovieStudio.class, "moviestudio", Studio.class, "studio");
        }
        return studios;
    }

    /**
     * Removes all studio links, drops the cache, then adds the given names. The cache must be
     * reset, or getStudios would keep returning the old list.
     */
    public void setStudios(List<String> studioStringList) {
        clearManyToManyFor(MovieStudio.class);
        studios = null;
        addManyToMany(Studio.class, MovieStudio.class, studioStringList);
    }

    List<AspectRatio> getAspectRatios() {
        if (aspectRatios == null) {
            aspectRatios = getManyToManyFor(MovieAspectRatio.class, "movieaspectratio", AspectRatio.class, "aspectratio");
        }
        return aspectRatios;
    }

    List<AudioTrack> getAudioTracks() {
        if (audioTracks == null) {
            audioTracks = getManyToManyFor(MovieAudioTrack.class, "movieaudiotrack", AudioTrack.class, "audiotrack");
        }
        return audioTracks;
    }

    List<Subtitle> getSubtitles() {
        if (subtitles == null) {
            subtitles = getManyToManyFor(MovieSubtitle.class, "moviesubtitle", Subtitle.class, "subtitle");
        }
        return subtitles;
    }

    List<Tag> getTags() {
        if (tags == null) {
            tags = getManyToManyFor(MovieTag.class, "movietag", Tag.class, "tag");
        }
        return tags;
    }

    public void setTags(List<String> tagStringList) {
        clearManyToManyFor(MovieTag.class);
        tags = null;
        addManyToMany(Tag.class, MovieTag.class, tagStringList);
    }

    /**
     * Unlike getTagsStringList, empty names are kept here. Duplicate names collapse and order is
     * lost.
     */
    public Set<String> getTagsStringSet() {
        Set<String> tagStringList = new HashSet<String>();
        for (Tag tag : getTags()) {
            tagStringList.add(tag.getDisplayName());
        }
        return tagStringList;
    }

    /**
     * Skips tags with an empty display name and keeps the stored order.
     */
    public List<String> getTagsStringList() {
        List<String> tagStringList = new ArrayList<String>();
        for (Tag tag : getTags()) {
            if (TextUtils.isEmpty(tag.getDisplayName()) == false) {
                tagStringList.add(tag.getDisplayName());
            }
        }
        return tagStringList;
    }

    List<Region> getRegions() {
        if (regions == null) {
            regions = getManyToManyFor(MovieRegion.class, "movieregion", Region.class, "region");
        }
        return regions;
    }

    public void setRegions(List<String> regionStringList) {
        clearManyToManyFor(MovieRegion.class);
        regions = null;
        addManyToMany(Region.class, MovieRegion.class, regionStringList);
    }

	List<Genre> getGenres() {
		if (genres == null) {
			genres = getManyToManyFor(MovieGenre.class, "moviegenre", Genre.class, "genre");
		}
		return genres;
	}

    public void setGenres(List<String> genreStringList) {
        clearManyToManyFor(MovieGenre.class);
        genres = null;
        addManyToMany(Genre.class, MovieGenre.class, genreStringList);
    }

	List<Format> getFormats() {
		if (mFormats == null) {
			mFormats = getManyToManyFor(MovieFormat.class, "movieformat", Format.class, "format");
		}
		return mFormats;
	}

    List<Extra> getExtras() {
        if (mExtras == null) {
            mExtras = getManyToManyFor(MovieExtra.class, "movieextra", Extra.class, "extra");
        }
        return mExtras;
    }


	public void setFormats(List<String> formatStringList) {
		clearManyToManyFor(MovieFormat.class);
		mFormats = null;
		addManyToMany(Format.class, MovieFormat.class, formatStringList);
	}

    public Set<String> getGenreStringSet() {
        Set<String> genreStringList = new HashSet<String>();

        for (Genre genre : getGenres()) {
            genreStringList.add(genre.getDisplayName());
        }
        return genreStringList;
    }

    /**
     * Unlike getGenreStringSet, this keeps duplicates and the stored order.
     */
    public List<String> getGenreStringList() {
        List<String> genreStringList = new ArrayList<String>();

        for (Genre genre : getGenres()) {
            genreStringList.add(genre.getDisplayName());
        }
        return genreStringList;
    }

    public List<String> getFormatStringList() {
        return LookUpItem.getDisplayStringList(getFormats());
    }

    /**
     * Returns "" when there is no format, never null.
     */
    public String getPrimaryFormat() {
        List<String>formatStringList = getFormatStringList();
        
        String primaryFormat = "";
        if (formatStringList.size() > 0) {
            primaryFormat = formatStringList.get(0);
        }
        return primaryFormat;
    }

    public List<String> getRegionStringList() {
        return LookUpItem.getDisplayStringList(getRegions());
    }

    public List<String> getStudioStringList() {
        return LookUpItem.getDisplayStringList(getStudios());
    }

    public List<String> getAspectRatioStringList() {
        return LookUpItem.getDisplayStringList(getAspectRatios());
    }

    public List<String> getSubtitleStringList() {
        return LookUpItem.getDisplayStringList(getSubtitles());
    }

    public List<String> getAudioTrackStringList() {
        return LookUpItem.getDisplayStringList(getAudioTracks());
    }

    public void setAspectRatios(List<String> aspectRatioStringList) {
        clearManyToManyFor(MovieAspectRatio.class);
        aspectRatios = null;
        addManyToMany(AspectRatio.class, MovieAspectRatio.class, aspectRatioStringList);
    }

    public void setSubtitles(List<String> subtitleStringList) {
        clearManyToManyFor(MovieSubtitle.class);
        subtitles = null;
        addManyToMany(Subtitle.class, MovieSubtitle.class, subtitleStringList);
    }

    public void setAudioTracks(List<String> audioTrackStringList) {
        clearManyToManyFor(MovieAudioTrack.class);
        audioTracks = null;
        addManyToMany(AudioTrack.class, MovieAudioTrack.class, audioTrackStringList);
    }

    private List<Hdr> getHdrs() {
		if (mHdr == null) {
			mHdr = getManyToManyFor(MovieHdr.class, "moviehdr", Hdr.class, "hdr");
		}
		return mHdr;
	}

	/**
	 * Loads the same cache as getHdrs.
	 */
	private List<String> getHdrStringList() {
        if (mHdr == null) {
            mHdr = getManyToManyFor(MovieHdr.class, "moviehdr", Hdr.class, "hdr");
        }
        return LookUpItem.getDisplayStringList(mHdr);
	}


    private void setHdrWithStringList(List<String> hdrStringList) {
        clearManyToManyFor(MovieHdr.class);
        mHdr = null;
        addManyToMany(Hdr.class, MovieHdr.class, hdrStringList);
	}

	/**
	 * Only the first HDR link is used. With no links the default HDR value is returned.
	 */
	public HdrEnum getHdrEnum() {
		List<String> hdrStringList = getHdrStringList();
		if (ListUtils.emptyIfNull(hdrStringList).size() > 0) {
			return HdrEnum.getHdrEnumForDisplayName(hdrStringList.get(0));
		}
		return HdrEnum.getDefaultHdrEnum();
	}

	/**
	 * Null is stored as the default HDR value. Exactly one HDR link remains afterwards.
	 */
	public void setHdrEnum(HdrEnum hdrEnum) {
        HdrEnum nonNullHdrEnum = hdrEnum;
        if (nonNullHdrEnum == null) {
            nonNullHdrEnum = HdrEnum.getDefaultHdrEnum();
        }

        List<String> hdrStringList = new ArrayList<>();
        hdrStringList.add(nonNullHdrEnum.getDisplayName());
        setHdrWithStringList(hdrStringList);
	}

	public List<String> getExtrasStringList() {
        if (mExtras == null) {
            mExtras = getManyToManyFor(MovieExtra.class, "movieextra", Extra.class, "extra");
        }
        return LookUpItem.getDisplayStringList(mExtras);
	}

    public void setExtras(List<String> extraStringList) {
        clearManyToManyFor(MovieExtra.class);
        mExtras = null;
        addManyToMany(Extra.class, MovieExtra.class, extraStringList);
    }

	public int getReleaseDateYear() {
		return mReleaseDateYear;
	}

	public void setReleaseDateYear(int releaseDateYear) {
		mReleaseDateYear = releaseDateYear;
	}

	/**
	 * Reloads the discs and each disc's episodes from the database before collecting them. Returns
	 * an empty list when there are no discs. A failed refresh is logged and the loaded contents
	 * are used.
	 */
	public List<Episode> getEpisodes() {
		List<Episode> episodeList = new ArrayList<Episode>();
		if (discs != null) {
            try {
                discs.refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
			for(Disc disc : discs) {
                if (disc.episodes != null) {
                    try {
                        disc.episodes.refreshCollection();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    episodeList.addAll(disc.getEpisodes());
                }
			}
		}
		return episodeList;
	}

	public int getRuntime() {
		return runtime;
	}

	public void setRuntime(int runtime) {
		this.runtime = runtime;
	}

	/**
	 * Deletes every episode of every disc, then the discs themselves. Episodes go first so none is
	 * left pointing at a deleted disc.
	 */
	public void clearDiscs() {
		try {
			Dao<Disc, Integer> discDao = mDatabase.getDaoForClass(Disc.class);
			Dao<Episode, Integer> episodeDao = mDatabase.getDaoForClass(Episode.class);
			
			List<Episode> episodeList = new ArrayList<Episode>();
			for(Disc disc : discs) {
				episodeList.addAll(disc.getEpisodes());
			}
			
			episodeDao.delete(episodeList);
			discDao.delete(discs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public int getMyRating() {
		return mMyRating;
	}

	public void setMyRating(int myRating) {
		mMyRating = myRating;
	}

    /**
     * Only the date is stored, converted with CLZUtils.getUnixTimeStampForDate. The option
     * arguments have no effect here.
     */
    @Override
    public void setDateModified(Date dateModified, int actingCrewOption, int aspectRatioOption, int audioOption) {
        mDateModified = CLZUtils.getUnixTimeStampForDate(dateModified);
    }

    /**
     * Same conversion as setDateModified; the option arguments are not used.
     */
    @Override
    public void setDateAdded(Date dateAdded, int actingCrewOption, int aspectRatioOption, int audioOption) {
        mDateAdded = CLZUtils.getUnixTimeStampForDate(dateAdded);
    }
}
