/*
 * A dialog preference that lists the fonts reported by FontManager by display name, draws each in
 * its own typeface, and saves the chosen font's file path under the preference key. Each time the
 * dialog opens, onPrepareDialogBuilder rebuilds two parallel lists of paths and names, sorted by
 * name. FontAdapter and onClick both index those lists by row position. A tap on a row saves and
 * closes at once, since the positive button is removed.
 */
package info.fenrivio.mobile.dialogs;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.util.FontManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Preference drop down to select from available fonts.
 */
public class FontPreference extends DialogPreference implements DialogInterface.OnClickListener {
    /**
     * List of the font file paths.
     */
    private List<String> m_fontPaths;

    /**
     * List of font names, aligned with m_fontPaths.
     */
    private List<String> m_fontNames;

    public FontPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Display cancel button
        setNegativeButtonText(R.string.button_cancel);
    }

    @Override
    protected void onPrepareDialogBuilder(Builder builder)
    {
        super.onPrepareDialogBuilder(builder);

        // Enumerate fonts first
        final HashMap<String, String> fonts = FontManager.enumerateFonts();
        // Rebuilt on every open, so newly found fonts appear and the adapter always matches this
        // build.
        m_fontPaths = new ArrayList<String>();
        m_fontNames = new ArrayList<String>();

        // Which one is selected by default?  We will
        // be saving the path as the key value.
        final SharedPreferences prefs = getSharedPreferences();
        final String selectedFontPath = prefs.getString(getKey(), "");
        // If the stored path matches no listed font, the first row stays preselected.
        int selectedIndex = 0;

        // Inverts the path-to-name map. If two files share a name, only one path survives,
        // whichever the HashMap iterates last.
        final HashMap<String, String> pathsByName = new HashMap<String, String>();
        for (String file : fonts.keySet()) {
            final String fontName = fonts.get(file);
            pathsByName.put(fontName, file);
        }

        // Display list in alphabetical order, sort by names
        final Set<String> nameSet = new TreeSet<String>(Collator.getInstance());
        for (String name : pathsByName.keySet()) {
            nameSet.add(name);
        }

        for (String name : nameSet) {
            final String path = pathsByName.get(name);
            if (path.equals(selectedFontPath)) {
                // Read before the add, the current size is the index this path is about to take.
                selectedIndex = m_fontPaths.size();
            }
            m_fontPaths.add(path);
            m_fontNames.add(name);
        }

        builder.setSingleChoiceItems(new FontAdapter(),
                selectedIndex, this);
        // Clearing the positive button leaves only row taps and Cancel.
        builder.setPositiveButton(null, null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Button clicks arrive with negative which values, so Cancel skips saving and only row
        // taps store a path.
        if (which >= 0 && which < m_fontPaths.size()) {
            final String selectedFontPath = m_fontPaths.get(which);

            // Get the shared preferences and save the settings to be read by the reader.
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), selectedFontPath);
            // commit writes synchronously, so the reader sees the new path as soon as this
            // returns.
            editor.commit();

            // Just close the dialog
            dialog.dismiss();
        }
    }

    public class FontAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return m_fontNames.size();
        }

        @Override
        public Object getItem(int position)
        {
            return m_fontNames.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
	    	View row = convertView;
	    	if (row == null) {
	    		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		row = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
	    	}
	    	
	    	if (row != null) {
	    		// Show each font name in its own typeface
	    		CheckedTextView textView = (CheckedTextView) row.findViewById(android.R.id.text1);

                // The typeface is loaded from the file at the same index as the name, each time a
                // row is bound.
                final Typeface font = Typeface.createFromFile(m_fontPaths.get(position));
	    		textView.setTypeface(font);
	    		// The single-argument setTextSize takes scaled pixels.
	    		textView.setTextSize(15);
	    		textView.setText(m_fontNames.get(position));
	    	}

	    	return row;
        }
    }

}
