package com.syvetra.pandaav.eventstore;

import android.content.Context;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

/**
 * One request for AsyncDbTask. query holds the request id; includeHidden holds the descending
 * order flag of getEvents.
 */
public class EventQuery {

    public enum Operation {
        SELECT,
        STATS
    }

    public String query;
    public Operation operation;
    public Context context;
    public int startIndex;
    public int endIndex;
    public boolean includeHidden;
    public Set<Integer> categories;
    public DbResultListener listener;
    public Map<EventDao.FilterKey, Object> filters;
    public Calendar fromDate;
    public Calendar toDate;
}
