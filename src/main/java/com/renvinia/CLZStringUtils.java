/*
 * Stateless static helpers for display and data text. They cover month-name dates from
 * DateFormatSymbols, small XML fragments built with XMLStringBuilder, price and US-dollar parsing,
 * comparisons that treat empty as null, joining with separators, accent-stripping normalization,
 * search-highlight spans, IMDb number and URL handling, and duration strings. Several build on one
 * another: equalsCaseInsensitive and notEqual go through equals. sanitizedImdbString chains the
 * two IMDb methods. The name-ordering helpers rely on concatWithSeparator skipping empty parts.
 */
package com.renvinia;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import jarjar.org.apache.commons.lang3.StringEscapeUtils;
import jarjar.org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.jarjar.digest.DigestUtils;
import org.apache.commons.collections4.ListUtils;

public class CLZStringUtils {
	
	private static final String LOG = "com.renvinia.CLZStringUtils";
	
	/**
	 * Replacement token used by newLinesToBRString and addBreaks.
	 */
	private static final String BR = "<br/>";
	
	public static String removeCurrency(String s) {
		// Example: "$1,234.50" becomes "1234.50"; a minus sign is removed too, and more than one
		// point is kept as is.
		return s.replaceAll("[^\\d.]", ""); // this removes all characters except decimal digits 0..9 and decimal point . 
	}
	
	public static String localizedDayMonth(Date date, boolean shortMonth)
	{
		return localizedDayMonth(CLZUtils.getMonth(date), CLZUtils.getDayOfMonth(date), shortMonth);
	}
	
	/**
	 * Takes a 1-based month, clamps it above at 12 and turns it into a 0-based index into the
	 * default locale's month names. With month 3 and day 5 in an English locale it returns "Mar
	 * 5". A day without a month gives "".
	 */
	public static String localizedDayMonth(int month, int day, boolean shortMonth)
	{
		String monthS = "";
		String dayS = "";
		
		if (month > 0)
		{
			if (month > 12)
				month = 12;
			month--;
			if (month <=  new DateFormatSymbols().getShortMonths().length)
			{
				if(shortMonth) {
					monthS = new DateFormatSymbols().getShortMonths()[month];
				} else {
					monthS = new DateFormatSymbols().getMonths()[month];
				}
			}
		}
		
		if (day > 0)
		{
			dayS = Integer.toString(day);
		}
		
		if (monthS.length() > 0)
		{
			if (dayS.length() > 0)
				return monthS + " " + dayS;
			else
				return monthS;
		}
		return "";
	}
	
	public static String localizedDate(Date date, boolean shortMonth)
	{
		return localizedDate(CLZUtils.getYear(date), CLZUtils.getMonth(date), CLZUtils.getDayOfMonth(date), shortMonth);
	}
	
	/**
	 * Same logic as localizedDayMonth, but the month names come from the given locale instead of
	 * the default one.
	 */
	public static String localizedMonthDayDate(Locale loc, int month, int day, boolean shortMonth)
	{
		String monthS = "";
		String dayS = "";
		DateFormatSymbols dfs = DateFormatSymbols.getInstance(loc);
		if (month > 0)
		{
			if (month > 12)
				month = 12;
			month--;
			if (month <= dfs.getShortMonths().length)
			{
				if(shortMonth) {
					monthS = dfs.getShortMonths()[month];
				} else {
					monthS = dfs.getMonths()[month];
				}
			}
		}
		
		if (day > 0)
		{
			dayS = Integer.toString(day);
		}
		
		if (monthS.length() > 0)
		{
			if (dayS.length() > 0)
				return monthS + " " + dayS;
			else
				return monthS;
		}
		return "";
	}
	
	/**
	 * The year decides whether anything is returned: with year 0 the result is "" even if month
	 * and day are set. With a year y, month 3 and day 5 it returns "Mar 5, " followed by y. A day
	 * without a month is dropped, leaving only the year.
	 */
	public static String localizedDate(int year, int month, int day, boolean shortMonth) {
		String yearS = "";
		String monthS = "";
		String dayS = "";
		
		if (year > 0)
			yearS = Integer.toString(year);
		
		if (month > 0)
		{
			if (month > 12)
				month = 12;
			month--;
			if (month <= new DateFormatSymbols().getShortMonths().length)
			{
				if(shortMonth) {
					monthS = new DateFormatSymbols().getShortMonths()[month];
				} else {
					monthS = new DateFormatSymbols().getMonths()[month];
				}
			}
		}
		
		if (day > 0)
		{
			dayS = Integer.toString(day);
		}
		
		if (yearS.length() > 0)
		{
			if (monthS.length() > 0)
			{
				if (dayS.length() > 0)
					return monthS + " " + dayS + ", " + yearS;
				else 
					return monthS + " " + yearS;
			}
			else
				return yearS;
		}
		
		return "";
	}
	
