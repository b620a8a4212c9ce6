/*
 * Shows an indeterminate spinner with no title, in a dialog fragment whose cancelability is fixed
 * at construction. The no-argument constructor, which the system uses when recreating fragments,
 * makes it non-cancelable. The flag is applied in onCreate.
 */
package com.bratedex.wireboiler.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

import com.bratedex.wireboiler.R;

public class ProgressDialogFragment extends SafeDialogFragment {

    /**
     * Final, so it cannot change after construction.
     */
    private final boolean cancelable;

    public ProgressDialogFragment() {
        this(false);
    }

    @SuppressLint("ValidFragment")
    public ProgressDialogFragment(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public String getDialogTag() {
        return "ProgressDialog";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Applied here, before onCreateDialog runs, so the dialog is built with this setting
        // already in place.
        setCancelable(cancelable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AppTheme_WhiteAccent_Dialog);
        dialog.setIndeterminate(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        return dialog;
    }
}
