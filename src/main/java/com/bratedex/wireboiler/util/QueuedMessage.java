/*
 * Holds one request code and its optional key/value list by reference. The fields have no setters
 * after construction; MessageQueue stores these and DiscovererWorker reads them.
 */
package com.bratedex.wireboiler.util;

import android.util.Pair;

import java.util.List;

public class QueuedMessage
{
    private int code;
    private List<Pair<Object, Object>> values;

    public QueuedMessage(int code, List<Pair<Object, Object>> values)
    {
        this.code = code;
        this.values = values;
    }

    public int getCode()
    {
        return this.code;
    }

    public List<Pair<Object, Object>> getValues()
    {
        return this.values;
    }
}
