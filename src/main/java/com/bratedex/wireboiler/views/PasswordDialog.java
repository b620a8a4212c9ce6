/*
 * Inflates a password layout with an entry field and a checkbox. The checkbox switches the field
 * between masked and visible text, and OK hands the typed text to the listener. The keyboard opens
 * once the view is laid out, and the Cancel button and a system cancel each lead to onCancelled.
 */
package com.bratedex.wireboiler.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.util.ViewReadyRunnable;
import com.bratedex.wireboiler.util.ViewUtils;

/**
 * Asks for a password, with a show/hide toggle. The listener hears OK or one cancel; it is null
 * after the system recreates the fragment, and then hears nothing.
 */
public class PasswordDialog extends SafeDialogFragment {

    private PasswordDialogListener listener;
    private String title;

    public static PasswordDialog newInstance(String title, PasswordDialogListener listener) {
        PasswordDialog dialog = new PasswordDialog();
        // Kept only in memory. setRetainInstance in the base class keeps it across configuration
        // changes.
        dialog.listener = listener;
        dialog.title = title;
        return dialog;

    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = View.inflate(getActivity(), R.layout.enter_password_layout, null);
        final EditText passwordEdit = view.findViewById(R.id.enter_password_edit_text);
        CheckBox showHidePassword = view.findViewById(R.id.enter_password_checkbox);

        builder.setTitle(title);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    // The raw text is passed through as typed, which is an empty string when
                    // nothing was entered.
                    listener.onPasswordEntered(passwordEdit.getText().toString());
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

        builder.setView(view);

        // Waits for layout because the keyboard needs the view attached to a window.
        ViewUtils.whenLaidOut(view, new ViewReadyRunnable() {
            @Override
            public void run() {
                ViewUtils.showKeyboard(view);
            }
        });

        showHidePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // setInputType can move the cursor, so its position is saved first and
                    // restored afterwards to keep the caret where the user left it.
                    int selectionStart = passwordEdit.getSelectionStart();
                    // VISIBLE_PASSWORD shows the characters as typed, while the variation in the
                    // other branch masks them.
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordEdit.setSelection(selectionStart);
                } else {
                    int selectionStart = passwordEdit.getSelectionStart();
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEdit.setSelection(selectionStart);
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or a touch outside ends up here instead of in the Cancel handler.
        if(listener != null) {
            listener.onCancelled();
        }
        super.onCancel(dialog);
    }

    @Override
    public String getDialogTag() {
        // showDialog uses this tag to find and replace an earlier instance.
        return "PasswordDialogFragment";
    }

    public interface PasswordDialogListener {
        void onPasswordEntered(String password);

        void onCancelled();
    }
}