	/**
	 * Only the user name is XML-escaped; appName and action are inserted as given. The password is
	 * sent as its MD5 hex digest, and a null appVersion becomes an empty element.
	 */
	public static String getCLZCloudMetaHeader(String appName, String appVersion, String userName, String userPassword, String action) {
		return "" +
			"<meta>" +
				"<appname>" + appName + "</appname>" +
				"<appversion>" + (appVersion == null ? "" : appVersion) + "</appversion>" +
				"<platform>A</platform>" +
				"<user>" +
				"<name>" + StringEscapeUtils.escapeXml(userName) + "</name>" +
				"<password>" + DigestUtils.md5Hex(userPassword) + "</password>" +
				"</user>" +
				"<action>" + action + "</action>" +
			"</meta>";
	}
	
	/**
	 * Writes each positive part as its own element and adds a zero-padded date element joined by
	 * dash. For example, year 5, month 3, day 7 with "-" gives "0005-03-07". The date element
	 * needs a year, and a day is only used together with a month.
	 */
	public static String dateToXML(int year, int month, int day, String elementName, String dash)
	{
		XMLStringBuilder sb = new XMLStringBuilder();
		sb.append("<").append(elementName).append(">");
		
		if (year > 0)
		{
			sb.append("<year>");
			sb.appendWithTagName(year, "displayname");
			sb.append("</year>");
		}
		if (month > 0)
			sb.appendWithTagName(month, "month");
		if (day > 0)
			sb.appendWithTagName(day, "day");
		
		if (year > 0 && month > 0 && day > 0)
			sb.appendWithTagName(String.format("%04d%s%02d%s%02d", year, dash, month, dash, day), "date");
		else if(year > 0 && month > 0)
			sb.appendWithTagName(String.format("%04d%s%02d", year, dash, month), "date");
		else if (year > 0)
			sb.appendWithTagName(String.format("%04d", year), "date");

		
		sb.append("</").append(elementName).append(">");
		return sb.toString();
	}
	
	public static String dateToXML(int year, int month, int day, String elementName)
	{
		return dateToXML(year, month, day, elementName, "-");
	}
	
	/**
	 * Unlike dateToXML, the date element is always written; it is empty whenever year is not
	 * positive, because localizedDate then returns "".
	 */
	public static String localizedDateToXML(int year, int month, int day, boolean shortMonth, String elementName)
	{
		XMLStringBuilder sb = new XMLStringBuilder();
		sb.append("<").append(elementName).append(">");
		
		if (year > 0)
		{
			sb.append("<year>");
			sb.appendWithTagName(year, "displayname");
			sb.append("</year>");
		}
		if (month > 0)
			sb.appendWithTagName(month, "month");
		if (day > 0)
			sb.appendWithTagName(day, "day");
		
		sb.appendOpenTag("date");
		sb.append(localizedDate(year, month, day, shortMonth));
		sb.appendCloseTag("date");
		
		sb.append("</").append(elementName).append(">");
		return sb.toString();
	}
	
	public static String getNewConnectHash() {
		// Yields 32 hexadecimal characters from a random UUID.
		return UUID.randomUUID().toString().replaceAll("-", ""); // must not contain - chars
	}
	
	/**
	 * Empty sequences are turned into null first, so "" and null count as equal.
	 */
	public static boolean equals(CharSequence charSequence1, CharSequence charSequence2) {
		if (charSequence1 != null && charSequence1.length() == 0) {
			charSequence1 = null;
		}
		if (charSequence2 != null && charSequence2.length() == 0) {
			charSequence2 = null;
		}
		return StringUtils.equals(charSequence1, charSequence2);
	}
	
	public static boolean notEqual(String one, String two) {
		return !equals(one, two);
	}
	
