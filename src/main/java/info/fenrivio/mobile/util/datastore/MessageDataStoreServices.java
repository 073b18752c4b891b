/*
 * A singleton that maps string keys to MessageDataStore instances. add() under an existing key
 * replaces the stored instance with a fresh, empty one.
 */
package info.fenrivio.mobile.util.datastore;

public class MessageDataStoreServices extends DataStoreServices<MessageDataStore> {

    private static MessageDataStoreServices instance = new MessageDataStoreServices();

    private MessageDataStoreServices() {
    }

    public static MessageDataStoreServices getInstance() {
        return instance;
    }

    @Override
    protected MessageDataStore newDataStore() {
        return new MessageDataStore();
    }
}
