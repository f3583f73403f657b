package com.syvetra.pandaav.eventstore;

import android.os.AsyncTask;

/**
 * Runs an EventQuery off the main thread and hands the DbResult to the query's listener on the
 * main thread.
 */
public class AsyncDbTask extends AsyncTask<EventQuery, Void, DbResult> {

    private EventQuery eventQuery = null;

    @Override
    protected DbResult doInBackground(EventQuery... queries) {
        eventQuery = queries[0];

        EventDao dao = EventLogProvider.getInstance(eventQuery.context);
        DbResult result = new DbResult();
        result.errorMessage = eventQuery.query;

        if (eventQuery.operation == EventQuery.Operation.STATS) {
            result.payloadType = DbResult.PayloadType.STATS;
            result.statistics = dao.getDailyStatistics(eventQuery.fromDate, eventQuery.toDate);
        } else {
            result.payloadType = DbResult.PayloadType.EVENT_LIST;
            result.events = dao.getEvents(eventQuery.startIndex, eventQuery.endIndex, eventQuery.categories,
                    eventQuery.filters, eventQuery.includeHidden);
        }
        return result;
    }

    @Override
    protected void onPostExecute(DbResult result) {
        if (eventQuery != null && eventQuery.listener != null) {
            eventQuery.listener.onResult(result);
        }
    }
}
