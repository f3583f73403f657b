package com.syvetra.pandaav.eventstore;

import java.util.List;

/**
 * Receives the results of EventDao.queryEvents/queryStatistics together with the caller's data
 * object.
 */
public interface EventResultListener {

    public void onEventsResult(List<EventItem> events, Object data, EventDao.DbStatus status);

    public void onStatisticsResult(List<EventStoreHandler.DayStat> statistics, Object data, EventDao.DbStatus status);
}
