/*
 * Highlights query matches line by line: each line of the text is analyzed on its own, its tokens
 * are scored and gathered into TokenGroups, and ranges of groups are rendered through the
 * Formatter, with all text passed through the Encoder. getHighlightedText renders every line in
 * full and rejoins the lines with newlines. getBestStringFragments cuts each line into windows of
 * about maxFragSize characters and keeps only windows in which a scored group was seen. Both paths
 * share getTokensGroups for grouping and extractFragment for rendering. The Scorer is shared
 * instance state: startFragment is called for each line before getTokensGroups calls init and
 * reads token scores.
 */
package org.apache.lucene.search.highlight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

public class JnHighlighter {
	/**
	 * Reading stops at the first token whose start offset reaches this limit. Each line gets its
	 * own stream with offsets from 0, so the limit applies per line, not to the whole text.
	 */
	public static final int DEFAULT_MAX_CHARS_TO_ANALYZE = 51200;

	public static final int DEFAULT_MAX_FRAGMENT_SIZE = 51200;
	public static final int DEFAULT_MIN_FRAGMENT_SIZE = 50;

	private int maxDocCharsToAnalyze = DEFAULT_MAX_CHARS_TO_ANALYZE;

	private Scorer fragmentScorer = null;
	private Formatter formatter;
	private Encoder encoder;

	/**
	 * Window width for getStringFragments, compared against endFragpos - lastEnd.
	 */
	private int maxFragSize;

	/**
	 * Clamps fragmentSize into the range 50 to 51200: 10 becomes 50, 100000 becomes 51200, and 200
	 * stays 200.
	 */
	public JnHighlighter(Formatter formatter, Encoder encoder,
			Scorer fragmentScorer, int fragmentSize) {
		this.formatter = formatter;
		this.encoder = encoder;
		this.fragmentScorer = fragmentScorer;
		this.maxFragSize = Math.min(fragmentSize, DEFAULT_MAX_FRAGMENT_SIZE);
		this.maxFragSize = Math.max(this.maxFragSize, DEFAULT_MIN_FRAGMENT_SIZE);
	}


	public JnHighlighter(Formatter formatter, Scorer fragmentScorer,
			int fragmentSize) {
		this(formatter, new DefaultEncoder(), fragmentScorer, fragmentSize);
	}
	/**
	 * Tokens join the current group until isDistinct reports the current token as separate; then
	 * the group is stored and a new one is opened on the same stream. Each token's score comes
	 * from the Scorer, so init must wrap the stream before the loop.
	 */
	private List<TokenGroup> getTokensGroups(TokenStream tokenStream, String text) throws IOException, InvalidTokenOffsetsException {
		CharTermAttribute termAtt = tokenStream.addAttribute(CharTermAttribute.class);
		OffsetAttribute offsetAtt = tokenStream.addAttribute(OffsetAttribute.class);
		if (this.fragmentScorer instanceof QueryScorer) {
			((QueryScorer)this.fragmentScorer).setMaxDocCharsToAnalyze(this.maxDocCharsToAnalyze);
		}
		// init may return a wrapping stream; on null the original stream is read.
		TokenStream newStream = this.fragmentScorer.init(tokenStream);
		if (newStream != null) {
			tokenStream = newStream;
		}
		TokenGroup tokenGroup = new TokenGroup(tokenStream);
		List<TokenGroup> tokensGroups = new ArrayList<>();

		try {
			// incrementToken runs first, so the offset test sees the new token; a token starting
			// at or past the limit ends the loop without being added.
			while (tokenStream.incrementToken() && (offsetAtt.startOffset() < this.maxDocCharsToAnalyze)) {
				// Offsets past the text would break the later substring calls, so the token is
				// named and rejected here.
				if ((offsetAtt.endOffset() > text.length()) || (offsetAtt.startOffset() > text.length())) {
					throw new InvalidTokenOffsetsException("Token " + termAtt.toString() + " exceeds length of provided text sized " + text.length());
				}
				if ((tokenGroup.numTokens > 0) && (tokenGroup.isDistinct())){
					// A finished group is added once, however many tokens it holds.
					tokensGroups.add(tokenGroup);
					tokenGroup = new TokenGroup(tokenStream);
				}
				tokenGroup.addToken(this.fragmentScorer.getTokenScore());
			}
		} catch (NullPointerException err) {
			// Groups gathered before the exception are still returned below.
			err.printStackTrace();
		}
		// The loop never stores the open group, so it is added here if it holds any token.
		if (tokenGroup.numTokens > 0) {
			tokensGroups.add(tokenGroup);
		}
		return tokensGroups;
	}

