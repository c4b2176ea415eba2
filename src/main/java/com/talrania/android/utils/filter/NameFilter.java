package com.talrania.android.utils.filter;

import com.talrania.android.utils.cmis.document.CmisEntry;
import com.talrania.android.utils.cmis.document.CmisItem;
import com.talrania.android.utils.cmis.document.CmisStorage;
import com.talrania.android.utils.cmis.document.DocumentItem;
import com.talrania.android.utils.image.MimeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class NameFilter implements Filter, Iterable<MimeType> {

	private List<MimeType> names = null;

	/**
	 * Default constructor
	 */
	public NameFilter() {
	}

	/**
	 *
	 * @param names
	 *            The type names accepted by this filter
	 */
	public NameFilter(String... names) {
		// With no arguments, names becomes an empty list, not null. That rejects every
		// DocumentItem, while the default constructor's null list accepts all.
		List<String> ns = Arrays.asList(names);
		this.names = new ArrayList<MimeType>(ns.size());
		for (String name : ns) {
			this.names.add(MimeType.parse(name));
		}
	}

	/**
	 * Implements Filter.accept for entries with a particular mime type.
	 *
	 * @param tank
	 *            The storage.
	 * @param folder
	 *            The parent item.
	 * @param entry
	 *            The entry to check.
	 * @return Return true if the entry is accepted.
	 */
	@Override
	public boolean accept(CmisStorage tank, CmisItem folder, CmisEntry entry) {
		// If no names are set, accept all
		if (names == null)
			return true;
		// Only DocumentItem entries are checked by type; every other entry passes.
		if (!(entry instanceof DocumentItem))
			return true;
		MimeType mimeType = ((DocumentItem) entry).getTypeInfo();
		// A document with no type info is rejected whenever names is set.
		if (mimeType != null) {
			for (MimeType name : names) {
				if (name.matches(mimeType)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @return Return an iterator for all names in this filter.
	 */
	@Override
	public Iterator<MimeType> iterator() {
		if (names != null) {
			return names.iterator();
		} else {
			// A null list yields an empty iterator rather than null.
			return new ArrayList<MimeType>(1).iterator();
		}
	}
}
