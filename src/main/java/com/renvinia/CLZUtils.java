/*
 * Small shared helpers: conversions between dp and pixels using the system display density,
 * reading date parts and Unix timestamps in seconds with a fresh default-zone Calendar per call,
 * lenient parsing of numbers and yes/no strings, and collection helpers. Each method is static and
 * keeps no state.
 */
package com.renvinia;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CLZUtils {

	/**
	 * Reads the density again on every call from Resources.getSystem(), so the conversions need no
	 * Context.
	 */
	private static float density() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return metrics.density;
	}

	public static int convertDpToPixel(int dp) {
		// Rounds to the nearest pixel, for example 3 dp at density 1.5 is 4.5, which rounds to 5.
		return Math.round(dp * density());
	}

	public static float convertDpToPixel(float dp) {
		return dp * density();
	}

	public static int convertPixelsToDp(int px) {
		return Math.round(px / density());
	}

	public static float convertPixelsToDp(float px) {
		return px / density();
	}

	/** Month runs from 1 (January) to 12. */
	public static int getYear(Date date) {
		// Calendar.getInstance uses the default time zone, so a Date near midnight can fall on
		// different days in different zones.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}

	public static int getMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.MONTH counts from 0, so adding 1 gives 1 for January.
		return calendar.get(Calendar.MONTH) + 1;
	}

	public static int getDayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static int todayYear() {
		return getYear(new Date());
	}

	public static int todayMonth() {
		return getMonth(new Date());
	}

	public static int todayDayOfMonth() {
		return getDayOfMonth(new Date());
	}

	/** Seconds since the epoch for midnight (local time) of the given day; month 1..12. */
	public static long getUnixTimeStampFor(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current time's fields, including milliseconds, which set() does not
		// touch.
		calendar.clear();
		// Converts month 1..12 to Calendar's 0-based month, for example (2020, 3, 15) gives March
		// 15, 00:00:00 local time.
		calendar.set(year, month - 1, day, 0, 0, 0);
		return calendar.getTimeInMillis() / 1000L;
	}

	/** Seconds since the epoch for the given date. */
	public static long getUnixTimeStampForDate(Date date) {
		if (date == null) {
			return 0;
		}
		return date.getTime() / 1000L;
	}

	public static int safeParseInt(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			// Null, non-numeric input and out-of-range input all give 0, for example "4.2" or
			// "3000000000", so a failed parse cannot be told apart from "0".
			return 0;
		}
	}

	public static boolean safeParseBooleanYesNo(String s) {
		// Only "yes" in any case, after trimming, counts as true, so "y" and null give false.
		return s != null && s.trim().equalsIgnoreCase("yes");
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static <T> List<T> wrapInList(T item) {
		List<T> list = new ArrayList<T>();
		list.add(item);
		return list;
	}
}
