package com.renvinia.android.database;

/**
 * A database object that is found or created by one unique string column
 * (see Database.getOrInsertDBObject); setIdentifier puts that string into a new object.
 */
public interface StringIdentifyableDBObject
{
    void setIdentifier(String identifier);
}