	/**
	 * Lowercases with the default locale and then delegates, so empty and null still match each
	 * other here.
	 */
	public static boolean equalsCaseInsensitive(String charSequence1, String charSequence2) {
		if (charSequence1 != null) {
			charSequence1 = charSequence1.toLowerCase();
		}
		if (charSequence2 != null) {
			charSequence2 = charSequence2.toLowerCase();
		}
		return equals(charSequence1, charSequence2);
	}
	
	/**
	 * Normalizes a price to two decimals, truncating rather than rounding. "007.5" becomes "7.50",
	 * "12.345" becomes "12.34" and ".5" becomes "0.50". A string with no point keeps only its
	 * digits.
	 */
	public static String fixPriceValue(String str){
		if(StringUtils.isEmpty(str)){
			return str;
		}else {
			String[] arr = str.split("\\.");
			if (arr.length>1){//if price contains decimal part
				String intPart = null;
				String decimalPart = null;
				// An integer part that is empty or all zeros becomes "0".
				intPart = StringUtils.defaultIfEmpty(StringUtils.stripStart(onlyDigits(arr[0]), "0"), "0");
				String decimalTemp = onlyDigits(arr[1]);
				if (decimalTemp.length()>2){
					decimalPart = decimalTemp.substring(0, 2);
				} else if (decimalTemp.length()==1){
					decimalPart = decimalTemp + "0";
				} else if (decimalTemp.length()==0){
					decimalPart = "00";
				} else {
					decimalPart = decimalTemp;
				}
				return concatWithSeparator(intPart, decimalPart,  ".");
			} else if(str.contains(".")){//if price contains empty decimal part
				// String.split drops trailing empty strings, so "12." yields one element and lands
				// here, giving "12.00".
				return str + "00";
			} else {
				return onlyDigits(str);
			}
		}

	}
	
	
	/**
	 * Uses the same pattern as removeCurrency, so points survive; null or empty input is returned
	 * unchanged.
	 */
	private static String onlyDigits(String str) {
		if(StringUtils.isNotEmpty(str)){
			return str.replaceAll("[^\\d.]", "");
		} 
		return str;
	}
	
	/**
	 * Truncates the part after the last . symbol to two digits.
	 * 11.0000 will be transformed to 11.00
	 */
	private static String twoDigitsAfterPoint(String str){
		if(StringUtils.isNotEmpty(str)){
			String[] arr = str.split("\\.");
			if(arr.length > 1){
				String sub = arr[arr.length - 1];
				if(sub.length() > 2){
					sub = sub.substring(0, 2);
				}
				String prefix = "";
				// Rebuilds every segment before the last one with its point, so "1.2.345" becomes
				// "1.2.34".
				for (int i = 0; i < arr.length - 1; i++) {
					prefix = prefix + arr[i] + ".";
				}
				str = prefix + sub;
			}
		}
		return str;
	}
	
	
	/**
	 * For example, ("b", "a", ", ") gives "b, a". If one side is empty the other is returned
	 * without a separator, and if both are empty the result is null.
	 */
	public static String concatWithSeparator(String a, String b, String separator) {
		if(StringUtils.isNotEmpty(a) && StringUtils.isNotEmpty(b)){
			return a + separator + b;
		} else if(StringUtils.isNotEmpty(a)){
			return a;
		} else if(StringUtils.isNotEmpty(b)){
			return b;
		}
		return null;
	}
	
	public static CharSequence concatCharSequenceWithSeparatorNotNull(CharSequence a, CharSequence b, CharSequence separator) {
		if (StringUtils.isNotEmpty(a) && StringUtils.isNotEmpty(b)){
			// TextUtils.concat is used so that spans on a Spanned input are kept; if both parts
			// are empty the method returns "" rather than null.
			return TextUtils.concat(a, separator, b);
		} else if (StringUtils.isNotEmpty(a)){
			return a;
		} else if (StringUtils.isNotEmpty(b)){
			return b;
		}
		
		return "";
	}
	
	public static String concatWithSeparatorNotNull(String a, String b, String separator) {
		if(StringUtils.isNotEmpty(a) && StringUtils.isNotEmpty(b)){
			return a + separator + b;
		} else if(StringUtils.isNotEmpty(a)){
			return a;
		} else if(StringUtils.isNotEmpty(b)){
			return b;
		}
		
		return "";
	}
	
	public static String getEditTextString(EditText editText) {
		String string = null;
		// Returns null when the view or its text is null, and "" for an empty field.
		if ( editText != null && editText.getText() != null ) {
			string = editText.getText().toString();
		}
		
		return string;
	}
	