	public final String getHighlightedText(Analyzer analyzer,String fieldName, String text) throws IOException, InvalidTokenOffsetsException {
		if (text==null || text.length() == 0) {
			return "";
		}
		// String.split drops trailing empty strings, so "a\n\n" yields only "a" and trailing
		// newlines are not kept.
		String[] lines = text.split("\n");
		StringBuilder highlightedText = new StringBuilder();
		for (String line: lines) {
			// The separator is added only once output is non-empty, so leading empty lines vanish:
			// "\nabc" gives "abc", while "a\n\nb" keeps both newlines.
			if (highlightedText.length() > 0) {
				highlightedText.append("\n");
			}
			String highlightedLine = getHighlightedLine(analyzer, fieldName, line);
			highlightedText.append(highlightedLine);
		}
		return highlightedText.toString();
	}

	private String getHighlightedLine(Analyzer analyzer,String fieldName, String text) throws IOException, InvalidTokenOffsetsException {
		TokenStream tokenStream = analyzer.tokenStream(fieldName, text);
		tokenStream.reset();
		TextFragment currentFrag =  new TextFragment(text, text.length(), 0);
		this.fragmentScorer.startFragment(currentFrag);
		try {
			List<TokenGroup> tokensGroups = getTokensGroups(tokenStream, text);
			// A line with no tokens has zero groups, and extractFragment then returns the whole
			// line encoded.
			return extractFragment(tokensGroups, text, 0, tokensGroups.size());
		} finally {
			// Errors from end or close are ignored, so the caller sees the result or exception of
			// the try block.
			try {
				tokenStream.end();
				tokenStream.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * An empty or null text gives an empty array; otherwise each line's fragments are added in
	 * line order.
	 */
	public final String[] getBestStringFragments(Analyzer analyzer, String fieldName, String text) throws IOException, InvalidTokenOffsetsException
	  {
		if (text==null || text.length() == 0) {
			return new String[0];
		}
	    ArrayList<String> docFrags = new ArrayList<>();
	    String[] lines = text.split("\n");
	    for (String line : lines) {
	    	List<String> lineFrags = getStringFragments(analyzer, fieldName, line);
	    	docFrags.addAll(lineFrags);
	    }
	    return docFrags.toArray(new String[docFrags.size()]);
	  }
	private List<String> getStringFragments(Analyzer analyzer, String fieldName, String text) throws IOException, InvalidTokenOffsetsException {
		TokenStream tokenStream = analyzer.tokenStream(fieldName, text);
		ArrayList<String> docFrags = new ArrayList<>();
		tokenStream.reset();
		TextFragment currentFrag =  new TextFragment(text, text.length(), docFrags.size());
		this.fragmentScorer.startFragment(currentFrag);
	    try {
	    	List<TokenGroup> tokensGroups = getTokensGroups(tokenStream,text);
	    	String lineFrag;
	    	int startFragpos = 0;
	    	int endFragpos = 0;
	    	// The window starts at text offset lastEnd and covers groups startTokenGroup to i;
	    	// startTokenGroup never passes i, because a one-group window always advances i.
	    	int lastEnd = 0;
	    	boolean isScored = false;
	    	int startTokenGroup = 0;
	    	int i = 0;
	    	// i only advances while the current window still fits; otherwise the same group is re-examined
	    	while (i < tokensGroups.size()) {
	    		TokenGroup tokenGroup = tokensGroups.get(i);
	    		startFragpos = tokenGroup.matchStartOffset;
	    	    endFragpos = tokenGroup.matchEndOffset;
	    	    lineFrag = text.substring(lastEnd,endFragpos);
	    	    // isScored stays set until a fragment is emitted, so it tells whether any group
	    	    // seen since then scored.
	    	    isScored |= tokenGroup.getTotalScore() > 0.0D;
	    	    if (lineFrag.contains("\n")) {
	    	    	if (isScored) {
		    		      lineFrag = extractFragment(tokensGroups, text, startTokenGroup, i);
		    		      docFrags.add(lineFrag);
		    		}
	    	    	startTokenGroup = i;
				    lastEnd = startFragpos;
				    isScored = false;
	    	    }	else if (endFragpos - lastEnd <= this.maxFragSize || startTokenGroup == i) {
	    	    	// A group alone always fits, even one longer than the window.
	    	    	i++;
	    	    } else {
	    	    	// With maxFragSize 50, a window starting at offset 0 and group i ending at 60
	    	    	// is too wide; if nothing scored, the first group is dropped, lastEnd moves to
	    	    	// the next group's start, and group i is tried again.
	    	    	if (!isScored) {
	    	    		startTokenGroup++;
	    	    		lastEnd = tokensGroups.get(startTokenGroup).getStartOffset();
	    	    		continue;
	    	    	}
	    	    	// If group i scored but the window's first group did not, the window slides
	    	    	// one group to keep the match; otherwise groups startTokenGroup to i-1 become
	    	    	// a fragment and group i opens the next window without i advancing.
	    	    	if (!(tokenGroup.getTotalScore() > 0.0D && tokensGroups.get(startTokenGroup).getTotalScore() <= 0.0D)) {
	    	    		lineFrag = extractFragment(tokensGroups, text, startTokenGroup, i);
	    	    		docFrags.add(lineFrag);
	    	    		startTokenGroup = i;
	    	    		lastEnd = startFragpos;
	    	    		isScored = false;
	    	    	} else {
	    	    		startTokenGroup++;
	    	    		lastEnd = tokensGroups.get(startTokenGroup).getStartOffset();
	    	    	}
	    	    }
	    	    // After the last group fits, the final window is emitted only if it saw a score.
	    	    if ((i == tokensGroups.size()) && (isScored))
	    	    {
	    	      lineFrag = extractFragment(tokensGroups, text, startTokenGroup, i);
	    	      docFrags.add(lineFrag);
	    	    }
	    	}
	    } finally {
	    	try {
				tokenStream.end();
				tokenStream.close();
			} catch (Exception e) {
			}
		}
		return docFrags;
	}

	/**
	 * Renders groups startTokenGroup to endTokenGroup-1: each group's match text is encoded and
	 * passed with the group to the formatter, while text between matches is only encoded. Text
	 * after the last group, up to the next group's start or the line end, belongs to this
	 * fragment, which is why a later range skips its leading text.
	 */
	private String extractFragment(List<TokenGroup> tokensGroups, String text, int startTokenGroup, int endTokenGroup) {
		StringBuilder sb = new StringBuilder();
		int lastEnd = 0;
		for (int i=startTokenGroup;i<endTokenGroup;i++) {
			TokenGroup tokenGroup = tokensGroups.get(i);
			String tokenText = text.substring(tokenGroup.matchStartOffset, tokenGroup.matchEndOffset);
			String formattedText = formatter.highlightTerm(encoder.encodeText(tokenText), tokenGroup);

			// Text between groups is copied; text before the range's first group only when the
			// range starts the line (a later range's leading text ended the range before it).
			if ((lastEnd > 0 || i == 0) && tokenGroup.matchStartOffset > lastEnd) {
				String betweenText = text.substring(lastEnd, tokenGroup.matchStartOffset);
				sb.append(encoder.encodeText(betweenText));
			}

			sb.append(formattedText);
			lastEnd = tokenGroup.matchEndOffset;
		}
		if (endTokenGroup < tokensGroups.size()) {
			int nextStart = tokensGroups.get(endTokenGroup).matchStartOffset;
			String betweenText = text.substring(lastEnd, nextStart);
			sb.append(encoder.encodeText(betweenText));
		} else {
			// With an empty range at the end, lastEnd is still 0, so the whole line is appended.
			String lastText = text.substring(lastEnd);
			sb.append(encoder.encodeText(lastText));
		}
		return sb.toString();
	}

	public int getMaxDocCharsToAnalyze()
	{
		return this.maxDocCharsToAnalyze;
	}

	public void setMaxDocCharsToAnalyze(int maxDocCharsToAnalyze) {
		this.maxDocCharsToAnalyze = maxDocCharsToAnalyze;
	}

	public Scorer getFragmentScorer() {
		return fragmentScorer;
	}

	public void setFragmentScorer(Scorer fragmentScorer) {
		this.fragmentScorer = fragmentScorer;
	}
	public Encoder getEncoder() {
		return encoder;
	}

	public void setEncoder(Encoder encoder) {
		this.encoder = encoder;
	}
}
