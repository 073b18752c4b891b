package info.fenrivio.mobile.util.datastore;

/**
 * Search state kept for one infobase for the session: the text, the results shown so far as HTML,
 * the page reached, the top verse in view and the number of hits.
 */
public class DataStore {
    private String searchText;
    private String infobaseCode;
    /**
     * Never null; an empty buffer means there are no saved results.
     */
    private StringBuilder savedSearchResults = new StringBuilder();
    private int pageNumber;
    private int topVerse;
    private int recordCount;

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getInfobaseCode() {
        return infobaseCode;
    }

    public void setInfobaseCode(String infobaseCode) {
        this.infobaseCode = infobaseCode;
    }

    public StringBuilder getSavedSearchResults() {
        return savedSearchResults;
    }

    public void setSavedSearchResults(StringBuilder savedSearchResults) {
        this.savedSearchResults = savedSearchResults;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getTopVerse() {
        return topVerse;
    }

    public void setTopVerse(int topVerse) {
        this.topVerse = topVerse;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
