/*
 * Loads Bible reference data from app assets into one shared instance and formats verse
 * references. init reads per-language book-name property files, then a chapter list that yields
 * one BiblePosition per chapter with its verse count. Both fill instance state that the
 * synchronized methods read. init must run with a Context before defaultBiblePositionList returns
 * anything, since the position list starts empty. Verse formatting needs no loaded data.
 */
package info.fenrivio.mobile.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BibleResources {
    private static final BibleResources mInstance = new BibleResources();
    private static final String BIBLE_BOOKS = "bible_books";
    private static final String CHAPTERS_FILENAME = "bible_chapters.txt";

    public static final int BOOK_SECTION_ALL = 0;
    public static final int BOOK_SECTION_OT = 1;
    public static final int BOOK_SECTION_NT = 2;

    public static final String NARROW_DASH = "-";

    public static final int NUM_OT_BOOKS = 39;

    // Maintains one position per Bible book chapter.
    private List<BiblePosition> biblePositionList = new ArrayList<BiblePosition>();

    // Maintains the book names for each iso code.
    private Map<String, ArrayList<String>> mBookNamesLists = new HashMap<String, ArrayList<String>>();
    /**
     * Maps each language code taken from an asset file name to a map from book number to book
     * name.
     */
    private Map<String, Map<Integer, String>> mBookNamesMaps = new HashMap<String, Map<Integer, String>>();

    private BibleResources() {
    }

    /**
     * Book names load before chapters. Each call rebuilds the chapter list from scratch and
     * replaces the name map for each language file it finds.
     */
    public synchronized void init(Context context) {
        loadBookNames(context);
        loadChapterIds(context);
    }

    public static BibleResources getInstance() {
        return mInstance;
    }

    /**
     * Returns a deep list of Bible positions for each book and chapter.
     *
     * @return A deep list of Bible positions.
     */
    public synchronized List<BiblePosition> defaultBiblePositionList() {
        // Builds a new list of clone() results, so adding to or removing from the returned list
        // leaves the shared list untouched.
        List<BiblePosition> list = new ArrayList<BiblePosition>();

        for (BiblePosition bp : biblePositionList) {
            BiblePosition newBp = bp.clone();
            list.add(newBp);
        }

        return list;
    }

    /**
     * Constructs a verse reference from parts.
     *
     * @param bookName The name of the Bible book.
     * @param chapter  The chapter number.
     * @param verses   A list of verses (includes single verses and verse ranges).
     * @return A verse reference in the form <book name><one space><chapter number>:<list of verses>
     */
    public String buildVerseReference(String bookName, int chapter, List<Integer> verses) {
        return String.format(Locale.ENGLISH, "%s %d:%s", bookName, chapter, buildVerseNumbering(verses));
    }

    /**
     * Builds a verse reference from a list of verse numbers.
     *
     * @param verses A list of verse numbers.
     * @return A verse reference in the format of ###-###, ###, ###, ###-###, ###, ###-###
     */
    public String buildVerseNumbering(List<Integer> verses) {
        // Null or empty input gives an empty string rather than an exception, so
        // buildVerseReference then yields text like "Name 3:".
        if (verses == null || verses.size() == 0) return "";

        Integer[] data = verses.toArray(new Integer[0]);
        // Sorting a copy puts runs of consecutive numbers next to each other without reordering
        // the caller's list; for example [5, 3, 4, 9] becomes [3, 4, 5, 9].
        Arrays.sort(data);
        List<List<Integer>> sequences = new ArrayList<List<Integer>>();
        List<Integer> sequence = new ArrayList<Integer>();

        sequences.add(sequence);
        sequence.add(data[0]);

        for (int i = 1; i < data.length; ++i) {
            // A number one greater than its predecessor extends the current run. Anything else,
            // including a repeated number, starts a new run, so [3, 3] stays as two runs.
            if (data[i] == data[i - 1] + 1) {
                sequence.add(data[i]);
            } else {
                sequence = new ArrayList<Integer>();
                sequences.add(sequence);
                sequence.add(data[i]);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sequences.size(); ++i) {
            if (i > 0) {
                sb.append(", ");
            }

            List<Integer> seq = sequences.get(i);
            sb.append(String.format(Locale.ENGLISH, "%d", seq.get(0)));
            // A run of two prints both numbers separated by a comma, and longer runs collapse to
            // first-last. Runs [3, 4, 5], [9, 10] and [12] give "3-5, 9, 10, 12".
            if (seq.size() == 2) {
                sb.append(String.format(Locale.ENGLISH, ", %d", seq.get(1)));
            } else if (seq.size() > 2) {
                sb.append(String.format(Locale.ENGLISH, "-%d", seq.get(seq.size() - 1)));
            }
        }

        return sb.toString();
    }

    /**
     * Loads every file in the bible_books asset folder whose name starts with "bible_books-" and
     * has ".properties" after that prefix. The text in between becomes the language code, so
     * "bible_books-en.properties" gives "en". An empty code or any other name is skipped, and a
     * listing failure becomes an unchecked exception.
     */
    private void loadBookNames(Context context) {
        try {
            String[] infobaseBookLists = context.getAssets().list(BIBLE_BOOKS);

            for (String fileName : infobaseBookLists) {
                int pos = fileName.indexOf(BIBLE_BOOKS + "-");
                if (pos == 0) {
                    pos = pos + (BIBLE_BOOKS + "-").length();
                    int pos2 = fileName.indexOf(".properties");

                    if (pos2 > pos) {
                        String isoCode = fileName.substring(pos, pos2);
                        loadBookNames(context, isoCode, String.format("%s/%s", BIBLE_BOOKS, fileName));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a properties file whose keys are book numbers and whose values are book names. It
     * stores the number-to-name map under the language code and returns the names ordered by book
     * number. A non-numeric key throws NumberFormatException, and a read failure becomes a
     * RuntimeException.
     */
    private ArrayList<String> loadBookNames(Context context, String isoCode, String filename) {
        ArrayList<Integer> bookNos = new ArrayList<Integer>();
        ArrayList<String> bookNames = new ArrayList<String>();
        Map<Integer, String> namesMap = new HashMap<Integer, String>();
        Properties prop = new Properties();

        try {
            InputStream is = context.getAssets().open(filename);
            prop.load(new InputStreamReader(is, "UTF-8"));

            for (String bookNoStr : prop.stringPropertyNames()) {
                int bookNo = Integer.valueOf(bookNoStr);
                String bookName = prop.getProperty(bookNoStr);
                bookNos.add(bookNo);
                namesMap.put(bookNo, bookName);
            }

            // Sorts numerically, so keys "2" and "10" come out as 2 then 10, unlike string order.
            Collections.sort(bookNos);

            for (Integer bookNo : bookNos) {
                bookNames.add(prop.getProperty(String.valueOf(bookNo)));
            }

            mBookNamesMaps.put(isoCode, namesMap);

            is.close();

            return bookNames;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void loadChapterIds(Context context) {
        // Each line must be a book number, a comma and a verse count. The greedy first group runs
        // to the last comma, so a line with extra commas throws NumberFormatException when its
        // number is parsed.
        Pattern pattern = Pattern.compile("(.+),(.+)");

        try {
            InputStream in = context.getAssets().open(CHAPTERS_FILENAME);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            Matcher matcher;
            int bookId = 0;
            int currBook = 0;
            int maxVerse;
            int chapter = 1;

            // Cleared first so that a repeated init replaces the positions instead of appending to
            // them.
            biblePositionList.clear();

            while ((line = br.readLine()) != null) {
                matcher = pattern.matcher(line.trim());
                if (matcher.matches()) {
                    bookId = Integer.valueOf(matcher.group(1).trim());
                    maxVerse = Integer.valueOf(matcher.group(2).trim());

                    // Chapter numbers are not stored in the file; they are counted by line and
                    // restart at 1 whenever the book number changes. Lines "1,31", "1,25", "2,22"
                    // give book 1 chapters 1 and 2 and book 2 chapter 1, each with its verse
                    // count.
                    if (bookId != currBook) {
                        currBook = bookId;
                        chapter = 1;
                    }

                    BiblePosition bp = new BiblePosition(bookId, chapter, maxVerse);
                    biblePositionList.add(bp);
                    ++chapter;
                } else {
                    // Any line that does not match, including a blank one, aborts the whole load.
                    throw new RuntimeException("Invalid chapter count");
                }
            }

            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
