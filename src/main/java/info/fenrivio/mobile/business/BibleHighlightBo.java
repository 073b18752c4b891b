/*
 * Moves verse highlight colours between search results and the highlight store. Both methods look
 * up each result by infobase code, chapter id and first verse. Loading copies a stored colour onto
 * the result, while saving reconciles the store with the result's current colour.
 */
package info.fenrivio.mobile.business;

import android.content.Context;

import com.rentarel.searchengine.JnBibleSearchResult;

import info.fenrivio.mobile.database.BibleHighlightDao;
import info.fenrivio.mobile.valueobject.BibleHighlightVo;

import java.util.List;

public class BibleHighlightBo {
    private Context context;

    public BibleHighlightBo(Context context) {
        this.context = context;
    }

    public void loadHighlights(String infobaseCode, List<JnBibleSearchResult> searchResults) {
        BibleHighlightDao dao = new BibleHighlightDao(context);

        for (JnBibleSearchResult searchResult : searchResults) {
            BibleHighlightVo vo = dao.find(infobaseCode, searchResult.getChapterId(), searchResult.getFirstVerse());

            // Results with no stored row are left untouched, so any colour they already carry
            // stays.
            if (vo != null) {
                searchResult.setHighlightColorIndex(vo.getColorIndex());
            }
        }
    }

    public void saveHighlights(String infobaseCode, List<JnBibleSearchResult> searchResults) {
        BibleHighlightDao dao = new BibleHighlightDao(context);

        for (JnBibleSearchResult searchResult : searchResults) {
            // find closes the database before it returns, so each create, update or delete below
            // reopens it through the DAO's helper.
            BibleHighlightVo vo = dao.find(infobaseCode, searchResult.getChapterId(), searchResult.getFirstVerse());

            if (vo == null) {
                // With no stored row, only a positive colour index is saved; 0 or below means
                // there is nothing to store.
                if (searchResult.getHighlightColorIndex() > 0) {
                    vo = new BibleHighlightVo();
                    vo.setInfobaseCode(infobaseCode);
                    vo.setColorIndex(searchResult.getHighlightColorIndex());
                    vo.setChapterId(searchResult.getChapterId());
                    vo.setVerseNumber(searchResult.getFirstVerse());
                    dao.create(vo);
                }
            } else {
                // Colour 0 means the highlight was cleared, so the stored row is removed rather
                // than kept with colour 0.
                if (searchResult.getHighlightColorIndex() == 0) {
                    dao.delete(vo.getId());
                } else {
                    vo.setColorIndex(searchResult.getHighlightColorIndex());
                    dao.update(vo);
                }
            }
        }
    }

}
