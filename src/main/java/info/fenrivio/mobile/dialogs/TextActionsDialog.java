/*
 * A plain dialog that offers highlight colours, bookmark and copy for selected text. Each button
 * calls the matching method on a listener that newInstance stores statically, then closes the
 * dialog. The constructor is private, so newInstance is the only way to create one, and it sets
 * the listener before returning.
 */
package info.fenrivio.mobile.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import info.fenrivio.mobile.R;

/**
 * Show available actions for the selected text.
 */
public class TextActionsDialog extends Dialog implements View.OnClickListener
{
    /**
     * This is static, so the last newInstance call decides which listener every open dialog
     * reports to.
     */
    static TextActionsDialogListener mListener;

    public interface TextActionsDialogListener
    {
        void onColorSelected(int colorIndex);
        void onCreateBookmark();
        void onCopySelection();
    }

    public static TextActionsDialog newInstance(Context context, TextActionsDialogListener listener)
    {
        // Save parameters
        mListener = listener;

        // Create the dialog
        return new TextActionsDialog(context);
    }

    private TextActionsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_actions);
        findViewById(R.id.highlight_color_1).setOnClickListener(this);
        findViewById(R.id.highlight_color_2).setOnClickListener(this);
        findViewById(R.id.highlight_color_3).setOnClickListener(this);
        findViewById(R.id.highlight_color_4).setOnClickListener(this);
        findViewById(R.id.highlight_color_none).setOnClickListener(this);
        findViewById(R.id.bookmark).setOnClickListener(this);
        findViewById(R.id.copy).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        // Colour buttons 1 to 4 pass their own number, and the "none" button passes 0.
        if (viewId == R.id.highlight_color_1) {
            mListener.onColorSelected(1);
        } else if (viewId == R.id.highlight_color_2) {
            mListener.onColorSelected(2);
        } else if (viewId == R.id.highlight_color_3) {
            mListener.onColorSelected(3);
        } else if (viewId == R.id.highlight_color_4) {
            mListener.onColorSelected(4);
        } else if (viewId == R.id.highlight_color_none) {
            mListener.onColorSelected(0);
        } else if (viewId == R.id.bookmark) {
            mListener.onCreateBookmark();
        } else if (viewId == R.id.copy) {
            mListener.onCopySelection();
        }

        // Runs after any click, including one on a view that matched no branch.
        dismiss();
    }

}
