/*
 * Combines several filters with a logical AND: accept asks each held filter in list order and
 * stops at the first rejection, and iteration walks the same list.
 */
package com.talrania.android.utils.filter;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CompositeFilter implements Filter, Iterable<Filter> {

	private List<Filter> filters;

	/**
	 * Constructs an empty CompositeFilter.
	 */
	public CompositeFilter() {
		// With no filters the loop in accept never runs, so every entry is accepted.
		filters = new ArrayList<Filter>(5);
	}

	public CompositeFilter(Filter... filters) {
		// Arrays.asList wraps the passed array without copying, so the list has a fixed size and
		// later writes to that array are seen here.
		this.filters = Arrays.asList(filters);
	}

	/**
	 * Implements Filter.accept
	 */
	@Override
	public boolean accept(CmisStorage tank, CmisItem parent, CmisEntry entry) {
		// All filters must return true for this method to return true
		for (Filter f : filters) {
			// Later filters are not consulted once one rejects.
			if (!f.accept(tank, parent, entry)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Iterator<Filter> iterator() {
		return filters.iterator();
	}

}
