/*
 * Loads message titles for each language from asset files into a shared instance and serves them
 * by language code. init clears the store, finds each file in the message_titles folder named
 * "message_titles-" plus a code plus ".properties", and parses it into an ordered list of id and
 * title pairs. Until init has run, or for a code with no file, getTitles returns an empty list.
 */
package info.fenrivio.mobile.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageTitles {
    private static final MessageTitles INSTANCE = new MessageTitles();
    private static final String MESSAGE_TITLES = "message_titles";

    /**
     * Maps each language code to its titles in file order and is reset on each init.
     */
    private Map<String, ArrayList<IdNamePair>> mMessageTitleLists = new HashMap<String, ArrayList<IdNamePair>>();

    private MessageTitles() {
    }

    public static MessageTitles getInstance() {
        return INSTANCE;
    }

    public void init(Context context) throws IOException {
        try {
            mMessageTitleLists.clear();

            String[] infobaseMessageLists = context.getAssets().list(MESSAGE_TITLES);

            for (String fileName : infobaseMessageLists) {
                int pos = fileName.indexOf(MESSAGE_TITLES + "-");
                if (pos == 0) {
                    pos = pos + (MESSAGE_TITLES + "-").length();
                    int pos2 = fileName.indexOf(".properties");

                    if (pos2 > pos) {
                        String isoCode = fileName.substring(pos, pos2);
                        loadTitles(context, isoCode, String.format("%s/%s", MESSAGE_TITLES, fileName));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits each line on "=", taking the first piece as a long id and the second as the title,
     * both trimmed. A blank line, a line without "=" or a non-numeric id throws. A title
     * containing "=" keeps only the text before its second "=".
     */
    private void loadTitles(Context context, String isoCode, String filename) {
        ArrayList<IdNamePair> messageTitles = new ArrayList<IdNamePair>();

        try {
            InputStream is = context.getAssets().open(filename);
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            String[] parts;
            long id;

            while ((line = br.readLine()) != null) {
                parts = line.split("=");
                id = Long.valueOf(parts[0].trim());
                IdNamePair idNamePair = new IdNamePair(id, parts[1].trim());
                messageTitles.add(idNamePair);
            }

            is.close();

            mMessageTitleLists.put(isoCode, messageTitles);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public List<IdNamePair> getTitles(String isoCode) {
        if (mMessageTitleLists.containsKey(isoCode)) {
            return mMessageTitleLists.get(isoCode);
        } else {
            // Unknown codes get a new empty list, while known codes return the stored list itself,
            // so changes to that list persist.
            return new ArrayList<IdNamePair>();
        }
    }
}
