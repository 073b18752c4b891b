/*
 * Shows a list dialog of Bible books taken from the infobase named by the code given to
 * newInstance, filtered to the chosen section and headed by an all-books entry with id 0.
 * newInstance stores the listener, infobase code and section in static fields, and onCreateDialog
 * and loadBookBeans read them later, so newInstance must run before the dialog is built. After a
 * restore the listener becomes the hosting activity, which must implement ChooseBibleBookListener
 * or the cast throws ClassCastException. Tapping a row dismisses the dialog and reports that
 * book's id, while Cancel only dismisses.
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
import info.fenrivio.mobile.beans.BibleBookBean;
import info.fenrivio.mobile.infobase.InfobaseManager;
import info.fenrivio.mobile.util.BibleResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Open a dialog to choose a bible book.
 */
public class ChooseBibleBookDialog extends DialogFragment
{
    public interface ChooseBibleBookListener
    {
        void onChooseBibleBook(int id);
    }

    /**
     * These are static, so every instance shares them and each newInstance call overwrites the
     * values any open dialog reads.
     */
    private static ChooseBibleBookListener mListener;
    private static String mInfobaseCode;
    private static int mCurrentSection;

    public static ChooseBibleBookDialog newInstance(ChooseBibleBookListener listener, String infobaseCode, int currentSection)
    {
        // Save parameters
        mListener = listener;
        mInfobaseCode = infobaseCode;
        mCurrentSection = currentSection;

        // Create the fragment
        return new ChooseBibleBookDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog restored with a recreated screen reports to that screen.
        if (savedInstanceState != null) mListener = (ChooseBibleBookListener) getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getCustomView());
        builder.setTitle(R.string.title_choose_book);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChooseBibleBookDialog.this.dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private View getCustomView() {
        // create the view now
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
        // The click listener captures this array, so a list position is also an index into it.
        final BibleBookBean[] bookBeanArray = loadBookBeans();
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<BibleBookBean>(getActivity(),
                android.R.layout.simple_list_item_1, bookBeanArray));

        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ChooseBibleBookDialog.this.dismiss();
                // Position 0 is the all-books entry, so choosing it reports id 0.
                mListener.onChooseBibleBook(bookBeanArray[position].getId());
            }
        });

        return view;
    }

    private BibleBookBean[] loadBookBeans() {
        final List<BibleBookBean> books = new ArrayList<BibleBookBean>();
        // The all-books entry goes first with id 0 and its label wrapped in angle brackets, so ids
        // from the infobase follow it in their returned order.
        books.add(0, new BibleBookBean(0, String.format("<%s>", getResources().getString(R.string.all_bible_books))));

        // Grab a hold of the infobase, and load its bean.
        final InfobaseManager mgr = InfobaseManager.getInstance(getActivity());
        for (BibleBookBean book : mgr.getBibleInfobase(mInfobaseCode).bookBeans()) {
            // Add all, or add just the ones for the specified section id
            if (mCurrentSection == BibleResources.BOOK_SECTION_ALL) {
                books.add(book);
            } else if ((mCurrentSection == BibleResources.BOOK_SECTION_OT && book.getId() <= BibleResources.NUM_OT_BOOKS) || (mCurrentSection == BibleResources.BOOK_SECTION_NT && book.getId() > BibleResources.NUM_OT_BOOKS)) {
                books.add(book);
            }
        }

        // The array is sized to the list, so toArray fills it in place without allocating another.
        return books.toArray(new BibleBookBean[books.size()]);
    }
}
