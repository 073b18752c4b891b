/*
 * Holds the table and column name strings that the DAOs and providers use to build SQLite
 * statements, so that readers and writers of a table agree on its names. The top-level constants
 * are shared spellings that several nested classes alias. Because of this, changing one renames
 * that column in every table that refers to it. Nested classes that implement BaseColumns also
 * inherit the "_id" column name. Infobase, Bookmark and Highlight only declare columns, and their
 * subclasses add a TABLE_NAME, so each group of tables has one column set.
 */
package info.fenrivio.mobile.database;

import android.provider.BaseColumns;

public class DatabaseContract {

    /**
     * Shared column names, reused by Infobase and BibleBook so the same column has one spelling in
     * every table that has it.
     */
    public static final String COLUMN_NAME_CODE = "code";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_LANGUAGE_CODE = "languageCode";
    public static final String COLUMN_NAME_LANGUAGE_NAME = "languageName";
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_ZIP_FILE_NAME = "zipFileName";
    public static final String COLUMN_NAME_ZIP_FILE_SIZE = "zipFileSize";
    public static final String COLUMN_NAME_REVISION = "revision";
    public static final String COLUMN_NAME_TITLE_COUNT = "titleCount";
    public static final String COLUMN_NAME_MIN_APP_VERSION = "minAppVersion";

    // To prevent someone from accidentally instantiating the contract class, make the constructor private.
    private DatabaseContract() {}

    /* Inner class that defines the table contents */
    public static abstract class Language implements BaseColumns {

        // Table names
        public static final String TABLE_NAME       = "language";

        // Column names
        public static final String COLUMN_NAME_CODE         = "code";
        /**
         * The Java name says foreign name, but the column itself is "name", so raw SQL must use
         * that string.
         */
        public static final String COLUMN_NAME_FOREIGN_NAME = "name";
        public static final String COLUMN_NAME_ENGLISH_NAME = "englishName";
        /**
         * LanguageDao stores this flag and COLUMN_NAME_ACTIVE as INTEGER 1 or 0.
         */
        public static final String COLUMN_NAME_RTL          = "rtl";
        public static final String COLUMN_NAME_ACTIVE       = "active";
    }

    /* Inner classes that define the table contents */
    public static abstract class Infobase implements BaseColumns {

        /**
         * Aliases of the top-level names, so these values must stay equal to the shared constants.
         */
        public static final String COLUMN_NAME_CODE         = DatabaseContract.COLUMN_NAME_CODE;
        public static final String COLUMN_NAME_NAME         = DatabaseContract.COLUMN_NAME_NAME;
        public static final String COLUMN_NAME_LANGUAGE_CODE = DatabaseContract.COLUMN_NAME_LANGUAGE_CODE;
        public static final String COLUMN_NAME_ZIP_FILE_NAME = DatabaseContract.COLUMN_NAME_ZIP_FILE_NAME;
        public static final String COLUMN_NAME_ZIP_FILE_SIZE = DatabaseContract.COLUMN_NAME_ZIP_FILE_SIZE;
        public static final String COLUMN_NAME_REVISION      = DatabaseContract.COLUMN_NAME_REVISION;
        public static final String COLUMN_NAME_TITLE_COUNT   = DatabaseContract.COLUMN_NAME_TITLE_COUNT;

        /**
         * Columns that exist only in the infobase tables and have no shared top-level alias.
         */
        public static final String COLUMN_NAME_LAST_OPENED = "lastOpened";
        /**
         * InfobaseDao writes the constant "X" here and never reads it back, because its projection
         * leaves this column out.
         */
        public static final String COLUMN_NAME_FOLDER      = "folder";
        public static final String COLUMN_NAME_EXTERNAL    = "external";
        public static final String COLUMN_NAME_MIN_APP_VERSION = DatabaseContract.COLUMN_NAME_MIN_APP_VERSION;
    }


    /**
     * Adds only a table name; all its columns come from Infobase, so it and BibleInfobase share
     * one schema.
     */
    public static class MessageInfobase extends Infobase {
        public static final String TABLE_NAME = "messageInfobase";
    }

    public static class BibleInfobase extends Infobase {
        public static final String TABLE_NAME = "bibleInfobase";
    }

    /* Inner class that defines the table contents */
    public static class Message implements BaseColumns {

        // Table names
        public static final String TABLE_NAME                     = "message";

        // Column names
        public static final String COLUMN_NAME_MESSAGE_ID         = "messageId";
        public static final String COLUMN_NAME_REF_NUM            = "refNum";
        public static final String COLUMN_NAME_TITLE              = "title";
        public static final String COLUMN_NAME_LANGUAGE_CODE      = "languageCode";
        public static final String COLUMN_NAME_CHRONOLOGICAL     = "chronological";
        public static final String COLUMN_NAME_LOCATION           = "location";
    }

    /* Inner class that defines the table contents */
    public static class BibleBook implements BaseColumns {

        // Table names
        public static final String TABLE_NAME               = "bibleBook";

        // Column names
        public static final String COLUMN_NAME_BOOK_ID       = "bookId";
        /**
         * Same spellings as the infobase tables, through the shared constants.
         */
        public static final String COLUMN_NAME_NAME          = DatabaseContract.COLUMN_NAME_NAME;
        public static final String COLUMN_NAME_LANGUAGE_CODE = DatabaseContract.COLUMN_NAME_LANGUAGE_CODE;
    }

    /* Inner class that defines the table contents */
    private static abstract class Bookmark implements BaseColumns {

        // Column names
        public static final String COLUMN_NAME_INFOBASE_CODE = "infobaseCode";
        public static final String COLUMN_NAME_REFERENCE     = "reference";
        public static final String COLUMN_NAME_SOURCE_TEXT   = "sourceText";
    }

    /**
     * Inherits infobaseCode, reference and sourceText from the private Bookmark class, so callers
     * reach those names through this public class.
     */
    public static class BibleBookmark extends Bookmark {
        // Table names
        public static final String TABLE_NAME                 = "bibleBookmark";

        public static final String COLUMN_NAME_CHAPTER_ID     = "chapterId";
        public static final String COLUMN_NAME_VERSE_NUMBER   = "verseNumber";
    }

    /* Inner class that defines the table contents */
    private static abstract class Highlight implements BaseColumns {

        // Column names
        public static final String COLUMN_NAME_INFOBASE_CODE = "infobaseCode";
        /**
         * Together with infobaseCode, this is the only column that BibleHighlight inherits from
         * Highlight.
         */
        public static final String COLUMN_NAME_COLOR_INDEX   = "colorIndex";
    }


    /**
     * Uses the same chapterId and verseNumber names as BibleBookmark, declared again here rather
     * than shared.
     */
    public static class BibleHighlight extends Highlight {

        // Table names
        public static final String TABLE_NAME                 = "bibleHighlight";

        public static final String COLUMN_NAME_CHAPTER_ID     = "chapterId";
        public static final String COLUMN_NAME_VERSE_NUMBER   = "verseNumber";
    }

    public static class Settings implements BaseColumns {

        // Table names
        public static final String TABLE_NAME                 = "settings";

        /**
         * The only column that this class declares besides the inherited "_id".
         */
        public static final String COLUMN_NAME_QUIET_MODE     = "quietMode";
    }
}
