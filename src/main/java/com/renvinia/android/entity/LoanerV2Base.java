/*
 * Stores a loaner in the "loanerv2" table with display name, sort name, email and address, and
 * moves these values between the database and XML. parseConnectLoaner copies all four from a
 * loanedto element and leaves saving to the subclass's saveChanges. The two export methods write a
 * full cloud form and a template form that holds only the display name. The display name also
 * serves as the string identifier.
 */
package com.renvinia.android.entity;

import com.renvinia.XMLStringBuilder;
import com.renvinia.android.database.Database;
import com.renvinia.android.database.StringIdentifyableDBObject;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

@DatabaseTable(tableName = LoanerV2Base.TABLE_NAME)
public abstract class LoanerV2Base implements StringIdentifyableDBObject {
    public static final String TABLE_NAME = "loanerv2";

    public static final String COLUMN_NAME_ID = "id";
    @DatabaseField(generatedId = true, columnName = COLUMN_NAME_ID)
    private int mID;

    public static final String COLUMN_NAME_DISPLAYNAME = "displayname";
    /**
     * Indexed; setIdentifier writes here, so this is the value a loaner is identified by.
     */
    @DatabaseField(columnName = COLUMN_NAME_DISPLAYNAME, index = true)
    private String mDisplayName;

    public static final String COLUMN_NAME_SORTNAME = "sortname";
    @DatabaseField(columnName = COLUMN_NAME_SORTNAME)
    private String mSortName;

    public static final String COLUMN_NAME_EMAIL = "email";
    @DatabaseField(columnName = COLUMN_NAME_EMAIL)
    private String mEmail;

    public static final String COLUMN_NAME_ADDRESS = "address";
    @DatabaseField(columnName = COLUMN_NAME_ADDRESS)
    private String mAddress;

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getSortName() {
        return mSortName;
    }

    public void setSortName(String sortName) {
        mSortName = sortName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    @Override
    public void setIdentifier(String identifier) {
        // The identifier is the display name, so setting one overwrites the other.
        mDisplayName = identifier;
    }

    protected abstract void saveChanges(Database database);

    /**
     * All four fields are overwritten from the element in one pass and then saved once. The caller
     * must have placed the bookmark on the loanedto element.
     */
    public void parseConnectLoaner(BookMark bookMark, Database database) {
        final VTDNav vn = VTDHelp.getNavigatorAtBookMark(bookMark);

        mDisplayName = VTDHelp.textForTag(vn, "displayname");
        mSortName = VTDHelp.textForTag(vn, "sortname");
        mEmail = VTDHelp.textForTag(vn, "email");
        mAddress = VTDHelp.textForTag(vn, "address");

        saveChanges(database);
    }

    public void exportToCloudXML(XMLStringBuilder xmlBuilder) {
        xmlBuilder.appendOpenTag("loanedto");

        xmlBuilder.appendWithTagName(mDisplayName, "displayname");
        // The sort name is written twice, under lastname and sortname, while parseConnectLoaner
        // reads only sortname back.
        xmlBuilder.appendWithTagName(mSortName, "lastname");
        xmlBuilder.appendWithTagName(mSortName, "sortname");
        xmlBuilder.appendWithTagName(mEmail, "email");
        xmlBuilder.appendWithTagName(mAddress, "address");

        xmlBuilder.appendCloseTag("loanedto");
    }

    public void exportToTemplateXML(XMLStringBuilder xmlBuilder) {
        xmlBuilder.appendOpenTag("loanedto");

        xmlBuilder.appendWithTagName(mDisplayName, "displayname");

        xmlBuilder.appendCloseTag("loanedto");
    }

    public String debugDescription() {
        // Fields are joined with "/", and a null field appears as the text "null".
        return getDisplayName() + "/" + getSortName() + "/" + getEmail() + "/" + getAddress();
    }
}
