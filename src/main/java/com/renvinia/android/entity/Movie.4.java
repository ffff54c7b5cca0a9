package com.renvinia.android.entity;
import android.text.TextUtils;
import com.renvinia.android.entity.manytomany.MovieAspectRatio;
import com.renvinia.android.entity.manytomany.MovieAudioTrack;
import com.renvinia.android.entity.manytomany.MovieDirector;
import com.renvinia.android.entity.manytomany.MovieGenre;
import com.renvinia.android.entity.manytomany.MovieProducer;
import com.renvinia.android.entity.manytomany.MovieRegion;
import com.renvinia.android.entity.manytomany.MovieStudio;
import com.renvinia.android.entity.manytomany.MovieTag;
import com.renvinia.android.entity.manytomany.MovieWriter;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

import jarjar.org.apache.commons.lang3.StringEscapeUtils;
import jarjar.org.apache.commons.lang3.StringUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Movie row stored in table "movie". loadFromXML fills it from one movie element. Lookup
 * references are built as stubs that carry only an id.
 */
@DatabaseTable(tableName = "movie")
public class Movie extends Collectible
{
  /*** Variables ***/
  
  @DatabaseField(columnName = "series_id", foreign = true, foreignAutoRefresh = true)
  protected Series series;
  
  @DatabaseField(columnName = "clzMediaID")
  protected String clzMediaID;
  
  @DatabaseField(columnName = "storageDevice_id", foreign = true, foreignAutoRefresh = true)
  protected StorageDevice storageDevice;
  
  @DatabaseField
  private String storageSlot;
  
  @DatabaseField(columnName = "audienceRating_id", foreign = true, foreignAutoRefresh = true)
  protected AudienceRating audienceRating;
  
  @DatabaseField(columnName = "edition_id", foreign = true, foreignAutoRefresh = true)
  protected Edition edition;
  
  @DatabaseField
  private String titleExtension;
  
  @DatabaseField(columnName = "seenIt")
  protected boolean mSeenIt;
  
  /**
   * Set to 0 at the start of every load, so a load without a myrating element clears the previous
   * rating.
   */
  @DatabaseField(columnName = "myRating")
  protected int mMyRating;
  
  @DatabaseField(columnName = "releaseDateYear")
  protected int mReleaseDateYear;
  
  /**
   * Always at least 1 after loadFromXML, even when the XML lists no discs.
   */
  @DatabaseField(columnName = "numberOfDiscs")
  protected int numberOfDiscs;
  
  @DatabaseField
  protected String imdbNumber;
  
  @DatabaseField(columnName = "imdbRating")
  protected String imdbRating;
  
  @DatabaseField(columnName = "barcode")
  protected String barcode;
  
  @DatabaseField(columnName = "runtime")
  protected int runtime;
  
  @DatabaseField(columnName = "releaseDateDay")
  protected int releaseDateDay;
  
  @DatabaseField(columnName = "releaseDateMonth")
  protected int releaseDateMonth;
  
  @DatabaseField(columnName = "viewingDateYear")
  private int viewingDateYear;
  
  @DatabaseField(columnName = "viewingDateMonth")
  private int viewingDateMonth;
  
  @DatabaseField(columnName = "viewingDateDay")
  private int viewingDateDay;
  
  /**
   * Still written by loadFromXML, as an escaped XML fragment of star entries rather than plain
   * names.
   */
  @DatabaseField
  @Deprecated
  private String actors;
  
  @DatabaseField(columnName = "seenWhereString")
  private String seenWhereString;
  
  @DatabaseField(columnName = "condition_id", foreign = true, foreignAutoRefresh = true)
  protected Condition condition;
  
  @DatabaseField(columnName = "location_id", foreign = true, foreignAutoRefresh = true)
  protected Location location;
  
  @DatabaseField(columnName = "owner_id", foreign = true, foreignAutoRefresh = true)
  protected Owner owner;
  
  @DatabaseField(columnName = "store_id", foreign = true, foreignAutoRefresh = true)
  protected Store store;
  
