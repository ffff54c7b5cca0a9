/*
 * Orders strings naturally by splitting each into alternating runs of ASCII digits and non-digits
 * and comparing the runs pairwise. getChunk returns a run's text, with leading zeros stripped from
 * digit runs. chunkEnd returns the index just after that run, so compare calls both at the same
 * marker and relies on their agreeing about run boundaries. Digit runs are compared as numbers,
 * first by length and then digit by digit, and other runs with String.compareTo. Nulls sort before
 * all non-null strings.
 */
package com.renvinia;

import java.util.Comparator;

public class AlphaNumComparator implements Comparator<String> {
    
    /**
     * Reads one run starting at marker; the run is all digits or all non-digits, decided by the
     * character at marker, which must be a valid index.
     */
    private static String getChunk(String s, int slength, int marker)
    {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c))
        {
            while (marker < slength)
            {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        else
        {
            while (marker < slength)
            {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        // For a digit run, "007" becomes "7" and "000" becomes "0"; the length check keeps a
        // single zero.
        if (isDigit(chunk.charAt(0)))
        {
            // strip leading zero's in number, but STILL ALLOW 0 AS NUMBER!
            while (true)
            {
                if (chunk.length() == 1)
                    break;
                if (chunk.charAt(0) != '0') // only allow removing of leading 0
                    break;
                chunk.deleteCharAt(0);
            }
        }
        
        return chunk.toString();
    }
    
    /**
     * Example: "file9" against "file10" compares "file" to "file" as equal, then "9" against "10"
     * by length (1 - 2 = -1), so "file9" sorts first.
     */
    public int compare(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        int thisMarker = 0;
        int thatMarker = 0;
        int s1Length = s1.length();
        int s2Length = s2.length();
        
        while (thisMarker < s1Length && thatMarker < s2Length)
        {
            String thisChunk = getChunk(s1, s1Length, thisMarker);
            thisMarker = chunkEnd(s1, s1Length, thisMarker);
            
            String thatChunk = getChunk(s2, s2Length, thatMarker);
            thatMarker = chunkEnd(s2, s2Length, thatMarker);
            
            // If both chunks contain numeric characters, sort them numerically
            int result = 0;
            if (thisChunk.length() > 0
                    && thatChunk.length() > 0
                    && isDigit(thisChunk.charAt(0))
                    && isDigit(thatChunk.charAt(0)))
            {
                // Simple chunk comparison by length.
                int thisChunkLength = thisChunk.length();
                // Length decides numeric order only because leading zeros were stripped, so a
                // longer digit run is the larger number.
                result = thisChunkLength - thatChunk.length();
                // If equal, the first different number counts
                if (result == 0)
                {
                    for (int i = 0; i < thisChunkLength; i++)
                    {
                        result = thisChunk.charAt(i) - thatChunk.charAt(i);
                        if (result != 0)
                        {
                            return result;
                        }
                    }
                }
            }
            else
            {
                result = thisChunk.compareTo(thatChunk);
            }
            if (result != 0)
                return result;
        }
        
        // Reached when every compared run was equal, so the shorter string sorts first; "a007" and
        // "a7" tie per run, and "a7" comes first by length.
        return s1Length - s2Length;
    }
    
    private static boolean isDigit(char ch)
    {
        // Accepts only '0' to '9'; other Unicode digits count as text.
        return ch >= 48 && ch <= 57;
    }
    
    /**
     * Skips past the run that starts at marker by advancing while the digit-ness matches that of
     * its first character.
     */
    private static int chunkEnd(String s, int slength, int marker)
    {
        boolean digit = isDigit(s.charAt(marker));
        marker++;
        while (marker < slength && isDigit(s.charAt(marker)) == digit)
            marker++;
        return marker;
    }
}
