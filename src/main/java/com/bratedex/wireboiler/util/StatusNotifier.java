/*
 * Process-wide fan-out of boiler status and set-params replies to listeners held through weak
 * references, so a collected listener is skipped. BoilerState is registered at construction.
 * notifyStatus first feeds BoilerState directly and builds the error list from its flags. It then
 * sends either onErrors or onErrorsCleared, and finally onStatus to every listener, which reaches
 * BoilerState a second time. Callbacks run on the thread that calls notify. The
 * CopyOnWriteArrayList lets listeners be added or removed while a notification is iterating.
 */
package com.bratedex.wireboiler.util;

import android.content.Context;

import com.bratedex.wireboiler.APIManager;
import com.bratedex.wireboiler.R;
import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.model.StatusResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatusNotifier {
    /**
     * One listener method per notification, so the weak-reference loop lives only in
     * notifyListeners.
     */
    private interface StatusCallback {
        public void apply(StatusListener callback);
    }

    private List<WeakReference<StatusListener>> listeners;

    private static StatusNotifier instance = null;

    private Context appContext;

    private StatusNotifier(Context context) {
        listeners = new CopyOnWriteArrayList<>();

        addListener(BoilerState.getInstance());

        this.appContext = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call. Later callers get the same instance whatever
     * context they pass.
     */
    public static synchronized StatusNotifier getInstance(Context context) {
        if(instance == null) {
            instance = new StatusNotifier(context);
        }

        return instance;
    }

    /**
     * Duplicates are checked by identity. References whose listener was collected stay in the
     * list, but notifyListeners skips them.
     */
    public void addListener(StatusListener listener) {
        for(WeakReference<StatusListener> l : listeners) {
            if(l.get() == listener) return;
        }

        listeners.add(new WeakReference<>(listener));
    }

    public void notifyParamsResult(final APIManager.SetParamsBody params) {
        notifyListeners(new StatusCallback() {
            @Override
            public void apply(StatusListener callback) {
                callback.onParamsResult(params);
            }
        });
    }

    public void notifyStatus(final StatusResponse status) {
        BoilerState boilerState = BoilerState.getInstance();

        // BoilerState takes this status first, so the errors read from it are this status's.
        boilerState.onStatus(status);
        final List<Integer> errors = collectErrors(boilerState);

        if(errors == null) {
            notifyListeners(new StatusCallback() {
                @Override
                public void apply(StatusListener callback) {
                    callback.onErrorsCleared();
                }
            });
        } else {
            notifyListeners(new StatusCallback() {
                @Override
                public void apply(StatusListener callback) {
                    callback.onErrors(errors);
                }
            });
        }

        notifyListeners(new StatusCallback() {
            @Override
            public void apply(StatusListener callback) {
                callback.onStatus(status);
            }
        });
    }

    /**
     * Returns null, not an empty list, when no flag is set. Resource ids are added in a fixed
     * order: leaking, freezing, sensor, heating, limescale. For example, leaking and limescale
     * give [error_leaking, error_limescale].
     */
    private List<Integer> collectErrors(BoilerState boilerState) {
        List<Integer> errors = null;

        if(boilerState.isLeaking()) {
            errors = appendError(errors, R.string.error_leaking);
        }

        if(boilerState.isFreezing()) {
            errors = appendError(errors, R.string.error_freezing);
        }

        if(boilerState.isTempSensorFailure()) {
            errors = appendError(errors, R.string.error_temperature_sensor_failed);
        }

        if(boilerState.isHeatingFailure()) {
            errors = appendError(errors, R.string.error_heating_failure);
        }

        if(boilerState.isLimescale()) {
            errors = appendError(errors, R.string.error_limescale);
        }

        return errors;
    }

    private void notifyListeners(StatusCallback callback) {
        StatusListener listener;

        // Each reference is read once into a local, so a listener collected between the check and
        // the call cannot arrive as null.
        for(WeakReference<StatusListener> ref : listeners) {
            listener = ref.get();

            if(listener != null) {
                callback.apply(listener);
            }
        }
    }

    private List<Integer> appendError(List<Integer> errors, int error) {
        if(errors == null) errors = new ArrayList<>();

        errors.add(error);

        return errors;
    }

    /**
     * Removes only the first reference whose listener is identical to the one passed; an unknown
     * listener changes nothing.
     */
    public void removeListener(StatusListener listener) {
        WeakReference<StatusListener> toRemove = null;

        for(WeakReference<StatusListener> ref : listeners) {
            if(ref.get() == listener) {
                toRemove = ref;
                break;
            }
        }

        if(toRemove != null) {
            listeners.remove(toRemove);
        }
    }

    public static interface StatusListener {
        public void onParamsResult(APIManager.SetParamsBody params);
        public void onStatus(StatusResponse status);
        public void onErrors(List<Integer> errors);
        public void onErrorsCleared();
    }
}
