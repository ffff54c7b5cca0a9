package com.renvinia.android.entity;

/**
 * Lookup base of Genre; the table is named by the subclass.
 */
public class GenreBase extends LookUpItem {
}
