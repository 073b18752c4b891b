/*
 * A singleton that maps string keys to BibleDataStore instances. add() under an existing key
 * replaces the stored instance with a fresh one.
 */
package info.fenrivio.mobile.util.datastore;

public class BibleDataStoreServices extends DataStoreServices<BibleDataStore>{

    private static BibleDataStoreServices instance = new BibleDataStoreServices();

    private BibleDataStoreServices() {
    }

    public static BibleDataStoreServices getInstance() {
        return instance;
    }

    @Override
    protected BibleDataStore newDataStore() {
        return new BibleDataStore();
    }

}
