package info.fenrivio.mobile.util.textfilter;

import java.util.List;
import java.util.Vector;

/**
 * Base class for different text filters.
 */
public abstract class TextFilter {
	private List<String> filterList;
	
	public TextFilter() {
		this.filterList = new Vector<String>();
	}
	
	/**
	 * Adds the specified string to the filter list. Filters are case-insensitive.
	 */
	protected void addFilter(String filter) {		
		// Filters are stored lowercased, and matches() lowercases the text, so "Grace" and "GRACE"
		// match the same entries.
		this.filterList.add(filter.toLowerCase());
	}
	
	/**
	 * Returns true if the filter is empty, or 
	 * if the specified text matches the filter list; otherwise, false.
	 */
	public boolean matches(String text) {
		// invalid if null or empty
		if (text == null || text.length() == 0)
			return false;
		
		// valid if the filter list is empty
		if (this.filterList.size() == 0)
			return true;
		
		// valid if all filters found in string
		String s = text.toLowerCase();
		// Every filter must occur somewhere as a substring, in any order. For example, filters
		// "ab" and "b" both match "abc". Duplicate filters are harmless.
		for (String filter : this.filterList) {
			if (!s.contains(filter))
				return false;
		}
				
		return true;
	}

}
