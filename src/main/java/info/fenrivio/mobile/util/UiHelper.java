/*
 * Static helpers that turn the default shared preferences and resources into UI settings: night
 * mode, text size, right-to-left layout and the HTML head markup for web views. htmlStyle and
 * webViewBackgroundColor both read isNightMode, so the stylesheet and the web view background
 * follow the same "pref_night_mode" value. stripParagraphNumbers removes leading "#n " markers
 * line by line.
 */
package info.fenrivio.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import info.fenrivio.mobile.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared code and values for UI interface.
 */
public class  UiHelper {

    // common arguments for fragments
    public static final String ARG_MESSAGE_ID = "messageId";
    public static final String ARG_BOOK_ID = "bookId";
    public static final String ARG_CHAPTER_ID = "chapterId";
    public static final String ARG_SPLIT_MODE = "splitMode";
    public static final String ARG_ARGS = "args";
    public static final String ARG_FRAGMENT_TAG = "fragmentTag";
    public static final String ARG_TOP_FRAGMENT_TAG = "topFragmentTag";
    public static final String ARG_BOT_FRAGMENT_TAG = "botFragmentTag";
    public static final String ARG_LANGUAGE_CODE = "languageCode";
    public static final String ARG_INFOBASE_CODE = "infobaseCode";
    public static final String ARG_OPPOSITE_INFOBASE_CODE = "oppositeInfobaseCode";
    public static final String ARG_SOURCE_IDS = "sourceId";
    public static final String ARG_VERTICAL_OFFSET = "vertOffset";
    public static final String ARG_VERSE_ID = "verseId";
    public static final String ARG_BLOCK_ID = "blockId";

    public static final String ARG_MESSAGE_NUM = "messageNum";
    public static final String ARG_CHAPTER_NUM = "chapterNum";
    public static final String ARG_VERSE_NUMBER = "verse";
    public static final String ARG_CHAPTER = "chapter";
    public static final String ARG_BLOCK_NUM = "blockNum";
    public static final String ARG_SEARCH_TEXT = "searchText";
    public static final String ARG_INFOBASE_MARKER = "infobaseMarker";
    public static final String ARG_RIGHT_TO_LEFT = "rightToLeft";
    public static final String ARG_SORT_BY = "sortBy";
    public static final String ARG_REFERENCE_TITLE = "referenceTitle";
    public static final String ARG_HIDE_HOME_BUTTON = "hideHomeButton";
    public static final String ARG_CURRENT_BIBLE_SECTION = "currentBibleSection";
    public static final String ARG_CURRENT_BOOK_ID = "currentBookId";

    private UiHelper() {}

    /**
     * True if the device is set to a right-to-left language
     */
    public static boolean isDeviceRightToLeft(Context context) {
        Resources resources = context.getResources();
        // The value comes from resources, so Android picks it from the resource set that matches
        // the current configuration, such as the device language.
        return resources.getBoolean(R.bool.is_right_to_left);
    }

    /**
     * Checks to see if night mode (dark colour scheme) is selected
     */
    public static boolean isNightMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the preference has never been saved.
        return preferences.getBoolean("pref_night_mode", false);
    }

    /**
     * The text size is stored as a string and parsed here. With nothing saved it yields 16, and a
     * non-numeric stored value makes Integer.valueOf throw NumberFormatException.
     */
    public static int getFontSize(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(preferences.getString("pref_text_size", "16"));
    }


    public static String htmlStyle(Context context) {
        // Left-to-right variant: passes rightToLeft as false, so bidi-left.css is linked.
        return htmlStyle(context, false);
    }

    public static String htmlStyle(Context context, boolean rightToLeft) {
        StringBuilder sb = new StringBuilder();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String fontFile = preferences.getString("pref_font", null);
        if (fontFile != null) {
            sb.append("<style type=\"text/css\">");
            // web view just requires file path
            sb.append("@font-face { font-family: 'hubfont';");
            sb.append(" src: url('file://").append(fontFile).append("');");
            sb.append("}");
            sb.append("</style>");
        }
        sb.append("\n<link rel=\"stylesheet\" href=\"file:///android_asset/web/css/common.css\" />");
        if (rightToLeft) {
            sb.append("\n<link rel=\"stylesheet\" href=\"file:///android_asset/web/css/bidi-right.css\" />");
        } else {
            sb.append("\n<link rel=\"stylesheet\" href=\"file:///android_asset/web/css/bidi-left.css\" />");
        }
        if (UiHelper.isNightMode(context)) {
            sb.append("\n<link rel=\"stylesheet\" href=\"file:///android_asset/web/css/dark.css\" />");
        } else {
            sb.append("\n<link rel=\"stylesheet\" href=\"file:///android_asset/web/css/light.css\" />");
        }
        return sb.toString();
    }

    /**
     * Script tags to include in web view pages
     */
    public static synchronized String javaScript(Context context) {
        StringBuilder sb = new StringBuilder();
        // Script tags without async run in document order, so jQuery loads before
        // common_scripts.js and bible_scripts.js.
        sb.append("<script src=\"file:///android_asset/web/js/jquery_2_0_3.js\"></script>");
        sb.append("<script src=\"file:///android_asset/web/js/common_scripts.js\"></script>");
        sb.append("<script src=\"file:///android_asset/web/js/bible_scripts.js\"></script>");
        return sb.toString();
    }

    public static String[] hitCssClasses(Context context) {
        return new String[] { "hit" };
    }

    private static final String DARK_WEBVIEW_BACKGROUND_COLOR = "#282828";
    private static final String LIGHT_WEBVIEW_BACKGROUND_COLOR = "#FFFFFF";

    public static int webViewBackgroundColor(Context context) {
        // Color.parseColor reads "#RRGGBB" as fully opaque, so #282828 becomes 0xFF282828.
        String strColor = UiHelper.isNightMode(context) ? DARK_WEBVIEW_BACKGROUND_COLOR : LIGHT_WEBVIEW_BACKGROUND_COLOR;
        return Color.parseColor(strColor);
    }



    /**
     * Example: in "#12 Text", group 1 is "#12 ", so the line keeps what follows those four
     * characters, which is "Text".
     */
    public static String stripParagraphNumbers(String body) {

        // A match needs "#", at least one digit and one whitespace character at the start of the
        // line, so "#a b" and "12 b" stay unchanged.
        Pattern p = Pattern.compile("^(#\\d+?\\s)");
        StringBuilder sb = new StringBuilder();

        // String.split drops trailing empty strings, so "a\n\n" gives one line and returns "a\n".
        // Every kept line, including the last, gets a newline appended, and "" returns "\n".
        String[] lines = body.split("\n");
        for (String line : lines) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                String num = m.group(1);
                line = line.substring(num.length());
            }
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    public static int currentTheme(Context context) {
        return R.style.AppTheme_Dark;
    }
}
