package info.fenrivio.mobile.util.textfilter;

/**
 * Word filter.
 */
public class WordFilter extends TextFilter {
	
	public WordFilter(String filter) {
		// invalid if null
		if (filter == null) {
			// A null filter adds nothing, so matches() accepts any non-empty text.
			return;
		}
		
		// add filters
		String filters[] = filter.split(" ");
		for (String s : filters) {
			// Runs of spaces split into empty pieces. An empty filter would match everything, so
			// those pieces are dropped.
			if (s.length() > 0) {
				addFilter(s);
			}
		}
	}

}
