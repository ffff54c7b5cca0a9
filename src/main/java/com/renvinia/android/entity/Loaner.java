package com.renvinia.android.entity;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Lookup list in the "loaner" table, used by the old Loan rows.
 */
@Deprecated
@DatabaseTable(tableName = Loaner.TABLE_NAME)
public class Loaner extends LoanerBase {
    public static final String TABLE_NAME = "loaner";
}
