package com.renvinia.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtil {

    /**
     * A modifiable list holding the given items in order.
     */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Cuts the list into consecutive pieces of at most maxSize items, in order. An empty list
     * gives no pieces.
     */
    public static <T> List<List<T>> splitList(List<T> list, int maxSize) {
        List<List<T>> result = new ArrayList<>();
        for (int start = 0; start < list.size(); start += maxSize) {
            int end = Math.min(start + maxSize, list.size());
            result.add(new ArrayList<>(list.subList(start, end)));
        }
        return result;
    }
}