	public static String firstNameLastNameSortName (String firstName, String lastName) {
		String fullName = "";
		// Puts the last name first, for example "b, a"; if either name is empty the other is
		// returned alone.
		fullName = CLZStringUtils.concatWithSeparator(lastName, firstName, ", ");
		
		return fullName;
	}

	//from seconds to mm:ss string
	public static String secondsToMinSec(int seconds){
		// Example: 125 gives mod 5 and dev 2, so the result is "2:05". Minutes are not folded into
		// hours, so 3725 gives "62:05".
		int mod = seconds % 60;
		int dev = (seconds - mod) / 60;
		return String.format("%d:%02d", dev, mod);
	}
	
	/**
	 * Removes everything but digits and colons. "2:05" gives 125, and only the first two parts are
	 * read, so "1:02:03" gives 62. A part that fails to parse is logged and adds 0, so ":30" gives
	 * 30.
	 */
	public static int minSecToSeconds(String string){
		int acc = 0;
		
		if (!TextUtils.isEmpty(string)) {
			String nonDigits = string.replaceAll("[^\\d:]", "");
			String[] parts = nonDigits.split(":");
			if (parts.length == 1) {
				try {
					acc = Integer.parseInt(parts[0]);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			} else if (parts.length > 1) {
				try {
					acc = 60 * Integer.parseInt(parts[0]);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
				try {
					acc += Integer.parseInt(parts[1]);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		}
		
		return acc;
	}
	
	public static String newLinesToBRString(String value){
		// The two-character pairs are replaced first, so a CRLF or LFCR pair becomes one BR rather
		// than two.
		return value.replaceAll("\\r\\n", BR).replaceAll("\\n\\r", BR).replaceAll("\\r", BR).replaceAll("\\n", BR);	
	}

	public static String addBreaks(String original) {
		String clz  = original;
		if (StringUtils.isEmpty(original)) { 
			return clz;//original is the same
		}else {
			// Only line feeds are replaced; carriage returns stay in the text.
			clz = original.replaceAll("\\n", BR);
			return clz;
		}
	}
	
	public static String concat (List<String> stringList, String separator){
		
		// A null or empty list gives null. Null elements are written as "null" by StringBuilder.
		if (ListUtils.emptyIfNull(stringList).size()==0){
			return null;
		}
		
		StringBuilder strBuilder = new StringBuilder();
		
		if (ListUtils.emptyIfNull(stringList).size()>=1){
			strBuilder.append(stringList.get(0));
		}
		
		for (int i = 1; i < stringList.size(); i++ ){
			strBuilder.
				append(separator).
				append(stringList.get(i));
		}
		
		return strBuilder.toString();
	}
	
	public static String concatNotNull (List<String> stringList, String separator){
		
		// Same joining as concat, but a null or empty list gives "".
		if (ListUtils.emptyIfNull(stringList).size()==0){
			return "";
		}
		
		StringBuilder strBuilder = new StringBuilder();
		
		if (ListUtils.emptyIfNull(stringList).size()>=1){
			strBuilder.append(stringList.get(0));
		}
		
		for (int i = 1; i < stringList.size(); i++ ){
			strBuilder.
			append(separator).
			append(stringList.get(i));
		}
		
		return strBuilder.toString();
	}

	public static char firstCharacter(String string) {
		// Returns char 0 for null or empty input; otherwise it returns the first character in
		// lowercase.
		if ( TextUtils.isEmpty(string) || string.length() < 1 ) {
			return (char) 0;
		}
		
		return string.substring(0, 1).toLowerCase().charAt(0);
	}

	/**
	 * Empty or unparsable input gives 0, the same result as a literal "0".
	 */
	public static int safeParseInt(String string) {
		int value = 0;
		if ( !TextUtils.isEmpty(string) ) {
			try {
				value = Integer.parseInt(string);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**
	 * This method normalizes Strings for sorting purposes and
	 * stripping accents in Strings consequently. Precondition
	 * is that ordering is done locale insensitive by comparing
	 * Strings using String's natural order. 
	 * 
	 */
	public static String normalizeForSorting(String value) {
		String normalizedString = null;
		
		if (!TextUtils.isEmpty(value)) {
			// For example, "Éclair" becomes "eclair"; empty input gives null.
			normalizedString = StringUtils.stripAccents(value).toLowerCase();
		}
		
		return normalizedString;
	}
	
	public static String normalizeForSortingNotNull(String value) {
		String normalizedString = null;
		
		if (!TextUtils.isEmpty(value)) {
			// Same as normalizeForSorting, except that empty input gives "".
			normalizedString = StringUtils.stripAccents(value).toLowerCase();
		} else {
			normalizedString = "";
		}
		
		return normalizedString;
	}
	
	public static boolean beginsWithVowel(String value) {
		if (!TextUtils.isEmpty(value)) {
			String vowels = "AEIOUaeiou";
			char charAt = value.charAt(0);
			// Only ASCII vowels count, so an accented vowel such as 'É' returns false.
			if (vowels.indexOf(charAt) != -1) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Parses USD formated prices to a cent integer. E.g. 1,000.99$ would return 100099.
	 */
	public static int parseUsDollarCents(String value) {
		int cents = 0;
		
		if (!TextUtils.isEmpty(value)) {
			// Parsing starts at position 0 and stops at the first character it cannot use.
			// "1,000.99$" gives 1000.99, but a leading "$" makes parse return null, which leaves
			// 0.
			DecimalFormat usdFormatter = (DecimalFormat) NumberFormat.getInstance(new Locale("en", "US"));
			usdFormatter.setParseBigDecimal(true);
			BigDecimal number = (BigDecimal) usdFormatter.parse(value, new ParsePosition(0));
			if (number != null) {
				try {
					// Example: 1000.99 becomes 100099. Extra decimals are cut toward zero, so
					// "1.999" gives 199. A value too large for an int is logged and leaves 0.
					cents = number.movePointRight(2).setScale(0, RoundingMode.DOWN).intValueExact();
				} catch (ArithmeticException e) {
					e.printStackTrace();
				}
			}
		}
		
		return cents;
	}
	
	public static String usDollarCentsToDisplayString(int cents) {
		String displayString = "";
		// Zero or negative cents give ""; 100099 formats as "$1,000.99".
		if (cents > 0) {
			BigDecimal usDollarsValue = new BigDecimal(cents).movePointLeft(2);
			NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(new Locale("en", "US"));
			displayString = currencyFormatter.format(usDollarsValue);
		}
		
		return displayString;
	}

	public static String normalizeForSearching(String value) {
		String normalizedString = null;
		
		if (!TextUtils.isEmpty(value)) {
			// Same normalization as normalizeForSorting; empty input gives null.
			normalizedString = StringUtils.stripAccents(value).toLowerCase();
		}
		
		return normalizedString;
	}
	
	public static String normalizeForSearchingNotNull(String value) {
		String normalizedString = null;
		
		if (!TextUtils.isEmpty(value)) {
			// Empty input gives "" instead of null.
			normalizedString = StringUtils.stripAccents(value).toLowerCase();
		} else {
			normalizedString = "";
		}
		
		return normalizedString;
	}
	
	public static String normalizeForSearchingAndSortingNotNull(String value) {
		String normalizedString = null;
		
		// Same result as normalizeForSearchingNotNull.
		if (!TextUtils.isEmpty(value)) {
			normalizedString = StringUtils.stripAccents(value).toLowerCase();
		} else {
			normalizedString = "";
		}
		
		return normalizedString;

	}

	/**
	 * Finds matches in the lowercased, accent-stripped query but colours the same positions in the
	 * original query, so it assumes normalization keeps positions aligned. For example, "Café
	 * café" with "cafe" is coloured at 0 and at 5, four characters each. Returns null when either
	 * input is empty.
	 */
	public static Spannable getHighlightedSpannableForString(String query, String toHighlight, int color) {
		if (TextUtils.isEmpty(query) || TextUtils.isEmpty(toHighlight)) {
			return null;
		}
		
		String normalizedQuery = CLZStringUtils.normalizeForSearching(query.toLowerCase());
		
		String normalizedToHighlight = CLZStringUtils.normalizeForSearching(toHighlight.toLowerCase());
		
		Spannable highlightedString = new SpannableString(query);
		int index = 0;
		
		if (normalizedQuery == null) {
			normalizedQuery = "";
		}
		
		if (normalizedToHighlight == null) {
			normalizedToHighlight = "";
		}
		
		while (true) {
			index = normalizedQuery.indexOf(normalizedToHighlight, index);
			if (index == -1) {
				return highlightedString;
			}
			// Skips any match whose span would run past the end of the original text.
			if (toHighlight.length() + index <= highlightedString.length()) {
				highlightedString.setSpan(new ForegroundColorSpan(color), index, index + toHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Moving on by one instead of by the match length also finds overlapping matches;
			// "aaa" with "aa" is coloured at 0 and at 1.
			index++;
		}
	}
	
	
	public static String beautifyImdbRatingString(String imdbRating) {
		String beautifiedImdbRating;

		if (TextUtils.isEmpty(imdbRating)) {
			beautifiedImdbRating = "";
		} 
		else if (equals(imdbRating, "0") || equals(imdbRating, "0.0") || equals(imdbRating, "0,0")) {
			beautifiedImdbRating = "";
		}
		else if (!TextUtils.isEmpty(imdbRating) && !imdbRating.contains(".")) {
			// A rating without a point, such as "7", becomes "7.0".
			beautifiedImdbRating = imdbRating + ".0"; // force to show at least one
														// decimal
		}
		else {
			beautifiedImdbRating = imdbRating;
		}
		
		return beautifiedImdbRating;
	}

	public static String stripIllegalCharactersForXml10(String input) {
	    // Deletes every char outside the listed ranges, such as control characters below space
	    // other than tab, line feed and carriage return.
	    return input.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\uD800\\uDC00-\\uDBFF\\uDFFF]", "");
	}

	public static String imdbNumberToUrlStringWithTracking(String imdbNumber) {
		if (TextUtils.isEmpty(imdbNumber)) {
			return null;
		}
		else {
			StringBuilder sb = new StringBuilder(64);
			sb.append("https://www.imdb.com/title/tt");
			int length = imdbNumber.length();
			// Left-pads with zeros to seven digits, so "12345" goes into the path as "tt0012345";
			// longer numbers are not shortened.
			for (int i = length; i < 7; i++) {
				sb.append(0);
			}
			sb.append(imdbNumber);
			sb.append("/?ref_=ref_ext_clz");
			return sb.toString();
		}
	}
	
	public static String imdbNumberFromUrlString(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		else {
			// Takes the first "tt" followed by five or more digits and returns only the digits.
			// "tt0012345" gives "0012345", while fewer than five digits give null.
			Pattern imdbPattern = Pattern.compile("tt([0-9]{5,})");
			Matcher matcher = imdbPattern.matcher(url);
			if (matcher.find()) {
				return url.substring(matcher.start() + 2, matcher.end());
			}
			else {
				return null;
			}			
		}
	}

	public static String sanitizedImdbString(String inputString) {
		// Pulls the number out of any text and rebuilds the tracking URL from it; if no number is
		// found the result is null.
		return imdbNumberToUrlStringWithTracking(imdbNumberFromUrlString(inputString));
	}

	public static String toHoursMinutesString(int minutesTotal) {
		// Example: 59 gives "59m", 60 gives "1h" and 125 gives "2h 5m".
		if (minutesTotal <= 59) {
			return minutesTotal + "m";
		}

		int hours = minutesTotal / 60;
		int minutes = minutesTotal % 60;
		String hoursMinutesString;

		if (minutes > 0) {
			hoursMinutesString = hours + "h " + minutes + "m";
		}
		else {
			hoursMinutesString = hours + "h";
		}

		return hoursMinutesString;
	}

	public static List<String> splitOn(String string, String regex) {
		List<String> strings = new ArrayList<>();

		// Null or empty input gives an empty, modifiable list; regex split drops trailing empty
		// parts.
		if (TextUtils.isEmpty(string)) {
			return strings;
		}

		String[] strings2 = string.split(regex);
		Collections.addAll(strings, strings2);
		return strings;
	}

	/**
	 * Moves the last space-separated word to the front, so "a b c" becomes "c, a b". name must not
	 * be null.
	 */
	public static String generatePersonSortName(String name) {
		String sortName = name;

		String[] split = name.split(" ");
		if (split.length > 1) {
			String lastWord = split[split.length - 1];

			// Starting from "" means concatWithSeparator returns the first word alone, so no space
			// leads; empty pieces from doubled spaces are skipped too.
			String newFirst = "";
			for (int i = 0; i < split.length - 1; i++) {
				newFirst = CLZStringUtils.concatWithSeparator(newFirst, split[i], " ");
			}

			sortName = CLZStringUtils.concatWithSeparator(lastWord, newFirst, ", ");
		}

		return sortName;
	}
}
