/*
 * Models a loan of a collectible as an ORMLite row in "loanv2", with loan, due and return dates
 * split into year, month and day columns, plus a hash and a rank. parseCloudLoan fills the fields
 * from a cloud XML element read through a VTD navigator, and hands the loanedto child to the
 * subclass's parseCloudLoaner. exportToCloudXML writes the same structure back, and
 * exportToTemplateXML writes a shorter form with localized dates. Subclasses own the collectible
 * and loaner columns, whose names are given here as constants, and supply typed getters and
 * setters for them. fixRanks renumbers a list of loans by position.
 */
package com.renvinia.android.entity;

import android.text.TextUtils;

import com.renvinia.CLZStringUtils;
import com.renvinia.XMLStringBuilder;
import com.renvinia.android.database.Database;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.ListUtils;

@DatabaseTable(tableName = LoanV2Base.TABLE_NAME)
public abstract class LoanV2Base<COLL extends Collectible, LOANER extends LoanerV2Base> {
    public static final String TABLE_NAME = "loanv2";

    public static final String COLUMN_NAME_ID = "id";
    @DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
    protected int mID;

    public static final String COLUMN_NAME_HASH = "hash";
    @DatabaseField(columnName = COLUMN_NAME_HASH, index = true)
    protected String mHash;

    public static final String COLUMN_NAME_RANK = "rank";
    /**
     * Set from the loan's list position by fixRanks; it is neither read from nor written to cloud
     * XML.
     */
    @DatabaseField(columnName = COLUMN_NAME_RANK, index = true)
    protected int mRank;

    /**
     * No field here uses this name; the subclass declares its foreign loaner column with it.
     */
    public static final String COLUMN_NAME_LOANER = "loaner";
    public static final String COLUMN_NAME_LOAN_DATE_YEAR = "loandateyear";
    @DatabaseField(columnName = COLUMN_NAME_LOAN_DATE_YEAR)
    protected int mLoanDateYear;
    public static final String COLUMN_NAME_LOAN_DATE_MONTH = "loandatemonth";
    @DatabaseField(columnName = COLUMN_NAME_LOAN_DATE_MONTH)
    protected int mLoanDateMonth;
    public static final String COLUMN_NAME_LOAN_DATE_DAY = "loandateday";
    @DatabaseField(columnName = COLUMN_NAME_LOAN_DATE_DAY)
    protected int mLoanDateDay;

    public static final String COLUMN_NAME_DUE_DATE_YEAR = "duedateyear";
    @DatabaseField(columnName = COLUMN_NAME_DUE_DATE_YEAR)
    protected int mDueDateYear;
    public static final String COLUMN_NAME_DUE_DATE_MONTH = "duedatemonth";
    @DatabaseField(columnName = COLUMN_NAME_DUE_DATE_MONTH)
    protected int mDueDateMonth;
    public static final String COLUMN_NAME_DUE_DATE_DAY = "duedateday";
    @DatabaseField(columnName = COLUMN_NAME_DUE_DATE_DAY)
    protected int mDueDateDay;

    public static final String COLUMN_NAME_RETURN_DATE_YEAR = "returndateyear";
    @DatabaseField(columnName = COLUMN_NAME_RETURN_DATE_YEAR)
    protected int mReturnDateYear;
    public static final String COLUMN_NAME_RETURN_DATE_MONTH = "returndatemonth";
    @DatabaseField(columnName = COLUMN_NAME_RETURN_DATE_MONTH)
    protected int mReturnDateMonth;
    public static final String COLUMN_NAME_RETURN_DATE_DAY = "returndateday";
    @DatabaseField(columnName = COLUMN_NAME_RETURN_DATE_DAY)
    protected int mReturnDateDay;

    public static final String COLUMN_NAME_COLLECTIBLE = "collectible";
    public static final String COLUMN_NAME_NOTES = "notes";
    @DatabaseField(columnName = COLUMN_NAME_NOTES)
    protected String mNotes;

    public void setRank(int rank) {
        mRank = rank;
    }

    public abstract COLL getCollectible();

    public abstract void setCollectible(COLL collectible);

    public abstract LOANER getLoaner();

    public abstract void setLoaner(LOANER loaner);

    /**
     * Called by parseCloudLoan with a bookmark on the loanedto element. The returned loaner is
     * stored with setLoaner, so a null result clears it.
     */
    public abstract LOANER parseCloudLoaner(BookMark bookMark, Database database);

    public void parseCloudLoan(BookMark bookMark, Database database) {
        // Each child lookup below moves the navigator into a child element. The cursor is
        // therefore reset to the loan element before reading hash and notes, and again after every
        // block.
        bookMark.setCursorPosition();

        VTDNav vn = VTDHelp.getNavigatorAtBookMark(bookMark);

        mHash = VTDHelp.textForTag(vn, "hash");
        mNotes = VTDHelp.textForTag(vn, "loannotes");

        // When loandate is absent, the three fields keep their previous values. A NavException is
        // printed and skipped so the later dates are still read.
        try {
            if (vn.toElement(VTDNav.FIRST_CHILD, "loandate")) {
                mLoanDateYear = VTDHelp.intForTag(vn, "year");
                mLoanDateMonth = VTDHelp.intForTag(vn, "month");
                mLoanDateDay = VTDHelp.intForTag(vn, "day");
            }
        } catch (NavException e) {
            e.printStackTrace();
        }
        bookMark.setCursorPosition();

        try {
            if (vn.toElement(VTDNav.FIRST_CHILD, "duedate")) {
                mDueDateYear = VTDHelp.intForTag(vn, "year");
                mDueDateMonth = VTDHelp.intForTag(vn, "month");
                mDueDateDay = VTDHelp.intForTag(vn, "day");
            }
        } catch (NavException e) {
            e.printStackTrace();
        }
        bookMark.setCursorPosition();

        try {
            if (vn.toElement(VTDNav.FIRST_CHILD, "returndate")) {
                mReturnDateYear = VTDHelp.intForTag(vn, "year");
                mReturnDateMonth = VTDHelp.intForTag(vn, "month");
                mReturnDateDay = VTDHelp.intForTag(vn, "day");
            }
        } catch (NavException e) {
            e.printStackTrace();
        }
        bookMark.setCursorPosition();

        try {
            if (vn.toElement(VTDNav.FIRST_CHILD, "loanedto")) {
                // A new bookmark on the loanedto element is handed to the subclass, which may move
                // the navigator; the reset after this block returns it to the loan element.
                final LOANER loaner = parseCloudLoaner(new BookMark(vn), database);
                setLoaner(loaner);
            }
        } catch (NavException e) {
            e.printStackTrace();
        }
        bookMark.setCursorPosition();
    }

