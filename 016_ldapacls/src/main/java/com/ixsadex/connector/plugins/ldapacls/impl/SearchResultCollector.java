package com.ixsadex.connector.plugins.ldapacls.impl;

import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultListener;
import com.unboundid.ldap.sdk.SearchResultReference;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a search result listener implementation that serves as a container holding the return parameters of an LDAP
 * search operation.
 */
public class SearchResultCollector implements SearchResultListener {
	/**
	 * Entries and references are kept in the order the listener receives them. Neither list is
	 * ever copied.
	 */
	private final List<SearchResultEntry> entryList = new ArrayList<>();
	private final List<SearchResultReference> referenceList = new ArrayList<>();

	@Override
	public void searchEntryReturned(SearchResultEntry searchEntry) {
		this.entryList.add(searchEntry);
	}

	@Override
	public void searchReferenceReturned(SearchResultReference searchReference) {
		this.referenceList.add(searchReference);
	}

	/**
	 * Returns the internal list itself, so callers see later additions and any change they make
	 * alters this collector.
	 */
	public List<SearchResultEntry> getSearchEntries() {
		return this.entryList;
	}

	public List<SearchResultReference> getSearchReferences() {
		return this.referenceList;
	}
}
