/*
 * Asks for a phone number in a text field prefilled with the value stored under
 * "contact_phone_number" in the default shared preferences, and reports the result through
 * ContactPhoneListener. OK passes the field's text to onPhoneEntered, while Cancel and any
 * cancelling dismissal both call onCancelled. newInstance sets the title and listener in fields,
 * and every callback checks the listener for null first.
 */
package com.bratedex.wireboiler.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.util.ViewReadyRunnable;
import com.bratedex.wireboiler.util.ViewUtils;

public class ContactPhoneDialog extends SafeDialogFragment {

    private ContactPhoneListener listener;
    private String title;

    public static ContactPhoneDialog newInstance(String title, ContactPhoneListener listener) {
        ContactPhoneDialog fragment = new ContactPhoneDialog();
        fragment.listener = listener;
        fragment.title = title;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText phoneInput =
                (EditText) View.inflate(getActivity(), R.layout.enter_contact_phone_layout, null);

        // The preference is only read here and the number is never written back, so the prefill is
        // whatever other code has stored under this key; when nothing is stored the field keeps
        // the layout's default text.
        String previouslyEnteredNumber = PreferenceManager.getDefaultSharedPreferences(
                getActivity()).getString("contact_phone_number",
                null);
        if (previouslyEnteredNumber != null) {
            phoneInput.setText(previouslyEnteredNumber);
        }

        // The field's text is read when OK is clicked, not when the dialog is built, so it
        // includes the user's edits.
        builder.setTitle(title).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onPhoneEntered(phoneInput.getText().toString());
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
        builder.setView(phoneInput);
        // The keyboard request waits until the field has been laid out inside the shown dialog.
        ViewUtils.whenLaidOut(phoneInput, new ViewReadyRunnable() {
            @Override
            public void run() {
                ViewUtils.showKeyboard(phoneInput);
            }
        });
        return builder.create();
    }

    /**
     * A back press or an outside touch cancels without going through the negative button, so this
     * reports onCancelled for those cases too.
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
        return "ChooseContactPhoneNumberDialog";
    }

    public interface ContactPhoneListener {
        void onPhoneEntered(String phone);

        void onCancelled();
    }
}
