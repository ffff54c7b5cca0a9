package com.renvinia;

import java.util.Comparator;
import java.util.List;

/**
 * Compares with each comparator in turn until one finds a difference (commons-collections'
 * ComparatorChain).
 */
public class ComparatorChain<E> extends org.apache.commons.collections4.comparators.ComparatorChain<E> {

	private static final long serialVersionUID = 4417313546322218227L;

	public ComparatorChain() {
		super();
	}

	public ComparatorChain(Comparator<E> comparator) {
		super(comparator);
	}

	public ComparatorChain(List<Comparator<E>> list) {
		super(list);
	}
}
