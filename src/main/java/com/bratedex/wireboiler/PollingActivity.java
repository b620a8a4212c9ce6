package com.bratedex.wireboiler;

import com.bratedex.wireboiler.model.BoilerState;
import com.bratedex.wireboiler.util.Communicator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that polls until the boiler state and the status are loaded.
 */
public class PollingActivity extends ListenerActivity {

    /**
     * Created anew on each resume that finds state or status missing, and cancelled in onPause.
     */
    private Timer pollTimer;

    @Override
    protected void onPause() {

        // stop polling
        stopPolling();

        super.onPause();
    }

    // stops the polling timer
    private void stopPolling() {

        // stop timer
        if (pollTimer != null) {
            // Also called from the timer thread itself when done; the cancel exception is
            // swallowed.
            try {
                pollTimer.cancel();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // poll until both the boiler state and the status are loaded
        if (!BoilerState.getInstance().isLoaded() || !BoilerState.getInstance().hasStatus()) {
            pollTimer = new Timer();
            // Fires at once, then every 2000 ms, on the Timer thread rather than the UI thread.
            pollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    boolean loaded = true;
                    boolean done = false;

                    if (!BoilerState.getInstance().isLoaded()) {
                        Communicator.sendBatch();
                        loaded = false;
                    }

                    if (!BoilerState.getInstance().hasStatus()) {
                        Communicator.sendCode5Empty();
                    }
                    else {
                        // Stops only when both are present. Until then, each tick resends
                        // whichever request is still unanswered.
                        done = loaded;
                    }

                    if (done) {
                        // stop the timer
                        stopPolling();
                    }
                }
            }, 0, 2000);
        }
    }
}
