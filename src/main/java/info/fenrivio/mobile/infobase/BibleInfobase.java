package info.fenrivio.mobile.infobase;

import android.content.Context;
import android.util.Log;

import com.rentarel.searchengine.BibleHelper;
import com.rentarel.searchengine.JnBibleSearchResult;
import com.rentarel.searchengine.JnIndexSearcher;
import com.rentarel.searchengine.NumericQuery;
import com.rentarel.searchengine.util.JnNumberUtil;

import info.fenrivio.mobile.beans.BibleBookBean;
import info.fenrivio.mobile.exceptions.JnMediaException;
import info.fenrivio.mobile.util.BiblePosition;
import info.fenrivio.mobile.util.BibleResources;
import info.fenrivio.mobile.util.HubResources;
import info.fenrivio.mobile.valueobject.BibleBookVo;
import info.fenrivio.mobile.valueobject.BibleInfobaseVo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * Delegates the retrieval of Bible records to the Lucene engine.
 * 
 */
public class BibleInfobase extends Infobase<BibleInfobaseVo> {

  private List<BiblePosition> biblePositionList = new ArrayList<BiblePosition>();
  private List<BibleBookVo> bibleBookList = new ArrayList<BibleBookVo>();
  private Map<Integer, String> bookNamesMap = new HashMap<Integer, String>();
  private String copyright;

  protected BibleInfobase(final BibleInfobaseVo infobaseVo) {
    super(infobaseVo);
  }

  /**
   * Initialize the Bible object by loading the copyright, the table of content and the book names into memory
   * 
   * @param context
   */
  @Override
  void init(final Context context) {
    // The steps share one try, so a failure is logged and the remaining steps are skipped; the
    // object is kept with whatever loaded before the failure.
    try {
      loadCopyright(context);
      loadTableOfContents(context);
      fetchBibleBooks(context);
    } catch (Exception e) {
      Log.e("BibleInfobase#init", String.format(Locale.US, "Error loading for %s", getInfobaseVo().getCode()), e);
      e.printStackTrace();
    }
  }

  /**
   * Load a condensed index of the Bible into memory
   * 
   * @param context
   * @throws IOException
   * @throws JnMediaException
   */
  private void loadTableOfContents(final Context context) throws IOException, JnMediaException {

    IndexReader reader =
        DirectoryReader.open(FSDirectory.open(HubResources.getInstance().getInfobaseFolder(context,
            getInfobaseVo())));
    JnIndexSearcher searcher = new JnIndexSearcher(reader);

    // use a term query to find the TOC document.
    TopDocs topDocs = searcher.search(new TermQuery(new Term("reference", "toc")), 1);
    // Without a TOC document, the built-in position list replaces the list, so navigation still
    // has chapters and verses.
    if (topDocs.totalHits == 0) {
      // table of content not found, load the default.
      biblePositionList = BibleResources.getInstance().defaultBiblePositionList();
      reader.close();
      return;
    }

    // the found document, should be only one.
    Document document = searcher.doc(topDocs.scoreDocs[0].doc);
    String content = document.get("content");
    BufferedReader bufferedReader = new BufferedReader(new StringReader(content));

    // use regex to parse out the values: book id first, number of verses second.
    // chapters are counted per book in the order of the lines.
    Pattern pattern = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+)");
    String line;
    int bookId, verses, previousBookId = 0;
    int chapter = 1;

