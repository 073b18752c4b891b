package com.rentarel.searchengine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.JnHighlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Runs queries against the index in indexDirectory() and converts hits with getHelper(). Each
 * public call opens its own reader.
 */
public abstract class JnQuerySearch<T extends JnSearchResult> {

	/**
	 * Every fetch, search and browse overwrites this, so it reflects only the latest call on this
	 * instance.
	 */
	private int numTotalHits;
	private static final String DELIMITER = "\n";

	/**
	 * The default tags are single control characters rather than HTML.
	 */
	private String[] coloredPreTags = { "\u0002" };

	public String[] coloredPostTags = { "\u0003" };

	@Deprecated
	public void setHitCssStyles(String[] strs) {

		coloredPreTags = new String[strs.length];
		coloredPostTags = new String[strs.length];
		int i = 0;
		for (String str : strs) {
			coloredPreTags[i] = String.format("<b style='%s'>", str);
			coloredPostTags[i] = "</b>";
			i++;
		}

	}

	/**
	 * Rebuilds the pre and post tags as parallel arrays of equal length. initHighlighter uses only
	 * the first pair, and an empty array falls back to <b> tags.
	 */
	public void setHitCssClasses(String[] strs) {

		coloredPreTags = new String[strs.length];
		coloredPostTags = new String[strs.length];
		int i = 0;
		for (String str : strs) {
			coloredPreTags[i] = String.format("<span class=\"%s\">", str);
			coloredPostTags[i] = "</span>";
			i++;
		}

	}

	public int getNumTotalHits() {
		return numTotalHits;
	}

	/**
	 * Runs the prebuilt query from props with no highlighting. A null query returns an empty list
	 * without searching.
	 */
	public List<T> fetch(JnSearchProperties props) throws IOException {

		SearchHelper helper = new SearchHelper();
		AbstractDocumentHelper<T> adh = getHelper();

		List<T> list = new Vector<T>();

		if (props.getQuery() == null) {
			helper.close();
			return list;
		}

		try {

			TopDocs hits = helper.search(props.getQuery(), props.getPageSize(), props.getPageNumber());
			numTotalHits = hits.totalHits;
			for (ScoreDoc scoreDoc : hits.scoreDocs) {
				Document doc = helper.doc(scoreDoc.doc);
				T searchResult = adh.toSearchResult(doc);
				list.add(searchResult);
			}

		} finally {
			helper.close();
		}

		return list;

	}

	/**
	 * Builds the query from the search text and scope, then replaces each result's content with
	 * highlighted snippets.
	 */
	public List<T> search(JnSearchProperties props) throws IOException {

		SearchHelper helper = new SearchHelper();
		AbstractDocumentHelper<T> adh = getHelper();

		List<T> list = new Vector<T>();

		Query query = buildSearchQuery(props);
		// Empty or unparsable search text gives no results.
		if (query == null) {
			numTotalHits = 0;
			helper.close();
			return list;
		}

		try {

			TopDocs hits = helper.search(query, props.getPageSize(), props.getPageNumber());
			numTotalHits = hits.totalHits;

			helper.initHighlighter(query, props.getFragCharSize());

			for (ScoreDoc scoreDoc : hits.scoreDocs) {

				Document doc = helper.doc(scoreDoc.doc);
				T searchResult = adh.toSearchResult(doc);

				// If highlighting fails on token offsets, or no fragment is found, the content
				// stays as stored.
				try {
					String str = helper.getHighlightedSnippets(searchResult.getContent());
					if (str != null)
						searchResult.setContent(str);
				} catch (InvalidTokenOffsetsException e) {
					; // do nothing.
				}

				list.add(searchResult);

			}

		} finally {
			helper.close();
		}

		return list;

	}

	/**
	 * Pages through the query from props and highlights the full content only for documents that
	 * also match the highlight text.
	 */
	public List<T> browse(JnSearchProperties props) throws IOException {

		SearchHelper helper = new SearchHelper();
		AbstractDocumentHelper<T> adh = getHelper();

		List<T> list = new Vector<T>();

		// This runs before the main search, whose hit count then overwrites numTotalHits. Its doc
		// numbers are compared with those from a second reader, so they line up only while the
		// index does not change between the two opens.
		List<Integer> highlightedDocNums = highlightedBrowseHits(props);
		Query highlightQuery = buildHighlightQuery(props);

		helper.initHighlighter(highlightQuery, props.getFragCharSize());

		try {

			TopDocs hits = helper.search(props.getQuery(), props.getPageSize(), props.getPageNumber());
			numTotalHits = hits.totalHits;

			for (ScoreDoc scoreDoc : hits.scoreDocs) {

				Document doc = helper.doc(scoreDoc.doc);

				T searchResult = adh.toSearchResult(doc);

				try {

					if (highlightedDocNums.contains(scoreDoc.doc)) {
						String str = helper.getHighlightedText(searchResult.getContent());
						if (str != null)
							searchResult.setContent(str);
					}

				} catch (InvalidTokenOffsetsException e) {
					; // do nothing.
				}

				list.add(searchResult);

			}

		} finally {
			helper.close();
		}

		return list;

	}

	private Query buildSearchQuery(JnSearchProperties props) {

		BooleanQuery query = new BooleanQuery();

		Query textQuery = buildSearchTextQuery(props.getSearchText());
		if (textQuery == null)
			return null;
		query.add(textQuery, BooleanClause.Occur.MUST);

		Query scopeQuery = props.getSearchScope();
		if (scopeQuery != null) {
			query.add(scopeQuery, BooleanClause.Occur.MUST);
		}

		// Constant scoring gives every hit the same score, so term frequency does not affect the
		// order.
		return new ConstantScoreQuery(query);

	}