    /**
     * Sets each loan's rank to its index, so three loans get 0, 1 and 2. A null list loops zero
     * times because emptyIfNull gives size 0, so get is never called on it.
     */
    public static void fixRanks(List<? extends LoanV2Base> loans) {
        for (int i = 0; i < ListUtils.emptyIfNull(loans).size(); i++) {
            loans.get(i).setRank(i);
        }
    }

    /**
     * Writes hash and loannotes, then the loaner if one is set, then all three date elements in a
     * fixed order, all inside one loan element.
     */
    public void exportToCloudXML(XMLStringBuilder xmlBuilder) {
        xmlBuilder.appendOpenTag("loan");

        xmlBuilder.appendWithTagName(mHash, "hash");

        xmlBuilder.appendWithTagName(mNotes, "loannotes");

        if (getLoaner() != null) {
            getLoaner().exportToCloudXML(xmlBuilder);
        }

        exportCloudDate(xmlBuilder, mLoanDateYear, mLoanDateMonth, mLoanDateDay, "loandate");
        exportCloudDate(xmlBuilder, mDueDateYear, mDueDateMonth, mDueDateDay, "duedate");
        exportCloudDate(xmlBuilder, mReturnDateYear, mReturnDateMonth, mReturnDateDay, "returndate");

        xmlBuilder.appendCloseTag("loan");
    }

    /**
     * The date element is written even when empty; its parts appear only when all three values are
     * positive. Year 5, month 3, day 7 give 0005, 03, 07 and 0005/03/07. Locale.US keeps the
     * digits ASCII whatever the device locale.
     */
    private static void exportCloudDate(XMLStringBuilder xmlBuilder, int year, int month, int day, String prefix) {
        xmlBuilder.appendOpenTag(prefix);

        if ((year > 0) && (month > 0) && (day > 0)) {
            xmlBuilder.appendWithTagName(String.format(Locale.US, "%04d", year), "year");
            xmlBuilder.appendWithTagName(String.format(Locale.US, "%02d", month), "month");
            xmlBuilder.appendWithTagName(String.format(Locale.US, "%02d", day), "day");
            xmlBuilder.appendWithTagName(String.format(Locale.US, "%04d/%02d/%02d", year, month, day), "date");
        }
        xmlBuilder.appendCloseTag(prefix);
    }

    public boolean hasReturnDate() {
        // Any non-zero part counts here, so negative values report a return date even though
        // exportCloudDate writes no parts for them.
        return (mReturnDateYear != 0) && (mReturnDateMonth != 0) && (mReturnDateDay != 0);
    }

    /**
     * Unlike the cloud export, only the loaner's display name and the localized loan and due dates
     * are written. TextUtils.isEmpty also skips a null date string.
     */
    public void exportToTemplateXML(XMLStringBuilder xmlBuilder) {
        xmlBuilder.appendOpenTag("loan");

        if (getLoaner() != null) {
            getLoaner().exportToTemplateXML(xmlBuilder);
        }

        final String loanDateString = CLZStringUtils.localizedDate(mLoanDateYear, mLoanDateMonth, mLoanDateDay, false);
        if (!TextUtils.isEmpty(loanDateString)) {
            xmlBuilder.append("<loandate><date>");
            xmlBuilder.append(loanDateString);
            xmlBuilder.append("</date></loandate>");
        }

        final String dueDateString = CLZStringUtils.localizedDate(mDueDateYear, mDueDateMonth, mDueDateDay, false);
        if (!TextUtils.isEmpty(dueDateString)) {
            xmlBuilder.append("<duedate><date>");
            xmlBuilder.append(dueDateString);
            xmlBuilder.append("</date></duedate>");
        }

        xmlBuilder.appendCloseTag("loan");
    }

    public String debugDescription() {
        final StringBuilder sb = new StringBuilder();

        sb.append("LOAN:\n");

        sb.append("note: ");
        sb.append(mNotes);
        sb.append("\n");

        // Unset dates print as 0000/00/00, and a null note appears as the text "null".
        sb.append(String.format(Locale.US, "loand: %04d/%02d/%02d\n", mLoanDateYear, mLoanDateMonth, mLoanDateDay));
        sb.append(String.format(Locale.US, "dued: %04d/%02d/%02d\n", mDueDateYear, mDueDateMonth, mDueDateDay));
        sb.append(String.format(Locale.US, "retd: %04d/%02d/%02d\n", mReturnDateYear, mReturnDateMonth, mReturnDateDay));

        if (getLoaner() != null) {
            sb.append(getLoaner().debugDescription()).append("\n");
        }

        return sb.toString();
    }

    public void duplicateTo(LoanV2Base dupe, Collectible dupeOwner) {
    }
}
