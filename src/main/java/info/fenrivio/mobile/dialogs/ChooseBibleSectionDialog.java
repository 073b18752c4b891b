/*
 * Shows a list dialog offering All, Old Testament and New Testament, narrowed to the sections that
 * can hold the book id given to newInstance. The listener and book id live in static fields set by
 * newInstance, which must run before onCreateDialog. Labels and section ids are kept in two
 * parallel lists, so the tapped position picks the id to report. After a restore the hosting
 * activity becomes the listener and must implement ChooseBibleSectionListener.
 */
package info.fenrivio.mobile.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import info.fenrivio.mobile.R;
import info.fenrivio.mobile.util.BibleResources;

import java.util.ArrayList;

/**
 * Open a dialog to choose a bible section.
 */
public class ChooseBibleSectionDialog extends DialogFragment
{
    public interface ChooseBibleSectionListener
    {
        void onChooseBibleSection(int id);
    }

    private static ChooseBibleSectionListener mListener;
    /**
     * A value of 0 stands for no particular book, which offers every section.
     */
    private static int mChosenBookId;

    public static ChooseBibleSectionDialog newInstance(ChooseBibleSectionListener listener, int bookId)
    {
        // Save parameters
        mListener = listener;
        mChosenBookId = bookId;

        // Create the fragment
        return new ChooseBibleSectionDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog restored with a recreated screen reports to that screen.
        if (savedInstanceState != null) mListener = (ChooseBibleSectionListener) getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getCustomView());
        builder.setTitle(R.string.title_choose_section);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChooseBibleSectionDialog.this.dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private View getCustomView() {
        // create the view now
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
        final ArrayList<String> sectionList = new ArrayList<String>();
        // This list runs parallel to sectionList, with the same index for a label and its section
        // id, so both must always be added to together.
        final ArrayList<Integer> sectionIdList = new ArrayList<Integer>();
        sectionList.add(getResources().getString(R.string.search_bible_all));
        sectionIdList.add(BibleResources.BOOK_SECTION_ALL);
        // Example: id 0 gives All, OT and NT; an id at or below NUM_OT_BOOKS gives All and OT; an
        // id above it gives All and NT. All is always first.
        if (mChosenBookId == 0 || mChosenBookId <= BibleResources.NUM_OT_BOOKS) {
            sectionList.add(getResources().getString(R.string.search_bible_ot));
            sectionIdList.add(BibleResources.BOOK_SECTION_OT);
        }
        if (mChosenBookId == 0 || mChosenBookId > BibleResources.NUM_OT_BOOKS) {
            sectionList.add(getResources().getString(R.string.search_bible_nt));
            sectionIdList.add(BibleResources.BOOK_SECTION_NT);
        }

        // Sizing by sectionIdList works because the two lists grow in step.
        final String[] sections = sectionList.toArray(new String[sectionIdList.size()]);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, sections));

        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ChooseBibleSectionDialog.this.dismiss();
                // The parallel list turns the row position into its section constant.
                mListener.onChooseBibleSection(sectionIdList.get(position));
            }
        });

        return view;
    }
}