  /**
   * Join rows and child rows collected by loadFromXML. Each join row points at this movie and at a
   * lookup stub that has only its id set.
   */
  private List<MovieAspectRatio> scheduledMovieAspectRatioInsert = null;
  private List<MovieAudioTrack> scheduledMovieAudioTrackInsert = null;
  private List<MovieDirector> scheduledMovieDirectorInsert = null;
  private List<MovieGenre> scheduledMovieGenreInsert = null;
  private List<MovieProducer> scheduledMovieProducerInsert = null;
  private List<MovieRegion> scheduledMovieRegionInsert = null;
  private List<MovieStudio> scheduledMovieStudioInsert = null;
  private List<MovieTag> scheduledMovieTagInsert = null;
  private List<MovieWriter> scheduledMovieWriterInsert = null;
  private List<Episode> scheduledEpisodeInsert = null;
  private List<Disc> scheduledDiscInsert = null;
  
	@Override
	public void loadFromXML(BookMark bookMark)
	{
		// Runs first, so any field that both levels read ends up with the value read here.
		super.loadFromXML(bookMark);
		// Every section below first moves the cursor back to the movie element, because each
		// toElement call leaves the cursor on the child it found. Without that reset, the next FC
		// lookup would search under the wrong element.
		VTDNav vn = VTDHelp.getNavigatorAtBookMark(bookMark);
		int valueIndex = -1;
		
    // TITLE
    bookMark.setCursorPosition();
    // A missing element or an empty text node leaves the existing value in place.
    if (vn.toElement(VTDNav.FC, "title")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        title = vn.toString(valueIndex);
      }
    }
  