	private Query buildHighlightQuery(JnSearchProperties props) {
		return buildSearchTextQuery(props.getHighlightSearchText());
	}

	/**
	 * Searches the highlight text ANDed with the query from props, as one page that holds every
	 * page up to the current one. Empty or unparsable highlight text gives an empty list.
	 */
	private List<Integer> highlightedBrowseHits(JnSearchProperties props) throws IOException {

		List<Integer> highlightedDocNums = new ArrayList<Integer>();
		Query highlightQuery = buildHighlightQuery(props);
		if (highlightQuery == null)
			return highlightedDocNums;

		BooleanQuery query = new BooleanQuery();
		query.add(highlightQuery, BooleanClause.Occur.MUST);
		query.add(props.getQuery(), BooleanClause.Occur.MUST);

		SearchHelper helper = new SearchHelper();
		try {
			TopDocs hits = helper.search(query, props.getPageSize() * props.getPageNumber(), 1);
			numTotalHits = hits.totalHits;
			for (ScoreDoc scoreDoc : hits.scoreDocs) {
				highlightedDocNums.add(scoreDoc.doc);
			}
		} finally {
			helper.close();
		}

		return highlightedDocNums;

	}

	/**
	 * Returns null for null, empty or unparsable text. AND is the default operator, so "grace
	 * truth" needs both terms in the content field.
	 */
	protected Query buildSearchTextQuery(String searchText) {

		if (searchText == null || searchText.length() == 0)
			return null;

		QueryParser parser = new QueryParser(Version.LUCENE_47, AbstractDocumentHelper.FIELD_CONTENT, getAnalyzer());
		parser.setDefaultOperator(QueryParser.Operator.AND);

		try {
			return parser.parse(searchText);
		} catch (ParseException e) {
			return null;
		}

	}

	public T findDocument(Query query) throws IOException {
		DirectoryReader reader = null;
		try {
			reader = DirectoryReader.open(FSDirectory.open(indexDirectory()));
			JnIndexSearcher searcher = new JnIndexSearcher(reader);
			// Only one hit is collected, and null means nothing matched. The result is built
			// before the reader is closed in finally.
			TopDocs results = searcher.search(query, 1);
			if (results.totalHits <= 0)
				return null;
			ScoreDoc hit = results.scoreDocs[0];
			Document document = searcher.doc(hit.doc);
			return getHelper().toSearchResult(document);
		} finally {
			close(reader);
		}
	}

	/**
	 * Errors on close are ignored so they cannot hide the method's own result or exception.
	 */
	private void close(IndexReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (Exception e) {
				;
			}
		}
	}

	protected String getSearchFieldName() {
		return AbstractDocumentHelper.FIELD_CONTENT;
	}

	protected abstract Analyzer getAnalyzer();

	protected abstract File indexDirectory();

	protected abstract AbstractDocumentHelper<T> getHelper();

	/**
	 * Opens a new reader when constructed, so close() must follow every use.
	 */
	private class SearchHelper {

		private JnHighlighter jnHighlighter;
		private IndexReader reader;
		private JnIndexSearcher searcher;
		private Analyzer analyzer;

		public SearchHelper() throws IOException {
			this.analyzer = getAnalyzer();
			this.reader = DirectoryReader.open(FSDirectory.open(indexDirectory()));
			this.searcher = new JnIndexSearcher(reader);

		}

		public TopDocs search(Query query, int pageSize, int pageNum) throws IOException {
			return this.searcher.search(query, pageSize, pageNum);
		}

		public void initHighlighter(Query query, int fragmentCharSize) throws IOException {

			// A null query turns highlighting off, and both getHighlighted methods then return the
			// content unchanged.
			if (query == null) {
				jnHighlighter = null;
				return;
			}

			String preTag = "<b>";
			if (coloredPreTags.length > 0)
				preTag = coloredPreTags[0];

			String postTag = "</b>";
			if (coloredPostTags.length > 0)
				postTag = coloredPostTags[0];

			SimpleHTMLFormatter formatter = new SimpleHTMLFormatter(preTag, postTag);
			QueryScorer scorer = new QueryScorer(query);

			jnHighlighter = new JnHighlighter(formatter, scorer, fragmentCharSize);
			// Removes the character cap on analysis so that matches anywhere in long content can
			// be marked.
			jnHighlighter.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);

		}

		private String getHighlightedText(String content) throws IOException, InvalidTokenOffsetsException {

			if (jnHighlighter == null)
				return content;

			return jnHighlighter.getHighlightedText(analyzer, AbstractDocumentHelper.FIELD_CONTENT, content);

		}

		private String getHighlightedSnippets(String content) throws IOException, InvalidTokenOffsetsException {

			if (jnHighlighter == null)
				return content;

			String[] strs = jnHighlighter.getBestStringFragments(analyzer, AbstractDocumentHelper.FIELD_CONTENT, content);

			// Returns null rather than "" so the caller keeps the original content.
			if (strs == null || strs.length <= 0)
				return null;

			// Each fragment is wrapped in "..." unless it already has it, and fragments are joined
			// by newlines: ["a b", "...c"] gives "...a b...\n...c...".
			StringBuilder sb = new StringBuilder();
			for (String str : strs) {

				if (sb.length() > 0)
					sb.append(DELIMITER);

				if (!str.startsWith("..."))
					sb.append("...");
				sb.append(str);
				if (!str.endsWith("..."))
					sb.append("...");

			}

			return sb.toString();

		}

		public Document doc(int num) throws IOException {
			return this.searcher.doc(num);
		}

		public void close() {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				;
			}
		}

	}

}
