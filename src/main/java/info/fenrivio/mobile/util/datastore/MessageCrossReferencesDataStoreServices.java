/*
 * A singleton that maps string keys to MessageCrossReferencesDataStore instances. add() builds
 * each store through newDataStore(), find() returns null for unknown keys, and init() clears them
 * all.
 */
package info.fenrivio.mobile.util.datastore;

public class MessageCrossReferencesDataStoreServices
        extends DataStoreServices<MessageCrossReferencesDataStore> {

    private static MessageCrossReferencesDataStoreServices instance =
            new MessageCrossReferencesDataStoreServices();

    private MessageCrossReferencesDataStoreServices() {
    }

    public static MessageCrossReferencesDataStoreServices getInstance() {
        return instance;
    }

    @Override
    protected MessageCrossReferencesDataStore newDataStore() {
        return new MessageCrossReferencesDataStore();
    }
}
