package com.bratedex.wireboiler.util;

import com.bratedex.wireboiler.model.BoilerState;

public class AppState {
    /**
     * The home Wi-Fi is needed while no status has reached the app.
     */
    public static boolean needsHomeWifi() {
        return !BoilerState.getInstance().hasStatus();
    }
}
