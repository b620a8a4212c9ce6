/*
 * Builds an AlertDialog in one of two shapes, chosen in onCreateDialog by whether the arguments
 * hold an "options" array. One shape is a message with positive and negative buttons; the other is
 * a titled item list with a Cancel button. Both factory methods put the texts into the argument
 * Bundle and keep the click listeners in fields, so the fragment has to be created through one of
 * them before it is shown.
 */
package com.bratedex.wireboiler.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bratedex.wireboiler.R;

public class AlertDialogFragment extends SafeDialogFragment {

    private DialogInterface.OnClickListener listener;
    private DialogInterface.OnClickListener negativeListener;

    /**
     * Button form: this factory never sets the "options" key, so onCreateDialog takes the button
     * branch, and each listener goes straight to its own button.
     */
    public static AlertDialogFragment
    newInstance(String title, String message, String buttonPositive, String
            buttonNegative, DialogInterface.OnClickListener listener,
                DialogInterface.OnClickListener negativeListener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive_button", buttonPositive);
        args.putString("negative_button", buttonNegative);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.negativeListener = negativeListener;
        return fragment;
    }

    /**
     * List form: the one listener receives item taps, with the tapped index as its which argument,
     * and no negative listener is kept.
     */
    public static AlertDialogFragment newInstance(String title, String message, String[] args,
                                                  DialogInterface.OnClickListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putStringArray("options", args);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(bundle);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        // Only the list factory sets this key, so its presence picks the layout; getArguments() is
        // expected to have been filled by a factory.
        if (getArguments().getStringArray("options") == null) {
            dialog = new AlertDialog.Builder(getActivity()).
                    setTitle(getArguments().getString("title")).setMessage(
                    getArguments().getString("message")).setPositiveButton(
                    getArguments().getString("positive_button"), listener).setNegativeButton(
                    getArguments().getString("negative_button"), negativeListener).create();
        } else {
            String[] args = getArguments().getStringArray("options");
            // The Cancel button gets a null listener, so it only closes the dialog.
            dialog = new AlertDialog.Builder(getActivity()).setTitle(
                    getArguments().getString("title")).setItems(args, listener).setNegativeButton(
                    getString(R.string.CANCEL), null).create();
        }
        return dialog;
    }

    @Override
    public String getDialogTag() {
        return "Alert Dialog Fragment";
    }
}
