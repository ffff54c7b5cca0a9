/*
 * Maps a loan row in the "loan" table with ORMLite, storing the loan, due and return dates each as
 * three separate int columns rather than one date value. The loaner is a foreign row loaded
 * automatically when a loan is read. The collectible column is stored as a foreign id, and
 * subclasses give typed access to it through the abstract getter and setter. toTemplateXML reads
 * the loaner's display name and the loan and due dates to build a template fragment; the other
 * methods are plain accessors over the columns.
 */
package com.renvinia.android.entity;

import com.renvinia.CLZStringUtils;
import com.renvinia.XMLStringBuilder;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = LoanBase.TABLE_NAME)
public abstract class LoanBase {
    public static final String TABLE_NAME = "loan";

    public static final String COLUMN_NAME_ID = "id";
    /**
     * Filled in by the database on insert; until then it keeps its default of 0, so getId gives no
     * usable id for an unsaved loan.
     */
    @DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
    protected int mId;

    public static final String COLUMN_NAME_LOANER = "loaner";
    /**
     * foreignAutoRefresh makes ORMLite load the whole loaner row when a loan is queried, so
     * toTemplateXML can read loaner.displayName without a separate fetch.
     */
    @DatabaseField(columnName = COLUMN_NAME_LOANER, foreign = true, foreignAutoRefresh = true)
    protected LoanerBase loaner;

    public static final String COLUMN_NAME_LOANDATEYEAR = "loanDateYear";
    @DatabaseField(columnName = COLUMN_NAME_LOANDATEYEAR)
    protected int loanDateYear;
    public static final String COLUMN_NAME_LOANDATEMONTH = "loanDateMonth";
    @DatabaseField(columnName = COLUMN_NAME_LOANDATEMONTH)
    protected int loanDateMonth;
    public static final String COLUMN_NAME_LOANDATEDAY = "loanDateDay";
    @DatabaseField(columnName = COLUMN_NAME_LOANDATEDAY)
    protected int loanDateDay;

    public static final String COLUMN_NAME_LOANDUEDATEYEAR = "loanDueDateYear";
    @DatabaseField(columnName = COLUMN_NAME_LOANDUEDATEYEAR)
    protected int loanDueDateYear;
    public static final String COLUMN_NAME_LOANDUEDATEMONTH = "loanDueDateMonth";
    @DatabaseField(columnName = COLUMN_NAME_LOANDUEDATEMONTH)
    protected int loanDueDateMonth;
    public static final String COLUMN_NAME_LOANDUEDATEDAY = "loanDueDateDay";
    @DatabaseField(columnName = COLUMN_NAME_LOANDUEDATEDAY)
    protected int loanDueDateDay;

    /**
     * The field names drop "Date" while the column names keep it, so queries must use these
     * constants rather than the field names.
     */
    public static final String COLUMN_NAME_LOANRETURNDATEYEAR = "loanReturnDateYear";
    @DatabaseField(columnName = COLUMN_NAME_LOANRETURNDATEYEAR)
    protected int loanReturnYear;
    public static final String COLUMN_NAME_LOANRETURNDATEMONTH = "loanReturnDateMonth";
    @DatabaseField(columnName = COLUMN_NAME_LOANRETURNDATEMONTH)
    protected int loanReturnMonth;
    public static final String COLUMN_NAME_LOANRETURNDATEDAY = "loanReturnDateDay";
    @DatabaseField(columnName = COLUMN_NAME_LOANRETURNDATEDAY)
    protected int loanReturnDay;

    public static final String COLUMN_NAME_COLLECTIBLE = "collectible";
    /**
     * Without foreignAutoRefresh, a query fills in only the collectible's id; reading its other
     * fields needs a refresh.
     */
    @DatabaseField(columnName = COLUMN_NAME_COLLECTIBLE, foreign = true)
    protected Collectible collectible;

    public abstract Collectible getCollectible();

    public abstract void setCollectible(Collectible collectible);

    public int getId() {
        return mId;
    }

    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlBuilder, String tag) {

        xmlBuilder.append("<").append(tag).append(">");

        // All three checks are needed: the loaner may be unset, and a null or empty display name
        // would otherwise produce an empty displayname element.
        if (loaner != null && null != loaner.displayName && loaner.displayName.length() > 0) {
            xmlBuilder.appendOpenTag("loanedto");
            xmlBuilder.appendWithTagName(loaner.displayName, "displayname");
            xmlBuilder.appendCloseTag("loanedto");
        }

        // The element is written only when localizedDate returns a non-empty string. The date text
        // is appended as is, not through appendWithTagName.
        String loanDateString = CLZStringUtils.localizedDate(loanDateYear, loanDateMonth, loanDateDay, false);
        if (loanDateString.length() > 0) {
            xmlBuilder.append("<loandate><date>");
            xmlBuilder.append(loanDateString);
            xmlBuilder.append("</date></loandate>");
        }

        String dueDateString = CLZStringUtils.localizedDate(loanDueDateYear, loanDueDateMonth, loanDueDateDay, false);
        if (dueDateString.length() > 0) {
            xmlBuilder.append("<duedate><date>");
            xmlBuilder.append(dueDateString);
            xmlBuilder.append("</date></duedate>");
        }

        xmlBuilder.append("</").append(tag).append(">");

        return xmlBuilder;
    }

    public LoanerBase getLoaner() {
        return loaner;
    }

    public void setLoaner(LoanerBase loaner) {
        this.loaner = loaner;
    }

    public int getLoanDateYear() {
        return loanDateYear;
    }

    public void setLoanDateYear(int loanDateYear) {
        this.loanDateYear = loanDateYear;
    }

    public int getLoanDateMonth() {
        return loanDateMonth;
    }

    public void setLoanDateMonth(int loanDateMonth) {
        this.loanDateMonth = loanDateMonth;
    }

    public int getLoanDateDay() {
        return loanDateDay;
    }

    public void setLoanDateDay(int loanDateDay) {
        this.loanDateDay = loanDateDay;
    }

    public int getLoanDueDateYear() {
        return loanDueDateYear;
    }

    public void setLoanDueDateYear(int loanDueDateYear) {
        this.loanDueDateYear = loanDueDateYear;
    }

    public int getLoanDueDateMonth() {
        return loanDueDateMonth;
    }

    public void setLoanDueDateMonth(int loanDueDateMonth) {
        this.loanDueDateMonth = loanDueDateMonth;
    }

    public int getLoanDueDateDay() {
        return loanDueDateDay;
    }

    public void setLoanDueDateDay(int loanDueDateDay) {
        this.loanDueDateDay = loanDueDateDay;
    }

    public int getLoanReturnYear() {
        return loanReturnYear;
    }

    public void setLoanReturnYear(int loanReturnYear) {
        this.loanReturnYear = loanReturnYear;
    }

    public int getLoanReturnMonth() {
        return loanReturnMonth;
    }

    public void setLoanReturnMonth(int loanReturnMonth) {
        this.loanReturnMonth = loanReturnMonth;
    }

    public int getLoanReturnDay() {
        return loanReturnDay;
    }

    public void setLoanReturnDay(int loanReturnDay) {
        this.loanReturnDay = loanReturnDay;
    }
}
