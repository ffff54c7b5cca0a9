package com.renvinia.android.entity;

import com.renvinia.android.database.Database;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Loaner of the "loanerv2" table, found or created by display name.
 */
@DatabaseTable(tableName = LoanerV2Base.TABLE_NAME)
public class LoanerV2 extends LoanerV2Base {

    /**
     * Returns null for an empty name.
     */
    public static LoanerV2 getOrInsertLoaner(Database database, String displayName) {
        return database.getOrInsertDBObject(LoanerV2.class, COLUMN_NAME_DISPLAYNAME, displayName);
    }

    @Override
    protected void saveChanges(Database database) {
        try {
            database.getDaoForClass(LoanerV2.class).update(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
