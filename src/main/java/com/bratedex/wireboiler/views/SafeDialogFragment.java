/*
 * Base for the app's dialogs. It retains the fragment instance across configuration changes and
 * shows it under a per-subclass tag, replacing any earlier fragment with that tag. A dismiss
 * requested while no activity is attached is deferred until the next onStart. The two flags record
 * such a pending dismiss and which variant was asked for.
 */
package com.bratedex.wireboiler.views;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public abstract class SafeDialogFragment extends DialogFragment {
    private boolean pendingDismissAllowingLoss = false;
    private boolean pendingDismiss = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps listener fields set by the subclasses' factory methods alive across activity
        // recreation.
        setRetainInstance(true);
    }

    public boolean showDialog(Activity activity) {
        return showDialog(activity, false);
    }

    public boolean showDialog(Activity activity, boolean addToBackStack) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removal and show happen in one transaction, so only one dialog per tag stays on screen.
        Fragment prev = fm.findFragmentByTag(getDialogTag());
            if (prev != null) {
            ft.remove(prev);
        }
        if (addToBackStack) {
            ft.addToBackStack(null);
        }

        // show commits the transaction, which throws IllegalStateException once the activity has
        // saved its state. That case returns false instead of crashing.
        boolean success = false;
        try {
            // Create and show the dialog.
            show(ft, getDialogTag());
            success = true;
        } catch (IllegalStateException ignored) {
        }
        return success;
    }


    public abstract String getDialogTag();

    @Override
    public void onStart() {
        try {
            super.onStart();
            // Carry out a dismiss that was requested while detached from the activity
            if (pendingDismiss) {
                if (pendingDismissAllowingLoss) {
                    dismissAllowingStateLoss();
                } else {
                    dismiss();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void dismiss() {
        // Without an activity the request is only recorded; onStart carries it out later.
        if (getActivity() != null) {
            pendingDismiss = false;
            super.dismiss();
        } else {
            pendingDismiss = true;
            pendingDismissAllowingLoss = false;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (getActivity() != null) {
            pendingDismiss = false;
            super.dismissAllowingStateLoss();
        } else {
            pendingDismiss = true;
            pendingDismissAllowingLoss = true;
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clears the dismiss message so a retained dialog does not send a dismiss when its
            // view is destroyed during recreation, which would otherwise remove the fragment.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
