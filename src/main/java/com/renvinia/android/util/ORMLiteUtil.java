package com.renvinia.android.util;

public class ORMLiteUtil {

    /**
     * "alias.column", for raw selects over joined tables.
     */
    public static String append(String tableAlias, String columnName) {
        return tableAlias + "." + columnName;
    }
}
