/*
 * Worker loop that drives all traffic through Communicator. On each pass it tries to join the
 * preferred Wi-Fi, then sends the next queued message. When the queue is empty it sleeps to pace
 * polling and then makes its own poll request: code 0 on the setup screens, code 6 until
 * BoilerState has a schedule, otherwise code 2. MessageQueue interrupts the sleep through the
 * static sleeping flag, so queued requests are not held back. An IOException from a send is logged
 * and the loop goes on.
 */
package com.bratedex.wireboiler.util;

import android.os.SystemClock;

import com.bratedex.wireboiler.Application;
import com.bratedex.wireboiler.ChooseWifiActivity;
import com.bratedex.wireboiler.ConnectionActivity;
import com.bratedex.wireboiler.MainActivity;
import com.bratedex.wireboiler.model.BoilerState;

import java.io.IOException;

public class DiscovererWorker extends Thread
{
    /**
     * Volatile because MessageQueue reads it from the enqueuing thread to decide whether to
     * interrupt this worker.
     */
    public static volatile boolean sleeping = false;

    public Communicator communicator;
    private long lastRunMillis;
    private boolean running = true;

    public DiscovererWorker(Communicator communicator)
    {
        this.communicator = communicator;
    }

    @Override
    public void run()
    {
        QueuedMessage queuedMessage;

        MessageQueue.setWorkerThread(DiscovererWorker.this);

        while(running)
        {
            WifiHelper.connectToPreferredWifi(communicator.getAppContext());

            queuedMessage = null;

            if(MessageQueue.isEmpty()) {
                Class homeActivity = Application.getCurrentActivityClass(communicator.getAppContext());

                // Pacing counts from the previous pass. If the last run was 500 ms ago it sleeps
                // 2000 - 500 = 1500 ms, and a negative result means no sleep. lastRunMillis starts
                // at 0, so the first pass measures the whole uptime.
                long sleepFor = 2000L - (SystemClock.uptimeMillis() - lastRunMillis);

                if(homeActivity == ChooseWifiActivity.class || homeActivity == ConnectionActivity.class) sleepFor = 3000L - (SystemClock.uptimeMillis() - lastRunMillis);

                // A non-null false connectionLost drops pacing entirely, so the next request goes
                // out with no delay.
                if(MainActivity.connectionLost != null && !MainActivity.connectionLost) sleepFor = 0;

                boolean interrupted = false;
                if (sleepFor > 0) {
                    try {
                        sleeping = true;
                        Thread.sleep(sleepFor);
                    } catch (InterruptedException e) {
                        sleeping = false;
                        interrupted = true;
                    } finally {
                        sleeping = false;
                    }
                }

                lastRunMillis = SystemClock.uptimeMillis();

                // An interrupted sleep builds no poll message, so the next pass finds the queue
                // non-empty and sends the queued message instead.
                if(!interrupted)
                {
                    if(homeActivity == ChooseWifiActivity.class || homeActivity == ConnectionActivity.class)
                    {
                        queuedMessage = new QueuedMessage(0, null);
                    }
                    else
                    {
                        //  only request schedule if it's not already cached
                        if (!BoilerState.getInstance().isScheduleLoaded()) {
                            queuedMessage = new QueuedMessage(6, null);
                        } else {
                            //  just send a code 2 request
                            queuedMessage = new QueuedMessage(2, null);
                        }

                    }
                }
            }
            else
            {
                queuedMessage = MessageQueue.poll();
            }

            if (queuedMessage != null) {
                try {
                    // An enqueue's interrupt can land after the sleep has ended; the request
                    // would fail on it, so it is cleared first.
                    Thread.interrupted();
                    communicator.sendMessage(queuedMessage.getCode(), queuedMessage.getValues());
                } catch (IOException e) {
                    Logger.logThrowable("DiscovererWorker", e);
                }
            }
        }
    }

    /**
     * The loop stops after its current pass. Thread.interrupted() clears the interrupt flag of the
     * thread that calls shutdown.
     */
    public void shutdown() {
        this.running = false;
        Thread.interrupted();
    }
}
