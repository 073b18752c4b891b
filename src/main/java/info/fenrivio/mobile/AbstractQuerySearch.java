/*
 * Base for searches against one infobase's Lucene index. The constructor looks up the infobase
 * record once and takes from it the index folder and whether the language is Chinese. The parent
 * search class then asks this class for the analyzer, the index folder and the query text.
 * Subclasses supply only the document helper that turns index documents into results.
 */
package info.fenrivio.mobile;

import android.content.Context;

import com.rentarel.searchengine.AbstractDocumentHelper;
import com.rentarel.searchengine.JnQuerySearch;
import com.rentarel.searchengine.JnSearchResult;

import info.fenrivio.mobile.exceptions.JnMediaCorruptException;
import info.fenrivio.mobile.exceptions.JnMediaNotFoundException;
import info.fenrivio.mobile.exceptions.JnMediaReadOnlyException;
import info.fenrivio.mobile.exceptions.JnMediaUnavailableException;
import info.fenrivio.mobile.exceptions.JnMediaUnknownErrorException;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.HubResources;
import info.fenrivio.mobile.valueobject.InfobaseVo;

import java.io.File;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

public abstract class AbstractQuerySearch<T extends JnSearchResult> extends JnQuerySearch<T> {
	private String infobaseCode;
	private File indexDirectory;
	private boolean logogram;

	public AbstractQuerySearch(Context context, String infobaseCode) throws JnMediaCorruptException,
			JnMediaNotFoundException, JnMediaUnavailableException, JnMediaReadOnlyException,
			JnMediaUnknownErrorException {
		super();
		this.infobaseCode = infobaseCode;
		InfobaseVo infobaseVo = InfobaseManager.getInstance(context).getInfobaseVo(infobaseCode);
		setLogogram(infobaseVo.getLanguageCode());
		this.indexDirectory = HubResources.getInstance().getInfobaseFolder(context, infobaseVo);
	}

	protected boolean isLogogram() {
		return this.logogram;
	}

	private void setLogogram(String languageCode) {
		// Only the language code "zh" counts as logographic; any other code, and null, gives
		// false.
		this.logogram = "zh".equals(languageCode);
	}

	@Override
	protected Query buildSearchTextQuery(String searchText) {
		if ((searchText == null) || (searchText.length() == 0))
			return null;
		if (isLogogram()) {
			// wrap each word in quotes
			StringBuilder sb = new StringBuilder();
			// The trimmed text is split on runs of whitespace, and each word is quoted so it
			// reaches the parent's query builder as one quoted unit, e.g. 中国 人 becomes "中国" "人".
			// Text made only of spaces passes the empty check above, and trimming it yields a
			// single empty word, which becomes "".
			String[] words = searchText.trim().split("\\s+");
			for (String word : words) {
				if (sb.length() > 0)
					sb.append(" ");
				sb.append(String.format("\"%s\"", word));
			}
			searchText = sb.toString();
		}
		return super.buildSearchTextQuery(searchText);
	}

	@Override
	protected Analyzer getAnalyzer() {
		return InfobaseManager.getAnalyzer(infobaseCode);
	}

	@Override
	protected abstract AbstractDocumentHelper<T> getHelper();

	@Override
	protected File indexDirectory() {
		return indexDirectory;
	}
}
