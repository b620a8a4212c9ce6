/*
 * Shows one number picker on an accent-colored strip, starting at 2, and reports the chosen value
 * to a listener on OK. Cancel and a system cancel both report onCancelled. The dialog reads no
 * arguments; its start value is fixed.
 */
package com.bratedex.wireboiler.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.bratedex.wireboiler.R;

public class ShowerPickerDialog extends SafeDialogFragment {

    /**
     * Not saved in arguments. It survives configuration changes only because the base class
     * retains the instance.
     */
    private ShowerPickerListener listener;

    public static ShowerPickerDialog newInstance(ShowerPickerListener listener) {
        ShowerPickerDialog dialog = new ShowerPickerDialog();
        dialog.listener = listener;
        return dialog;

    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout numbersLayout = new LinearLayout(context);
        numbersLayout.setOrientation(LinearLayout.HORIZONTAL);
        numbersLayout.setGravity(Gravity.CENTER);
        numbersLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        // Inflation attaches the picker layout to numbersLayout, so the lookup below searches that
        // strip for id number_picker.
        View.inflate(context, R.layout.swipe_number_picker, numbersLayout);

        final SwipeNumberPicker numberPicker = numbersLayout.findViewById(R.id.number_picker);
        // Starts at 2 every time, regardless of any earlier choice.
        numberPicker.setValue(2, false);

        // Full width so the accent background spans the whole dialog.
        layout.addView(numbersLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        builder.setView(layout);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            // getValue is read at click time, so it reflects the user's last
                            // swipe.
                            listener.onValueSelected(numberPicker.getValue());
                        }
                    }
                })
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(listener != null) {
                            // The button dismisses rather than cancels, so onCancel is not also
                            // reached.
                            listener.onCancelled();
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Covers the back press and touches outside the dialog.
        super.onCancel(dialog);
        if(listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public String getDialogTag() {
        return "ShowerPickerDialog";
    }

    public interface ShowerPickerListener {
        void onValueSelected(int value);

        void onCancelled();
    }
}
