package com.renvinia.android.util;

import com.renvinia.android.database.PartialResult;

import java.util.ArrayList;
import java.util.List;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

public class TIntListUtils {

    /**
     * Cuts the list into consecutive pieces of at most maxSize ids, in order. An empty list gives
     * no pieces.
     */
    public static List<TIntList> splitList(TIntList list, int maxSize) {
        List<TIntList> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (int start = 0; start < list.size(); start += maxSize) {
            int end = Math.min(start + maxSize, list.size());
            result.add(list.subList(start, end));
        }
        return result;
    }

    /**
     * "1,2,3" for [1, 2, 3]; an empty list gives "".
     */
    public static String commaSeparatedString(TIntList list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(list.get(i));
        }
        return builder.toString();
    }

    public static TIntList emptyIfNull(TIntList list) {
        return list != null ? list : new TIntArrayList(0);
    }

    /**
     * The ids of the partial results, in order; null gives an empty list.
     */
    public static TIntList listFrom(List<? extends PartialResult> partialResults) {
        TIntList ids = new TIntArrayList();
        if (partialResults != null) {
            for (PartialResult partialResult : partialResults) {
                ids.add(partialResult.getId());
            }
        }
        return ids;
    }
}
