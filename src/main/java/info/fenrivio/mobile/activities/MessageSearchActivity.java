/*
 * Specializes the generic search activity for messages: data stores come from the
 * MessageDataStoreServices singleton and results appear in a MessageSearchResultsFragment.
 * Choosing a result ends the activity with a RESULT_OK result that carries the fragment tag,
 * message id, block number and search text.
 */
package info.fenrivio.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import info.fenrivio.mobile.util.datastore.MessageDataStore;
import info.fenrivio.mobile.util.datastore.MessageDataStoreServices;

public class MessageSearchActivity extends SearchActivity<MessageSearchResultsFragment, MessageDataStore> {

    @Override
    protected MessageDataStore findDataStore(String name) {
        return MessageDataStoreServices.getInstance().find(name);
    }

    @Override
    protected MessageDataStore addDataStore(String name) {
        // Both lookups go through the same singleton the results fragment uses, so the activity
        // and the fragment resolve store names through one registry.
        return MessageDataStoreServices.getInstance().add(name);
    }

    @Override
    protected void loadSearchArguments(Bundle savedInstanceState) {
        // no-op
    }

    @Override
    public void onClickSearchResult(long messageId, int blockNum, String searchText) {
        // The result carries the fragment tag, the message id, the block number and the search
        // text.
        Intent data = new Intent();
        data.putExtra("fragmentTag", getFragmentTag());
        data.putExtra("messageId", messageId);
        data.putExtra("blockNum", blockNum);
        data.putExtra("searchText", searchText);
        this.setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected MessageSearchResultsFragment newSearchResultsFragment() {
        return new MessageSearchResultsFragment();
    }
}
