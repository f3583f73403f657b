package com.syvetra.pandaav.eventstore;

import java.util.List;

/**
 * Outcome of one EventQuery. errorMessage carries the query's request id back to the caller.
 */
public class DbResult {

    public enum PayloadType {
        EVENT_LIST,
        STATS
    }

    public String errorMessage;
    public PayloadType payloadType;
    public List<EventItem> events;
    public List<EventStoreHandler.DayStat> statistics;
}
