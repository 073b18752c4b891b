/*
 * A data store that adds the current Bible section and book id to DataStore; both start at 0 until
 * set. BibleDataStoreServices creates it through add().
 */
package info.fenrivio.mobile.util.datastore;

public class BibleDataStore extends DataStore{

    private int currentBibleSection = 0;
    private int currentBookId = 0;
//
// additional getters and setters
//
    public int getCurrentBibleSection() {
        return currentBibleSection;
    }

    public void setCurrentBibleSection(int currentBibleSection) {
        this.currentBibleSection = currentBibleSection;
    }

    public int getCurrentBookId() {
        return currentBookId;
    }

    public void setCurrentBookId(int currentBookId) {
        this.currentBookId = currentBookId;
    }
}
