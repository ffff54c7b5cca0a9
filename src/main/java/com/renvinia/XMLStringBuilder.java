/*
 * Accumulates XML text in one StringBuilder, and every append method returns this so calls can be
 * chained. Tag and attribute names are written as given, while element and attribute values go
 * through escape, which turns null into an empty string. The typed and composite overloads all
 * convert their value to a string and end in the String form of appendWithTagName, which writes
 * open tag, escaped value and close tag. Dates are formatted by CLZStringUtils and appended
 * unchanged.
 */
package com.renvinia;

import jarjar.org.apache.commons.lang3.StringEscapeUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * Builds XML text. Values written through the appendWithTagName family and appendEscaped are
 * escaped; append() writes its text as it is.
 */
public class XMLStringBuilder {

	private final StringBuilder mBuilder = new StringBuilder();

	public XMLStringBuilder() {
	}

	public XMLStringBuilder(String initial) {
		// A null initial text leaves the builder empty instead of writing "null".
		if (initial != null) {
			mBuilder.append(initial);
		}
	}

	private static String escape(String s) {
		// escapeXml10 replaces markup characters with entities, for example "A&B" becomes
		// "A&amp;B".
		return s == null ? "" : StringEscapeUtils.escapeXml10(s);
	}

	public XMLStringBuilder append(String s) {
		// Unlike the constructor, a null string here is written as the text "null".
		mBuilder.append(s);
		return this;
	}

	public XMLStringBuilder append(int i) {
		mBuilder.append(i);
		return this;
	}

	public XMLStringBuilder append(long l) {
		mBuilder.append(l);
		return this;
	}

	public XMLStringBuilder append(char c) {
		mBuilder.append(c);
		return this;
	}

	public XMLStringBuilder append(Object o) {
		mBuilder.append(o);
		return this;
	}

	public XMLStringBuilder appendEscaped(String s) {
		mBuilder.append(escape(s));
		return this;
	}

	public XMLStringBuilder appendDeclaration() {
		mBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		return this;
	}

	public XMLStringBuilder appendOpenTag(String tagName) {
		// The tag name is not escaped, so the caller must pass a valid XML name.
		mBuilder.append('<').append(tagName).append('>');
		return this;
	}

	public XMLStringBuilder appendCloseTag(String tagName) {
		mBuilder.append("</").append(tagName).append('>');
		return this;
	}

	public XMLStringBuilder appendOpenTagWithAttr(String tagName, String attrName, String attrValue) {
		// Only the value is escaped: ("a", "id", "x\"y") writes <a id="x&quot;y">.
		mBuilder.append('<').append(tagName).append(' ').append(attrName).append("=\"").append(escape(attrValue)).append("\">");
		return this;
	}

	public XMLStringBuilder appendWithTagName(String value, String tagName) {
		appendOpenTag(tagName);
		mBuilder.append(escape(value));
		appendCloseTag(tagName);
		return this;
	}

	public XMLStringBuilder appendWithTagName(int value, String tagName) {
		return appendWithTagName(Integer.toString(value), tagName);
	}

	public XMLStringBuilder appendWithTagName(long value, String tagName) {
		return appendWithTagName(Long.toString(value), tagName);
	}

	public XMLStringBuilder appendWithTagName(double value, String tagName) {
		// Double.toString switches to exponent form for large values, for example 10000000.0 is
		// written as 1.0E7.
		return appendWithTagName(Double.toString(value), tagName);
	}

	public XMLStringBuilder appendWithTagName(float value, String tagName) {
		return appendWithTagName(Float.toString(value), tagName);
	}

	public XMLStringBuilder appendWithTagName(boolean value, String tagName) {
		return appendWithTagName(Boolean.toString(value), tagName);
	}

	public XMLStringBuilder appendWithTagName(BigDecimal value, String tagName) {
		// toPlainString keeps plain digits, so 1E+3 is written as 1000, and a null value gives an
		// empty element.
		return appendWithTagName(value == null ? null : value.toPlainString(), tagName);
	}

	/** A null value writes an empty element. */
	public XMLStringBuilder appendWithTagName(Object value, String tagName) {
		// This overload is chosen only when the argument's static type matches no more specific
		// overload.
		return appendWithTagName(value == null ? null : value.toString(), tagName);
	}

	/** A list of pick-list values: {@code <listTag><itemTag><displayname>v</displayname></itemTag>...</listTag>}; a null list writes nothing. */
	public XMLStringBuilder appendWithTagName(List<String> values, String listTagName, String itemTagName) {
		// A null list writes nothing, but an empty list still writes an empty list element.
		if (values == null) {
			return this;
		}
		appendOpenTag(listTagName);
		for (String value : values) {
			// Null and empty items add nothing, because appendLookUpWithTagName skips them.
			appendLookUpWithTagName(value, itemTagName);
		}
		appendCloseTag(listTagName);
		return this;
	}

	public XMLStringBuilder appendYesNoWithTagName(boolean value, String tagName) {
		return appendWithTagName(value ? "Yes" : "No", tagName);
	}

	public XMLStringBuilder appendOneZeroWithTagName(boolean value, String tagName) {
		return appendWithTagName(value ? "1" : "0", tagName);
	}

	/** A pick-list value as Connect writes it: {@code <tag><displayname>v</displayname></tag>}, nothing when empty. */
	public XMLStringBuilder appendLookUpWithTagName(String displayName, String tagName) {
		// Only null and "" are skipped, so a value of spaces is still written.
		if (displayName != null && displayName.length() > 0) {
			appendOpenTag(tagName);
			appendWithTagName(displayName, "displayname");
			appendCloseTag(tagName);
		}
		return this;
	}

	/** {@code <tag><timestamp>seconds</timestamp></tag>}, as VTDHelp.parseUnixEpoch reads it. */
	public XMLStringBuilder appendUnixEpoch(long timestamp, String tagName) {
		appendOpenTag(tagName);
		appendWithTagName(timestamp, "timestamp");
		appendCloseTag(tagName);
		return this;
	}

	public XMLStringBuilder appendDate(int year, int month, int day, String tagName) {
		// The text from CLZStringUtils is appended as is, without escaping.
		mBuilder.append(CLZStringUtils.dateToXML(year, month, day, tagName));
		return this;
	}

	public XMLStringBuilder appendDateForTemplateXml(int year, int month, int day, String tagName) {
		mBuilder.append(CLZStringUtils.localizedDateToXML(year, month, day, true, tagName));
		return this;
	}

	public int length() {
		// This is the character count written so far, including any initial text.
		return mBuilder.length();
	}

	@Override
	public String toString() {
		return mBuilder.toString();
	}
}
