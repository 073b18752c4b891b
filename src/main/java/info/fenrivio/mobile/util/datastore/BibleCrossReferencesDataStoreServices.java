/*
 * An eagerly created singleton that keeps BibleCrossReferencesDataStore instances by string key.
 * The inherited add() calls newDataStore() for a fresh store, find() looks one up, and init()
 * clears them all.
 */
package info.fenrivio.mobile.util.datastore;

public class BibleCrossReferencesDataStoreServices
        extends DataStoreServices<BibleCrossReferencesDataStore> {

    private static BibleCrossReferencesDataStoreServices instance =
            new BibleCrossReferencesDataStoreServices();

    private BibleCrossReferencesDataStoreServices() {
    }

    public static BibleCrossReferencesDataStoreServices getInstance() {
        return instance;
    }

    @Override
    protected BibleCrossReferencesDataStore newDataStore() {
        return new BibleCrossReferencesDataStore();
    }
}
