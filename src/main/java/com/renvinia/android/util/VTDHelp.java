/*
 * Static helpers that read XML through VTD-XML. They build a navigator from a string or a file,
 * then read text, attributes, numbers, dates and lookup items relative to the navigator's current
 * element. Nearly every reader records a BookMark first and restores it before returning, so
 * callers can make several reads from the same parent element; toFC, toNextSibling and toRoot
 * instead leave the cursor where they moved it. Missing elements and unparseable numbers fall back
 * to null, zero or empty results, and most NavExceptions are printed and swallowed. Lookup items
 * become rows through the Database, instances built reflectively from a class, or plain
 * ParsedLookUpItem name pairs.
 */
package com.renvinia.android.util;

import android.text.TextUtils;
import android.util.Log;

import com.renvinia.CloudResult;
import com.renvinia.android.database.Database;
import com.renvinia.android.entity.LookUpItem;
import com.ximpleware.BookMark;
import com.ximpleware.EOFException;
import com.ximpleware.EncodingException;
import com.ximpleware.EntityException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import jarjar.org.apache.commons.lang3.StringEscapeUtils;
import jarjar.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class VTDHelp {

    /**
     * Tag used when logging an ignored id found inside a lookup item.
     */
    private final static String LOG = VTDHelp.class.getSimpleName();

    /**
     * Display name and sort name of one lookup item as read from XML, with no database access;
     * either name may be null when its element or text is missing.
     */
    public static class ParsedLookUpItem {
        private final String mDisplayName;
        private final String mSortName;

        public ParsedLookUpItem(String inDisplayName, String inSortName) {
            mDisplayName = inDisplayName;
            mSortName = inSortName;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getSortName() {
            return mSortName;
        }
    }

    /**
     * Year, month and day read from a date element, where 0 means the part was absent or was not a
     * valid integer, plus the raw text of an optional date child.
     */
    public static class ParsedDate {
        private final int mYear;
        private final int mMonth;
        private final int mDay;
        private final String mPlainDate; // plain date string from the "date" tag

        public ParsedDate(int inYear, int inMonth, int inDay, String inPlainDate) {
            mYear = inYear;
            mMonth = inMonth;
            mDay = inDay;
            mPlainDate = inPlainDate;
        }

        public int getYearInt() {
            return mYear;
        }

        public int getMonthInt() {
            return mMonth;
        }

        public int getDayInt() {
            return mDay;
        }

        /**
         * True when any part is positive; a date holding only a month of 3 still counts, while all
         * parts at 0 do not.
         */
        public boolean hasDateValue() {
            return mYear > 0 || mMonth > 0 || mDay > 0;
        }

        /**
         * Returns null rather than "0" for a missing or non-positive year, so callers can tell
         * absent from present; the month and day getters below follow the same rule.
         */
        public String getYearString() {
            String theYear = null;
            if (mYear > 0) {
                theYear = Integer.toString(mYear);
            }
            return theYear;
        }

        public String getMonthString() {
            String theMonth = null;

            if (mMonth > 0) {
                theMonth = Integer.toString(mMonth);
            }
            return theMonth;
        }

        public String getDayString() {
            String theDay = null;
            if (mDay > 0) {
                theDay = Integer.toString(mDay);
            }
            return theDay;
        }

        public String getPlainDate() {
            return mPlainDate;
        }

    }

    /**
     * Parses the string as UTF-8 bytes with namespace awareness off and bookmarks the cursor as it
     * stands right after parsing, which is the root element. Null or empty input yields null at
     * once; a parse error prints its stack trace and also yields null.
     */
    public static BookMark rootBookmarkForXMLString(String inXMLString) {
        if (StringUtils.isEmpty(inXMLString)) {
            return null;
        }

        BookMark theBookmark = null;

        try {
            VTDGen theGen = new VTDGen();

            try {
                theGen.setDoc(inXMLString.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            theGen.parse(false);

            VTDNav theNav = theGen.getNav();

            theBookmark = new BookMark(theNav);
        } catch (EntityException e) {
            e.printStackTrace();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (EncodingException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return theBookmark;
    }

    /**
     * Reads the whole file into a string and hands it to rootBookmarkForXMLString; a missing or
     * unreadable file leaves the string null, which makes the result null.
     */
    public static BookMark rootBookMarkForXmlFile(File inXmlFile) {
        String theXMLString = null;

        FileInputStream theFileInputStream = null;
        try {
            theFileInputStream = new FileInputStream(inXmlFile);
            theXMLString = IOUtils.toString(theFileInputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // closeQuietly accepts the null stream left when opening failed, so this runs on every
        // path.
        IOUtils.closeQuietly(theFileInputStream);

        return VTDHelp.rootBookmarkForXMLString(theXMLString);
    }

    /**
     * Returns the navigator owned by the root bookmark, positioned at the root element, or null
     * when the string is empty or does not parse.
     */
    public static VTDNav navigatorInRootForXMLString(String inXMLString) {
        BookMark theRootBookMark = VTDHelp.rootBookmarkForXMLString(inXMLString);

        VTDNav theNav = null;
        if (theRootBookMark != null) {
            theNav = VTDHelp.getNavigatorAtBookMark(theRootBookMark);
        }

        return theNav;
    }

    /**
     * Reads an attribute of the element under the cursor without moving it; returns null for a
     * null navigator, an empty name, an absent attribute (getAttrVal gives -1) or a NavException.
     */
    public static String attributeForNameAtCurrentPosition(VTDNav inNav, String inAttrName) {

        String theAttr = null;

        if (inNav == null || StringUtils.isEmpty(inAttrName) == true) {
            return theAttr;
        }

        try {

            int theAttrValueIndex = inNav.getAttrVal(inAttrName);
            if (theAttrValueIndex != -1) {
                theAttr = inNav.toString(theAttrValueIndex);
            }
        } catch (NavException e) {
            e.printStackTrace();
        }

        return theAttr;
    }

    /**
     * A missing attribute yields null, which Integer.parseInt rejects with NumberFormatException,
     * so absent and non-numeric values both become 0; "12" gives 12 but "12.0" gives 0 because no
     * decimal part is stripped here.
     */
    public static int attributeIntForNameAtCurrentPosition(VTDNav inNav, String inAttrName) {
        String theAttributeString = attributeForNameAtCurrentPosition(inNav, inAttrName);

        int theInt = 0;
        try {
            theInt = Integer.parseInt(theAttributeString);
        } catch (NumberFormatException e) {
            // ignore
        }
        return theInt;
    }

    /**
     * Moves to the first child element named inTagname, reads the attribute there, then restores
     * the saved position so the caller's cursor stays on the parent whether or not the child
     * exists.
     */
    public static String attributeForNameAtChild(VTDNav inNav, String inTagname, String inAttrName) {
        BookMark theBookmark = new BookMark(inNav);

        String theAttr = null;

        try {
            if (inNav.toElement(VTDNav.FC, inTagname)) {
                theAttr = attributeForNameAtCurrentPosition(inNav, inAttrName);
            }
        } catch (NavException e) {
            e.printStackTrace();
        }

        theBookmark.setCursorPosition();

        return theAttr;
    }

    /**
     * Same fallback as attributeIntForNameAtCurrentPosition: a missing child or attribute, or any
     * non-integer text, becomes 0.
     */
    public static int attributeIntForNameAtChild(VTDNav inNav, String inTagname, String inAttrName) {
        String theAttributeString = attributeForNameAtChild(inNav, inTagname, inAttrName);

        int theInt = 0;
        try {
            theInt = Integer.parseInt(theAttributeString);
        } catch (NumberFormatException e) {
            // ignore
        }
        return theInt;
    }

    /**
     * Long variant of the above; values beyond the int range, such as 3000000000, parse here where
     * the int version would give 0.
     */
    public static long attributeLongForNameAtChild(VTDNav inNav, String inTagname, String inAttrName) {
        String theAttributeString = VTDHelp.attributeForNameAtChild(inNav, inTagname, inAttrName);

        long theLong = 0;
        try {
            theLong = Long.parseLong(theAttributeString);
        } catch (NumberFormatException e) {
            // ignore
        }
        return theLong;
    }

    /**
     * Text of the first child element named inTagname with XML escapes unescaped, or null when the
     * child is absent or has no text token; the cursor returns to the parent afterward.
     */
    public static String textForTag(VTDNav inNav, String inTagname) {

        BookMark theBookmark = new BookMark(inNav);

        String theText = null;
        try {
            if (inNav.toElement(VTDNav.FC, inTagname)) {
                int theTextValueIndex = inNav.getText();
                if (theTextValueIndex != -1) {
                    theText = inNav.toString(theTextValueIndex);
                    theText = StringEscapeUtils.unescapeXml(theText);
                }
            }
        } catch (NavException e) {
            e.printStackTrace();
        }

        theBookmark.setCursorPosition();

        return theText;
    }

    /**
     * Reads the text of the element under the cursor itself without moving it; inNav must not be
     * null here.
     */
    public static String text(VTDNav inNav) {
        String theText = null;

        int theIndex = inNav.getText();
        if (theIndex != -1) {
            try {
                theText = inNav.toString(theIndex);
                theText = StringEscapeUtils.unescapeXml(theText);
            } catch (NavException e) {
                e.printStackTrace();
            }
        }

        return theText;
    }


    /**
     * Cuts the text at the first dot before parsing, so decimal text keeps only its whole part:
     * "12.75" gives 12 and "-3.9" gives -3, while ".5" splits into an empty first segment and
     * gives 0. Null or non-numeric text also gives 0.
     */
    public static int intForTag(VTDNav inNav, String inTagname) {
        int theInt = 0;

        String theString = textForTag(inNav, inTagname);

        if (theString != null) {
            if (theString.contains(".")) {
                String[] theSegments = theString.split("\\.");
                if (theSegments != null && theSegments.length > 0) {
                    theString = theSegments[0];
                }
            }
        }

        // Integer.parseInt throws NumberFormatException for null as well as for bad text, so this
        // one catch covers the missing-tag case.
        try {
            theInt = Integer.parseInt(theString);
        } catch (NumberFormatException e) {
            // ignore
        }

        return theInt;
    }

    /**
     * Same dot truncation as intForTag, parsed as a long; "3000000000.5" gives 3000000000.
     */
    public static long longForTag(VTDNav inNav, String inTagname) {
        long theLong = 0;

        String theString = textForTag(inNav, inTagname);

        if (theString != null) {
            if (theString.contains(".")) {
                String[] theSegments = theString.split("\\.");
                if (theSegments != null && theSegments.length > 0) {
                    theString = theSegments[0];
                }
            }
        }

        try {
            theLong = Long.parseLong(theString);
        } catch (NumberFormatException e) {
            // ignore
        }

        return theLong;
    }

    /**
     * Any non-zero whole part counts as true: "1" and "2" are true, while "0.9", "no" or a missing
     * tag are false.
     */
    public static boolean boolForTag(VTDNav inNav, String inTagname) {

        int theInt = VTDHelp.intForTag(inNav, inTagname);

        return (theInt != 0);
    }

    /**
     * Moves the cursor to the first child named inTagname and leaves it there on success; on
     * failure the cursor stays put. Callers must restore their own position, as
     * getParsedLookUpItemsForConnectXml does with a bookmark.
     */
    public static boolean toFC(VTDNav inNav, String inTagname) {
        if (inNav == null) {
            return false;
        }

        boolean theSuccess = false;
        try {
            theSuccess = inNav.toElement(VTDNav.FC, inTagname);
        } catch (NavException e) {
            e.printStackTrace();
        }

        return theSuccess;
    }

    /**
     * Moves to the next sibling element of any name and leaves the cursor there; returns false
     * when there is none.
     */
    public static boolean toNextSibling(VTDNav inNav) {
        boolean theSuccess = false;

        try {
            theSuccess = inNav.toElement(VTDNav.NS);
        } catch (NavException e) {
            e.printStackTrace();
        }

        return theSuccess;
    }

    /**
     * Builds a list from the item elements inside the first child named inOuterTag, each turned
     * into a T through parseLookUpItem and the database; items without a display name are dropped.
     * An absent outer or item tag gives an empty list, and the cursor is restored to where it
     * started.
     */
    public static <T extends LookUpItem> List<T> lookupItemListForTag(VTDNav inNav, String inOuterTag, String inItemTag, Class<T> inClassType, Database inDatabase) {
        BookMark theBookmark = new BookMark(inNav);

        List<T> theLookUpListItems = new ArrayList<T>();

        try {
            // start marker
            if (inNav.toElement(VTDNav.FC, inOuterTag)) {

                if (inNav.toElement(VTDNav.FC, inItemTag)) {
                    // NS moves to the next sibling element whatever its name, so every element
                    // after the first inItemTag match is parsed as an item too. parseLookUpItem
                    // returns with the cursor back on the item, which the NS step relies on.
                    do {
                        T theT = parseLookUpItem(inNav, inClassType, inDatabase);
                        if (theT != null) {
                            theLookUpListItems.add(theT);
                        }

                    } while (inNav.toElement(VTDNav.NS));

                }
            }
        } catch (NavException e) {
            e.printStackTrace();
        }
        // Restoring here also covers a NavException thrown midway, since the catch above falls
        // through to this line.
        theBookmark.setCursorPosition();
        return theLookUpListItems;
    }

    /**
     * Single-item form: parses the first child named inTagname, or returns null when it is absent
     * or has no display name.
     */
    public static <T extends LookUpItem> T lookupItemForTag(VTDNav inNav, String inTagname, Class<T> inClassType, Database inDatabase) {
        BookMark theBookmark = new BookMark(inNav);
        T theT = null;
        try {
            // start marker
            if (inNav.toElement(VTDNav.FC, inTagname)) {

                theT = parseLookUpItem(inNav, inClassType, inDatabase);
            }
        } catch (NavException e) {
            e.printStackTrace();
        }
        theBookmark.setCursorPosition();
        return theT;
    }

    /**
     * Expects the cursor on an item element. Reads the displayname and sortname children,
     * restoring to the item between them because each toElement call moves the cursor down. Only a
     * non-empty display name leads to the database call; otherwise null is returned and the sort
     * name goes unused.
     */
    public static <T extends LookUpItem> T parseLookUpItem(VTDNav inNav, Class<T> inClassType, Database inDatabase) throws NavException {
        BookMark theBookmark = new BookMark(inNav);

        String theDisplayName = null;
        boolean theToDisplayNameNodeSuccess = inNav.toElement(VTDNav.FC, "displayname");

        if (theToDisplayNameNodeSuccess == true) {
            int theId = inNav.getText();
            if (theId != -1) {
                theDisplayName = inNav.toString(theId);
            }
        }

        theBookmark.setCursorPosition();

        String theSortName = null;
        boolean theToSortNameNodeSuccess = inNav.toElement(VTDNav.FC, "sortname");

        if (theToSortNameNodeSuccess) {
            int theId = inNav.getText();
            if (theId != -1) {
                theSortName = inNav.toString(theId);
            }
        }

        T theT = null;

        if (StringUtils.isNotEmpty(theDisplayName)) {
            theT = inDatabase.getOrInsertLookUpItem(inClassType, theDisplayName, theSortName);
        }

        // since we use navigator to move around in XML, we need to set cursor to item bookmark
        theBookmark.setCursorPosition();

        // check id, but ignore it
        boolean theIdNodeSuccess = inNav.toElement(VTDNav.FC, "id");
        // An id text inside the item is only logged; it plays no part in the item returned.
        if (theIdNodeSuccess) {
            int theId = inNav.getText();
            if (theId != -1) {
                Log.e(LOG, "Found id in lookup item XML. Ignoring it");
            }
        }

        // since we use navigator to move around in XML, we need to set cursor to item bookmark
        theBookmark.setCursorPosition();

        // The cursor is back on the item element here, which lets lookupItemListForTag step to the
        // next sibling from it.
        return theT;
    }

    /**
     * Moves to the child named inTagname and reads its id child with intForTag, so "7" and "7.0"
     * both give id 7. Only a positive id produces a new T with just that id set; a missing child,
     * a missing id or an id of 0 returns null. The cursor is restored before returning.
     */
    public static <T extends LookUpItem> T parseLookUpItem(VTDNav inNav, String inTagname, Class<T> inClassType) throws NavException {
        BookMark theBookmark = new BookMark(inNav);
        T theT = null;

        boolean theToIdNodeSuccess = inNav.toElement(VTDNav.FC, inTagname);

        if (theToIdNodeSuccess) {
            int theId = VTDHelp.intForTag(inNav, "id");

            if (theId > 0) {
                try {
                    theT = inClassType.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                theT.setId(theId);
            }
        }

        // since we use navigator to move around in XML, we need to set cursor to item bookmark
        theBookmark.setCursorPosition();

        return theT;
    }

    /**
     * Reads the year, month and day children of the first child named inTagname as plain integers,
     * so "7.0" or empty text leaves that part at 0 because nothing is truncated here as in
     * intForTag. The text of the date child becomes the plain date. A missing tag still returns a
     * ParsedDate with all parts 0 and a null plain date.
     */
    public static ParsedDate parseDateForTag(VTDNav inNav, String inTagname) {
        BookMark theBookmark = new BookMark(inNav);

        int theYear = 0;
        int theMonth = 0;
        int theDay = 0;

        String thePlainDate = null;
        try {
            boolean theToDateNodeSuccess = inNav.toElement(VTDNav.FC, inTagname);

            if (theToDateNodeSuccess) {

                // This second bookmark sits on the date element so that each part lookup starts
                // from it; without the restores below, month would be searched among the children
                // of year.
                BookMark theBookmark2 = new BookMark(inNav);

                boolean theToYearNodeSuccess = inNav.toElement(VTDNav.FC, "year");

                if (theToYearNodeSuccess) {
                    int theId = inNav.getText();
                    if (theId != -1) {
                        try {
                            theYear = Integer.parseInt(inNav.toString(theId));
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                }

                theBookmark2.setCursorPosition();

                boolean theToMonthNodeSuccess = inNav.toElement(VTDNav.FC, "month");

                if (theToMonthNodeSuccess) {
                    int theId = inNav.getText();
                    if (theId != -1) {
                        try {
                            theMonth = Integer.parseInt(inNav.toString(theId));
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                }

                theBookmark2.setCursorPosition();

                boolean theToDayNodeSuccess = inNav.toElement(VTDNav.FC, "day");

                if (theToDayNodeSuccess) {
                    int theId = inNav.getText();
                    if (theId != -1) {
                        try {
                            theDay = Integer.parseInt(inNav.toString(theId));
                        } catch (NumberFormatException e) {
                            // ignore
                        }

                    }
                }

                theBookmark2.setCursorPosition();

                // textForTag restores its own position, so no further reset is needed before the
                // outer one.
                thePlainDate = VTDHelp.textForTag(inNav, "date");
            }
        } catch (NavException e) {
            e.printStackTrace();
        }

        // since we use navigator to move around in XML, we need to set cursor to item bookmark
        theBookmark.setCursorPosition();

        ParsedDate theParsedDate = new ParsedDate(theYear, theMonth, theDay, thePlainDate);

        return theParsedDate;
    }

    /**
     * Like parseDateForTag, except that the year is the text of a displayname child inside year,
     * and the plain date is always null. NavException is thrown to the caller instead of caught,
     * in which case the starting cursor is not restored.
     */
    public static ParsedDate parseDesktopImportDateForTag(VTDNav inNav, String inTagname) throws NavException {
        BookMark theBookmark = new BookMark(inNav);

        int theYear = 0;
        int theMonth = 0;
        int theDay = 0;

        boolean theToDateNodeSuccess = inNav.toElement(VTDNav.FC, inTagname);

        if (theToDateNodeSuccess) {

            BookMark theBookmark2 = new BookMark(inNav);

            boolean theToYearNodeSuccess = inNav.toElement(VTDNav.FC, "year");
            if (theToYearNodeSuccess) {
                // The year element here wraps its number in displayname, so
                // <year><displayname>42</displayname></year> gives 42; text placed directly under
                // year is not read.
                theToYearNodeSuccess = inNav.toElement(VTDNav.FC, "displayname");

                if (theToYearNodeSuccess) {
                    int theId = inNav.getText();
                    if (theId != -1) {
                        try {
                            theYear = Integer.parseInt(inNav.toString(theId));
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                }
            }

            theBookmark2.setCursorPosition();

            boolean theToMonthNodeSuccess = inNav.toElement(VTDNav.FC, "month");

            if (theToMonthNodeSuccess) {
                int theId = inNav.getText();
                if (theId != -1) {
                    try {
                        theMonth = Integer.parseInt(inNav.toString(theId));
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }

            theBookmark2.setCursorPosition();

            boolean theToDayNodeSuccess = inNav.toElement(VTDNav.FC, "day");

            if (theToDayNodeSuccess) {
                int theId = inNav.getText();
                if (theId != -1) {
                    try {
                        theDay = Integer.parseInt(inNav.toString(theId));
                    } catch (NumberFormatException e) {
                        // ignore
                    }

                }
            }
        }

        // since we use navigator to move around in XML, we need to set cursor to item bookmark
        theBookmark.setCursorPosition();

        ParsedDate theParsedDate = new ParsedDate(theYear, theMonth, theDay, null);

        return theParsedDate;
    }

    /**
     * Combines the two layouts above: the year comes from year/displayname as in the desktop
     * import, while month, day and the plain date child are read as in parseDateForTag, and
     * NavException is caught so the cursor is always restored.
     */
    public static ParsedDate parseConnectSyncDateForTag(VTDNav inNav, String inTagname) {
        BookMark theBookmark = new BookMark(inNav);

        int theYear = 0;
        int theMonth = 0;
        int theDay = 0;

        String thePlainDate = null;

        try {
            boolean theToDateNodeSuccess = inNav.toElement(VTDNav.FC, inTagname);

            if (theToDateNodeSuccess) {

                BookMark theBookmark2 = new BookMark(inNav);

                boolean theToYearNodeSuccess = inNav.toElement(VTDNav.FC, "year");
                if (theToYearNodeSuccess) {
                    theToYearNodeSuccess = inNav.toElement(VTDNav.FC, "displayname");

                    if (theToYearNodeSuccess) {
                        int theId = inNav.getText();
                        if (theId != -1) {
                            try {
                                theYear = Integer.parseInt(inNav.toString(theId));
                            } catch (NumberFormatException e) {
                                // ignore
                            }
                        }
                    }
                }

                theBookmark2.setCursorPosition();

                boolean theToMonthNodeSuccess = inNav.toElement(VTDNav.FC, "month");

                if (theToMonthNodeSuccess) {
                    int theId = inNav.getText();
                    if (theId != -1) {
                        try {
                            theMonth = Integer.parseInt(inNav.toString(theId));
                        } catch (NumberFormatException e) {
                            // ignore
                        }
                    }
                }

                theBookmark2.setCursorPosition();

                boolean theToDayNodeSuccess = inNav.toElement(VTDNav.FC, "day");

                if (theToDayNodeSuccess) {
                    int theId = inNav.getText();
                    if (theId != -1) {
                        try {
                            theDay = Integer.parseInt(inNav.toString(theId));
                        } catch (NumberFormatException e) {
                            // ignore
                        }

                    }
                }

                theBookmark2.setCursorPosition();

                thePlainDate = VTDHelp.textForTag(inNav, "date");
            }
        } catch (NavException e) {
            e.printStackTrace();
        }

        // since we use navigator to move around in XML, we need to set cursor to item bookmark
        theBookmark.setCursorPosition();

        ParsedDate theParsedDate = new ParsedDate(theYear, theMonth, theDay, thePlainDate);

        return theParsedDate;
    }

    /**
     * Returns the displayname text of the first child named inTagname. The result is the empty
     * string when that child is missing, but null when the child exists without a displayname
     * text, so callers can see two different empty values.
     */
    public static String parseConnectLookUpItemForTag(VTDNav inNav, String inTagname) {
        BookMark theBookmark = new BookMark(inNav);

        String theDisplayName = StringUtils.EMPTY;
        try {
            boolean theToNodeSuccess = inNav.toElement(VTDNav.FC, inTagname);

            if (theToNodeSuccess) {
                theDisplayName = textForTag(inNav, "displayname");
            }
        } catch (NavException e) {
            e.printStackTrace();
        }

        theBookmark.setCursorPosition();

        return theDisplayName;
    }

    /**
     * Same behaviour as parseConnectLookUpItemForTag, including the empty string for a missing tag
     * and null for a missing displayname.
     */
    public static String parseDisplayNameForLookUpItem(VTDNav inNav, String inTagname) {
        BookMark theBookmark = new BookMark(inNav);

        String theDisplayName = StringUtils.EMPTY;
        try {
            boolean theToNodeSuccess = inNav.toElement(VTDNav.FC, inTagname);

            if (theToNodeSuccess) {
                theDisplayName = textForTag(inNav, "displayname");
            }
        } catch (NavException e) {
            e.printStackTrace();
        }

        theBookmark.setCursorPosition();

        return theDisplayName;
    }

    // collects the non-empty display names of all items in the list
    public static List<String> parseConnectLookUpItemListForTag(VTDNav inNav, String inOuterTag, String inItemTag) {
        BookMark theBookmark = new BookMark(inNav);

        List<String> theDisplayNameList = new ArrayList<String>();

        try {
            // start marker
            if (inNav.toElement(VTDNav.FC, inOuterTag)) {

                // Every sibling after the first match is read whatever its tag name, since NS is
                // not filtered; textForTag restores the cursor to the item, so the next NS step
                // starts from it.
                if (inNav.toElement(VTDNav.FC, inItemTag)) {
                    do {
                        String theDisplayName = textForTag(inNav, "displayname");

                        // Null and empty display names are skipped, so the list can be shorter
                        // than the number of items.
                        if (StringUtils.isEmpty(theDisplayName) == false) {
                            theDisplayNameList.add(theDisplayName);
                        }

                    } while (inNav.toElement(VTDNav.NS));
                }
            }
        } catch (NavException e) {
            e.printStackTrace();
        }
        theBookmark.setCursorPosition();
        return theDisplayNameList;
    }

    // parse the connect lookup item list
    public static List<ParsedLookUpItem> getParsedLookUpItemsForConnectXml(VTDNav inNav, String inOuterTag, String inItemTag) {
        BookMark theBookmark = new BookMark(inNav);

        List<ParsedLookUpItem> theLookUpItems = new ArrayList<ParsedLookUpItem>();

        // Unlike parseConnectLookUpItemListForTag, every item is kept even when both names are
        // null. toFC and toNextSibling swallow NavException, so a failure simply ends the loop,
        // and the bookmark below returns the cursor to the parent.
        if (toFC(inNav, inOuterTag) == true) {

            if (toFC(inNav, inItemTag) == true) {
                do {
                    String theDisplayName = textForTag(inNav, "displayname");
                    String theSortName = textForTag(inNav, "sortname");
                    theLookUpItems.add(new ParsedLookUpItem(theDisplayName, theSortName));
                } while (toNextSibling(inNav) == true);
            }
        }

        theBookmark.setCursorPosition();

        return theLookUpItems;
    }

    /**
     * Reads the first child named inItemTag directly under the cursor, with no outer list tag;
     * returns null when that child is missing.
     */
    public static ParsedLookUpItem getParsedLookUpItemForConnectXml(VTDNav inNav, String inItemTag) {
        BookMark theBookmark = new BookMark(inNav);

        ParsedLookUpItem theParsedLookUpItem = null;

        if (toFC(inNav, inItemTag)) {
            String theDisplayName = textForTag(inNav, "displayname");
            String theSortName = textForTag(inNav, "sortname");
            theParsedLookUpItem = new ParsedLookUpItem(theDisplayName, theSortName);
        }
        theBookmark.setCursorPosition();

        return theParsedLookUpItem;
    }

    /**
     * Builds each T reflectively and fills its id, display name and sort name from child text.
     * Null or empty arguments give an empty list. An id child that is missing or not an integer
     * makes Integer.parseInt throw NumberFormatException out of the method, skipping the final
     * cursor restore; a class without an accessible no-argument constructor surfaces as a
     * RuntimeException.
     */
    public static <T extends LookUpItem> List<T> parseLookupItemList(VTDNav inNav, String inOuterTag, String inItemTag, Class<T> inClassType) throws NavException {
        BookMark theBookmark = new BookMark(inNav);

        List<T> theItemList = new ArrayList<T>();

        if (inNav == null || StringUtils.isEmpty(inOuterTag) || StringUtils.isEmpty(inItemTag) || inClassType == null) {
            return theItemList;
        }

        if (inNav.toElement(VTDNav.FC, inOuterTag)) {

            if (inNav.toElement(VTDNav.FC, inItemTag)) {
                do {
                    BookMark theBookmark2 = new BookMark(inNav);

                    try {
                        T theT = inClassType.newInstance();

                        String theId = textForTag(inNav, "id");
                        String theDisplayName = textForTag(inNav, "displayname");
                        String theSortName = textForTag(inNav, "sortname");

                        theT.setId(Integer.parseInt(theId));

                        theT.setDisplayNameAndSortName(theDisplayName, theSortName);

                        // textForTag already restores to the item after each read, so the cursor
                        // is on the item when NS looks for the next sibling.
                        theBookmark2.setCursorPosition();

                        theItemList.add(theT);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException(e);
                    }
                } while (inNav.toElement(VTDNav.NS));
            }
        }

        theBookmark.setCursorPosition();

        return theItemList;
    }

    /**
     * Parses a server reply and reads code, message and iserror from the child of the root element
     * named response. The code stays -1 when parsing fails or response is missing, but becomes 0
     * when response exists without a code. Exceptions inside the try are printed and swallowed,
     * and the raw XML is passed into the CloudResult.
     */
    public static CloudResult parseResultXML(String inXML) {
        VTDGen theGen = new VTDGen();
        theGen.setDoc(inXML.getBytes());

        boolean theIsError = false;
        String theAdditionalInfo = null;
        int theCode = -1;

        try {
            theGen.parse(false);
            VTDNav theNav = theGen.getNav();

            if (theNav.toElement(VTDNav.FC, "response")) {
                theCode = VTDHelp.intForTag(theNav, "code");
                theAdditionalInfo = VTDHelp.textForTag(theNav, "message");

                int theIsErrorInt = VTDHelp.intForTag(theNav, "iserror");
                // Only a value whose whole part is exactly 1, such as "1" or "1.0", marks an
                // error; "2" leaves the flag false.
                if (theIsErrorInt == 1) {
                    theIsError = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CloudResult(theIsError, theAdditionalInfo, theCode, inXML);
    }

    /**
     * Reads the boolvalue attribute of the first child named inTagname; only the integer 1 is
     * true, and a missing child, a missing attribute or text like "true" prints a stack trace and
     * returns false.
     */
    public static boolean boolvalueForTag(VTDNav inNav, String inTagname) {
        String theAttributeString = VTDHelp.attributeForNameAtChild(inNav, inTagname, "boolvalue");

        int theInt = 0;
        try {
            theInt = Integer.parseInt(theAttributeString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        return theInt == 1;
    }

    /**
     * Returns the text of the timestamp child inside the first child named inTagname as a long,
     * with 0 when either element is missing or the text is not a whole number; the cursor is
     * restored afterward.
     */
    public static long parseUnixEpoch(VTDNav inNav, String inTagName) {
        BookMark theBookmark = new BookMark(inNav);

        long theTimestamp = 0;

        theBookmark.setCursorPosition();
        try {
            if (inNav.toElement(VTDNav.FC, inTagName)) {
                String theTimestampString = textForTag(inNav, "timestamp");

                try {
                    theTimestamp = Long.parseLong(theTimestampString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (NavException e) {
            e.printStackTrace();
        }

        theBookmark.setCursorPosition();

        return theTimestamp;
    }

    /**
     * Moves the cursor to the document's root element and leaves it there.
     */
    public static boolean toRoot(VTDNav inNav) {
        boolean isSuccess = false;
        try {
            isSuccess = inNav.toElement(VTDNav.ROOT);
        } catch (NavException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Missing or empty text is replaced with "" so PriceStringUtils.toDecimalRemoveCommas never
     * receives null from here; what it returns for "" is decided there.
     */
    public static BigDecimal decimalValueForTag(VTDNav inNav, String inTagname) {
        String theAttributeString = VTDHelp.textForTag(inNav, inTagname);

        if (TextUtils.isEmpty(theAttributeString)) {
            theAttributeString = "";
        }

        BigDecimal theDecimal = PriceStringUtils.toDecimalRemoveCommas(theAttributeString);

        return theDecimal;
    }

    /**
     * Chains decimalValueForTag and PriceStringUtils.getCentsForDecimal, so the tag text goes
     * through comma removal before it is converted to cents.
     */
    public static int getCentsForDecimalString(VTDNav inNav, String inTagname) {
        BigDecimal theDecimal = decimalValueForTag(inNav, inTagname);

        int theCents = PriceStringUtils.getCentsForDecimal(theDecimal);

        return theCents;
    }

    /**
     * Moves the bookmark's navigator to the saved position and returns that same navigator, so
     * anyone else holding it sees the cursor move; a null bookmark gives null.
     */
    public static VTDNav getNavigatorAtBookMark(BookMark inBookmark) {
        VTDNav theNav = null;
        if (inBookmark != null) {
            inBookmark.setCursorPosition();            // set the navigator position
            theNav = inBookmark.getNav();            // get a reference to the navigator in the BookMark
        }
        return theNav;
    }

}
