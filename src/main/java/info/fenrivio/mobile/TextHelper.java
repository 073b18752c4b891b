/*
 * Removes the U+0002 and U+0003 hit markers from text, giving plain content with no highlighting.
 */
package info.fenrivio.mobile;

public class TextHelper {

	public static String formatContent(String content) {
		String text = content.replaceAll("\002", "");
		text = text.replaceAll("\003", "");
		return text;
	}
}
