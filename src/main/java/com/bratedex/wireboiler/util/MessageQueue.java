/*
 * Static first-in-first-out queue that app code fills and DiscovererWorker drains. The
 * LinkedBlockingQueue is created lazily inside a synchronized getter and is safe to share across
 * threads. Adding a message wakes the worker when it is sleeping.
 */
package com.bratedex.wireboiler.util;

import android.util.Pair;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageQueue
{
    private static Queue<QueuedMessage> queue;
    private static Thread workerThread;

    private static synchronized Queue<QueuedMessage> getQueue()
    {
        if(queue == null)
        {
            queue = new LinkedBlockingQueue<>();
        }

        return queue;
    }

    public static void setWorkerThread(Thread t)
    {
        workerThread = t;
    }

    public static void enqueue(int code)
    {
        enqueueWithValues(code, null);
    }

    public static void enqueueWithValues(int code, List<Pair<Object, Object>> values)
    {
        try
        {
            // An exception from the interrupt, such as a NullPointerException before
            // setWorkerThread runs, is swallowed, and the message is still added.
            if(DiscovererWorker.sleeping)
            {
                workerThread.interrupt();
            }
        } catch(Exception e)
        {
        }

        getQueue().add(new QueuedMessage(code, values));
    }

    public static QueuedMessage poll()
    {
        return getQueue().poll();
    }

    public static boolean isEmpty()
    {
        return getQueue().isEmpty();
    }
}
