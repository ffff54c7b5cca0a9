package com.renvinia;

import java.util.Collections;
import java.util.List;

public class CollectionsUtil {

	/** The list itself, or an empty list for null, so it can be looped over safely. */
	public static <T> List<T> safeList(List<T> list) {
		return list == null ? Collections.<T>emptyList() : list;
	}
}
