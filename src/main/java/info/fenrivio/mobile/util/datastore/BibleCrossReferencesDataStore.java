/*
 * Holds DataStore's per-infobase search state unchanged, adding no members of its own.
 */
package info.fenrivio.mobile.util.datastore;

public class BibleCrossReferencesDataStore extends DataStore {
}
