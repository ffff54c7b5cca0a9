/*
 * Binds the generic loan base to Movie collectibles and LoanerV2 loaners, keeping both as foreign
 * columns under the "collectible" and "loaner" names the base declares. It also builds the loaner
 * while a cloud loan is being parsed.
 */
package com.renvinia.android.entity;

import com.renvinia.android.database.Database;
import com.renvinia.android.util.VTDHelp;
import com.j256.ormlite.field.DatabaseField;
import com.ximpleware.BookMark;
import com.ximpleware.VTDNav;

public class LoanV2 extends LoanV2Base<Movie, LoanerV2> {
    @DatabaseField(columnName = "collectible", foreign = true)
    private Movie mCollectible;

    @DatabaseField(
            columnName = "loaner",
            foreign = true,
            foreignAutoRefresh = true)
    private LoanerV2 mLoanerV2;

    @Override
    public Movie getCollectible() {
        return mCollectible;
    }

    @Override
    public void setCollectible(Movie collectible) {
        mCollectible = collectible;
    }

    @Override
    public LoanerV2 getLoaner() {
        return mLoanerV2;
    }

    @Override
    public void setLoaner(LoanerV2 loanerV2) {
        mLoanerV2 = loanerV2;
    }

    @Override
    public LoanerV2 parseCloudLoaner(BookMark bookMark, Database database) {
        final VTDNav vn = VTDHelp.getNavigatorAtBookMark(bookMark);
        final LoanerV2 loaner = LoanerV2.getOrInsertLoaner(database, VTDHelp.textForTag(vn, "displayname"));
        if (loaner != null) {
            loaner.parseConnectLoaner(bookMark, database);
        }

        bookMark.setCursorPosition();

        return loaner;
    }

    @Override
    public void duplicateTo(LoanV2Base dupe, Collectible dupeOwner) {
        super.duplicateTo(dupe, dupeOwner);
    }
}
