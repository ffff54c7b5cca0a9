/*
 * Holds one loan of a Movie to a Loaner, with the loan date, due date and return date each stored
 * as year, month and day int columns. The loaner reference is refreshed when a loan is read, so
 * toTemplateXML can use the loaner's display name directly. The template output covers the loaner
 * name, loan date and due date.
 */
package com.renvinia.android.entity;

import com.renvinia.CLZStringUtils;
import com.renvinia.XMLStringBuilder;
import com.j256.ormlite.field.DatabaseField;

@Deprecated
public class Loan {

    private static final String LOG = Loan.class.getCanonicalName();

    @SuppressWarnings("unused")
    @DatabaseField(generatedId = true)
    protected int id;

    @DatabaseField(foreign = true)
    protected Movie movie;

    /**
     * foreignAutoRefresh makes ORMLite load the full Loaner row when a Loan is queried, rather
     * than only its id. The display name lookup in toTemplateXML depends on that.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    protected Loaner loaner;

    @DatabaseField
    protected int loanDateYear;

    @DatabaseField
    protected int loanDateMonth;

    @DatabaseField
    protected int loanDateDay;

    @DatabaseField
    protected int loanDueDateYear;

    @DatabaseField
    protected int loanDueDateMonth;

    @DatabaseField
    protected int loanDueDateDay;

    /**
     * The return date is stored and exposed through accessors, but toTemplateXML does not write
     * it.
     */
    @DatabaseField
    protected int loanReturnYear;

    @DatabaseField
    protected int loanReturnMonth;

    @DatabaseField
    protected int loanReturnDay;

    /**
     * The outer tag is always written, so a loan with no loaner and no dates gives an empty
     * element. The loanedto block needs both a loaner and a non-empty display name.
     */
    public XMLStringBuilder toTemplateXML(XMLStringBuilder xmlStringBuilder, String tagName) {

        xmlStringBuilder.append("<").append(tagName).append(">");

        if (loaner != null) {
            String name = loaner.displayName;
            if (name != null && name.length() > 0) {
                xmlStringBuilder.appendOpenTag("loanedto");
                xmlStringBuilder.appendWithTagName(loaner.displayName, "displayname");
                xmlStringBuilder.appendCloseTag("loanedto");
            }
        }

        // Each date is written only when CLZStringUtils.localizedDate returns a non-empty string.
        // Both dates are formatted with the same false argument, and the localized text goes
        // inside a date element under loandate or duedate.
        String loanDateStr = CLZStringUtils.localizedDate(loanDateYear, loanDateMonth, loanDateDay, false);
        if (loanDateStr.length() > 0) {
            xmlStringBuilder.append("<loandate><date>");
            xmlStringBuilder.append(loanDateStr);
            xmlStringBuilder.append("</date></loandate>");
        }

        String dueDateStr = CLZStringUtils.localizedDate(loanDueDateYear, loanDueDateMonth, loanDueDateDay, false);
        if (dueDateStr.length() > 0) {
            xmlStringBuilder.append("<duedate><date>");
            xmlStringBuilder.append(dueDateStr);
            xmlStringBuilder.append("</date></duedate>");
        }

        xmlStringBuilder.append("</").append(tagName).append(">");

        return xmlStringBuilder;
    }

    public Movie getMovie() {
        return movie;
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
    }

    public Loaner getLoaner() {
        return loaner;
    }

    public void setLoaner(Loaner loaner) {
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
