/*
 * Shows a text field from enter_number_layout, prefilled with initialText, and reports the outcome
 * through TextEntryListener. OK sends the field's current text to onConfirmed, while Cancel and
 * any cancelling dismissal both call onCancelled. newInstance sets the title, text and listener in
 * fields, and every callback checks the listener for null first.
 */
package com.bratedex.wireboiler.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.util.ViewReadyRunnable;
import com.bratedex.wireboiler.util.ViewUtils;

public class TextEntryDialog extends SafeDialogFragment {

    private TextEntryListener listener;
    private String title;
    private String initialText;

    public static TextEntryDialog newInstance(String title, String initialText,
                                              TextEntryListener listener) {
        TextEntryDialog fragment = new TextEntryDialog();
        fragment.listener = listener;
        fragment.title = title;
        fragment.initialText = initialText;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = (EditText) View.inflate(getActivity(), R.layout.enter_number_layout,
                null);
        input.setText(initialText);
        // The text is read at click time, so it holds the user's edits rather than initialText.
        builder.setTitle(title).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onConfirmed(input.getText().toString());
                }
            }
        }).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onCancelled();
                }
            }
        });
        builder.setView(input);
        // The keyboard request waits until the field has been laid out inside the shown dialog.
        ViewUtils.whenLaidOut(input, new ViewReadyRunnable() {
            @Override
            public void run() {
                ViewUtils.showKeyboard(input);
            }
        });
        return builder.create();
    }

    /**
     * A back press or an outside touch cancels without the negative button, so this reports
     * onCancelled for those cases as well.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener != null) {
            listener.onCancelled();
        }
        super.onCancel(dialog);
    }

    @Override
    public String getDialogTag() {
        // Returns the same tag string as ContactPhoneDialog.
        return "ChooseContactPhoneNumberDialog";
    }

    public interface TextEntryListener {
        void onConfirmed(String text);

        void onCancelled();
    }
}
