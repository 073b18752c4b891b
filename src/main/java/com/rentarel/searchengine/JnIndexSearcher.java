/*
 * Adds page-based searching to IndexSearcher. It collects the top hits once, copies out the slice
 * for the requested page, and returns it with the full total hit count and max score.
 */
package com.rentarel.searchengine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;

public class JnIndexSearcher extends IndexSearcher {

  private static final int MAX_HITS = 10000;

  public JnIndexSearcher(IndexReader r) {
    super(r);
  }

  public JnIndexSearcher(IndexReader r, ExecutorService executor) {
    super(r, executor);
  }

  public TopDocs search(Query query, int pageSize, int pageNum) throws IOException {

    // With a page size of 50, 10000 hits are collected, and with 20000, 20000 are. A page starting
    // past the collected hits comes back empty.
    int maxHits = Math.max(pageSize, MAX_HITS);

    List<ScoreDoc> list = new ArrayList<ScoreDoc>();
    TopDocs results = search(query, maxHits);
    if (results.totalHits > 0) {
      // Pages are 1-based: page 3 of size 50 starts at index 100 and takes at most 149.
      int index = (pageNum-1) * pageSize;
      int count = 0;
      while (index < results.scoreDocs.length && count < pageSize) {
        list.add(results.scoreDocs[index++]);
        count++;
      }
    }
    ScoreDoc[] hits = list.toArray(new ScoreDoc[list.size()]);
    return new TopDocs(results.totalHits, hits, results.getMaxScore());

  }

}
