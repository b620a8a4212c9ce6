/*
 * Runnable base whose isViewReady reports true only once the view has a non-zero width and height
 * and the overridable isReady hook also agrees.
 */
package com.bratedex.wireboiler.util;

import android.view.View;

public abstract class ViewReadyRunnable implements Runnable {
    protected boolean isViewReady(View view) {
        return view.getWidth() != 0 && view.getHeight() != 0 && isReady();
    }

    public boolean isReady() {
        return true;
    }

    @Override
    public abstract void run();
}
