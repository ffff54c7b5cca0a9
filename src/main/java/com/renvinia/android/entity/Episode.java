/*
 * Stores one episode row belonging to a Disc: title, rank, runtime, first air date, and personal
 * viewing state made of a seen flag and a viewing date kept as three ints. The row is serialized
 * two ways. toTemplateXML writes the full display form, while exportToConnectXML and
 * exportToCoreSubmitXml write only the seen flag and viewing date. duplicateTo and copyFrom
 * transfer every data field, and duplicateTo also sets the parent disc; copyPersonalInfo moves
 * only the viewing state.
 */
package com.renvinia.android.entity;

import com.renvinia.CLZStringUtils;
import com.renvinia.CLZUtils;
import com.renvinia.CollectionsUtil;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.database.Database;
import com.renvinia.android.interf.ExportableToCoreXml;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName=Episode.TABLE_NAME)
public class Episode implements ExportableToCoreXml {

    private static final String LOG = Episode.class.getCanonicalName();

    public static final String TABLE_NAME = "episode";

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_TITLE = "title";
    public static final String COLUMN_NAME_RUNTIME = "runtime";
    public static final String COLUMN_NAME_SEENIT = "seenit";
    public static final String COLUMN_NAME_VIEWINGDATEYEAR = "viewingdateyear";
    public static final String COLUMN_NAME_VIEWINGDATEMONTH = "viewingdatemonth";
    public static final String COLUMN_NAME_VIEWINGDATEDAY = "viewingdateday";

    @DatabaseField(generatedId=true, columnName = COLUMN_NAME_ID)
    protected int id;

    @DatabaseField
    protected int rank;

    @DatabaseField(columnName = COLUMN_NAME_TITLE)
    protected String title;

    @DatabaseField(columnName = COLUMN_NAME_RUNTIME)
    protected int runtime;

    @DatabaseField
    protected String firstAirDate;

    @DatabaseField(foreign=true)
    protected Disc disc;

    /**
     * The viewing date is split into year, month and day columns; toggleSeenIt writes 0 into all
     * three to clear it.
     */
    @DatabaseField(columnName = COLUMN_NAME_VIEWINGDATEYEAR)
    private int mViewingDateYear;

    @DatabaseField(columnName = COLUMN_NAME_VIEWINGDATEMONTH)
    private int mViewingDateMonth;

    @DatabaseField(columnName = COLUMN_NAME_VIEWINGDATEDAY)
    private int mViewingDateDay;

    @DatabaseField(columnName = COLUMN_NAME_SEENIT)
    private boolean mSeenIt;

    public Episode()
    {

    }

    public Episode(Disc disc)
    {
        this.disc = disc;
    }

    public boolean isSeenIt() {
        return mSeenIt;
    }

    public void setSeenIt(boolean seenIt) {
        this.mSeenIt = seenIt;
    }

    public int getViewingDateYear() {
        return mViewingDateYear;
    }

    public void setViewingDateYear(int viewingDateYear) {
        this.mViewingDateYear = viewingDateYear;
    }

    public int getViewingDateMonth() {
        return mViewingDateMonth;
    }

    public void setViewingDateMonth(int viewingDateMonth) {
        this.mViewingDateMonth = viewingDateMonth;
    }

    public int getViewingDateDay() {
        return mViewingDateDay;
    }

    public void setViewingDateDay(int viewingDateDay) {
        this.mViewingDateDay = viewingDateDay;
    }

