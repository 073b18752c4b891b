package org.apache.lucene.analysis.ckb;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.miscellaneous.SetKeywordMarkerFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.analysis.util.StopwordAnalyzerBase;
import org.apache.lucene.analysis.util.WordlistLoader;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.Version;

public final class SoraniAnalyzer extends StopwordAnalyzerBase {
  private final CharArraySet stemExclusionSet;

  public static final String DEFAULT_STOPWORD_FILE = "stopwords.txt";
  /**
   * The holder class delays loading the stop set until first use. The JVM's class initialization
   * makes that load happen once, even across threads.
   */
  private static class DefaultSetHolder {
    static final CharArraySet DEFAULT_STOP_SET;
    static {
      try {
        DEFAULT_STOP_SET = WordlistLoader.getWordSet(IOUtils.getDecodingReader(SoraniAnalyzer.class, DEFAULT_STOPWORD_FILE, IOUtils.CHARSET_UTF_8), Version.LUCENE_CURRENT);
      } catch (IOException ex) {
        // A failed load surfaces on first access to the default set and ends construction of
        // analyzers that use it.
        throw new RuntimeException("Unable to load default stopword set");
      }
    }
  }

  public static CharArraySet getDefaultStopSet(){
    return DefaultSetHolder.DEFAULT_STOP_SET;
  }

  public SoraniAnalyzer(Version matchVersion) {
    this(matchVersion, DefaultSetHolder.DEFAULT_STOP_SET);
  }

  public SoraniAnalyzer(Version matchVersion, CharArraySet stopwords){
    this(matchVersion, stopwords, CharArraySet.EMPTY_SET);
  }

  public SoraniAnalyzer(Version matchVersion, CharArraySet stopwords, CharArraySet stemExclusionSet){
    super(matchVersion, stopwords);
    // The copy keeps later changes to the caller's set from affecting this analyzer.
    this.stemExclusionSet = CharArraySet.unmodifiableSet(CharArraySet
        .copy(matchVersion, stemExclusionSet));
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName, Reader aReader) {
    final Tokenizer source = new StandardTokenizer(matchVersion, aReader);
    TokenStream result = new StandardFilter(matchVersion, source);
    // Normalizing before lowercasing and stop filtering makes stopwords compare against normalized
    // forms.
    result = new SoraniNormalizationFilter(result);
    result = new LowerCaseFilter(matchVersion, result);
    result = new StopFilter(matchVersion, result, stopwords);
    // Marked tokens skip stemming, so this must stay before SoraniStemFilter. It is added only
    // when there are exclusions.
    if(!stemExclusionSet.isEmpty())
      result = new SetKeywordMarkerFilter(result, stemExclusionSet);
    result = new SoraniStemFilter(result);
    // The tokenizer is passed separately so a new reader can be set when the components are
    // reused.
    return new TokenStreamComponents(source, result);
  }
}
