package info.fenrivio.mobile.util.datastore;

import java.util.HashMap;
import java.util.Map;

/**
 * Parent class for a data store for services.  A data store will
 * have methods to find a data store, and add a data store (allowing multiple data stores
 * to be maintained).
 */
public abstract class DataStoreServices<T extends DataStore> {

    /**
     * One store per key; find returns null for a key never added.
     */
    private final Map<String, T> dataStores = new HashMap<>();

    /**
     * initialize the data store
     */
    public void init() {
        // Drops every store; find returns null afterwards until keys are added again.
        dataStores.clear();
    }

    /**
     * Find data store associated with key
     * @return data store or null if none exists
     */
    public T find(String key) {
        return dataStores.get(key);
    }

    /**
     * Add a new empty data store
     */
    public T add(String key) {
        T store = newDataStore();
        // Replaces any store already under this key, so call find first to reuse existing state.
        dataStores.put(key, store);
        return store;
    }

    /**
     * return a new dataStore instance
     */
    protected abstract T newDataStore();
}