    // PLOT
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "plot")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        getPlotNote().setPlot(vn.toString(valueIndex));
      }
    }
  
    // SEENIT
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "seenit")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        // Any text other than "yes", in any letter case, reads as not seen.
        mSeenIt = vn.toString(valueIndex).equalsIgnoreCase("yes");
      }
    }
	  
	  // VIEWINGDATE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "viewingdate")) {
      // Saves the viewingdate position so month and day can be looked up after year has moved the
      // cursor two levels down.
      BookMark bookMark4 = new BookMark(vn);
      // The year sits under a displayname child, but month and day carry their text directly.
      if (vn.toElement(VTDNav.FC, "year") && vn.toElement(VTDNav.FC, "displayname")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            viewingDateYear = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            // A value that is not a number is logged and skipped, so the field keeps whatever it
            // held before.
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "month")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            viewingDateMonth = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "day")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            viewingDateDay = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
    }

    // MYRATING
    bookMark.setCursorPosition();
    mMyRating = 0;
    if (vn.toElement(VTDNav.FC, "myrating")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        // Unlike the date parts, this parse is not caught, so non-numeric text throws out of
        // loadFromXML and stops the rest of the load.
        mMyRating = Integer.parseInt(vn.toString(valueIndex));
      }
    }
  
    // RUNTIME
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "runtime")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        try {
          runtime = Integer.parseInt(vn.toString(valueIndex));
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
      }
    }
  
    // TITLEEXTENSION
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "titleextension")) {
    	valueIndex = vn.getText();
    	if (valueIndex != -1) {
    		titleExtension = vn.toString(valueIndex);
    	}
    }
  
    // FORMAT
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "format")) {
      // Only one format is taken. When it is present, setFormats replaces the whole list, and an
      // empty displayname leaves the formats untouched.
      String formatString = VTDHelp.textForTag(vn, "displayname");
      if (!TextUtils.isEmpty(formatString)) {
        List<String> formats = new ArrayList<String>();
        formats.add(formatString);
        setFormats(formats);     
      }
    }
  
    // GENRES
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "genres")) {
      if (vn.toElement(VTDNav.FC, "genre")) {
        do {
          // Marks the current genre so the cursor can return to it after descending to id. NS then
          // steps to the next sibling genre from the right level.
          BookMark bookMarkGenre = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              // A non-numeric id throws out of the load. Repeated ids are not merged and give one
              // join row each.
              int genreID = Integer.parseInt(vn.toString(valueIndex));
              Genre genre = new Genre();
              genre.setId(genreID);
  
              MovieGenre movieGenre = new MovieGenre();
              movieGenre.setCollectible(this);
              movieGenre.setLookupItem(genre);
              scheduledMovieGenreInsert.add(movieGenre);
            }
          }
          bookMarkGenre.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // STUDIOS
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "studios")) {
      if (vn.toElement(VTDNav.FC, "studio")) {
        do {
          BookMark bookMarkStudio = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int studioID = Integer.parseInt(vn.toString(valueIndex));
              Studio studio = new Studio();
              studio.setId(studioID);
  
              MovieStudio movieStudio = new MovieStudio();
              movieStudio.setCollectible(this);
              movieStudio.setLookupItem(studio);
              scheduledMovieStudioInsert.add(movieStudio);
            }
          }
          bookMarkStudio.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // ACTORS
    StringBuilder sb = new StringBuilder();
    bookMark.setCursorPosition();
    // Each star becomes one escaped fragment. For example, person "A & B" with character "X" gives
    // <star><person><displayname>A &amp; B</displayname></person><character>X</character></star>.
    if (vn.toElement(VTDNav.FC, "cast")) {
      if (vn.toElement(VTDNav.FC, "star")) {
        do {
          BookMark bookMarkActor = new BookMark(vn);
          
          // A star with neither a person nor a character still adds an empty <star></star> pair.
          sb.append("<star>");

          if (vn.toElement(VTDNav.FC, "person")) {
            if (vn.toElement(VTDNav.FC, "displayname")) {
              valueIndex = vn.getText();
              if (valueIndex != -1) {
                String actor = vn.toString(valueIndex);
                sb.append("<person><displayname>")
                  .append(StringEscapeUtils.escapeXml(actor))
                  .append("</displayname></person>");
              }
            }
          }
          
          // Returns from person/displayname, two levels down, so that character is searched under
          // the star.
          bookMarkActor.setCursorPosition();
          if (vn.toElement(VTDNav.FC, "character")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              String character = vn.toString(valueIndex);
              sb.append("<character>")
                .append(StringEscapeUtils.escapeXml(character))
                .append("</character>");
            }
          }
          
          sb.append("</star>");
          bookMarkActor.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
        
        // Assigned only when the cast has at least one star. Otherwise the previous actors value
        // stays.
        actors = sb.toString();
      }
    }
  
    // RELEASEDATE YEAR
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "releaseyear")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        String releaseyearString = vn.toString(valueIndex);
        // A blank year is skipped before parsing, so it leaves the stored year unchanged instead
        // of logging an error.
        if (StringUtils.isNotBlank(releaseyearString)) {
          try {
            mReleaseDateYear = Integer.parseInt(releaseyearString);
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
    }
  
    // CREW
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "crew")) {
      if (vn.toElement(VTDNav.FC, "crewmember")) {
        do {
          BookMark bookMarkCrew = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "role")) {
            // The role is taken from the id attribute of role, not from its text.
            valueIndex = vn.getAttrVal("id");
            if (valueIndex != -1) {
              String roleTypeString = vn.toString(valueIndex);
              // Back to the crewmember element, because role moved the cursor below it and person
              // is a sibling of role.
              bookMarkCrew.setCursorPosition();
              if (vn.toElement(VTDNav.FC, "person")) {
                if (vn.toElement(VTDNav.FC, "id")) {
                  valueIndex = vn.getText();
                  if (valueIndex != -1) {
                    int personID = Integer.parseInt(vn.toString(valueIndex));
  
                    // Roles are matched without regard to case. Any role other than these three is
                    // read and then ignored.
                    if (roleTypeString.equalsIgnoreCase("dfdirector")) {
                      Director director = new Director();
                      director.setId(personID);
                      MovieDirector movieDirector = new MovieDirector();
                      movieDirector.setCollectible(this);
                      movieDirector.setLookupItem(director);
                      scheduledMovieDirectorInsert.add(movieDirector);
                    }
                    else if (roleTypeString.equalsIgnoreCase("dfwriter")) {
                      Writer writer = new Writer();
                      writer.setId(personID);
                      MovieWriter movieWriter = new MovieWriter();
                      movieWriter.setCollectible(this);
                      movieWriter.setLookupItem(writer);
                      scheduledMovieWriterInsert.add(movieWriter);
                    }
                    else if (roleTypeString.equalsIgnoreCase("dfproducer")) {
                      Producer producer = new Producer();
                      producer.setId(personID);
                      MovieProducer movieProducer = new MovieProducer();
                      movieProducer.setCollectible(this);
                      movieProducer.setLookupItem(producer);
                      scheduledMovieProducerInsert.add(movieProducer);
                    }
                  }
                }
              }
            }
          }
          bookMarkCrew.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // UPC CODE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "upc")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        barcode = vn.toString(valueIndex);
      }
    }
  
    // EDITION
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "edition")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int editionId = Integer.parseInt(vn.toString(valueIndex));
          Edition edition = new Edition();
          edition.setId(editionId);
          this.edition = edition;
        }
      }
    }
  
    // DISCS
    bookMark.setCursorPosition();
    // Two counters track the discs. discCount is the number of disc elements, and currentDisc is
    // the 1-based rank of the next disc.
    int discCount = 0;
    int currentDisc = 1;
    if (vn.toElement(VTDNav.FC, "discs")) {
      if (vn.toElement(VTDNav.FC, "disc")) {
        do {
          discCount++;
          Disc disc = new Disc();
          // Ranks follow document order. Three disc elements get ranks 1, 2 and 3.
          disc.setRank(currentDisc);
          disc.setMovie(this);
  
          BookMark bookMarkDisc = new BookMark(vn);
          // EPISODE
          if (vn.toElement(VTDNav.FC, "episodes")) {
            if (vn.toElement(VTDNav.FC, "episode")) {
              do {
                // Each episode child is looked up from this bookmark, because the previous lookup
                // may have left the cursor inside another child.
                BookMark bookMarkEpisodes = new BookMark(vn);
                Episode e = new Episode();
                // Links the episode to the in-memory disc object built here, not to a stored disc
                // row.
                e.setDisc(disc);
  
                // EPISODE TITLE
                if (vn.toElement(VTDNav.FC, "title")) {
                  valueIndex = vn.getText();
                  if (valueIndex != -1) {
                    // This local variable shadows the movie's title field. Only the episode gets
                    // this value.
                    String title = vn.toString(valueIndex);
                    e.setTitle(title);
                  }
                }
                bookMarkEpisodes.setCursorPosition();
  
                // EPISODE RUNTIME
                if (vn.toElement(VTDNav.FC, "runtimeminutes")) {
                  valueIndex = vn.getText();
                  if (valueIndex != -1) {
                    try {
                      int runtime = Integer.parseInt(vn.toString(valueIndex));
                      e.setRuntime(runtime);
                    } catch (NumberFormatException e2) {
                      e2.printStackTrace();
                    }
                  }
                }
                bookMarkEpisodes.setCursorPosition();
  
                // EPISODE SEQNUM
                if (vn.toElement(VTDNav.FC, "sequencenumber")) {
                  valueIndex = vn.getText();
                  if (valueIndex != -1) {
                    try {
                      int seqnum = Integer.parseInt(vn.toString(valueIndex));
                      // The sequencenumber becomes the episode rank, separate from the disc rank.
                      e.setRank(seqnum);
                    } catch (NumberFormatException e2) {
                      e2.printStackTrace();
                    }
                  }
                }
                bookMarkEpisodes.setCursorPosition();
  
                // EPISODE FIRSTAIRDATE
                if (vn.toElement(VTDNav.FC, "firstairdate")) {
                  if (vn.toElement(VTDNav.FC, "date")) {
                    valueIndex = vn.getText();
                    if (valueIndex != -1) {
                      String firstAirDateString = vn.toString(valueIndex);
                      // The date is kept as the raw text from the XML.
                      e.setFirstAirDate(firstAirDateString);
                    }
                  }
                }
                bookMarkEpisodes.setCursorPosition();
  
                // An episode is added even when none of its children were found.
                scheduledEpisodeInsert.add(e);
  
                // Returns to the episode element so NS steps to the next episode sibling, not to a
                // sibling of a child.
                bookMarkEpisodes.setCursorPosition();
              } while (vn.toElement(VTDNav.NS));
            }
          }
          
          // The disc is added after its episodes, so those episodes come before it in the
          // collected lists.
          scheduledDiscInsert.add(disc);
          
          bookMarkDisc.setCursorPosition();
          currentDisc++;
  
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // A movie with no discs element, or an empty one, still counts as one disc. For example, zero
    // disc elements give numberOfDiscs 1, and two give 2.
    if (discCount == 0) {
      discCount = 1;
    }
    numberOfDiscs = discCount;
  
    // RATING
    bookMark.setCursorPosition();
    // The audience rating is read from the mpaarating element.
    if (vn.toElement(VTDNav.FC, "mpaarating")) {
      if (vn.toElement(VTDNav.FC, "id")) {
          valueIndex = vn.getText();
          if (valueIndex != -1) {
            int ratingId = Integer.parseInt(vn.toString(valueIndex));
            AudienceRating audienceRating = new AudienceRating();
            audienceRating.setId(ratingId);
            this.audienceRating = audienceRating;
          }
      }
    }
    
    // SERIES
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "series")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int seriesId = Integer.parseInt(vn.toString(valueIndex));
          Series series = new Series();
          series.setId(seriesId);
          this.series = series;
        }
      }
    }
      
    // ASPECT RATIO
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "ratios")) {
      if (vn.toElement(VTDNav.FC, "ratio")) {
        do {
          BookMark bookMarkRatios = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int aspectRatioId = Integer.parseInt(vn.toString(valueIndex));
              AspectRatio aspectRatio = new AspectRatio();
              aspectRatio.setId(aspectRatioId);
              
              MovieAspectRatio movieRatio = new MovieAspectRatio();
              movieRatio.setCollectible(this);
              movieRatio.setLookupItem(aspectRatio);
              scheduledMovieAspectRatioInsert.add(movieRatio);
            }
          }
          bookMarkRatios.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // AUDIO TRACK
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "audios")) {
      if (vn.toElement(VTDNav.FC, "audio")) {
        do {
          BookMark bookMarkAudioTracks = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int audioID = Integer.parseInt(vn.toString(valueIndex));
              AudioTrack audioTrack = new AudioTrack();
              audioTrack.setId(audioID);
  
              MovieAudioTrack movieAudioTrack = new MovieAudioTrack();
              movieAudioTrack.setCollectible(this);
              movieAudioTrack.setLookupItem(audioTrack);
              scheduledMovieAudioTrackInsert.add(movieAudioTrack);
            }
          }
          bookMarkAudioTracks.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // REGION
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "regions")) {
      if (vn.toElement(VTDNav.FC, "region")) {
        do {
          BookMark bookMarkRegion = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int regionID = Integer.parseInt(vn.toString(valueIndex));
              Region region = new Region();
              region.setId(regionID);
  
              MovieRegion movieRegion = new MovieRegion();
              movieRegion.setCollectible(this);
              movieRegion.setLookupItem(region);
              scheduledMovieRegionInsert.add(movieRegion);
            }
          }
          bookMarkRegion.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // LOCATION
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "location")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int locationID = Integer.parseInt(vn.toString(valueIndex));
          Location location = new Location();
          location.setId(locationID);
          this.location = location;
        }
      }
    }
  
    // TAG
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "tags")) {
      if (vn.toElement(VTDNav.FC, "tag")) {
        do {
          BookMark bookMarkTags = new BookMark(vn);
          if (vn.toElement(VTDNav.FC, "id")) {
            valueIndex = vn.getText();
            if (valueIndex != -1) {
              int tagID = Integer.parseInt(vn.toString(valueIndex));
              Tag tag = new Tag();
              tag.setId(tagID);
  
              MovieTag movieTag = new MovieTag();
              movieTag.setCollectible(this);
              movieTag.setLookupItem(tag);
              scheduledMovieTagInsert.add(movieTag);
            }
          }
          bookMarkTags.setCursorPosition();
        } while (vn.toElement(VTDNav.NS));
      }
    }
  
    // storageDevice
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "storagedevice")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int storageDeviceId = Integer.parseInt(vn.toString(valueIndex));
          StorageDevice storageDevice = new StorageDevice();
          storageDevice.setId(storageDeviceId);
          this.storageDevice = storageDevice;
        }
      }
    }
  
    // STORAGESLOT
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "storageslot")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        storageSlot = vn.toString(valueIndex);
      }
    }
  
    // imdbNum
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "imdbnum")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        imdbNumber = vn.toString(valueIndex);
      }
    }
  
    // imdbRating
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "imdbrating")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        imdbRating = vn.toString(valueIndex);
      }
    }
  
    // PURCHASE DATE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "purchasedate")) {
      BookMark bookMark4 = new BookMark(vn);
      // Same layout as the viewing date: the year is under displayname, while month and day hold
      // their text directly.
      if (vn.toElement(VTDNav.FC, "year") && vn.toElement(VTDNav.FC, "displayname")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            purchaseDateYear = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "month")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            purchaseDateMonth = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "day")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            purchaseDateDay = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      // Leaves the cursor back at purchasedate. The next section resets it to the movie element
      // anyway.
      bookMark4.setCursorPosition();
    }
  
    // PURCHASEPRICE PRICE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "purchaseprice")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        // The raw text is stored first so that fixPurchasePrice works on the newly read value.
        purchasePrice = vn.toString(valueIndex);
        fixPurchasePrice();
      }
    }
  
    // CURRENTVALUE PRICE
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "currentvalue")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        // Same order as the purchase price: store the raw text, then call fixCurrentValue.
        currentValue = vn.toString(valueIndex);
        fixCurrentValue();
      }
    }
    
    // release date
    bookMark.setCursorPosition();
    // Only month and day are read here. The release year comes from the separate releaseyear
    // element above.
    if (vn.toElement(VTDNav.FC, "releasedate")) {
      BookMark bookMark4 = new BookMark(vn);
      if (vn.toElement(VTDNav.FC, "month")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            releaseDateMonth = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
      if (vn.toElement(VTDNav.FC, "day")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          try {
            releaseDateDay = Integer.parseInt(vn.toString(valueIndex));
          } catch (NumberFormatException e) {
            e.printStackTrace();
          }
        }
      }
      bookMark4.setCursorPosition();
    }

    // Condition
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "condition")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int conditionId = Integer.parseInt(vn.toString(valueIndex));
          Condition condition = new Condition();
          condition.setId(conditionId);
          this.condition = condition;
        }
      }
    }

    // Owner
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "owner")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int ownerId = Integer.parseInt(vn.toString(valueIndex));
          Owner owner = new Owner();
          owner.setId(ownerId);
          this.owner = owner;
        }
      }
    }
    
    // seenwhereString
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "seenwhere")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        seenWhereString = vn.toString(valueIndex);
      }
    }

    // Store
    bookMark.setCursorPosition();
    if (vn.toElement(VTDNav.FC, "store")) {
      if (vn.toElement(VTDNav.FC, "id")) {
        valueIndex = vn.getText();
        if (valueIndex != -1) {
          int storeId = Integer.parseInt(vn.toString(valueIndex));
          Store store = new Store();
          store.setId(storeId);
          this.store = store;
        }
      }
    }
    
    // clzID
    bookMark.setCursorPosition();
    // clzID is read from the bpmovieid element.
    if (vn.toElement(VTDNav.FC, "bpmovieid")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        clzID = vn.toString(valueIndex);
      }
    }
    
    // clzMediaID
    bookMark.setCursorPosition();
    // clzMediaID is read from the bpmediaid element.
    if (vn.toElement(VTDNav.FC, "bpmediaid")) {
      valueIndex = vn.getText();
      if (valueIndex != -1) {
        clzMediaID = vn.toString(valueIndex);
      }
    }
    
    // Runs last and does not depend on the XML, so every movie loaded here gets the subcollection
    // for this fixed hash.
    setSubCollection(mDatabase.getSubCollectionForHash("CLZ-0000"));
	}
		
}
