package com.renvinia.android.sorting;

/**
 * What kind of value a sort option sorts on; the sort screen words its ascending / descending
 * choices after it.
 */
public enum SortClass {
	TEXT,
	NUMBER,
	DATE
}
