package com.teldelin.activity.feature.app.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the items of a list that a predicate accepts, into a new ArrayList; the list passed in is not
 * changed. com.teldelin.filter.app.CollectionFilter is the same filter under the name the receivers use.
 */
public class ListFilter {

	public interface Predicate<T> {
		boolean apply(T item);
	}

	public static <T> List<T> filter(List<T> items, Predicate<T> predicate) {
		ArrayList<T> result = new ArrayList<T>();
		for (T item : items) {
			if (predicate.apply(item)) {
				result.add(item);
			}
		}
		return result;
	}
}
