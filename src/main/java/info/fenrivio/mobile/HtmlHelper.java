/*
 * Wraps search text in HTML spans that carry CSS classes for display. It also rewrites hit
 * markers: the control characters U+0002 and U+0003, which bracket each hit, become a hit span for
 * display or bold-underline tags for the clipboard. Verse numbering text comes from BibleResources
 * and is wrapped in the same way.
 */
package info.fenrivio.mobile;

import info.fenrivio.mobile.util.BibleResources;

import java.util.List;
import java.util.Locale;

public class HtmlHelper {
	public static final String ENCODING = "utf-8";
	public static final String MIME_TYPE = "text/html";

	private static final String CONTENT_START_TAG = "<span class='content'>";
	private static final String CONTENT_END_TAG = "</span>";

	private static final String REFERENCE_START_TAG = "<span class='reference'>";
	private static final String REFERENCE_END_TAG = "</span>";

	private static final String VERSE_NUMBER_START_TAG = "<span class='verse-number'>";
	private static final String VERSE_NUMBER_END_TAG = "</span>";

	private static final String HIT_START_TAG = "<span class='hit'>";
	private static final String HIT_END_TAG = "</span>";

	private static final String CLIPBOARD_HIT_START_TAG = "<b><u>";
	private static final String CLIPBOARD_HIT_END_TAG = "</u></b>";

	private HtmlHelper() {

	}

	/**
	 * The input is inserted unchanged, with no escaping, so it must already be valid HTML.
	 */
	public static String formatReference(String inputHtml) {
		return String.format("%s%s%s", REFERENCE_START_TAG, inputHtml, REFERENCE_END_TAG);
	}

	public static String formatContent(String input) {
		// replaceAll takes a regex, but these control characters have no special meaning in one,
		// so each is replaced literally; e.g. "a", U+0002, "b", U+0003 becomes a<span
		// class='hit'>b</span>.
		String text = input.replaceAll("\002", HIT_START_TAG);
		text = text.replaceAll("\003", HIT_END_TAG);
		return String.format("%s%s%s", CONTENT_START_TAG, text, CONTENT_END_TAG);
	}

	public static String formatClipboardContent(String input) {
		String text = input.replaceAll("\002", CLIPBOARD_HIT_START_TAG);
		text = text.replaceAll("\003", CLIPBOARD_HIT_END_TAG);
		return text;
	}

	public static String formatVerseNumbering(List<Integer> verseIdList) {
		BibleResources br = BibleResources.getInstance();
		String verseNumbering = br.buildVerseNumbering(verseIdList);
		return String.format(Locale.ENGLISH, "%s%s%s", VERSE_NUMBER_START_TAG, verseNumbering, VERSE_NUMBER_END_TAG);
	}

}