    while ((line = bufferedReader.readLine()) != null) {

      Matcher matcher = pattern.matcher(line);
      if (matcher.matches()) {

        bookId = JnNumberUtil.getIntegerValue(matcher.group(1));
        verses = JnNumberUtil.getIntegerValue(matcher.group(2));

        // Chapters restart at 1 only when the book id changes, so a book's lines must be
        // consecutive. For example, lines "1,31,…", "1,25,…", "2,22,…" give (1,1,31), (1,2,25),
        // (2,1,22).
        if (bookId != previousBookId) {
          previousBookId = bookId;
          chapter = 1;
        }

        biblePositionList.add(new BiblePosition(bookId, chapter, verses));
        chapter++;
      }
    }
    reader.close();
  }

  /**
   * 
   * @param context
   * @throws IOException
   * @throws JnMediaException
   */
  private void loadCopyright(final Context context) throws IOException, JnMediaException {

    IndexReader reader =
        DirectoryReader.open(FSDirectory.open(HubResources.getInstance().getInfobaseFolder(context,
            getInfobaseVo())));
    JnIndexSearcher searcher = new JnIndexSearcher(reader);

    // use a term query to find the copyright document.
    TopDocs topDocs = searcher.search(new TermQuery(new Term("reference", "copyright")), 1);
    if (topDocs.totalHits == 0) {
      this.copyright = null;
      reader.close();
      return;
    }

    // the found document, should be only one.
    Document document = searcher.doc(topDocs.scoreDocs[0].doc);
    this.copyright = document.get("content");
    // Blank or whitespace-only content becomes null, so callers only need to test for null.
    if (this.copyright != null) {
      this.copyright = this.copyright.trim();
      if (this.copyright.length() == 0) {
        this.copyright = null;
      }
    }
    reader.close();
  }

  /**
   * 
   * @param context
   * @throws IOException
   * @throws JnMediaException
   */
  private void fetchBibleBooks(final Context context) throws IOException, JnMediaException {

    DirectoryReader reader =
        DirectoryReader.open(FSDirectory.open(HubResources.getInstance().getInfobaseFolder(context,
            getInfobaseVo())));
    JnIndexSearcher searcher = new JnIndexSearcher(reader);

    // Every book has exactly one chapter 1, verse 1 record, so each hit stands for one book. At
    // most 100 books are read, in search result order.
    Query chapterQuery = NumericQuery.newIntQuery("chapter", 1);
    Query verseQuery = NumericQuery.newIntQuery("verse", 1);
    BooleanQuery multiFieldQuery = new BooleanQuery();
    multiFieldQuery.add(chapterQuery, BooleanClause.Occur.MUST);
    multiFieldQuery.add(verseQuery, BooleanClause.Occur.MUST);

    TopDocs topDocs = searcher.search(multiFieldQuery, 100);

    BibleHelper helper = new BibleHelper();
    for (ScoreDoc doc : topDocs.scoreDocs) {
      Document document = searcher.doc(doc.doc);
      JnBibleSearchResult result = helper.toSearchResult(document);
      BibleBookVo bookVo = new BibleBookVo();
      bookVo.setLanguageCode(getInfobaseVo().getLanguageCode());
      bookVo.setBookId(result.getBookId());
      bookVo.setName(result.getBookName());
      bibleBookList.add(bookVo);
      // If a book id repeats, the later name overwrites the earlier one in the map, but both stay
      // in the book list.
      bookNamesMap.put(bookVo.getBookId(), bookVo.getName());
    }
    reader.close();
  }

  /**
   * Return a record if the verse ID matches the id provided.
   * 
   * @param context
   * @param verseId
   * @throws IOException
   * @throws JnMediaException
   */
  public JnBibleSearchResult findByVerseId(final Context context, final int verseId) throws IOException,
      JnMediaException {
    return this.findRecord(context, NumericQuery.newIntQuery("verseId", verseId));
  }

  /**
   * Find a Bible verse.
   * 
   * @param context
   * @param query
   * @throws IOException
   * @throws JnMediaException
   */
  private JnBibleSearchResult findRecord(final Context context, final Query query) throws IOException, JnMediaException {

    IndexReader indexReader =
        DirectoryReader.open(FSDirectory.open(HubResources.getInstance().getInfobaseFolder(context,
            getInfobaseVo())));
    JnIndexSearcher searcher = new JnIndexSearcher(indexReader);

    // find the Bible verse. should be only one.
    TopDocs topDocs = searcher.search(query, 1);
    BibleHelper helper = new BibleHelper();

    // No match gives an empty result object rather than null.
    if (topDocs.scoreDocs.length > 0) {
      JnBibleSearchResult result = helper.toSearchResult(searcher.doc(topDocs.scoreDocs[0].doc));
      indexReader.close();
      return result;
    }

    indexReader.close();
    return new JnBibleSearchResult();
  }

  public String getBookName(final int bookId) {
    if (bookNamesMap.containsKey(bookId)) {
      return bookNamesMap.get(bookId);
    }
    // Unknown books fall back to the numeric id as text, so this never returns null.
    return String.valueOf(bookId);
  }

  public final List<BibleBookBean> bookBeans() {

    final List<BibleBookBean> beans = new ArrayList<BibleBookBean>();

    for (final BibleBookVo bookVo : bibleBookList) {
      beans.add(new BibleBookBean(bookVo.getBookId(), bookVo.getName()));
    }

    return beans;
  }

  /**
   * Return the table of content index. The id starts from 1.
   * 
   * @param id
   */
  public BiblePosition biblePosition(final long id) {
    // The id is a 1-based index into the position list, e.g. id 1 reads element 0. Out-of-range
    // ids give an empty position. The clone keeps callers from changing the stored entry.
    if (id > 0 && id <= biblePositionList.size()) {
      return biblePositionList.get((int) (id - 1)).clone();
    }
    return new BiblePosition();
  }

  /**
   * Return the table of content id of the position. The id starts from 1.
   * 
   * @param position
   */
  public long chapterId(final BiblePosition position) {

    // The count follows list order, so the result is the 1-based position of the first entry
    // matching both book and chapter.
    long chapterId = 1;
    for (final BiblePosition biblePosition : biblePositionList) {
      if (biblePosition.getBookId() == position.getBookId()) {
        if (biblePosition.getChapter() == position.getChapter()) {
          return chapterId;
        }
      }
      chapterId++;
    }
    // A position not in the list gives 1, the same as the first entry.
    return 1;
  }

  public Integer[] getChapters(final int bookId) {

    final ArrayList<Integer> chapters = new ArrayList<Integer>();
    int chapter = 0;

    // Returns 1..n, where n is the number of entries for the book, not the chapter numbers stored
    // in them.
    for (final BiblePosition biblePosition : biblePositionList) {
      if (biblePosition.getBookId() == bookId) {
        chapter++;
        chapters.add(Integer.valueOf(chapter));
      }
    }

    return chapters.toArray(new Integer[chapters.size()]);
  }

  public Integer[] getVerses(final int bookId, final int chapter) {

    final ArrayList<Integer> verses = new ArrayList<Integer>();

    // Lists 1..numVerses for the first matching entry; no match gives an empty array.
    for (final BiblePosition biblePosition : biblePositionList) {
      if (biblePosition.getBookId() == bookId) {
        if (biblePosition.getChapter() == chapter) {
          final int numVerses = biblePosition.getNumVerses();
          for (int j = 1; j <= numVerses; j++) {
            verses.add(Integer.valueOf(j));
          }
          break;
        }
      }
    }

    return verses.toArray(new Integer[verses.size()]);
  }

  public String getCopyright() {
    return copyright;
  }
}
