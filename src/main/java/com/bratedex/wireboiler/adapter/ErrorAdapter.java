/*
 * Shows a list of error messages in a RecyclerView, one TextView row per entry. Callers hand a
 * list to setErrors, which adopts it and refreshes the view only when its contents differ. Each
 * row gets its text by treating the stored integer as a string resource id.
 */
package com.bratedex.wireboiler.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratedex.wireboiler.R;

import java.util.ArrayList;
import java.util.List;

public class ErrorAdapter extends RecyclerView.Adapter {
    /**
     * Each entry goes to TextView.setText(int), so it must be a string resource id; setErrors
     * replaces this list, it does not copy it.
     */
    public List<Integer> errorCodes = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createErrorViewHolder(viewGroup, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindError((ErrorViewHolder) viewHolder, position);
    }

    public void bindError(ErrorViewHolder errorViewHolder, int position) {
        errorViewHolder.setMessage(errorCodes.get(position));
    }

    public ErrorViewHolder createErrorViewHolder(ViewGroup viewGroup, int type) {
        // Inflating with a null parent leaves the row without layout params, so full-width,
        // content-height params are set here.
        View view = View.inflate(viewGroup.getContext(), R.layout.error_row, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return new ErrorViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return errorCodes.size();
    }

    /**
     * The given list becomes the adapter's own. A size change always refreshes, and the same codes
     * in the same order never do; for example [a, b] followed by [b, a] has equal size and sum but
     * fails equals, so it still refreshes.
     */
    public void setErrors(List<Integer> errorCodes) {
        boolean notify = false;

        if (this.errorCodes.size() != errorCodes.size()) {
            notify = true;
        }

        // Lists of equal size are compared by the sum of their error codes, then code by code
        if (!notify) {
            int sum = 0;
            for (int error : this.errorCodes) {
                sum += error;
            }
            int newSum = 0;
            for (int error : errorCodes) {
                newSum += error;
            }
            if (newSum != sum || !errorCodes.equals(this.errorCodes)) {
                notify = true;
            }
        }

        this.errorCodes = errorCodes;

        if (notify) {
            notifyDataSetChanged();
        }
    }

    public static class ErrorViewHolder extends RecyclerView.ViewHolder {
        private TextView messageView;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView;
        }

        public void setMessage(int message) {
            messageView.setText(message);
        }
    }
}
