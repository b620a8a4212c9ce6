/*
 * Main-thread UI helpers. They run a task once a view passes a readiness test, convert pixels to
 * dp, hide or show the soft keyboard, color the status bar on API 21 and up, and run a delayed
 * task behind a progress dialog. All delayed work goes through one main-looper Handler, so
 * dismissProgress cancels every pending task posted there, not just one.
 */
package com.bratedex.wireboiler.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.bratedex.wireboiler.views.ProgressDialogFragment;

public class ViewUtils {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void whenLaidOut(final View view, final ViewReadyRunnable runnable) {

        // When the view is not yet ready, the readiness test runs again on every global layout
        // pass. The task runs once, on the first pass that succeeds.
        if(!runnable.isViewReady(view)) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                long startMillis = SystemClock.uptimeMillis();

                @Override
                public void onGlobalLayout() {

                    if (runnable.isViewReady(view)) {
                        removeSelf();
                        runnable.run();
                    } else if((SystemClock.uptimeMillis() - startMillis) > 3000) {
                        removeSelf();
                    }
                }

                public void removeSelf()
                {
                    // removeOnGlobalLayoutListener exists from API 16. Older versions only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        } else {
            // An Activity runs it on its UI thread; any other context posts it to the view's thread.
            if(view.getContext() instanceof Activity) {
                ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                    }
                });
            } else {
                view.post(runnable);
            }
        }
    }

    public static float pxToDp(float px, Context context)
    {
        // densityDpi / 160 is the scale. At 480 dpi the factor is 3, so 90 px gives 30 dp.
        float dpScaleFactor = (float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return px / dpScaleFactor;
    }

    public static void hideKeyboardWithFocus(Context context, IBinder windowToken, View focusView) {
        InputMethodManager inputMethodManager = (InputMethodManager)  context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);

        // Moving focus to focusView, and making it focusable first, takes focus away from the
        // field that had the keyboard.
        if(focusView != null) {
            focusView.setFocusable(true);
            focusView.setFocusableInTouchMode(true);
            focusView.requestFocus();
        }
    }

    public static void hideKeyboard(Activity activity) {
        hideKeyboardWithFocus(activity, activity.getWindow().getDecorView().getRootView().getWindowToken(), null);
    }

    public static void showKeyboard(final View v) {
        v.post(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInputFromWindow flips the keyboard state, so it hides the keyboard if
                // it is already showing.
                imm.toggleSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        });
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static void runWithProgress(final Activity activity, long delayMillis, final Runnable task) {
        runWithProgressDialog(activity, delayMillis, task, false);
    }

    public static void runWithProgressDialog(final Activity activity, long delayMillis, final Runnable task, boolean cancelable) {
        new ProgressDialogFragment(cancelable).showDialog(activity);

        // The task runs on the main thread after delayMillis, and the dialog is closed only if the
        // task returns normally.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
                ViewUtils.dismissProgress(activity);
            }
        }, delayMillis);
    }

    public static boolean dismissProgress(Activity activity) {
        // Clears every pending callback on the shared handler, including a runWithProgress task
        // that has not run yet.
        mainHandler.removeCallbacksAndMessages(null);

        boolean dismissed = false;

        try {
            Fragment loadingFragment = activity.getFragmentManager().findFragmentByTag("ProgressDialog");
            if(loadingFragment != null) {
                dismissed = true;
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state. The method returns true once a fragment with the tag is found.
                activity.getFragmentManager().beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
            }
        } catch(Exception e) {
        }

        return dismissed;
    }
}
