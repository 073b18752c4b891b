/*
 * Loads one infobase's messages when init runs: it browses the search engine for entries whose
 * block field is 1, turns each hit into a MessageVo stamped with the infobase's language code and
 * a derived chronological key, and keeps them in a list. messageBeans later wraps that list for
 * callers, so it returns nothing until init has run. A failed load is only logged, and the list
 * keeps whatever was added before the failure.
 */
package info.fenrivio.mobile.infobase;

import android.content.Context;
import android.util.Log;

import com.rentarel.searchengine.JnMessageSearchResult;
import com.rentarel.searchengine.JnSearchProperties;
import com.rentarel.searchengine.MessageHelper;
import com.rentarel.searchengine.NumericQuery;

import info.fenrivio.mobile.MessageQuerySearch;
import info.fenrivio.mobile.beans.MessageBean;
import info.fenrivio.mobile.exceptions.JnMediaException;
import info.fenrivio.mobile.valueobject.MessageInfobaseVo;
import info.fenrivio.mobile.valueobject.MessageVo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The MessageInfobase class implements the infobase for messages.
 *
 */
public class MessageInfobase extends Infobase<MessageInfobaseVo> {

    /**
     * Filled only by fetchMessages; it stays empty if the search throws before any result is
     * added.
     */
    private List<MessageVo> messageList = new ArrayList<>();


    MessageInfobase(MessageInfobaseVo infobaseVo) {
        super(infobaseVo);
    }

    @Override
    void init(Context context) {

        // Every exception is caught and logged here, so a missing or broken index never stops the
        // infobase from being created; it just has no messages.
        try {
            fetchMessages(context);
        } catch (Exception e) {
            Log.e("MessageInfobase#init", String.format(Locale.US, "Error loading for %s", getInfobaseVo().getCode()), e);
            e.printStackTrace();
        }

    }

    private void fetchMessages(Context context) throws IOException, JnMediaException {

        JnSearchProperties properties = new JnSearchProperties();
        properties.setQuery(NumericQuery.newIntQuery(MessageHelper.FIELD_BLOCK, 1));
        // A single page of up to 9999 results is requested, so results beyond that count are not
        // loaded.
        properties.setPageSize(9999);
        List<JnMessageSearchResult> result = new MessageQuerySearch(context, getInfobaseVo().getCode()).browse(properties);

        for (JnMessageSearchResult r : result) {
            MessageVo messageVo = new MessageVo();
            messageVo.setMessageId(r.getMessageId());
            messageVo.setLanguageCode(getInfobaseVo().getLanguageCode());
            messageVo.setRefNum(r.getRefNum());
            messageVo.setTitle(r.getTitle());
            messageVo.setLocation(r.getLocation());
            // The key is built from the reference number alone (see chronological).
            messageVo.setChronological(chronological(r.getRefNum()));

            messageList.add(messageVo);
        }
    }

    /**
     * Builds a fresh list with a new bean per stored MessageVo on each call, so callers can change
     * the returned list without touching messageList.
     */
    public final List<MessageBean> messageBeans() {
        List<MessageBean> list = new ArrayList<>();
        for (MessageVo vo : messageList) {
            list.add(new MessageBean(vo));
        }
        return list;
    }

    /**
     * Replaces one known trailing letter with a number after a hyphen, for example "12S" becomes
     * "12-1" and "7X" becomes "7-6"; any other ending, such as "12" or "12Q", is returned
     * unchanged.
     */
    private String chronological(String refNum) {
        int partOfDay = 0;
        if (refNum.endsWith("S")) {
            partOfDay = 1;
        } else if (refNum.endsWith("B")) {
            partOfDay = 2;

        } else if (refNum.endsWith("M")) {
            partOfDay = 3;
        } else if (refNum.endsWith("A")) {
            partOfDay = 4;

        } else if (refNum.endsWith("E")) {
            partOfDay = 5;
        } else if (refNum.endsWith("X")) {
            partOfDay = 6;
        }

        if (partOfDay > 0) {
            return String.format(Locale.US, "%s-%d", refNum.substring(0, refNum.length() - 1), partOfDay);
        }

        return refNum;
    }

}
