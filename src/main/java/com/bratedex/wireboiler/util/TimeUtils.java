/*
 * Supplies a current time in milliseconds corrected by one successful NTP sync, and falls back to
 * the system clock until that sync exists or while enabled is false. syncTime or syncTimeOn starts
 * a background request at most once at a time. After a success no further sync is started; after a
 * failure a later call may retry. The base fields store the NTP time and the elapsed-realtime tick
 * at which it was taken.
 */
package com.bratedex.wireboiler.util;

import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TimeUtils
{
    public static boolean enabled = true;

    private static volatile boolean syncing = false;
    // Written after the base fields, so a reader that sees it set sees them too.
    private static volatile boolean synced = false;
    private static long baseNtpTime;
    private static long baseElapsedRealtime;

    public static synchronized void syncTime()
    {
        // A fresh single-thread executor per call; shutdown only stops new tasks, so the queued
        // sync still runs to completion.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        syncTimeOn(executor);
        executor.shutdown();
    }

    public static synchronized void syncTimeOn(ExecutorService executor)
    {
        // Checked under the class lock, so two callers cannot both start a request; nothing here
        // resets synced, so at most one successful sync happens per process.
        if (!syncing && !synced) {
            syncing = true;
            executor.execute(new Runnable() {
                @Override
                public void run()
                {
                    SntpClient sntpClient = new SntpClient();
                    // The host comes from the system property "wireboiler.ntp.host" when set, and
                    // the 5-second timeout is passed in milliseconds (5000).
                    if(sntpClient.requestTime(System.getProperty("wireboiler.ntp.host", "pool.ntp.org"), (int) TimeUnit.SECONDS.toMillis(5l)))
                    {
                        baseNtpTime = sntpClient.getNtpTime();
                        baseElapsedRealtime = sntpClient.getSyncElapsedRealtime();
                        synced = true;
                    }
                    // Cleared after both success and failure, so a failed attempt allows the next
                    // syncTimeOn call to try again.
                    syncing = false;
                }
            });
        }
    }

    public static long currentTimeMillis() {
        if(synced && enabled) {
            // Adds the ticks elapsed since the sync to the NTP time. Example: base 1,000,000 taken
            // at tick 50,000, read at tick 53,000, gives 1,003,000.
            return baseNtpTime + (SystemClock.elapsedRealtime() - baseElapsedRealtime);
        }
        else
        {
            // This debug line is written on every unsynced call, not only once.
            Logger.debug("TimeUtils", "Using system time");
            return System.currentTimeMillis();
        }
    }
}
