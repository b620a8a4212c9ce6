/*
 * Shows eight numeric fields for per-sensor liter values, prefilled from the shared BoilerState,
 * and returns the edited values to a listener on OK. Each field's hint is set on whichever
 * TextInputLayout encloses it, found by walking up the view tree. On OK the fields are parsed in
 * order, clamped to 0..255 and collected until the first field that fails to parse. Cancel and a
 * system cancel both report onCancelled, and the soft keyboard opens once the view has been laid
 * out.
 */
package com.bratedex.wireboiler.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.util.ViewReadyRunnable;
import com.bratedex.wireboiler.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class LitersDialog extends SafeDialogFragment {

    /**
     * Set only by newInstance and not saved in arguments, like title below. Both persist through
     * configuration changes because the base class retains the instance.
     */
    private LitersDialogListener listener;
    private String title;

    public static LitersDialog newInstance(String title, LitersDialogListener listener) {
        LitersDialog dialog = new LitersDialog();
        dialog.listener = listener;
        dialog.title = title;
        return dialog;

    }

    @SuppressLint("SetTextI18n")
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View view = View.inflate(getActivity(), R.layout.add_liter_dialog_layout, null);
        final List<EditText> editTexts = new ArrayList<>();

        // List index i holds sensor i+1. The loops below depend on this order and on there being
        // exactly eight entries.
        editTexts.add(view.findViewById(R.id.add_liter_dialog_1));
        editTexts.add(view.findViewById(R.id.add_liter_dialog_2));
        editTexts.add(view.findViewById(R.id.add_liter_dialog_3));
        editTexts.add(view.findViewById(R.id.add_liter_dialog_4));
        editTexts.add(view.findViewById(R.id.add_liter_dialog_5));
        editTexts.add(view.findViewById(R.id.add_liter_dialog_6));
        editTexts.add(view.findViewById(R.id.add_liter_dialog_7));
        editTexts.add(view.findViewById(R.id.add_liter_dialog_8));

        int i = 0;
        // Fills fields from the first, one per stored value. Fields without a value keep whatever
        // the layout gives them.
        for(Integer liters: BoilerState.getInstance().getLiters()) {
            editTexts.get(i).setText(String.valueOf(liters));
            i++;
        }

        // Set the hint on the enclosing TextInputLayout of each field
        for(i = 0; i < 8; i++) {
            View parent = editTexts.get(i);
            // Stops at the first TextInputLayout ancestor or when the chain ends. The view is not
            // attached yet, so the top of the inflated tree has no View parent; the search then
            // yields null and that field gets no hint.
            while(!(parent instanceof TextInputLayout) && parent != null) {
                if(parent.getParent() instanceof View) {
                    parent = (View) parent.getParent();
                } else {
                    parent = null;
                }
            }

            if(parent != null) {
                final TextInputLayout parentLayout = ((TextInputLayout) parent);
                // i + 1 makes the hints read 1 through 8.
                parentLayout.setHint(getString(R.string.liters_above_sensor_x, i + 1));
            }
        }

        builder.setTitle(title);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<Integer> liters = new ArrayList<>();
                for(int i = 0; i < 8; i++) {
                    try {
                        // Clamps to the 0..255 range, e.g. "300" becomes 255 and "-5" becomes 0.
                        liters.add(Math.max(Math.min(Integer.parseInt(editTexts.get(i).getText().toString()), 255), 0));
                    } catch (Exception ignored) {
                        // An empty or non-numeric field ends collection, so later fields are
                        // dropped even if filled. If fields 1 and 2 are set and field 3 is blank,
                        // the list holds two values.
                        break;
                    }
                }
                if(listener != null) {
                    listener.onConfirmed(liters);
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

        // Defers the keyboard until layout is done, since the view has no window before then.
        ViewUtils.whenLaidOut(view, new ViewReadyRunnable() {
            @Override
            public void run() {
                ViewUtils.showKeyboard(view);
            }
        });

       return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports to the listener before the base class handles the cancel.
        if(listener != null) {
            listener.onCancelled();
        }
        super.onCancel(dialog);
    }

    @Override
    public String getDialogTag() {
        return "ChooseContactPhoneNumberDialog";
    }

    public interface LitersDialogListener {
        void onConfirmed(List<Integer> liters);

        void onCancelled();
    }
}