    /**
     * The sequence number, the viewing date call and the seenit element are always written. Title,
     * runtime and first air date are skipped when empty or not positive; for example, runtime 0
     * emits no runtime tag. The first air date string goes in as is inside a date element.
     */
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlStringBuilder, String tagName) {

        xmlStringBuilder.append("<").append(tagName).append(">");

        xmlStringBuilder.appendWithTagName(rank, "sequencenumber");

        if (title != null && title.length() > 0) {
            xmlStringBuilder.appendWithTagName(title, "title");
        }

        if (runtime > 0)
        {
            xmlStringBuilder.appendWithTagName(runtime, "runtime");
        }

        if (firstAirDate != null && firstAirDate.length() > 0)
        {
            xmlStringBuilder.append("<firstairdate><date>");
            xmlStringBuilder.append(firstAirDate);
            xmlStringBuilder.append("</date></firstairdate>");
        }

        xmlStringBuilder.appendDateForTemplateXml(mViewingDateYear, mViewingDateMonth, mViewingDateDay, "viewingdate");

        // The boolvalue attribute carries 1 or 0 while the text reads Yes or No, so a seen episode
        // gives a seenit element with boolvalue 1 and text Yes.
        xmlStringBuilder.appendOpenTagWithAttr("seenit", "boolvalue", mSeenIt ? "1" : "0");
        xmlStringBuilder.append(mSeenIt ? "Yes" : "No");
        xmlStringBuilder.appendCloseTag("seenit");

        xmlStringBuilder.append("</").append(tagName).append(">");

        return xmlStringBuilder;
    }

    public Disc getDisc() {
        return disc;
    }

    public void setDisc(Disc disc) {
        this.disc = disc;
    }

    public int getRuntime() {
        return runtime;
    }

    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }

    public String getFirstAirDate() {
        return firstAirDate;
    }

    public void setFirstAirDate(String firstAirDate) {
        this.firstAirDate = firstAirDate;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Writes only the personal fields, the seenit flag and the viewingdate built by
     * CLZStringUtils.dateToXML, so title, rank and runtime are not part of this export.
     */
    public XMLStringBuilder exportToConnectXML(XMLStringBuilder xmlStringBuilder, String tagName)
    {
        xmlStringBuilder.appendOpenTag(tagName);

        xmlStringBuilder.appendOpenTagWithAttr("seenit", "boolvalue", mSeenIt ? "1" : "0");
        xmlStringBuilder.append(mSeenIt ? "Yes" : "No");
        xmlStringBuilder.appendCloseTag("seenit");

        String xmlTag = "viewingdate";

        xmlStringBuilder.append(CLZStringUtils.dateToXML(mViewingDateYear, mViewingDateMonth, mViewingDateDay, xmlTag));

        xmlStringBuilder.appendCloseTag(tagName);

        return xmlStringBuilder;
    }

    /**
     * Wraps each episode's export in one list element. The list is passed through
     * CollectionsUtil.safeList before iterating, and the open and close tags are written whatever
     * the list holds.
     */
    public static void exportToConnectXML(XMLStringBuilder xmlStringBuilder, List<Episode> episodeList, String xmlEpisodesTag , String xmlEpisodeTag)
    {
        xmlStringBuilder.appendOpenTag(xmlEpisodesTag);

        for (Episode ep : CollectionsUtil.safeList(episodeList))
        {
            ep.exportToConnectXML(xmlStringBuilder, xmlEpisodeTag);
        }

        xmlStringBuilder.appendCloseTag(xmlEpisodesTag);
    }

    /**
     * Leaves the target's id untouched and does no database work; Disc.duplicateTo saves the
     * result with createOrUpdate.
     */
    public void duplicateTo(Episode episode, Disc duplicateParent) {
        episode.setDisc(duplicateParent);

        episode.setRuntime(getRuntime());

        episode.setFirstAirDate(getFirstAirDate());

        episode.setRank(getRank());

        episode.setTitle(getTitle());

        episode.setSeenIt(isSeenIt());
        episode.setViewingDateYear(getViewingDateYear());
        episode.setViewingDateMonth(getViewingDateMonth());
        episode.setViewingDateDay(getViewingDateDay());

    }

    /**
     * Copies the same fields as duplicateTo but keeps this episode's own disc and id, which lets
     * Disc.copyFrom set the parent itself.
     */
    public void copyFrom(Episode fromEpisode)
    {
        this.setRuntime(fromEpisode.getRuntime());
        this.setFirstAirDate(fromEpisode.getFirstAirDate());
        this.setRank(fromEpisode.getRank());
        this.setTitle(fromEpisode.getTitle());
        this.setSeenIt(fromEpisode.isSeenIt());
        this.setViewingDateYear(fromEpisode.getViewingDateYear());
        this.setViewingDateMonth(fromEpisode.getViewingDateMonth());
        this.setViewingDateDay(fromEpisode.getViewingDateDay());

    }

    /**
     * Without seenwatchedtoday, only the flag flips and the date stays as it was. With it, an
     * unseen episode gets today's day, month and year and becomes seen, while a seen one has all
     * three reset to 0 and becomes unseen. The date is set before the flip because the branch
     * reads the old flag.
     */
    public void toggleSeenIt(boolean seenwatchedtoday) {

        // When set, the viewing date follows the toggle: today when marking seen, cleared when unmarking.
        boolean currentSeenIt = isSeenIt();

        if (seenwatchedtoday) {
            if (currentSeenIt) {
                this.setViewingDateDay(0);
                this.setViewingDateMonth(0);
                this.setViewingDateYear(0);
            } else {
                this.setViewingDateDay(CLZUtils.todayDayOfMonth());
                this.setViewingDateMonth(CLZUtils.todayMonth());
                this.setViewingDateYear(CLZUtils.todayYear());
            }
        }

        setSeenIt(!isSeenIt());
    }

    /**
     * Submits the same reduced seen-flag and viewing-date form as exportToConnectXML; the database
     * argument is not consulted.
     */
    @Override
    public XMLStringBuilder exportToCoreSubmitXml(XMLStringBuilder stringBuilder, String entityTagName, Database database) {
        return exportToConnectXML(stringBuilder, entityTagName);
    }

    /**
     * Writes the private fields directly, carrying only the seen flag and viewing date from source
     * to dest and leaving title, rank, runtime, air date and disc as dest had them.
     */
    public static void copyPersonalInfo(Episode source, Episode dest)
    {
        dest.mViewingDateYear = source.mViewingDateYear;
        dest.mViewingDateMonth = source.mViewingDateMonth;
        dest.mViewingDateDay = source.mViewingDateDay;

        dest.mSeenIt = source.mSeenIt;
    }

}
